/*
 * Keeps a document's XML element so it can be held and written back unchanged: fromXML stores the
 * element and toXML returns that same element. Every other accessor returns null, an empty list or
 * the current time, so the document offers nothing to display or query.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Placeholder for documents that the running version of Geneious doesn't recognize because they are from
 * a newer version.
 */
public class DocumentFromFutureVersion implements PluginDocument {

    /**
     * Null until fromXML is called, so toXML returns null before that.
     */
    private Element xmlElement;

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    /**
     * A new Date on each call, so two calls can return different times.
     */
    public Date getCreationDate() {
        return new Date();
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        return xmlElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.xmlElement = element;
    }
}
