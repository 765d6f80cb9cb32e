package com.nordedex.blast;

/**
 * A similarity search that runs in the background and can be cancelled.
 */
public interface BlastSearchTask {

    /**
     * Stops the search in progress, if any.
     */
    void cancel();

    /**
     * @return true if the search in progress should stop
     */
    boolean isCancelled();
}
