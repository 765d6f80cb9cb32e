package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * Says which selections of documents something (an exporter, an operation) accepts: how many documents, and of
 * which plugin document class.
 */
public final class DocumentSelectionSignature {
    private final Class<? extends PluginDocument> documentClass;
    private final int minimumNumberOfDocuments;
    private final int maximumNumberOfDocuments;

    /**
     * @param documentClass            every selected document's plugin document must be of this class
     * @param minimumNumberOfDocuments the fewest documents accepted
     * @param maximumNumberOfDocuments the most documents accepted; {@link Integer#MAX_VALUE} for no limit
     */
    public DocumentSelectionSignature(Class<? extends PluginDocument> documentClass, int minimumNumberOfDocuments, int maximumNumberOfDocuments) {
        this.documentClass = documentClass;
        this.minimumNumberOfDocuments = minimumNumberOfDocuments;
        this.maximumNumberOfDocuments = maximumNumberOfDocuments;
    }

    /**
     * @return true if this signature accepts the documents
     */
    private boolean matches(List<? extends AnnotatedPluginDocument> documents) {
        // Both bounds are inclusive: a minimum and maximum of 1 accept exactly one document. An
        // empty list passes only when the minimum is 0 or less.
        if (documents.size() < minimumNumberOfDocuments || documents.size() > maximumNumberOfDocuments) {
            return false;
        }
        for (AnnotatedPluginDocument document : documents) {
            // isAssignableFrom accepts subclasses, so a signature for DefaultNucleotideSequence
            // also accepts OligoSequenceDocument documents.
            if (!documentClass.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if any of the signatures accepts the documents
     */
    public static boolean matches(DocumentSelectionSignature[] signatures, List<? extends AnnotatedPluginDocument> documents) {
        // An empty array of signatures accepts nothing.
        for (DocumentSelectionSignature signature : signatures) {
            if (signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }
}
