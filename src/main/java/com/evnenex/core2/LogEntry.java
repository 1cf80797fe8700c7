/*
 * Holds one LogBuffer message and how many more flushes should still emit it.
 */
package com.evnenex.core2;

final class LogEntry {
    final LogBuffer owner;
    int count;
    String message;

    LogEntry(LogBuffer buffer, String message, int count) {
        this.owner = buffer;
        this.count = -1;
        this.message = message;
        this.count = count;
    }
}
