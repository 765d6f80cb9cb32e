package com.nordedex.importers;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

/**
 * A nucleotide sequence imported from a GCG PileUp (MSF) alignment file.
 */
public class PileUpImportedSequence extends DefaultNucleotideSequence {
}
