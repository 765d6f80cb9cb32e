package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

/**
 * A nucleotide sequence document.
 */
public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequenceDocument {

    /**
     * Creates an empty sequence, to be read from XML.
     */
    public DefaultNucleotideSequence() {
    }

    /**
     * @param name        the name of the sequence
     * @param description a description of the sequence, or null
     * @param residues    the nucleotides
     */
    public DefaultNucleotideSequence(String name, String description, CharSequence residues) {
        // A null residues throws NullPointerException when the superclass calls toString on it, so
        // pass "" for an empty sequence.
        super(name, description, residues);
    }
}
