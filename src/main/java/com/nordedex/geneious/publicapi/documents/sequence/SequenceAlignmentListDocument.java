/*
 * A plugin document giving access to several alignments as one list.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding several alignments.
 */
public interface SequenceAlignmentListDocument extends PluginDocument {

    /**
     * The wildcard lets implementations return a list of any alignment subtype.
     */
    List<? extends SequenceAlignmentDocument> getAlignments();
}
