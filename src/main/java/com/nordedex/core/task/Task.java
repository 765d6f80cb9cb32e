package com.nordedex.core.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a task that can be run concurrently with other tasks, and in which multiple listeners can be registered.
 */
public abstract class Task implements Runnable{
    //TASK STATUS LIST
    public static final TaskStatus unstarted = new TaskStatus("Unstarted");
    /**
     * TaskStatus and TaskPriority have private constructors, so these constants are the only
     * instances, and == comparison against them is enough.
     */
    public static final TaskStatus running = new TaskStatus("Running");
    public static final TaskStatus completed = new TaskStatus("Completed");
    public static final TaskStatus interrupted = new TaskStatus("Interrupted");
    public static final TaskStatus failed = new TaskStatus("Failed");

    //TASK PRIORITY
    public static final TaskPriority high = new TaskPriority("High");
    public static final TaskPriority medium = new TaskPriority("Medium");
    public static final TaskPriority low = new TaskPriority("Low");
    public static final TaskPriority compute = new TaskPriority("Compute");

    /**
     * This list is not synchronized. Notifications iterate over a copy, so a listener may remove
     * itself while it is being notified, as the queue removal listeners do.
     */
    private final ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();
    private final String name;
    private final String description;
    private TaskStatus status;
    private TaskPriority priority;
    /**
     * This is volatile because cancel() is usually called from a thread other than the one that
     * runs execute().
     */
    private volatile boolean cancelled = false;

    /**
     * Creates a Task
     *
     * @param name        the name of the task
     * @param description task description
     * @param priority    the priority of the task
     */
    public Task(final String name, final String description, final TaskPriority priority) {
        this.name = name;
        this.description = description;
        // Priority is set only here, so it never changes after construction. A null priority
        // leaves the runner's thread at its default priority.
        setPriority(priority);
        setStatus(unstarted);
    }

    /** @return the name of the task */
    public String getName()
    {
        return this.name;
    }

    /** @return the description of the task */
    public String getDescription()
    {
        return this.description;
    }

    /** @return the priority of the task */
    public TaskPriority getPriority() {
        return this.priority;
    }

    /**
     * set the priority of the task
     * @param priority the priority of this task
     */
    private void setPriority(final TaskPriority priority) {
        this.priority = priority;
    }

    /** @return the current status of the task, one of {@link #completed}, {@link #unstarted}, {@link #running},
     * {@link #failed} or {@link #interrupted} */
    public TaskStatus getStatus() {
        return status;
    }

    /**
     * @param status the current Status of this task, one of {@link #completed}, {@link #unstarted}, {@link #running},
     *               {@link #failed} or {@link #interrupted}
     */
    protected void setStatus(TaskStatus status) {
        this.status = status;
    }

    /** @return the TaskStatus indicating the result of the run */
    protected abstract TaskStatus execute();

    /**
     * Executes the task. This method is final. Override {@link #execute()} to control what the task does.
     */
    public final void run() {
        setStatus(running);
        notifyStarted();
        // execute() must call fail() or interrupt() itself. If it returns failed or interrupted
        // without doing so, the status stays running and no listener hears the outcome.
        final TaskStatus status = execute();

        // failed and interrupted: status set in fail() and interrupt() and notification made there
        if (status == completed) {
            setStatus(completed);
            // Completion always reports an empty message.
            notifyCompleted("");
        }
    }

    /** Used to ask the task to cancel. */
    public final void cancel() {
        // This only sets a flag. execute() has to poll isCancelled() and stop on its own.
        cancelled = true;
    }

    /** @return whether the task should cancel */
    public final boolean isCancelled() {
        return cancelled;
    }

    /** used internally to interrupt. Will cause an interrupted event to be fired */
    protected final void interrupt() {
        setStatus(interrupted);
        notifyInterrupted();
    }

    /** used internally to fail. Will cause a failed event to be fired */
    protected final void fail(final String message) {
        setStatus(failed);
        notifyFailed(message);
    }

    /**
     * add a task listener
     *
     * @param listener listener for progress events from the runner
     */
    public void addListener(final TaskListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("taskListener cannot be null");
        }
        // The same listener added twice is notified twice. Each removeListener call removes one
        // occurrence.
        listeners.add(listener);
    }

    /**
     * remove the task listener
     *
     * @param listener listener to be removed
     */
    public void removeListener(final TaskListener listener) {
        listeners.remove(listener);
    }

    /** Creates a copy of the runner listeners list before returning.
     *   Important so that we can use it safely while it's being modified... */
    private List<TaskListener> copyListeners() {
        return new ArrayList<TaskListener>(listeners);
    }

    /** notify listeners that this task has started */
    protected void notifyStarted() {
        for (TaskListener l : copyListeners()) {
            l.taskStarted();
        }
    }

    /** notify listeners task has failed on this task */
    protected void notifyFailed(final String message) {
        for (TaskListener l : copyListeners()) {
            l.taskFailed(message);
        }
    }

    /** notify listeners task has interrupted on this task */
    protected void notifyInterrupted() {
        for (TaskListener l : copyListeners()) {
            l.taskInterrupted();
        }
    }

    /** notify listeners task has been completed on this task */
    protected void notifyCompleted(final String message) {
        for (TaskListener l : copyListeners()) {
            l.taskCompleted(message);
        }
    }

    /** notify listeners of progress on this task */
    protected void notifyProgress(final String message) {
        for (TaskListener l : copyListeners()) {
            l.taskProgress(message);
        }
    }

    /** Task Status class. It wraps a String */
    public static class TaskStatus {
        private String label;

        /**
         * @param label the label identifying the status
         */
        private TaskStatus(final String label) {
            this.label = label;
        }

        /** @return the label for this task status */
        public String getLabel(){
            return label;
        }

        /** @return a string representation of this status */
        public String toString() {
            return getLabel();
        }
    }

    /** Priority class. It wraps a string */
    public static class TaskPriority {
        private String label;

        /**
         * @param label the label identifying the priority
         */
        private TaskPriority(final String label) {
            this.label = label;
        }

        /** @return the label for this priority */
        public String getLabel() {
            return label;
        }

        /** @return the string representation of this priority */
        public String toString() {
            return getLabel();
        }
    }

}
