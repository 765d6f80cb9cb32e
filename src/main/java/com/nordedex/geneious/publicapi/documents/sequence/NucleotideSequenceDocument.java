/*
 * Marker type with no methods, separating nucleotide sequences from amino acid ones.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

public interface NucleotideSequenceDocument extends SequenceDocument {
}
