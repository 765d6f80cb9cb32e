package com.nordedex.core.task;

/**
 * Implement this when you want to be notified when a task's status changes
 */
public interface TaskListener {

    public void taskStarted();

    /**
     * A failure carries a message, while an interruption reports none.
     */
    public void taskFailed(String message);

    public void taskInterrupted();

    public void taskCompleted(final String message);

    public void taskProgress(final String message);
}
