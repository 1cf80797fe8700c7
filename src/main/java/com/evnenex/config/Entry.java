package com.evnenex.config;

/**
 * Holds a value with a start and end time.
 */
final class Entry {

    /**
     * Value object.
     */
    public Object value;

    /**
     * Units are not fixed here. Both times are plain longs set by the caller.
     */
    public long startTime;

    public long endTime;

    /**
     * Constructor.
     *
     * @param value Value object.
     * @param startTime Start time.
     * @param endTime End time.
     */
    public Entry(final Object value, final long startTime, final long endTime)
    {
        this.value = value;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
