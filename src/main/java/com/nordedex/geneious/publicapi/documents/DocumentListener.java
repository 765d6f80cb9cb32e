package com.nordedex.geneious.publicapi.documents;

/**
 * Hears when a document is saved with changes.
 */
public interface DocumentListener {

    /**
     * @param document the document that changed
     * @param revisionChanged true if its revision number was increased by the change
     */
    void documentChanged(AnnotatedPluginDocument document, boolean revisionChanged);
}
