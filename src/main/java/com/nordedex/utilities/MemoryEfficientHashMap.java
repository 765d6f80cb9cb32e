/*
 * Keeps its entries in two parallel arrays, where keys[i] and values[i] form one entry for each i
 * below size, in the order they were first put. Every lookup, replace and removal goes through
 * indexOf, a linear scan, so each costs time in proportion to the number of entries. The entry set
 * reads the same arrays and counter directly, so it reflects the map as it is when iterated.
 */
package com.nordedex.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A map for the few entries each document holds (its field values), kept in two arrays no longer than needed instead
 * of a hash table with an object per entry. Keys are found by comparing them in turn.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryEfficientHashMap<K, V> extends AbstractMap<K, V> {
    /**
     * Shared by every map that has no room yet; put replaces it before writing anything, because
     * size == keys.length already holds at zero.
     */
    private static final Object[] EMPTY = new Object[0];

    /**
     * Slots from size to the end of the arrays hold null.
     */
    private Object[] keys = EMPTY;
    private Object[] values = EMPTY;
    private int size = 0;

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOf(key);
        return index < 0 ? null : (V) values[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int index = indexOf(key);
        if (index >= 0) {
            V old = (V) values[index];
            values[index] = value;
            return old;
        }
        if (size == keys.length) {
            // Grows by a quarter, but by at least two slots: 0 becomes 2, 2 becomes 4, 4 becomes
            // 6, 8 becomes 10 and 16 becomes 20.
            int capacity = size + Math.max(2, size / 4);
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        V old = (V) values[index];
        // Shifts the later entries down one slot, keeping their order; with size 5 and index 1,
        // three entries move.
        int moved = size - index - 1;
        System.arraycopy(keys, index + 1, keys, index, moved);
        System.arraycopy(values, index + 1, values, index, moved);
        size--;
        // Nulls the vacated last slot so the map no longer refers to the removed key and value.
        keys[size] = null;
        values[size] = null;
        return old;
    }

    @Override
    public void clear() {
        // Drops the arrays instead of nulling their slots, which frees the space a large map had
        // grown.
        keys = EMPTY;
        values = EMPTY;
        size = 0;
    }

    /**
     * @return the entries, read-only: change the map through its own methods
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < size;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public Entry<K, V> next() {
                        if (next >= size) {
                            throw new NoSuchElementException();
                        }
                        // An immutable entry, so calling setValue on it throws instead of changing
                        // the map.
                        Entry<K, V> entry = new SimpleImmutableEntry<>((K) keys[next], (V) values[next]);
                        next++;
                        return entry;
                    }
                };
            }
        };
    }

    private int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            // Objects.equals lets a null key be stored and found.
            if (Objects.equals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }
}
