package com.nordedex.importers;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

/**
 * A nucleotide sequence imported from a GCG PileUp (MSF) alignment file.
 */
public class PileUpImportedSequence extends DefaultNucleotideSequence {

    /**
     * Creates an empty sequence, to be read from XML.
     */
    public PileUpImportedSequence() {
    }

    /**
     * @param name     the name of the sequence in the file
     * @param residues the nucleotides, gaps included
     */
    public PileUpImportedSequence(String name, CharSequence residues) {
        super(name, "Imported from a PileUp file", residues);
    }
}
