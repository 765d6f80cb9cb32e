package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in NWChem output (NWO) format.
 */
public class NwoDocument extends DefaultMolecularStructureDocument {
}
