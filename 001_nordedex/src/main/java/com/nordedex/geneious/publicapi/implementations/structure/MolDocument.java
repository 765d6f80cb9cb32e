package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in MDL Molfile (MOL) format.
 */
public class MolDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public MolDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the MDL Molfile (MOL) file
     */
    public MolDocument(String name, String structure) {
        super(name, structure);
    }
}
