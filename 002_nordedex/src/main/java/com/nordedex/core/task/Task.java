package com.nordedex.core.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for Tasks. Handles working out the state, listeners and
 * executing the task. This class implements Runnable so that tasks can be
 * submitted to Thread queues.
 *
 */
public abstract class Task implements Runnable {
    private final String name;
    private final String description;
    
    public static final TaskState UNSTARTED = new TaskState("Unstarted");
    public static final TaskState RUNNING = new TaskState("Running");
    public static final TaskState COMPLETED = new TaskState("Completed");
    public static final TaskState INTERRUPTED = new TaskState("Interrupted");
    public static final TaskState FAILED = new TaskState("Failed");

    public static final Priority HIGH = new Priority("High");
    public static final Priority MEDIUM = new Priority("Medium");
    public static final Priority LOW = new Priority("Low");
    public static final Priority COMPUTE = new Priority("Compute");
    
    private final ArrayList<ProgressReporter> listeners = new ArrayList<ProgressReporter>();
    private TaskState state;
    private Priority priority;
    private boolean cancelled = false;
    
    /**
     * Creates a new task with a name, description and a priority.
     *
     * @param name The name of this task
     * @param description A description of this task
     * @param priority The priority that this will run at
     */
    public Task(String name, String description, Priority priority) { 
        this.name = name;
        this.description = description;
        setPriority(priority);
        setState(UNSTARTED);
    }
    
    /**
     * A name of this task for reporting purposes. It is important that clients
     * take note that the name is static and not be confused with the running task's state name.
     */
    public String getName() {
        return name;
    }
    
    /** 
     * A description of this task for reporting purposes.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get the priority state of this task.
     */
    public Priority getPriority() {
        return priority;
    }
    
    /** 
     * Sets the priority of this task.
     *
     *@param priority The priority of the Task
     */
    private void setPriority(Priority priority) {
        this.priority = priority;
    }
    
    /**
     * Sets the state property of this task to the given state.
     */
    private void setState(TaskState state) {
        this.state = state;
    }
    
    /**
      * Abstract method - this is where the task's work is
      * implemented. {@link Task#run()} will call this.
      *
      * Fail or interrupt the state via the fail or interrupt methods below
      */
     protected abstract TaskState execute();

    /**{@inheritDoc} */
    @Override
    public final void run() {
        setState(RUNNING);
        notifyStarted();
        TaskState executionResult = execute();
        if (executionResult == COMPLETED){
            setState(COMPLETED);
            notifyCompleted("");
        }
    }
    
    /**
     * Signals this task to be cancelled. Note that a task will not stop until
     * its implementation checks {@link #isCancelled()} 
     */
    public final void cancel() {
        cancelled = true;
    }
    
    /**
     * True only if this task has been explicitly cancelled by a call to 
     * {@link #cancel()}. It is the job of the task's implementation to interrupt
     * itself at appropriate points when it checks this boolean
     * 
     */
    public final boolean isCancelled() {
        return cancelled;
    }

    /**
      * Call this to indicate a task was interrupted.
      * You should only call this method while executing.
      */
     protected final void interrupt() {
         setState(INTERRUPTED);
         notifyInterrupted();
     }

     /**
     * Call to indicate a task failed, and a fail reason
     * @param failReason The reason a task failed
     */
    protected final void fail(final String failReason) {
         setState(FAILED);
         notifyFailed(failReason);
     }
    
    /**
     * Add a listener to this task's progress
     * 
     * @param taskListener The listener to add, must not be null
     */
    public void addListener(final ProgressReporter taskListener) {
        if (taskListener == null)
            throw new IllegalArgumentException("taskListener cannot be null");
        listeners.add(taskListener);
    }
    
    /**
     * Removes that given listener from this task's listeners
     * 
     * @param taskListener The listener to remove, can be null
     */
    public void removeListener(final ProgressReporter taskListener) {
        listeners.remove(taskListener);
    }
    
    /**
     * do a shallow copy of this task's current listeners.
     */
    private List<ProgressReporter> copyListeners() {
        return new ArrayList<ProgressReporter>(listeners);
    } 
    
    protected void notifyStarted() {
        final List<ProgressReporter> copy = copyListeners();      
        for (final ProgressReporter l : copy){
            l.onStarted();
        }
    }
    
    protected void notifyFailed(final String failReason) {
        final List<ProgressReporter> copy = copyListeners();      
        for (final ProgressReporter l : copy){
            l.onFailed(failReason);
        }
    }

    protected void notifyInterrupted() {
        final List<ProgressReporter> copy = copyListeners();      
        for (final ProgressReporter l : copy){
            l.onInterrupted();
        }
    }

    protected void notifyCompleted(final String successDetails) {
        final List<ProgressReporter> copy = copyListeners();      
        for (final ProgressReporter l : copy){
            l.onCompleted(successDetails);
        }
    }

    protected void notifyProgress(final String progressDetails) {
        final List<ProgressReporter> copy = copyListeners();      
        for (final ProgressReporter l : copy){
            l.onProgress(progressDetails);
        }
    }
    
    /**
     * A State class for tasks. Each state object should contain at least one
     * string name property that is user-readable.
     */
    public static class TaskState {
        private String name;

        private TaskState(String name) {
            super();
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getName();
        }
    }
    
    /**
     * A priority class for tasks. Each priority object should contain at least
     * one
     * string name property that is user-readable.
     */
    public static class Priority {
        private String name;
        
        private Priority(String name) {
            super();
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getName();
        }
    } 
}
