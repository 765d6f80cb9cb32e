package com.nordedex.core.task;

/**
 * Receives the progress of a piece of work: the events of a {@link Task} it listens to, and the messages, completion
 * and cancellation of a search it reports for.
 * <p/>
 * As a {@link TaskListener} each task event is passed on to the matching <code>on...</code> method; a reporter that
 * is only told about a task needs to implement nothing else, since {@link #setMessage}, {@link #done} and
 * {@link #cancel} pass on to the task events by default.
 */
public interface ProgressReporter extends TaskListener {

    public void onStarted();

    public void onFailed(String failReason);

    public void onInterrupted();

    public void onCompleted(String successDetails);

    public void onProgress(String progressDetails);

    /** @param message what the work is doing now */
    public default void setMessage(String message) {
        // A search message counts as task progress.
        onProgress(message);
    }

    /** @param details what the work ended with */
    public default void done(String details) {
        onCompleted(details);
    }

    /** The work was cancelled before it finished. */
    public default void cancel() {
        // Cancelling and a task interruption both reach onInterrupted, so a reporter cannot tell
        // the two apart.
        onInterrupted();
    }

    /**
     * These task events forward to the on... methods, so implementers override those instead.
     */
    public default void taskStarted() {
        onStarted();
    }

    public default void taskFailed(String message) {
        onFailed(message);
    }

    public default void taskInterrupted() {
        onInterrupted();
    }

    public default void taskCompleted(String message) {
        onCompleted(message);
    }

    public default void taskProgress(String message) {
        onProgress(message);
    }
}
