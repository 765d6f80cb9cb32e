package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in Protein Data Bank (PDB) format.
 */
public class PdbDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public PdbDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the Protein Data Bank (PDB) file
     */
    public PdbDocument(String name, String structure) {
        // Name and text go unchanged to the superclass; only the class marks the format as PDB.
        super(name, structure);
    }
}
