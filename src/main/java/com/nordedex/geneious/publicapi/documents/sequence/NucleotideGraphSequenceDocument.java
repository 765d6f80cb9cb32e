package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A nucleotide sequence read by a sequencing machine: it may hold the chromatogram traces of the read and a
 * quality value for each residue.
 */
public interface NucleotideGraphSequenceDocument extends NucleotideSequenceDocument {

    /**
     * @param nucleotide the trace to ask about: 0 = A, 1 = C, 2 = G, 3 = T
     * @return true if the sequence has chromatogram values for that nucleotide
     */
    boolean hasChromatogramValues(int nucleotide);

    /**
     * @return the quality value of each residue, or null if the sequence has none
     */
    int[] getSequenceQualities();
}
