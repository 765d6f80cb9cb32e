package com.nordedex.geneious.publicapi.implementations;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;

/**
 * A document kept as its name and one text (a tree, a structure file, a table) and stored as XML. Subclasses
 * say what the text is and how it is shown.
 */
public abstract class NamedTextDocument extends AbstractPluginDocument {

    private static final String NAME = "name";
    private static final String TEXT = "text";

    /**
     * Creates an empty document, to be read from XML.
     */
    protected NamedTextDocument() {
    }

    protected NamedTextDocument(String name, String text) {
        // Both are kept as field values, under "name" and "text".
        setFieldValue(NAME, name);
        setFieldValue(TEXT, text);
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    /**
     * @return the text, or null if the document has none
     */
    protected String getText() {
        return (String) getFieldValue(TEXT);
    }

    /**
     * @return the name as a heading, followed by {@link #textToHTML()}
     */
    public String toHTML() {
        // The name is escaped so markup characters show as text, and String.valueOf shows a null
        // name as "null".
        return "<h2>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(getName())) + "</h2>" + textToHTML();
    }

    /**
     * @return the text as HTML, shown below the name: as it is, unless a subclass shows it otherwise
     */
    protected String textToHTML() {
        // A null text shows as an empty block, and escaping keeps characters such as "<" literal.
        return "<pre>" + HtmlEscapers.htmlEscaper().escape(Strings.nullToEmpty(getText())) + "</pre>";
    }
}
