package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in MDL Molfile (MOL) format.
 */
public class MolDocument extends DefaultMolecularStructureDocument {
}
