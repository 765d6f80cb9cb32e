package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Interface for lists of AnnotatedPluginDocuments for which changes to the list occur in a background thread
 */
public interface LiveDocumentList extends AnnotatedDocumentList {
    /**
     * @return The current status of the list
     */
    public Status getStatus();

    /**
     * Method should populate the list.  The implementation should guarantee that only one thread accesses this method at a time (synchronise).
     * The implementation should frequently check whether interrupt() has been called.
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     */
    public void populateList() throws DatabaseServiceException;


    /**
     * Mark the operation as interrupted
     */
     void interrupt();

    /**
     * Statuses for the list
     */
    enum Status {
        /**
         * Order matters: a status's ordinal follows its position in this list, so anything that
         * compares or stores ordinals would change meaning if constants were reordered or inserted
         * mid-list.
         */
        UNPOPULATED, POPULATING, POPULATED, INTERRUPTED
    }
}
