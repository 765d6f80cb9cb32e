package com.nordedex.geneious.publicapi.documents;

import java.util.Objects;

/**
 * One field of a {@link DocumentHistoryEntry}: a code, a name shown to the user and a text value.
 * Two fields are equal when their code, name and value are.
 */
public abstract class DocumentHistoryEntryField implements XMLSerializable {

    /**
     * @return the code that identifies the kind of field, usable as an XML element name
     */
    public abstract String getFieldCode();

    /**
     * @return the name shown to the user
     */
    public abstract String getFieldName();

    public abstract String getFieldValue();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentHistoryEntryField)) {
            return false;
        }
        DocumentHistoryEntryField other = (DocumentHistoryEntryField) o;
        // Compares through the getters, so a subclass that computes its value is compared by the
        // computed text.
        return Objects.equals(getFieldCode(), other.getFieldCode())
                && Objects.equals(getFieldName(), other.getFieldName())
                && Objects.equals(getFieldValue(), other.getFieldValue());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal fields hash alike. Null
        // values are accepted.
        return Objects.hash(getFieldCode(), getFieldName(), getFieldValue());
    }
}
