package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * The plugin document of a summary made from a full document ({@link AnnotatedDocumentImplementation#createSummaryDocument()}):
 * the summary keeps the full document's fields and names the class of the document it summarises.
 */
public class GeneratedSummaryDocument extends AbstractPluginDocument implements SummaryDocument {

    private static final String INNER_CLASS_ATTRIBUTE = "innerClass";

    private String innerClassName;

    /**
     * For reading from XML.
     */
    public GeneratedSummaryDocument() {
    }

    /**
     * @param innerClassName the class name of the plugin document summarised
     */
    public GeneratedSummaryDocument(String innerClassName) {
        this.innerClassName = innerClassName;
    }

    /**
     * @return the class name of the plugin document summarised
     */
    public String getInnerClassName() {
        return innerClassName;
    }

    @Override
    public String getName() {
        // Keeps only the text after the last dot; a name without dots is used whole, because
        // lastIndexOf gives -1 and the substring starts at 0. For example "a.b.Foo" gives "Summary
        // of Foo". innerClassName must be set first.
        return "Summary of " + innerClassName.substring(innerClassName.lastIndexOf('.') + 1);
    }

    @Override
    public String getDescription() {
        return "A summary of a document of type " + innerClassName;
    }

    /**
     * @return null: a summary has no content of its own to show
     */
    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Added to the element built by the superclass. fromXML rejects XML that lacks this
        // attribute.
        element.setAttribute(INNER_CLASS_ATTRIBUTE, innerClassName);
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Read before super.fromXML, so XML without the attribute is rejected before any other
        // content is parsed.
        innerClassName = element.getAttributeValue(INNER_CLASS_ATTRIBUTE);
        if (innerClassName == null) {
            throw new XMLSerializationException("summary document XML lacks its " + INNER_CLASS_ATTRIBUTE + " attribute");
        }
        super.fromXML(element);
    }
}
