package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

/**
 * An amino acid (protein) sequence document.
 */
public class DefaultAminoAcidSequence extends DefaultSequenceDocument implements AminoAcidSequenceDocument {

    /**
     * Creates an empty sequence, to be read from XML.
     */
    public DefaultAminoAcidSequence() {
    }

    /**
     * @param name        the name of the sequence
     * @param description a description of the sequence, or null
     * @param residues    the amino acids
     */
    public DefaultAminoAcidSequence(String name, String description, CharSequence residues) {
        // Being an AminoAcidSequenceDocument is what makes DefaultAlignmentDocument treat an
        // alignment of these as amino acid.
        super(name, description, residues);
    }
}
