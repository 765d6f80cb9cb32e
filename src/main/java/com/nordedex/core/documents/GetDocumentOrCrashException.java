package com.nordedex.core.documents;

/**
 * An unchecked exception wrapping a failure while getting a document.
 */
public class GetDocumentOrCrashException extends RuntimeException {
    /**
     * Wraps the cause unchecked so callers need not declare it.
     */
    public GetDocumentOrCrashException(Throwable t) {
        super(t);
    }
}
