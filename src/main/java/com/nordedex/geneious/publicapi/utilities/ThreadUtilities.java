package com.nordedex.geneious.publicapi.utilities;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Running code on the Swing event thread from any thread.
 */
public final class ThreadUtilities {

    private ThreadUtilities() {
    }

    /**
     * Runs the task on the Swing event thread: at once if called there, otherwise later.
     */
    public static void invokeNowOrLater(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            // The task runs at once, ahead of events already queued, and has finished when this
            // returns.
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Runs the task on the Swing event thread and waits for it to finish.
     */
    public static void invokeNowOrWait(Runnable task) {
        // The Runnable is adapted to a Callable returning null, so both forms share one path for
        // results and exceptions.
        invokeNowOrWait(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Runs the task on the Swing event thread, waits for it to finish and returns its result.
     *
     * @throws RuntimeException wrapping what the task threw, if it was a checked exception
     */
    public static <T> T invokeNowOrWait(Callable<T> task) {
        if (SwingUtilities.isEventDispatchThread()) {
            // invokeAndWait throws an Error when called on the event thread, so here the task runs
            // directly.
            return call(task);
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(call(task)));
        } catch (InvocationTargetException e) {
            // call() has already wrapped checked exceptions, so the cause is normally a
            // RuntimeException or an Error, rethrown here as the task threw it.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupted flag; setting it again lets
            // callers further up still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for the Swing thread", e);
        }
        // Null if the task returned null.
        return result.get();
    }

    private static <T> T call(Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            // Rethrown unwrapped, so callers see the task's own unchecked exception type.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sleeps for the given time. If interrupted, returns early with the thread's interrupted flag set.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
