package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown by a database's retrieve when the caller canceled the retrieval; not a failure to report.
 */
public class DocumentRetrievalCanceledException extends DatabaseServiceException {

    public DocumentRetrievalCanceledException() {
        // The message is fixed; callers recognise a cancellation by this type.
        super(null, "Document retrieval was canceled", false, true);
    }
}
