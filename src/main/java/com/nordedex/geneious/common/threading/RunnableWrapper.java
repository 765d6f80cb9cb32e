package com.nordedex.geneious.common.threading;

import com.nordedex.geneious.common.ErrorUtilities;

/**
 * Wraps a runnable so that whatever it throws is logged instead of silently ending the thread or pool that runs it.
 */
public final class RunnableWrapper implements Runnable {
    private final Runnable runnable;

    private RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * @param runnable the runnable to run
     * @return a runnable that runs the given one and logs anything it throws
     */
    public static Runnable wrap(Runnable runnable) {
        return new RunnableWrapper(runnable);
    }

    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            // Catches Throwable, Errors included, and does not rethrow, so the thread or pool sees
            // a normal return. The thread's name says where it happened.
            ErrorUtilities.reportError("Uncaught exception in " + Thread.currentThread().getName(), t);
        }
    }
}
