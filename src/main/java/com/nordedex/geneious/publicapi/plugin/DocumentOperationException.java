package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when an operation on documents (loading, running a {@link DocumentOperation}, ...) fails.
 * The message is meant for the user.
 */
public class DocumentOperationException extends Exception {

    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Thrown when the user canceled the operation; callers should stop quietly rather than report a failure.
     */
    public static class Canceled extends DocumentOperationException {

        public Canceled() {
            // The message is fixed. Callers tell a cancel apart by catching this subclass, not by
            // reading the message.
            super("Canceled");
        }
    }
}
