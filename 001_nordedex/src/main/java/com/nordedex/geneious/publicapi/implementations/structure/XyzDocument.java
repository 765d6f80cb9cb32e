package com.nordedex.geneious.publicapi.implementations.structure;

/**
 * A molecular structure whose text is in XYZ coordinate format.
 */
public class XyzDocument extends DefaultMolecularStructureDocument {

    /**
     * Creates an empty structure, to be read from XML.
     */
    public XyzDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the XYZ coordinate file
     */
    public XyzDocument(String name, String structure) {
        super(name, structure);
    }
}
