package com.nordedex.utilities;

import java.lang.ref.WeakReference;

/**
 * A {@link java.lang.ref.Reference} that holds its referent strongly, for code that keeps a Reference and sometimes
 * must not let the garbage collector clear it. It is cleared only by {@link #clear()}.
 *
 * @param <T> the type of the referent
 */
public class StrongReference<T> extends WeakReference<T> {
    private T referent;

    public StrongReference(T referent) {
        // WeakReference gets the referent too, and the collector may clear it there. get reads the
        // strong field instead.
        super(referent);
        this.referent = referent;
    }

    @Override
    public T get() {
        return referent;
    }

    @Override
    public void clear() {
        referent = null;
        super.clear();
    }
}
