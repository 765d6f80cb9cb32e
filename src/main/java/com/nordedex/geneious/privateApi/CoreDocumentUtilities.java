package com.nordedex.geneious.privateApi;

import com.nordedex.core.documents.DocumentReferences;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import javax.annotation.Nullable;

/**
 * Document look-ups for the core that the public document utilities don't offer.
 */
public final class CoreDocumentUtilities {

    private CoreDocumentUtilities() {
    }

    /**
     * Finds a document only among those still held in memory, without loading it from a database.
     *
     * @return the document, or null if it is not in memory
     */
    @Nullable
    public static AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn) {
        // Never loads: a document no longer held in memory gives null here, whatever the databases
        // hold.
        return DocumentReferences.findDocument(urn);
    }
}
