package com.nordedex.plugins.nextgenBiologics;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

/**
 * A comparison of antibody annotator results, as a tab-separated table. Made by Geneious Biologics, a cloud service; a local copy keeps only the name and the table.
 */
public class AntibodyComparisonDocument extends AbstractPluginDocument {

    private static final String NAME = "name";
    private static final String TABLE = "table";

    /**
     * Creates an empty document, to be read from XML.
     */
    public AntibodyComparisonDocument() {
    }

    /**
     * @param name  the name of the document
     * @param table the results, one row a line with tab-separated columns, the first row naming the columns
     */
    public AntibodyComparisonDocument(String name, String table) {
        setFieldValue(NAME, name);
        setFieldValue(TABLE, table);
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    public String getDescription() {
        return "Biologics Comparison Results";
    }

    /**
     * @return the name and the table
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder("<h2>").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(getName()))).append("</h2><table>");
        String table = (String) getFieldValue(TABLE);
        for (String row : table == null ? new String[0] : table.split("\\R")) {
            html.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(row).replace("\t", "</td><td>")).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }
}
