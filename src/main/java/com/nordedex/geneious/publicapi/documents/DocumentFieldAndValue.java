package com.nordedex.geneious.publicapi.documents;

/**
 * A field together with a document's value for it.
 */
public final class DocumentFieldAndValue {
    /**
     * Nothing is checked, so either part may be null.
     */
    private final DocumentField field;
    private final Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        this.field = field;
        this.value = value;
    }

    public DocumentField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
