package com.nordedex.core.documents;

/**
 * Exception that indicates there was a problem converting to or from XML.
 *
 */
public class XMLConversionException extends Exception {

    /**
     * Creates an instance of this exception.
     *
     * @param message
     *         Detailed error message
     */
    public XMLConversionException(String message) {
        // Only a message is stored. No cause can be attached through this constructor.
        super(message);
    }

}
