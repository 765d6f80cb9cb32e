package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * The content of a document (a sequence, an alignment, a tree, an article...). The program wraps each in an
 * {@link AnnotatedPluginDocument}, which holds its name, fields, notes and URN and stores it as XML.
 * Implementations must be public, non-final and have a public empty constructor.
 */
public interface PluginDocument extends XMLSerializable {

    /** The date the document was last modified; kept by the program for every document. */
    DocumentField MODIFIED_DATE_FIELD = new DocumentField("Modified", "The date the document was last modified", "modified_date", Date.class, true, false);

    /**
     * @return the fields this document has values for, beyond the standard ones
     */
    List<DocumentField> getDisplayableFields();

    /**
     * @param fieldCodeName the code of one of {@link #getDisplayableFields()}
     * @return this document's value for the field, or null
     */
    Object getFieldValue(String fieldCodeName);

    String getName();

    /**
     * @return the URN the document had when it was created, or null
     */
    URN getURN();

    Date getCreationDate();

    String getDescription();

    /**
     * @return the document as HTML for display and text search, or null
     */
    String toHTML();

    /**
     * Marks a document class whose referenced documents are always loaded with it, even when the same revision is
     * already loaded.
     */
    interface ReferencedDocumentsAlwaysLoaded {
    }

    /**
     * Marks a document class whose referenced documents are never loaded with it.
     */
    interface ReferencedDocumentsNotLoaded {
    }
}
