/*
 * Acts as a PluginDocument for content that could not be loaded, keeping the XML element it was
 * given and returning that same element from toXML, while fromXML just replaces it. Name,
 * description, fields and HTML are fixed placeholder values. getURN prefers the URN stored in the
 * element's "originalDocumentRepositoryID" attribute and otherwise uses a local URN generated when
 * the instance was created.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
* A placeholder document used in place of a document that could not be loaded. It keeps the original XML.
*/
public class DummyDocument implements PluginDocument {
    private Element element;
    /**
     * Generated once per instance, so repeated getURN calls on an element without a usable
     * attribute keep returning the same URN.
     */
    private final URN generatedUrn = URN.generateUniqueLocalURN();

    //required for serialization
    public DummyDocument() {}

    public DummyDocument(Element element) {
        this.element = element;
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return "null";
    }

    public URN getURN() {
        // The element must have been supplied by the element constructor or fromXML first, since
        // it is dereferenced here; the attribute is read again on every call.
        String urn = element.getAttributeValue("originalDocumentRepositoryID");
        URN originalURN = generatedUrn;
        if (urn != null) {
            try {
                originalURN = new URN(urn);
            } catch (MalformedURNException e) {
                // ignore
            }
        }
        return originalURN;
    }

    public Date getCreationDate() {
        // Builds a new Date on each call, so the reported creation time is the moment of the call
        // and changes between calls.
        return new Date();
    }

    public String getDescription() {
        return "This document could not be loaded.";
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return element;
    }

    public void fromXML(Element elem) throws XMLSerializationException {
        this.element = elem;
    }
}
