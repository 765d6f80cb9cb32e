package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A sequence of amino acids.
 */
public interface AminoAcidSequenceDocument extends SequenceDocument {
}
