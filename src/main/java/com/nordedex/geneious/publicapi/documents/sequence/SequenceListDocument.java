package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding a list of sequences, nucleotide and/or amino acid.
 */
public interface SequenceListDocument extends PluginDocument {

    /**
     * Returns the list's nucleotide sequences only.
     */
    List<NucleotideSequenceDocument> getNucleotideSequences();

    /**
     * Returns the list's amino acid sequences only.
     */
    List<AminoAcidSequenceDocument> getAminoAcidSequences();
}
