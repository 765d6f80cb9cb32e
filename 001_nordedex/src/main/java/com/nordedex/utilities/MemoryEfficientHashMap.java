package com.nordedex.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A map for the few entries each document holds (its field values), kept in two arrays no longer than needed instead
 * of a hash table with an object per entry. Keys are found by comparing hash codes, then equality.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryEfficientHashMap<K, V> extends AbstractMap<K, V> {
    private static final Object[] EMPTY = new Object[0];

    private Object[] keys = EMPTY;
    private Object[] values = EMPTY;
    private int[] hashes = new int[0];
    private int size = 0;
    private int modifications = 0;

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
            int capacity = size + Math.max(2, size / 4);
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
            hashes = Arrays.copyOf(hashes, capacity);
        }
        keys[size] = key;
        values[size] = value;
        hashes[size] = Objects.hashCode(key);
        size++;
        modifications++;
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
        removeAt(index);
        return old;
    }

    @Override
    public void clear() {
        keys = EMPTY;
        values = EMPTY;
        hashes = new int[0];
        size = 0;
        modifications++;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new EntryIterator();
            }
        };
    }

    private int indexOf(Object key) {
        int hash = Objects.hashCode(key);
        for (int i = 0; i < size; i++) {
            if (hashes[i] == hash && Objects.equals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    private void removeAt(int index) {
        int moved = size - index - 1;
        System.arraycopy(keys, index + 1, keys, index, moved);
        System.arraycopy(values, index + 1, values, index, moved);
        System.arraycopy(hashes, index + 1, hashes, index, moved);
        size--;
        keys[size] = null;
        values[size] = null;
        modifications++;
    }

    private class EntryIterator implements Iterator<Entry<K, V>> {
        private int next = 0;
        private int last = -1;
        private int expectedModifications = modifications;

        @Override
        public boolean hasNext() {
            return next < size;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Entry<K, V> next() {
            if (expectedModifications != modifications) {
                throw new ConcurrentModificationException();
            }
            if (next >= size) {
                throw new NoSuchElementException();
            }
            last = next++;
            final int index = last;
            return new SimpleEntry<K, V>((K) keys[index], (V) values[index]) {
                @Override
                public V setValue(V value) {
                    values[index] = value;
                    return super.setValue(value);
                }
            };
        }

        @Override
        public void remove() {
            if (last < 0) {
                throw new IllegalStateException();
            }
            if (expectedModifications != modifications) {
                throw new ConcurrentModificationException();
            }
            removeAt(last);
            next = last;
            last = -1;
            expectedModifications = modifications;
        }
    }
}
