package com.nordedex.core.task;

import com.nordedex.geneious.common.threading.RunnableWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A utilitiy class for running tasks. This class handles all task queueing.
 * 
 *
 */
public final class TaskExecutor {
    
    /**
     * Not instantiable.
     */
    private TaskExecutor() { }
    
    /**
     * Sets the thread priority to match the priority of the task
     * 
     */
    private static void applyPriority(Thread t, Task task){
        // These are the same levels TaskRunner uses: low 2, compute 3, medium 4, high 5. Any other
        // or null priority leaves the priority inherited from the calling thread.
        Task.TaskPriority priority = task.getPriority();
        if (priority == Task.low)
            t.setPriority(2);
        else if (priority == Task.compute)
            t.setPriority(3);
        else if (priority == Task.medium)
            t.setPriority(4);
        else if (priority == Task.high)
            t.setPriority(5);
        
    }
    
    public static void runImmediately(final Task task){
        // The task is not queued on this path, so it never appears in getQueue().
        task.addListener(NO_OP_LISTENER);
        final Thread t = new Thread(RunnableWrapper.wrap(task), "Run immediate task");
        applyPriority(t, task);
        t.start();
    }

    private static Map<String, ExecutorService> groups = new HashMap<String, ExecutorService>();

    /** Run the specified task immediately, but only let one task in a particular group run at once (task groups
     * have their own threadpool with one thread)
     * @param task The task to run
     * @param group The name of the task group
     */
    public static synchronized void runInGroup(final Task task, final String group) {
        // Synchronized because the HashMap is not thread-safe. Each group gets one single-thread
        // executor, so tasks in a group run one at a time in submission order, while different
        // groups run in parallel.
        ExecutorService service = groups.get(group);
        if(service == null) {
            service = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread thread = new Thread(r, "Run immediate task group "+group);
                    // Group threads run at normal priority whatever the task's priority is.
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
            groups.put(group, service);
        }
        service.execute(RunnableWrapper.wrap(task));
    }

    public static synchronized void shutdownGroups() {
        for (ExecutorService service : groups.values()) {
            // shutdown() still runs tasks already submitted. After clear(), the next runInGroup
            // call for a group creates a fresh executor.
            service.shutdown();
        }
        groups.clear();            
    }

    /**
     * Run this task queued at the thread priority matching the task's priority
     */
    public static void runQueued(Task t){
        t.addListener(NO_OP_LISTENER);
        t.addListener(new QueueCleanupListener(t));
        // The task is enqueued before its thread starts. Otherwise a fast task could finish and
        // dequeue before being enqueued, and then stay in the queue for good.
        queue.enqueue(t);
        Thread th = new Thread(t, "run queue task");
        applyPriority(th, t);
        th.start(); 
    }
    
    /**
     * Run this task queued at the default thread priority
     */
    public static void runCompute(Task t){
        t.addListener(NO_OP_LISTENER);
        t.addListener(new QueueCleanupListener(t));
        queue.enqueue(t);
        // No applyPriority here, so the thread inherits the calling thread's priority.
        new Thread(t, "run compute task").start();
    } 
        
    /**
     * <p>
     * Removes a task from the run queue.
     * <p/>
     *
     * @param t The Task to remove
     */
    public static void removeFromQueue(final Task t) {
        // The QueueCleanupListener stays attached. Its later dequeue finds nothing to remove and
        // leaves the queue unchanged.
        t.removeListener(NO_OP_LISTENER);
        queue.dequeue(t);
    }
    
    public static TaskQueue getQueue() {
        return queue;
    }
    
    private static DefaultTaskQueue queue = new DefaultTaskQueue();
    
    /**
     * Listener that removes its task from the queue when the task is interrupted or completed.
     */
    static class QueueCleanupListener implements ProgressReporter {  
        
        private Task task;
        
        QueueCleanupListener(Task task){
            this.task = task;
        }
        
        @Override
        public void onStarted(){
            
        }
        
        @Override
        public void onFailed(String failReason){
            
            
        }
        
        /**
         * Only interrupted and completed tasks leave the queue; a failed task stays in it.
         */
        @Override
        public void onInterrupted(){
            // Removing itself during notification works because Task notifies a copy of its
            // listener list.
            task.removeListener(this);
            queue.dequeue(task);

        }
        
        @Override
        public void onCompleted(String successDetails){
            onInterrupted();
        }
            
        @Override
        public void onProgress(String progressDetails){
            
        }
    }
    
    //listener that does nothing, added to tasks run by this executor
    private static final ProgressReporter NO_OP_LISTENER = new ProgressReporter(){

        @Override
        public void onStarted() {
            
        }

        @Override
        public void onFailed(String details) {
            
        }

        @Override
        public void onInterrupted() {
            
        }

        @Override
        public void onCompleted(String details) {
            
        }

        @Override
        public void onProgress(String details) {
        } 
    };
    
    private static class DefaultTaskQueue implements TaskQueue{
        
        Vector<Task> tasks = new Vector<Task>();
        
        private void enqueue(final Task task){
            tasks.add(task);
        }
        
        private void dequeue(final Task task){
            // Removal uses equals, and Task does not override it, so this is identity. Only one
            // occurrence is removed.
            tasks.remove(task);
            
        }

        /* 
         * @see com.nordedex.core.task.TaskQueue#size()
         */
        //size() and get(int) are not atomic together; the queue may change between the two calls
        @Override
        public int size() {
            return tasks.size();
        }

        /* 
         * @see com.nordedex.core.task.TaskQueue#get(int)
         */
        @Override
        public Task get(int index) {
            return tasks.get(index);
        }
        
    }
}
