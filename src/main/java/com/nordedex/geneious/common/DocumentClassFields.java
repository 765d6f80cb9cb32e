package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that the program derives for every document of a class, beyond the fields the document itself
 * shows (see {@link DocumentFieldUtilities#getStorableFieldValues}).
 */
public final class DocumentClassFields {

    private DocumentClassFields() {
    }

    /**
     * @param documentClass a class of plugin documents
     * @return the derived fields documents of the class get: the stored size, and for sequences their length
     * and first residues
     */
    public static List<DocumentField> getFields(Class<? extends PluginDocument> documentClass) {
        // A new list on every call, so callers may change it without affecting other callers.
        List<DocumentField> fields = new ArrayList<DocumentField>();
        // Every class gets the size field, and it comes first.
        fields.add(CommonDocumentFields.SIZE_IN_BYTES);
        // Subclasses count too, so any sequence document class also gets its length and first
        // residues.
        if (SequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.SEQUENCE_LENGTH);
            fields.add(DocumentField.FIRST_SEQUENCE_RESIDUES);
        }
        return fields;
    }
}
