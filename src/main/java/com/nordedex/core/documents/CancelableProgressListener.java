package com.nordedex.core.documents;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * A progress listener that shows no progress and is cancelled when the given {@link Cancelable} is.
 * Lets work that only has a Cancelable hand it on to code that takes a ProgressListener.
 */
public final class CancelableProgressListener extends ProgressListener {

    private final Cancelable cancelable;

    /**
     * The cancelable must not be null, because isCanceled reads from it on every call.
     */
    public CancelableProgressListener(Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        // progress is not shown; only cancellation is passed on
    }

    @Override
    protected void _setIndeterminateProgress() {
        // progress is not shown; only cancellation is passed on
    }

    @Override
    protected void _setMessage(String message) {
        // progress is not shown; only cancellation is passed on
    }

    @Override
    public boolean isCanceled() {
        // Read live on each call, so cancelling later still stops work that polls this listener.
        return cancelable.isCanceled();
    }
}
