package com.nordedex.core.services;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.util.SimpleListener;

/**
 * Common utilities for database services
 */
public class DatabaseServiceUtilities {

    private DatabaseServiceUtilities() {

    }

    /**
     * call {@link DatabaseService#retrieve(com.nordedex.geneious.publicapi.databaseservice.Query,
     * RetrieveCallback, URN[])} for the given service with the query and results set and does retrieval on a background
     * thread. Cancels retrieval before returning if the {@link RetrieveCallback#isCanceled() callback is canceled}.
     * retrieve will return as soon as a cancel is detected even if retrieve has not finished yet.
     * <p/>
     * Use this when you want to call retrieve from the GUI thread and you need to ensure that retrieve does not block
     * the GUI thread.
     *
     * @param service          service to call retrieve on
     * @param query            the query to pass to retrieve
     * @param retrieveCallback the callback to pass to retrieve
     * @param urns             the urns to pass to retrieve
     * @throws DatabaseServiceException if an exception occurs in retrieve
     */
    public static void retrieveWithCancel(final DatabaseService service, final Query query, final RetrieveCallback retrieveCallback,
                                          final URN[] urns) throws DatabaseServiceException {
        // Set by the retrieval thread when retrieve finishes or is canceled, and by the cancel
        // listener. The wait loop below exits only once it is true.
        final AtomicBoolean done = new AtomicBoolean(false);

        // Retrieval is given this wrapper instead of the caller's callback. Once canceled, the
        // wrapper stops forwarding documents to the caller's callback.
        final CancellableRetrieveCallback callback = new CancellableRetrieveCallback(retrieveCallback);
        final AtomicReference<DatabaseServiceException> exception = new AtomicReference<DatabaseServiceException>(null);
        // On cancel this waits for any delegate call already in progress, then releases the wait
        // loop. It does not wait for service.retrieve itself to return.
        retrieveCallback.addSearchCancelledListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                callback.cancelAndWait();
                done.set(true);
            }
        });

        final Runnable runRetrieve = new Runnable() {
            public void run() {
                try {
                    //noinspection ConstantConditions
                    service.retrieve(query, callback, urns);
                    done.set(true);
                } catch (DatabaseServiceException ex) {
                    // A canceled retrieval counts as a normal finish, not a failure.
                    if (ex instanceof DocumentRetrievalCanceledException) {
                        done.set(true);
                    } else {
                        ex.printStackTrace();
                        exception.set(ex);
                    }
                } catch (RuntimeException | Error ex) {
                    // Runtime exceptions and errors are wrapped so the caller only ever sees a
                    // DatabaseServiceException. This branch leaves done false, so the wait loop
                    // reaches the throw.
                    exception.set(new DatabaseServiceException(ex, "Failed to search " + service.getName() + ": " + ex.getMessage(), false));
                }
            }
        };

        // The thread is never joined. After a cancel this method can return while retrieve is
        // still running on it.
        new Thread(runRetrieve).start();

        // Polls every 50 ms. A failure is rethrown on the calling thread. A finish or cancel ends
        // the loop normally.
        while (!done.get()) {
            DatabaseServiceException failure = exception.get();
            if (failure != null) {
                throw failure;
            }

            // we sleep so we don't waste gui thread time processing the do nothing loop
            ThreadUtilities.sleep(50);
        }

    }

    /**
     * Forwards to the delegate until canceled. After that it drops documents, property fields,
     * warnings and the final status. Status updates are always forwarded. activeCalls counts
     * forwarded add and setPropertyFields calls still running, so cancelAndWait can wait for them.
     */
    private static class CancellableRetrieveCallback extends RetrieveCallback {
        RetrieveCallback delegate;
        AtomicInteger activeCalls = new AtomicInteger(0);
        AtomicBoolean cancelled = new AtomicBoolean(false);

        public CancellableRetrieveCallback(RetrieveCallback callback) {
            super(callback);
            this.delegate = callback;
        }

        @Override
        protected boolean _isCanceled() {
            return cancelled.get();
        }

        @Override
        protected void _add(PluginDocument document,
                            Map<String, Object> searchResultProperties) {
            if (isCanceled()) {
                return;
            }
            // The increment and decrement bracket the delegate call, so the count is zero only
            // when no such call is running.
            activeCalls.incrementAndGet();
            delegate.add(document, searchResultProperties);
            activeCalls.decrementAndGet();
        }

        @Override
        protected void _add(AnnotatedPluginDocument document,
                            Map<String, Object> searchResultProperties) {
            if (isCanceled()) {
                return;
            }
            activeCalls.incrementAndGet();
            delegate.add(document, searchResultProperties);
            activeCalls.decrementAndGet();
        }

        /* (non-Javadoc)
        * @see com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback#setPropertyFields(java.util.List, com.nordedex.geneious.publicapi.documents.DocumentField)
        */
        @Override
        public void setPropertyFields(List<DocumentField> propertiesToReturn,
                                      DocumentField sortingField) {
            if (isCanceled()) {
                return;
            }
            activeCalls.incrementAndGet();
            delegate.setPropertyFields(propertiesToReturn, sortingField);
            activeCalls.decrementAndGet();
        }

        @Override
        protected void _setStatus(String status,
                                  long totalNumberOfRecordsDownloaded, boolean lastDocumentNumberHasBeenEstimated,
                                  long millisecondsSoFar, long downloadSizeSoFar,
                                  long estimatedTotalDownloadSize) {
            // we guarantee the callback will be called even if cancelled
            delegate.setStatus(status, totalNumberOfRecordsDownloaded, lastDocumentNumberHasBeenEstimated, millisecondsSoFar, downloadSizeSoFar, estimatedTotalDownloadSize);
        }

        @Override
        public void issueWarning(String warningTextDetails, String warningTitle) {
            if (isCanceled()) {
                return;
            }
            delegate.issueWarning(warningTextDetails, warningTitle);
        }

        public void setFinalStatus(String finalStatus, boolean numberOfRecordsRetrievedIsApproximate) {
            if (isCanceled()) {
                return;
            }
            delegate.setFinalStatus(finalStatus, numberOfRecordsRetrievedIsApproximate);
        }

        /**
         * Block until we are sure there are no active calls.
         * This should only be called in a separate thread
         */
        public void cancelAndWait() {
            // The flag is set before waiting, so calls that check isCanceled after this point
            // return without reaching the delegate.
            cancelled.set(true);
            int waits = 0;
            while(hasActiveCalls()) {
                // The first poll is not logged. The message appears only once a delegate call has
                // run past the first 50 ms sleep.
                if(waits != 0) {
                    Logs.info("sleeping while handling callback - should only appear when adding large document to database");
                }
                waits++;
                ThreadUtilities.sleep(50);
            }
        }

        public boolean hasActiveCalls() {
            return activeCalls.get() > 0;
        }
    }

    /**
     * Uses {@link DatabaseService#getFolderName()}, except ensures names are unique. " 2", " 3", etc. will be appended to
     * folder names to make them unique.
     * @param childService the new service being added
     * @param parent the parent service
     * @param takenNames a set of names that cannot be used as they are reserved. They are reserved either because they
     *                   are non-existant but the caller knows the child service will be added later or because the caller
     *                   knows that multiple folders may be added and wants to ensure the folder names do not clash.
     *                   Can be null if no names are reserved
     * @return a unique folder name
     */
    public static String findUniqueFolderName(WritableDatabaseService childService, WritableDatabaseService parent, Set<String> takenNames) {
        String requestedName  = childService.getFolderName();
        // A null set is treated as no reserved names.
        if(takenNames == null) {
            takenNames = new HashSet<String>();
        }
        // Fast path: the requested name is kept when neither the parent nor takenNames has it.
        if(parent.getChildService(requestedName) == null && !takenNames.contains(requestedName)) {
            // uniqueness not an issue - name is that which the service asked for
            return requestedName;
        }
        // Suffixes start at 2, so "Folder" becomes "Folder 2", then "Folder 3", and so on. Each
        // candidate is built from the base name, not from the previous candidate.
        int i = 2;
        // The child's parent service must be a WritableDatabaseService here, or the cast fails.
        // The loop also rejects names already used by that service's children.
        WritableDatabaseService grandParent = (WritableDatabaseService)childService.getParentService();
        while(parent.getChildService(requestedName) != null || grandParent.getChildService(requestedName) != null || takenNames.contains(requestedName)) {
            requestedName = childService.getFolderName() + " " + i;
            i++;
        }
        return requestedName;
    }

}
