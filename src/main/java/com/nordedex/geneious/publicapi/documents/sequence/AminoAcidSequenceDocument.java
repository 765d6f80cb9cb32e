/*
 * Adds no members of its own; code tells these sequences apart from others only by checking for
 * this type.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

public interface AminoAcidSequenceDocument extends SequenceDocument {
}
