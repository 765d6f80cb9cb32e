package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Thrown when a database cannot do what it was asked: a folder, document or hidden element could not be read
 * or written, or the work was canceled.
 */
public class DatabaseServiceException extends Exception {
    private final boolean networkConnectionError;
    private final boolean canceled;

    /**
     * @param message                  the message to show the user
     * @param isNetworkConnectionError true if the failure came from a lost or failed network connection
     */
    public DatabaseServiceException(String message, boolean isNetworkConnectionError) {
        // Not a cancellation, and there is no cause.
        this(null, message, isNetworkConnectionError, false);
    }

    /**
     * @param cause                    what went wrong underneath
     * @param message                  the message to show the user; if empty, the cause's message is shown
     * @param isNetworkConnectionError true if the failure came from a lost or failed network connection
     */
    public DatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError) {
        this(cause, message, isNetworkConnectionError, false);
    }

    /**
     * For subclasses that report a canceled operation.
     *
     * @param canceled true if this exception was thrown because the operation was canceled
     */
    protected DatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError, boolean canceled) {
        // The cause may be null, in which case getUserMessage only ever returns the message.
        super(message, cause);
        this.networkConnectionError = isNetworkConnectionError;
        this.canceled = canceled;
    }

    /**
     * @return the message for the user: the one given, or the cause's message when none was given
     */
    public String getUserMessage() {
        String message = getMessage();
        // Falls back to the cause only when the message is null or empty. With no cause, the null
        // or empty message is returned as it is.
        if ((message == null || message.isEmpty()) && getCause() != null) {
            return getCause().getMessage();
        }
        return message;
    }

    /**
     * @return true if the failure came from a lost or failed network connection
     */
    public boolean isNetworkConnectionError() {
        return networkConnectionError;
    }

    /**
     * @return true if this exception was thrown because the operation was canceled rather than because it failed
     */
    public boolean isCanceled() {
        return canceled;
    }
}
