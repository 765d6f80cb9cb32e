package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements weakly, so that being in the list doesn't keep an element (such as a listener)
 * from being garbage collected. Collected elements drop out of the list.
 *
 * @param <T> the type of the elements
 */
public class WeakReferenceList<T> implements Iterable<T> {
    private final List<WeakReference<T>> references = new ArrayList<>();

    public synchronized void add(T element) {
        // Adding the same element twice keeps two entries, and remove drops only one of them.
        references.add(new WeakReference<>(element));
    }

    /**
     * Removes the first occurrence of the element (compared by identity), and any collected elements.
     */
    public synchronized void remove(T element) {
        boolean removed = false;
        Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            T present = iterator.next().get();
            if (present == null) {
                iterator.remove();
            } else if (!removed && present == element) {
                iterator.remove();
                removed = true;
            }
        }
    }

    /**
     * @return the elements not yet collected, in the order they were added
     */
    public synchronized List<T> toList() {
        // The strong reference from get() keeps each element alive while it is in the returned
        // list, so the copy never holds null.
        List<T> elements = new ArrayList<>(references.size());
        Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            T element = iterator.next().get();
            if (element == null) {
                iterator.remove();
            } else {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Iterates over a copy of the elements, so that the list may change meanwhile.
     */
    @Override
    public Iterator<T> iterator() {
        // The copy is made under the lock. Iterating it needs no lock, and changes made meanwhile
        // aren't seen.
        return toList().iterator();
    }
}
