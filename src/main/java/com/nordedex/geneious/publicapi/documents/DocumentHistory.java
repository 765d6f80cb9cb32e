package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * The history of a document: entries recording its creation and each change, kept with the document in
 * its database. Get it from {@link AnnotatedPluginDocument#getDocumentHistory()}.
 */
public abstract class DocumentHistory {

    /**
     * Adds an entry; {@link #save()} stores it.
     *
     * @param entry an entry made by the program
     */
    public abstract void addHistoryEntry(DocumentHistoryEntry entry);

    /**
     * Stores the entries with the document if they changed since loaded or last saved.
     */
    public abstract void save();

    /**
     * @return the name of the user recorded in new history entries
     */
    public static String getUserName() {
        // Falls back to "unknown" when the user.name system property is not set.
        return System.getProperty("user.name", "unknown");
    }

    /**
     * Saves the histories of several documents, after a save of the documents themselves.
     *
     * @param documents the documents whose histories to save
     * @param progress  progress over all of them
     * @throws DatabaseServiceException if the history of a document could not be loaded
     */
    public static void bulkSaveHistoryForDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progress) throws DatabaseServiceException {
        // Counts at least one subtask, so an empty list doesn't make a composite with zero
        // subtasks. That empty case is then just marked complete.
        CompositeProgressListener composite = new CompositeProgressListener(progress, Math.max(1, documents.size()));
        for (AnnotatedPluginDocument document : documents) {
            // The subtask is begun before the cancel check. Cancelling returns without
            // setComplete, and histories already saved stay saved.
            composite.beginSubtask();
            if (composite.isCanceled()) {
                return;
            }
            try {
                document.getDocumentHistory().save();
            } catch (IOException e) {
                // A failure stops the loop at this document. Earlier histories stay saved and
                // later ones are not attempted.
                throw new DatabaseServiceException(e, "Could not load history for document: " + document.getName(), false);
            }
        }
        composite.setComplete();
    }
}
