package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in HyperChem (HIN) format.
 */
public class HinDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public HinDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the HyperChem (HIN) file
     */
    public HinDocument(String name, String structure) {
        super(name, structure);
    }
}
