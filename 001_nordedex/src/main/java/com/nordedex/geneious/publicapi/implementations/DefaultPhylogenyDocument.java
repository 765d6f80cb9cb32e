package com.nordedex.geneious.publicapi.implementations;

/**
 * A tree inferred from the sequences of an alignment, kept like any tree.
 */
public class DefaultPhylogenyDocument extends DefaultTreeDocument {

    /**
     * Creates an empty tree, to be read from XML.
     */
    public DefaultPhylogenyDocument() {
    }

    /**
     * @param name   the name of the tree
     * @param newick the tree in Newick format, ending with ";"
     */
    public DefaultPhylogenyDocument(String name, String newick) {
        super(name, newick);
    }
}
