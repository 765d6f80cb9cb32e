package com.nordedex.geneious.publicapi.implementations;

/**
 * Several trees over the same taxa (e.g. a bootstrap or Bayesian sample), kept as one Newick text holding the
 * trees one after another, each ending with ";".
 */
public class DefaultSameTaxaTreesDocument extends DefaultTreeDocument {

    /**
     * Creates an empty set of trees, to be read from XML.
     */
    public DefaultSameTaxaTreesDocument() {
    }

    /**
     * @param name   the name of the set of trees
     * @param newick the trees in Newick format, each ending with ";"
     */
    public DefaultSameTaxaTreesDocument(String name, String newick) {
        super(name, newick);
    }
}
