package com.nordedex.geneious.publicapi;

import java.lang.ref.SoftReference;

/**
 * A soft reference to a cache the program can rebuild: the garbage collector clears it when memory runs short.
 */
public class GeneiousSoftReference<T> extends SoftReference<T> {

    /**
     * Once cleared, get() returns null, so holders must rebuild the cache.
     */
    public GeneiousSoftReference(T referent) {
        super(referent);
    }
}
