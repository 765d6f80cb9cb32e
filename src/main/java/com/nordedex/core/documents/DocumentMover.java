package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * An interface that can be implemented by a {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService} to indicate that it supports directly moving documents between each other.
 *
 *
 */
public interface DocumentMover {
    /**
     * Attempts to move the specified documents to another service.
     *
     * @param docs
     *        The documents you want to move. These must be documents loaded from your service.
     * @param service
     *        The service to move the documents to. If the service doesn't equal this service then you must call
     *        {@link #supportsMovingTo(com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService)} first
     *        to check if this service supports moving documents to the specified service.
     * @param progressListener
     *        A listener for progress, and cancellation.
     * @throws IllegalArgumentException
     *         If supportsMovingTo() does not return true (is what is returned otherwise undefined behaviour).
     * @see #supportsMovingTo(com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService)
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException If the move fails for some reason.
     */
    void moveDocuments(List<AnnotatedPluginDocument> docs, WritableDatabaseService service, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Returning true means moveDocuments accepts this service as a target and will not throw
     * IllegalArgumentException for it. Callers must check this before moving to any service other
     * than this one.
     */
    boolean supportsMovingTo(WritableDatabaseService service);
}
