package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * One entry in a {@link DocumentHistory}: when, by whom and with what a document was created or changed,
 * as a list of {@link DocumentHistoryEntryField}s.
 */
public abstract class DocumentHistoryEntry implements XMLSerializable {

    /**
     * @return the entry's fields, in order
     */
    public abstract List<DocumentHistoryEntryField> getFields();
}
