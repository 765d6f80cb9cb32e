package com.nordedex.geneious.publicapi.documents;

/**
 * Gives the core access to the parts of {@link DocumentField} that are not public.
 */
public final class DocumentFieldAccessor {

    /**
     * Only static access; no instances.
     */
    private DocumentFieldAccessor() {
    }

    /**
     * @return whether the field's values are never editable (derived from the document), or null if not stated
     */
    public static Boolean getIsNeverEditableFieldValue(DocumentField field) {
        // Lives in the same package so it can reach the package-private isNeverEditable.
        return field.isNeverEditable();
    }
}
