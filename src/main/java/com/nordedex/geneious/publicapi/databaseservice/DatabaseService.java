package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * A database the user searches: one folder of it, with a place in the folder tree. Documents are found with
 * {@link #retrieve(Query, RetrieveCallback, URN[])} and {@link #retrieve(URN[], RetrieveCallback)}.
 */
public abstract class DatabaseService extends GeneiousService {

    /**
     * @return the folder holding this one, or null if this is the root of its database
     */
    public abstract GeneiousService getParentService();

    /**
     * @return the name of this folder within its parent (for a root, the database's name)
     */
    public abstract String getFolderName();

    /**
     * @return the folder names from the root down to this folder, joined by "/"
     */
    public String getFullPath() {
        // Walks up the parent folders; for folder "b" under "a" under root "db" this gives
        // "db/a/b".
        GeneiousService parent = getParentService();
        if (parent instanceof DatabaseService) {
            return ((DatabaseService) parent).getFullPath() + "/" + getFolderName();
        }
        // Reached for a root, or when the parent is not a DatabaseService: the path is then the
        // folder name alone.
        return getFolderName();
    }

    /**
     * @return true if this database keeps whether each document has been read, so that unread documents can be
     * shown as such
     */
    public abstract boolean isDocumentUnreadStatusEnabled();

    /**
     * Finds the documents of this folder that match the query and hands each to
     * {@link RetrieveCallback#add(AnnotatedPluginDocument, Map)} (whose {@link AnnotatedPluginDocument#getDatabase()}
     * is the folder holding it). What matches:
     * <ul>
     * <li>a {@link BasicSearchQuery}: all documents if it {@link Query#isBrowse() is a browse} or its text is empty,
     * else those with the text (ignoring case) in any of their searchable field values;</li>
     * <li>an {@link AdvancedSearchQueryTerm}: those whose value of the field meets the condition for the values
     * ({@link com.nordedex.geneious.publicapi.documents.DocumentField#ALL} stands for any field);</li>
     * <li>a {@link CompoundSearchQuery}: those matching all (AND) or any (OR) of its children.</li>
     * </ul>
     * When the query's extended option "includeSubfolders" is {@code Boolean.TRUE}, documents of the sub-folders
     * (not the hidden folders) are searched too. Documents in hidden folders are never found from a folder above.
     * When the callback {@link RetrieveCallback#isCanceled() is canceled} the retrieval stops and returns.
     *
     * @param urnsToNotRetrieve documents with these URNs are not handed to the callback
     * @throws DatabaseServiceException if the documents can't be read
     */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException;

    /**
     * Finds the documents with the given URNs anywhere within this database (this folder, the folders below it
     * and its hidden folders) and hands each to the callback. URNs of no document are skipped.
     *
     * @throws DatabaseServiceException if the documents can't be read
     */
    public abstract void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException;

    /**
     * @return the documents of this folder matching the query, as found by
     * {@link #retrieve(Query, RetrieveCallback, URN[])}; fewer if the progress listener is canceled
     * @throws DatabaseServiceException if the documents can't be read
     */
    public List<AnnotatedPluginDocument> retrieve(Query query, ProgressListener progressListener) throws DatabaseServiceException {
        // Synchronized, so adds arriving from whatever threads the database calls back on are not
        // lost.
        final List<AnnotatedPluginDocument> results = Collections.synchronizedList(new ArrayList<AnnotatedPluginDocument>());
        retrieve(query, new RetrieveCallback(progressListener) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // A document not yet in a database is wrapped, so every result is an
                // AnnotatedPluginDocument.
                results.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                results.add(document);
            }
        }, new URN[0]);
        // Copied into a plain list, so the caller gets an unsynchronized list that later callback
        // calls cannot change.
        return new ArrayList<AnnotatedPluginDocument>(results);
    }

    /**
     * @param searchText text to search for; empty text finds every document of this folder
     * @return the documents of this folder with the text in any of their searchable field values
     * @throws IllegalStateException if the documents can't be read
     */
    public List<AnnotatedPluginDocument> retrieve(String searchText) {
        try {
            // Progress is reported nowhere.
            return retrieve(Query.Factory.createQuery(searchText), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // Turned into an unchecked exception whose message names the folder's full path and
            // the user message.
            throw new IllegalStateException("Failed to search " + getFullPath() + ": " + e.getUserMessage(), e);
        }
    }
}
