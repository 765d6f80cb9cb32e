package com.nordedex.core.closing;

/**
 * Something that can be asked whether it is able to close.
 */
public interface Closable {
    /**
     * Called to determine whether the controller is able to close immediately.
     *
     * @return true if it can close immediately, false if it must be closed off.
     */
    public boolean canClose();
}
