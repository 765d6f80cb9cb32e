package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in HyperChem (HIN) format.
 */
public class HinDocument extends DefaultMolecularStructureDocument {
}
