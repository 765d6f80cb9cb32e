package com.nordedex.geneious.common.documents.noteexceptions;

/**
 * Thrown when a note is given a value for a field its note type does not have.
 */
public class NoSuchNoteFieldException extends IllegalArgumentException {

    public NoSuchNoteFieldException(String noteTypeName, String fieldCode) {
        // The code is shown in quotes, so an empty code stays visible.
        super("Note type \"" + noteTypeName + "\" has no field with code \"" + fieldCode + "\"");
    }
}
