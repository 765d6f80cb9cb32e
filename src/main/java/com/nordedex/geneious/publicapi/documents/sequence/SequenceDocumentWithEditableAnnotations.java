package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence document whose annotations can be replaced.
 */
public interface SequenceDocumentWithEditableAnnotations extends SequenceDocument {

    /**
     * @param annotations the new annotations of the sequence, replacing all it had
     */
    void setAnnotations(List<SequenceAnnotation> annotations);
}
