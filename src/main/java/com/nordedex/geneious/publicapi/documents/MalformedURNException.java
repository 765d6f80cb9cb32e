package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when text is not a well-formed URN.
 */
public class MalformedURNException extends Exception {

    /**
     * The message says why the text is not a well-formed URN.
     */
    public MalformedURNException(String message) {
        super(message);
    }
}
