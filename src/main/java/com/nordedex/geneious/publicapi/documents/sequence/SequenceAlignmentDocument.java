package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * An alignment of sequences (gaps included in their residues), or a contig of reads assembled to a consensus or
 * reference sequence. Reads may be paired with a mate expected at a given distance.
 */
public interface SequenceAlignmentDocument extends PluginDocument {

    /**
     * Counts every sequence, including a contig's reference sequence.
     */
    int getNumberOfSequences();

    /**
     * Returns the sequence at index, gaps included.
     */
    SequenceDocument getSequence(int index);

    /**
     * Holds the same sequences as getSequence, in index order.
     */
    List<SequenceDocument> getSequences();

    /**
     * @return {@link SequenceType#NUCLEOTIDE} or {@link SequenceType#AMINO_ACID}
     */
    SequenceType getSequenceType();

    /**
     * @return true if this is a contig: reads assembled together
     */
    boolean isContig();

    /**
     * @return the index of the contig's reference sequence, or -1 if it has none
     */
    int getContigReferenceSequenceIndex();

    /**
     * True if gaps at the ends of the sequences count as free in the alignment.
     */
    boolean isFreeEndGapAlignment();

    /**
     * Holds the annotations shown on the consensus, not those on single sequences.
     */
    List<SequenceAnnotation> getAnnotationsOnConsensus();

    /**
     * @return the length of the circular sequence the alignment wraps around, or 0 if it is linear
     */
    int getCircularLength();

    /**
     * @return true if the alignment is of hits against one query sequence, shown relative to the query
     */
    boolean isQueryCentricAlignment();

    /**
     * @param index the index of a sequence
     * @return the index of its mate, or -1 if it has none
     */
    int getMateIndex(int index);

    /**
     * @param index the index of a sequence that has a mate
     * @return the expected distance between the sequence and its mate, or -1 if unknown
     */
    int getMateExpectedDistance(int index);
}
