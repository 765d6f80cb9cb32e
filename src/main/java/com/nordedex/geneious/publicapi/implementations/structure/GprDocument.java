package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in Ghemical (GPR) format.
 */
public class GprDocument extends DefaultMolecularStructureDocument {
}
