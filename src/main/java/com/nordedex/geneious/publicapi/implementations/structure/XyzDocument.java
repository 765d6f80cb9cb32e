package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in XYZ coordinate format.
 */
public class XyzDocument extends DefaultMolecularStructureDocument {
}
