package com.nordedex.geneious.publicapi.plugin;

/**
 * Carries a {@link DocumentOperationException} where a checked exception can't be thrown.
 */
public class RuntimeDocumentOperationException extends RuntimeException {

    public RuntimeDocumentOperationException(DocumentOperationException cause) {
        // The cause must not be null. Its message is copied so it shows without unwrapping the
        // cause.
        super(cause.getMessage(), cause);
    }
}
