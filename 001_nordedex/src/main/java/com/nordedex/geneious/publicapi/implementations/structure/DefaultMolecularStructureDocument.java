package com.nordedex.geneious.publicapi.implementations.structure;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

/**
 * A three-dimensional molecular structure, kept as its name and the text of its structure file and stored as
 * XML. The subclasses say which file format the text is in.
 */
public class DefaultMolecularStructureDocument extends AbstractPluginDocument {

    private static final String NAME = "name";
    private static final String STRUCTURE = "structure";

    /**
     * Creates an empty structure, to be read from XML.
     */
    public DefaultMolecularStructureDocument() {
    }

    /**
     * @param name      the name of the structure
     * @param structure the text of the structure file
     */
    public DefaultMolecularStructureDocument(String name, String structure) {
        setFieldValue(NAME, name);
        setFieldValue(STRUCTURE, structure);
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    /**
     * @return the first line of the structure file that isn't blank (e.g. a PDB HEADER record), or null
     */
    public String getDescription() {
        String structure = (String) getFieldValue(STRUCTURE);
        if (structure != null) {
            for (String line : structure.split("\\R")) {
                if (!line.isBlank()) {
                    return line.trim();
                }
            }
        }
        return null;
    }

    public String toHTML() {
        String description = getDescription();
        return "<h2>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(getName())) + "</h2>" + (description == null ? "" : "<p>" + HtmlEscapers.htmlEscaper().escape(description) + "</p>");
    }
}
