package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.LongDisplayedAsBytes;

/**
 * Fields that the program itself keeps on documents, beyond those {@link DocumentField} defines.
 */
public final class CommonDocumentFields {

    /**
     * A standard field: the size of the document as stored, in bytes ({@link LongDisplayedAsBytes}).
     */
    public static final DocumentField DOCUMENT_SIZE = new DocumentField("Size", "The size of the document as stored",
            "documentSize", LongDisplayedAsBytes.class, true, false, true, null);

    /**
     * A standard field: the memory the document's contents take when loaded, in bytes ({@link LongDisplayedAsBytes}).
     */
    public static final DocumentField DOCUMENT_SIZE_IN_MEMORY = new DocumentField("Size in Memory", "The memory the document's contents take when loaded",
            "documentSizeInMemory", LongDisplayedAsBytes.class, false, false, true, null);

    /**
     * The field holding a document's stored size: {@link #DOCUMENT_SIZE}.
     */
    public static final DocumentField SIZE_IN_BYTES = DOCUMENT_SIZE;

    /**
     * The unique ID of the database service a summary document was found in.
     */
    public static final DocumentField SOURCE_SERVICE = DocumentField.createStringField("Source Service",
            "The database service the document was found in", "sourceServiceUniqueId", false, false);

    /**
     * Holds only constants. SIZE_IN_BYTES and DOCUMENT_SIZE are the same instance, so comparing
     * them by identity holds.
     */
    private CommonDocumentFields() {
    }
}
