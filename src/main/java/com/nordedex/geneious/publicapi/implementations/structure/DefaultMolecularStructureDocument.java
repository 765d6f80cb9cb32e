package com.nordedex.geneious.publicapi.implementations.structure;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.implementations.NamedTextDocument;

/**
 * A three-dimensional molecular structure, kept as its name and the text of its structure file and stored as
 * XML. The subclasses say which file format the text is in.
 */
public class DefaultMolecularStructureDocument extends NamedTextDocument {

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
        super(name, structure);
    }

    /**
     * @return the first line of the structure file that isn't blank (e.g. a PDB HEADER record), or null
     */
    public String getDescription() {
        String structure = getText();
        if (structure != null) {
            // \R matches any line break (\n, \r\n, \r and others), so files from any platform
            // split into lines.
            for (String line : structure.split("\\R")) {
                if (!line.isBlank()) {
                    // Blank lines are skipped and the line is trimmed: "\n  HEADER x  \n" gives
                    // "HEADER x".
                    return line.trim();
                }
            }
        }
        return null;
    }

    /**
     * @return the description
     */
    protected String textToHTML() {
        String description = getDescription();
        // The file text is escaped so that it shows as text rather than markup.
        return description == null ? "" : "<p>" + HtmlEscapers.htmlEscaper().escape(description) + "</p>";
    }
}
