package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in Chemical Markup Language (CML) format.
 */
public class CmlDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public CmlDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the Chemical Markup Language (CML) file
     */
    public CmlDocument(String name, String structure) {
        super(name, structure);
    }
}
