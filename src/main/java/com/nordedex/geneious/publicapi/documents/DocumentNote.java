package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A note attached to a document: the values of the fields of one {@link DocumentNoteType}.
 * Obtain one from {@code DocumentNoteType}'s implementation; plugins should not implement this.
 */
public interface DocumentNote {

    String getNoteTypeCode();

    /**
     * @return the fields of this note's type (or, when the type is unknown, one field per stored value)
     */
    List<DocumentNoteField> getFields();

    /**
     * Sets or, for a null value, removes the value of a field.
     *
     * @param fieldCode the code of the field
     * @param value     the new value, of the field's value type
     * @return false if the value does not meet the field's constraints (and was not set)
     * @throws com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException if the note type has no such field
     * @throws com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException if the value is of the wrong type
     * @throws com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException if the value is not one the enumerated field offers
     */
    boolean setFieldValue(String fieldCode, Object value);
}
