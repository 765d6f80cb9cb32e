package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence document whose content can be changed in place.
 */
public interface EditableSequenceDocument extends SequenceDocumentWithEditableAnnotations {

    /**
     * Changes whether the sequence's content is treated as circular.
     */
    void setCircular(boolean circular);
}
