package com.nordedex.core.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class provides static methods for running tasks.
 */
public final class TaskRunner {

    /** private constructor */
    private TaskRunner() {
    }

    /**
     * set the priority of the thread depending on the priority field of the task
     * @param thread we want to set priority for
     * @param task  to be executed
     */
    private static void applyPriority(Thread thread, Task task) {
        // MIN_PRIORITY is 1 and NORM_PRIORITY is 5, so this gives low 2, compute 3, medium 4 and
        // high 5. Any other or null priority leaves the priority inherited from the calling
        // thread.
        final Task.TaskPriority priority = task.getPriority();
        if(priority == Task.low) {
            thread.setPriority(Thread.MIN_PRIORITY + 1);
        } else if(priority == Task.compute) {
            thread.setPriority(Thread.MIN_PRIORITY + 2);
        } else if(priority == Task.medium) {
            thread.setPriority(Thread.NORM_PRIORITY - 1);
        } else if(priority == Task.high) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Runs the task immediately in its own thread
     *
     * @param task to be executed
     */
    public static void runImmediately(Task task) {
        //add the no-op listener
        task.addListener(noOpListener);
        // Not added to the queue, so this task never shows up in getQueue(), and its noOpListener
        // stays attached.
        Thread thread = new Thread(task, "Run immediate task");
        applyPriority(thread, task);
        thread.start();
    }

    private static Map<String, ExecutorService> groupExecutors = new HashMap<String, ExecutorService>();

    /**
     * Adds the task to the queue for the given group name.
     * For a given group each task is processed sequentially.
     * Different groups may be run in parallel.
     *
     * @param task  to be executed
     * @param group for the task
     */
    public synchronized static void runInGroup(final Task task, final String group) {
        // Synchronized because the HashMap is not thread-safe. Creating the executor lazily means
        // a group has at most one thread, so its tasks run strictly in submission order.
        ExecutorService executorService = groupExecutors.get(group);
        if(executorService == null) {
            executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Run immediate task group " + group);
                    // The thread runs at normal priority whatever the task's own priority is.
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
            groupExecutors.put(group, executorService);
        }

        executorService.execute(task);
    }

    /**
     * Shuts down all executors used for groups.
     * New executors will be created when a tasks are added to a group after this method is called.
     */
    public static synchronized void shutdownGroups() {
        for(ExecutorService executorService : groupExecutors.values()) {
            // Tasks already submitted still run after shutdown(). Clearing the map makes the next
            // runInGroup create a new executor.
            executorService.shutdown();
        }
        groupExecutors.clear();
    }

    /**
     * run a task through the queue
     *
     * @param task task to be queued and run
     */
    public static void runQueued(Task task) {
        //add the no-op listener
        task.addListener(noOpListener);
        // The removal listener and the enqueue must come before start(). A task that ended before
        // being enqueued would otherwise never be removed.
        task.addListener(new QueueRemovalListener(task));
        //Add the task to the queue
        queue.addTask(task);
        Thread thread = new Thread(task, "run queue task");
        applyPriority(thread, task);
        thread.start();
    }

    /**
     * run a task through the queue but treat it as a compute task
     * every compute thread gets its own thread.
     *
     * @param task task to be queued and run
     */
    public static void runCompute(Task task) {
        //add the no-op listener
        task.addListener(noOpListener);
        task.addListener(new QueueRemovalListener(task));
        //Add the task to the queue
        queue.addTask(task);
        // No applyPriority call, so the thread inherits the caller's priority.
        new Thread(task, "run compute task").start();
    }

    /**
     * Removes the task from the queue.
     *
     * @param task to be removed from the queue
     */
    public static void removeFromQueue(Task task) {
        // remove the listener from the task as we are removing it from the queue.
        task.removeListener(noOpListener);
        // remove the task from the queue.
        queue.removeTask(task);
    }

    /**
     * get a reference to the task queue
     *
     * @return task queue
     */
    public static TaskQueue getQueue() {
        return queue;
    }

    /**
     * the TaskQueueImpl object used to access the queue of Tasks
     */
    private static TaskQueueImpl queue = new TaskQueueImpl();

    /**
     * Listen for when the Task is finished. Once its finished we remove the task from the Queue
     */
    static class QueueRemovalListener implements TaskListener {
        /**
         * The Task we are listening to
         */
        private Task task;

        QueueRemovalListener(final Task task) {
            this.task = task;
        }

        public void taskStarted() {
        }

        /**
         * Failed tasks are not removed from the queue. Only interruption and completion remove
         * them.
         */
        public void taskFailed(String message) {
        }

        /**
         * Stops listening to the task and removes it from the queue
         */
        public void taskInterrupted() {
            // This is safe during notification because Task iterates over a copy of its listeners.
            task.removeListener(this);
            TaskRunner.queue.removeTask(task);
        }

        /**
         * Completed just calls interrupted
         *
         * @param message for completion
         */
        public void taskCompleted(String message) {
            taskInterrupted();
        }

        public void taskProgress(String message) {
        }
    }

    /**
     * a no-op listener added to tasks run by this runner
     */
    private static final TaskListener noOpListener = new TaskListener() {
        public void taskStarted() {
        }

        public void taskFailed(String message) {
        }

        public void taskInterrupted() {
        }

        public void taskCompleted(String message) {
        }

        public void taskProgress(String message) {
        }
    };

    /**
     * a vector to store the list of tasks
     */
    private static class TaskQueueImpl implements TaskQueue {
        /**
         * Each Vector call is synchronized on its own. A size() followed by get(index) can still
         * see the queue change in between.
         */
        Vector<Task> tasks = new Vector<Task>();

        private void addTask(Task task) {
            tasks.add(task);
        }

        private void removeTask(Task task) {
            // Matches by equals, which Task leaves as identity, and removes only the first
            // occurrence.
            tasks.remove(task);
        }

        /**
         * @return the number of tasks in the queue
         */
        public int size() {
            return tasks.size();
        }

        /**
         * load a particular task from the queue
         */
        public Task get(int index) {
            return tasks.get(index);
        }
    }

}
