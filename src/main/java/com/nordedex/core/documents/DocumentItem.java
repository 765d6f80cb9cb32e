package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument} so that it is displayed by
 * its name.
 *
 * @see com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument
 *
 */
public class DocumentItem {

    private AnnotatedPluginDocument document;

    public DocumentItem(AnnotatedPluginDocument document) {
        this.document = document;
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * This is the display text for the wrapped document. A null name shows a fixed label instead
     * of "null".
     */
    public String toString() {
        String name = document.getName();
        if (name == null) {
            return "Unnamed document";
        } else {
            return name;
        }
    }

    /**
     * Wraps each of the documents by calling the constructor of this class.
     * @param documents the documents to wrap
     * @return the wrapped documents
     */
    public static List<DocumentItem> wrapDocuments(List<AnnotatedPluginDocument> documents) {
        // Gives a new list with one item per document, in input order. An empty input gives an
        // empty list.
        List<DocumentItem> userObjects = new ArrayList<DocumentItem>();
        for(AnnotatedPluginDocument document : documents) {
            userObjects.add(new DocumentItem(document));
        }
        return userObjects;
    }

    /**
     * Extracts the documents from a list of wrapped documents.
     * @param items the wrapped documents
     * @return the AnnotatedPluginDocuments from the supplied list
     */
    public static List<AnnotatedPluginDocument> unwrapDocuments(List<DocumentItem> items) {
        // Gives a new list in the same order as the items. Wrapping and then unwrapping returns
        // the original documents in their original order.
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for(DocumentItem item : items) {
            documents.add(item.getDocument());
        }
        return documents;
    }
}
