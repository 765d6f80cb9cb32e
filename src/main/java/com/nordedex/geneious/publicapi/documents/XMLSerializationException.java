package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when an object can't be written to or read from XML.
 */
public class XMLSerializationException extends Exception {

    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is taken from the cause, following Throwable's rule for a constructor that takes
     * only a cause.
     */
    public XMLSerializationException(Throwable cause) {
        super(cause);
    }
}
