package com.nordedex.geneious.publicapi.implementations;

/**
 * A tree inferred from the sequences of an alignment, kept like any tree.
 */
public class DefaultPhylogenyDocument extends DefaultTreeDocument {
}
