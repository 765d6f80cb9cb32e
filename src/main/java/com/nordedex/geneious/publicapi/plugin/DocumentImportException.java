package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when documents can't be imported from a file. The message is meant for the user.
 */
public class DocumentImportException extends Exception {

    public DocumentImportException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying failure while the message stays readable for the user.
     */
    public DocumentImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
