package com.nordedex.core.documents;

/**
 * An exception indicating that there was a failure to load a PluginDocument
 *
 */
public class DocumentLoadException extends Exception {
    public DocumentLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentLoadException(String message) {
        super(message);
    }

    /**
     * Wraps e as the cause; the message becomes e's toString.
     */
    public DocumentLoadException(Exception e) {
        super(e);
    }
}
