package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * The field by which a document is told apart in the search index: its URN.
 */
public final class DocumentIdentifierField {
    private static final DocumentField FIELD = DocumentField.createStringField("Identifier",
            "The identifier that tells the document apart, its URN", "documentIdentifier", false, false);

    private DocumentIdentifierField() {
    }

    public static DocumentField getField() {
        // The same field instance is returned every time, so callers can compare it by identity.
        return FIELD;
    }

    /**
     * @return its identifier, the text of its URN
     */
    public static String getIdentifier(AnnotatedPluginDocument document) {
        // Documents with equal URNs get the same identifier, so it cannot tell them apart.
        return document.getURN().toString();
    }
}
