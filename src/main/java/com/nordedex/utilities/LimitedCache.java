package com.nordedex.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries, dropping the least recently used one when it is full.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class LimitedCache<K, V> {
    private final Map<K, V> entries;

    /**
     * @param maximumSize the largest number of entries kept
     */
    public LimitedCache(int maximumSize) {
        // true orders the entries by access, so get as well as put makes an entry the most
        // recently used. 16 and 0.75 are the defaults.
        entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert, so only the one least recently used entry is dropped.
                // A maximum of 0 or less keeps nothing.
                return size() > maximumSize;
            }
        };
    }

    /**
     * @return the value kept for the key, or null if none is
     */
    public V get(K key) {
        return entries.get(key);
    }

    /**
     * Keeps the value for the key, dropping the least recently used entry if the cache is full.
     */
    public void put(K key, V value) {
        entries.put(key, value);
    }
}
