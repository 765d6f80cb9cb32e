package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in NWChem output (NWO) format.
 */
public class NwoDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public NwoDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the NWChem output (NWO) file
     */
    public NwoDocument(String name, String structure) {
        super(name, structure);
    }
}
