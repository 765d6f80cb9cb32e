package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding one sequence of residues with its annotations. Every sequence document is either a
 * {@link NucleotideSequenceDocument} or an {@link AminoAcidSequenceDocument}.
 */
public interface SequenceDocument extends PluginDocument {

    /**
     * The kinds of residues a sequence is made of.
     */
    enum Alphabet {
        NUCLEOTIDE,
        PROTEIN
    }

    /**
     * Returns the residues as a String. Use getCharSequence where a copy is not needed.
     */
    String getSequenceString();

    /**
     * @return the residues, without copying them where possible
     */
    CharSequence getCharSequence();

    /**
     * Counts residues, gaps included if the sequence has them.
     */
    int getSequenceLength();

    /**
     * @return the annotations on the sequence (not those in its tracks)
     */
    List<SequenceAnnotation> getSequenceAnnotations();

    /**
     * @return true if the sequence is circular, e.g. a plasmid
     */
    boolean isCircular();
}
