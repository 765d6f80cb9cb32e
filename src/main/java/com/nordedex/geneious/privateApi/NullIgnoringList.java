package com.nordedex.geneious.privateApi;

import java.util.ArrayList;

/**
 * A list to which adding null does nothing, so results that failed (null) can be added without a check.
 *
 * @param <T> the element type
 */
public class NullIgnoringList<T> extends ArrayList<T> {

    /**
     * @return true if the element was added, false if it was null
     */
    @Override
    public boolean add(T element) {
        // Only add(T) skips null; addAll, add(int, T) and set keep ArrayList's behaviour.
        return element != null && super.add(element);
    }
}
