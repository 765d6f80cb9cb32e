package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;

/**
 * Extension of the document listener which adds add/remove document events
 */
public interface AnnotatedDocumentListener extends DocumentListener {
    /**
     * Adds per-document add and remove events to the inherited DocumentListener callbacks.
     */
    public void documentAdded(AnnotatedPluginDocument document);
    public void documentRemoved(AnnotatedPluginDocument document);
}
