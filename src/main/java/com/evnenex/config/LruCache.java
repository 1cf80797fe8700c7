/*
 * Keeps up to capacity key-value pairs in one shared instance, evicting the least recently used
 * key when a new key would exceed that. Three tables hold the same keys: map holds the values,
 * recentKeys holds the order with the most recent first, and entries holds an Entry with the
 * value, a time and a timeout. put and get keep all three in step, and get counts hits and misses
 * per instance and in static totals.
 */
package com.evnenex.config;

import java.util.Hashtable;
import java.util.Vector;

public final class LruCache {

    public static int DEFAULT_CAPACITY = 10;
    private long hits;
    private long misses;
    private int capacity;
    private Hashtable map;
    private Vector recentKeys;
    private Hashtable entries;
    private static long totalHits;
    private static long totalMisses;
    private static LruCache INSTANCE = new LruCache();

    private LruCache() {
        this(DEFAULT_CAPACITY);
    }

    private LruCache(int capacity) {
        this.capacity = capacity;
        map = new Hashtable(capacity);
        recentKeys = new Vector(capacity);
        entries = new Hashtable(capacity);
    }

    public static LruCache getInstance() {
        return INSTANCE;
    }

    private void moveToFront(Object obj) {
        recentKeys.removeElement(obj);
        recentKeys.insertElementAt(obj, 0);
    }

    /**
     * Callers only evict while the map is non-empty, since lastElement throws on an empty Vector.
     */
    private void evictOldest() {
        Object oldest = recentKeys.lastElement();
        recentKeys.removeElement(oldest);
        map.remove(oldest);
        entries.remove(oldest);
    }

    /**
     * Shrinking evicts nothing at once: with 10 entries and capacity 3, the next put of a new key
     * evicts the 8 oldest, then adds it to make 3.
     */
    public final void setCapacity(int i) {
        capacity = i;
    }

    public final void remove(Object key) {
        if (recentKeys.contains(key)) {
            recentKeys.removeElement(key);
            map.remove(key);
            entries.remove(key);
        }
    }

    public final synchronized void put(Object key, Object value) {
        Hashtable _map = map;
        if (key != null && value != null) {
            if (!_map.containsKey(key)) {
                // The size check stops the loop when capacity is 0 or less, so such a cache still
                // keeps the one newest key.
                while (_map.size() >= capacity && _map.size() > 0) {
                    evictOldest();
                }
                _map.put(key, value);
                recentKeys.insertElementAt(key, 0);
            } else {
                _map.put(key, value);
                moveToFront(key);
            }
            // Every put replaces the entry with the current time and a timeout of -1. Putting an
            // existing key again evicts nothing and only moves it to the front.
            entries.put(key, new Entry(value, System.currentTimeMillis(), -1L));
        }
    }

    public final synchronized void putWithExpiry(Object key, Object obj, long timeout) {
        Hashtable _map = map;
        if (key != null && obj != null) {
            if (!_map.containsKey(key)) {
                while (_map.size() >= capacity && _map.size() > 0) {
                    evictOldest();
                }
                _map.put(key, obj);
                recentKeys.insertElementAt(key, 0);
            } else {
                _map.put(key, obj);
                moveToFront(key);
            }
            entries.put(key, new Entry(obj, System.currentTimeMillis(), timeout));
        }
    }

    public final int size() {
        return recentKeys.size();
    }

    public final synchronized Object get(Object key) {
        Object value = map.get(key);
        if (value != null) {
            hits++;
            totalHits++;
            moveToFront(key);
            ((Entry) entries.get(key)).startTime = System.currentTimeMillis();
        } else {
            misses++;
            totalMisses++;
        }
        return value;
    }

    public final void clear() {
        map.clear();
        recentKeys.removeAllElements();
        entries.clear();
        // Only the per-instance counters reset; the static totals keep counting.
        hits = misses = 0L;
    }
}
