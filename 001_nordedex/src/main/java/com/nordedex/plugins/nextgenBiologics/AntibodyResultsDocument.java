package com.nordedex.plugins.nextgenBiologics;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.implementations.NamedTextDocument;

/**
 * Antibody results made by Geneious Biologics, a cloud service, as a tab-separated table: one row a line, the
 * first row naming the columns. A local copy keeps only the name and the table.
 */
public abstract class AntibodyResultsDocument extends NamedTextDocument {

    /**
     * @return the table
     */
    protected String textToHTML() {
        String table = getText();
        StringBuilder html = new StringBuilder("<table>");
        for (String row : table == null ? new String[0] : table.split("\\R")) {
            html.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(row).replace("\t", "</td><td>")).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }
}
