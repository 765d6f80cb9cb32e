package com.nordedex.geneious.common.documents.noteexceptions;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.util.Arrays;

/**
 * Thrown when an enumerated note field is given a value that is not one of its values.
 */
public class BadEnumeratedFieldValueException extends IllegalArgumentException {

    public BadEnumeratedFieldValueException(DocumentNoteField field, Object value) {
        // A null value shows as "null"; the allowed values are listed in the field's own order.
        super("\"" + value + "\" is not a value of field \"" + field.getName() + "\"; allowed values are "
                + Arrays.toString(field.getEnumerationValues()));
    }
}
