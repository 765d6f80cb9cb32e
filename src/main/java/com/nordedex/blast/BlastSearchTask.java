package com.nordedex.blast;

/**
 * A similarity search that runs in the background.
 */
public interface BlastSearchTask {
}
