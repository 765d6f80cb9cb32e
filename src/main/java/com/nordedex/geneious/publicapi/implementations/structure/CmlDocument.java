package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in Chemical Markup Language (CML) format.
 */
public class CmlDocument extends DefaultMolecularStructureDocument {
}
