package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A kind of note that documents can carry, with the fields every note of the kind has.
 * Created and stored through {@link DocumentNoteUtilities}; plugins should not implement this.
 */
public interface DocumentNoteType {

    /**
     * @param fieldCode the code of a field
     * @return the field with that code, or null if this type has none
     */
    DocumentNoteField getField(String fieldCode);

    /**
     * @return this type's fields, in the order they were added
     */
    List<DocumentNoteField> getFields();

    /**
     * Adds a field, or replaces the field with the same code. Call
     * {@link DocumentNoteUtilities#setNoteType(DocumentNoteType)} to store the change.
     */
    void setField(DocumentNoteField field);
}
