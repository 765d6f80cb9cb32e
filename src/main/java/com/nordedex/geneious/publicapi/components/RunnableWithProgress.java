package com.nordedex.geneious.publicapi.components;

import jebl.util.ProgressListener;

/**
 * A task that reports its progress, and may be cancelled, through a {@link ProgressListener}.
 *
 * @param <T> the type of the task's result
 */
@FunctionalInterface
public interface RunnableWithProgress<T> {

    /**
     * Runs the task.
     *
     * @param progress receives the task's progress; the task should stop early when it is cancelled
     * @return the task's result
     */
    T run(ProgressListener progress);
}
