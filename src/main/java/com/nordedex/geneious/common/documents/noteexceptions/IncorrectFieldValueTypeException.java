package com.nordedex.geneious.common.documents.noteexceptions;

/**
 * Thrown when a note field is given a value of another type than the field holds.
 */
public class IncorrectFieldValueTypeException extends IllegalArgumentException {

    public IncorrectFieldValueTypeException(Class expectedType, Class actualType) {
        // Both classes must be non-null, because their names go into the message.
        super("The field holds values of type " + expectedType.getName() + " but was given a " + actualType.getName());
    }
}
