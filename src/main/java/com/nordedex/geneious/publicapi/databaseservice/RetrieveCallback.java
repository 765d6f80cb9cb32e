package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Receives the documents a database finds while it retrieves them (see
 * {@link DatabaseService#retrieve(Query, RetrieveCallback, com.nordedex.geneious.publicapi.documents.URN[])}), and
 * tells the database whether to stop. Progress and messages go to the progress listener it was made with.
 */
public abstract class RetrieveCallback extends ProgressListener {
    /**
     * A callback that ignores the documents and is never canceled.
     */
    public static final RetrieveCallback EMPTY = new RetrieveCallback() {
        // Found documents are dropped, and progress goes to ProgressListener.EMPTY. One instance
        // is shared by every user.
        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        }
    };

    /**
     * Receives all progress and messages, and decides cancellation through _isCanceled unless a
     * subclass overrides it.
     */
    private final ProgressListener progressListener;
    /**
     * Fired at most once per callback, on a thread of its own started from isCanceled.
     */
    private final SimpleListenerManager searchCancelledListeners = new SimpleListenerManager();
    /**
     * Turns true the first time isCanceled sees a cancel. The compare-and-set lets only one of
     * several polling threads fire the listeners.
     */
    private final AtomicBoolean cancelNoticed = new AtomicBoolean(false);

    /**
     * A callback that reports progress nowhere and is canceled only if {@link #_isCanceled()} says so.
     */
    public RetrieveCallback() {
        this(ProgressListener.EMPTY);
    }

    /**
     * @param progressListener receives progress and messages; the callback is canceled when it is
     */
    public RetrieveCallback(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Receives a found document that is not yet in any database.
     */
    protected abstract void _add(PluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * Receives a found document.
     */
    protected abstract void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * Hands a found document to the callback.
     *
     * @param searchResultProperties values of the properties set by {@link #setPropertyFields} for this document,
     *                               keyed by field code; may be empty
     */
    public final void add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Final, so every document reaches the subclass through this one path.
        _add(document, searchResultProperties);
    }

    /**
     * Hands a found document to the callback.
     *
     * @param searchResultProperties values of the properties set by {@link #setPropertyFields} for this document,
     *                               keyed by field code; may be empty
     */
    public final void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties);
    }

    /**
     * @return true if the retrieval should stop; by default, when the progress listener is canceled
     */
    protected boolean _isCanceled() {
        return progressListener.isCanceled();
    }

    /**
     * @return true if the retrieval should stop. The first time this finds the callback canceled, the search
     * cancelled listeners are told, on a thread of their own so that a listener waiting for the retrieval to end
     * can't hold it up.
     */
    @Override
    public final boolean isCanceled() {
        // A cancel is noticed only when someone polls this method. Until then, the search canceled
        // listeners are not told.
        boolean canceled = _isCanceled();
        if (canceled && cancelNoticed.compareAndSet(false, true)) {
            // Started at most once. The polling thread returns true at once, without waiting for
            // the listeners to finish.
            new Thread(searchCancelledListeners::fire, "Search canceled").start();
        }
        return canceled;
    }

    /**
     * Tells the listener once, when the retrieval is found to be canceled.
     */
    public void addSearchCancelledListener(SimpleListener listener) {
        // A listener added after the listeners have been fired is never told.
        searchCancelledListeners.add(listener);
    }

    /**
     * Called by the database before the results, with the properties it gives for each document
     * ({@code searchResultProperties}) and the field the results are sorted by. This notice needs no answer; a
     * callback that shows the properties overrides it.
     */
    public void setPropertyFields(List<DocumentField> propertiesToReturn, DocumentField sortingField) {
    }

    /**
     * Reports how the retrieval is going.
     *
     * @param status                             text describing the state of the retrieval
     * @param totalNumberOfRecordsDownloaded     documents found so far
     * @param lastDocumentNumberHasBeenEstimated true if the number of documents is an estimate
     * @param millisecondsSoFar                  time taken so far
     * @param downloadSizeSoFar                  bytes read so far
     * @param estimatedTotalDownloadSize         bytes expected in all
     */
    public final void setStatus(String status, long totalNumberOfRecordsDownloaded, boolean lastDocumentNumberHasBeenEstimated,
                                long millisecondsSoFar, long downloadSizeSoFar, long estimatedTotalDownloadSize) {
        _setStatus(status, totalNumberOfRecordsDownloaded, lastDocumentNumberHasBeenEstimated, millisecondsSoFar, downloadSizeSoFar, estimatedTotalDownloadSize);
    }

    /**
     * Shows the status as the progress message; see {@link #setStatus}.
     */
    protected void _setStatus(String status, long totalNumberOfRecordsDownloaded, boolean lastDocumentNumberHasBeenEstimated,
                              long millisecondsSoFar, long downloadSizeSoFar, long estimatedTotalDownloadSize) {
        // Only the status text is used; the counts, times and sizes are ignored unless a subclass
        // overrides this.
        setMessage(status);
    }

    /**
     * Reports something the user should know about the results (they are incomplete, ...). It is logged.
     */
    public void issueWarning(String warningTextDetails, String warningTitle) {
        // Only logged: nothing is shown to the user from here.
        Logs.warning(warningTitle + ": " + warningTextDetails);
    }

    /**
     * Reports how the retrieval ended; shown as the progress message.
     *
     * @param numberOfRecordsRetrievedIsApproximate true if the number of documents in the status is an estimate
     */
    public void setFinalStatus(String finalStatus, boolean numberOfRecordsRetrievedIsApproximate) {
        // Whether the count is approximate is not shown.
        setMessage(finalStatus);
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        // Forwarded to the listener given at construction, so whoever holds that listener sees the
        // retrieval's progress.
        progressListener.setProgress(fractionCompleted);
    }

    @Override
    protected void _setIndeterminateProgress() {
        progressListener.setIndeterminateProgress();
    }

    @Override
    protected void _setMessage(String message) {
        progressListener.setMessage(message);
    }
}
