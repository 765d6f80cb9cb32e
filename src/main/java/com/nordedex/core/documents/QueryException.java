/*
 * Checked exception that carries only a message string.
 */
package com.nordedex.core.documents;

public class QueryException extends Exception {
    public QueryException(String message) {
        super(message);
    }
}
