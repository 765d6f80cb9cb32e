package com.nordedex.core.task;

/**
 * provides access to a collection of tasks
 */
public interface TaskQueue {
    /** @return the number of tasks in the queue */
    public int size();

    /** Returns the indexed task in this queue
     *
     * @param  index   an index into this list of tasks
     * @return the task at the specified index of this list
     */
    public Task get(int index);
}
