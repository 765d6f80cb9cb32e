package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in Ghemical (GPR) format.
 */
public class GprDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public GprDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the Ghemical (GPR) file
     */
    public GprDocument(String name, String structure) {
        super(name, structure);
    }
}
