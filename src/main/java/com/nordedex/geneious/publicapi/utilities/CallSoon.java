package com.nordedex.geneious.publicapi.utilities;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Runs a task soon, on a background timer. A task asked for again before it has run runs only once, so a burst of
 * requests (for example one per changed element) leads to one run.
 */
public final class CallSoon {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CallSoon");
        // A daemon thread, so a waiting task never keeps the program from exiting.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Identity, not equals(), decides whether a task is already waiting, so two equal but distinct
     * tasks both run.
     */
    private static final Set<Runnable> pending = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private CallSoon() {
    }

    /**
     * Runs the task after the delay, unless it is already waiting to run.
     *
     * @param task          what to run
     * @param delayMillis   how long to wait before running it
     * @param onSwingThread true to run it on the Swing event thread, false to run it on the timer's thread
     */
    public static void add(Runnable task, int delayMillis, boolean onSwingThread) {
        if (!pending.add(task)) {
            return;
        }
        timer.schedule(() -> {
            // Removed before running, so a request made while the task runs schedules another run.
            pending.remove(task);
            if (onSwingThread) {
                SwingUtilities.invokeLater(task);
            } else {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logs.warning("CallSoon task " + task + " failed: " + StringUtilities.formatStackTrace(e));
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
