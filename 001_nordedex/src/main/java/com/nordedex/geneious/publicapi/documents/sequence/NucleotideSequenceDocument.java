package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence of nucleotides.
 */
public interface NucleotideSequenceDocument extends SequenceDocument {
}
