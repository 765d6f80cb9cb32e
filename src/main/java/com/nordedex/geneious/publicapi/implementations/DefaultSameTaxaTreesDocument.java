package com.nordedex.geneious.publicapi.implementations;

/**
 * Several trees over the same taxa (e.g. a bootstrap or Bayesian sample), kept as one Newick text holding the
 * trees one after another, each ending with ";".
 */
public class DefaultSameTaxaTreesDocument extends DefaultTreeDocument {
}
