package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A folder of a database the program can write to: its documents, its child folders, its hidden folders (folders
 * the user doesn't see, holding data of the program's own) and its hidden elements (named pieces of XML), the
 * additional XML kept for each of its documents, a colour and a folder-view document.
 * <p>
 * A database is a tree of these, its root answering {@link #getDatabaseRoot()} for all of them. Unless said
 * otherwise, a member that takes a progress listener stops early when it is canceled, and members that fail throw
 * {@link DatabaseServiceException}.
 */
public abstract class WritableDatabaseService extends DatabaseService {
    /**
     * Set once at start-up and read from any thread; volatile so every thread sees the
     * implementation once it is set.
     */
    private static volatile Utilities utilities;

    /**
     * Listeners may be added or removed while fireHiddenElementsChanged iterates. Each loop runs
     * over a snapshot, so it never throws ConcurrentModificationException.
     */
    private final List<DatabaseServiceListener> databaseServiceListeners = new CopyOnWriteArrayList<DatabaseServiceListener>();
    /**
     * Only the root's lock is ever handed out; getLock on any other folder returns its root's
     * lock, never this field.
     */
    private final Object lock = new Object();

    /**
     * Copies folders with their documents from one folder to another, set at start-up (the program's
     * {@code DocumentCopier::copyDocumentsBetweenServices}).
     */
    public interface Utilities {

        /**
         * @param source                the folder to copy from
         * @param destination           the folder to copy into
         * @param isCopyAllRoot         true to copy the source folder itself into the destination, false to copy its
         *                              documents and child folders straight into the destination
         * @param intelligentCopyToRoot true to skip documents whose names are already in the destination folder
         * @return the copies of the documents
         */
        List<AnnotatedPluginDocument> copyDocumentsBetweenServices(WritableDatabaseService source, WritableDatabaseService destination,
                                                                   boolean isCopyAllRoot, boolean intelligentCopyToRoot,
                                                                   ProgressListener progressListener) throws DatabaseServiceException;
    }

    /**
     * Replaces any earlier implementation. Every later copyDocumentsFrom call, in any database,
     * uses it.
     */
    public static void setUtilitiesImplementation(Utilities implementation) {
        utilities = implementation;
    }

    private static Utilities getUtilities() {
        // Reads the volatile field once, so the null check and the returned value see the same
        // implementation.
        Utilities current = utilities;
        if (current == null) {
            throw new IllegalStateException("WritableDatabaseService has no utilities implementation: WritableDatabaseUtilitiesImplementation.setImplementation() must be called at start-up");
        }
        return current;
    }

    /**
     * Copies the documents and child folders of another folder (of this database or another one) into this folder,
     * with their colours and folder-view documents.
     *
     * @param includeSourceFolder              true to copy the source folder itself (as a child folder of this
     *                                         one), false to copy its contents straight into this folder
     * @param skipDocumentsWithExistingNames   true to leave out documents whose names this folder already holds
     * @return the copies of the documents
     */
    public List<AnnotatedPluginDocument> copyDocumentsFrom(WritableDatabaseService source, boolean includeSourceFolder,
                                                           boolean skipDocumentsWithExistingNames, ProgressListener progressListener) throws DatabaseServiceException {
        // Throws IllegalStateException, not DatabaseServiceException, if
        // setUtilitiesImplementation was never called.
        return getUtilities().copyDocumentsBetweenServices(source, this, includeSourceFolder, skipDocumentsWithExistingNames, progressListener);
    }

    // ---- the folder tree

    /**
     * @return the child folders, in the order the user sees them; hidden folders are not among them
     */
    public abstract List<GeneiousService> getChildServices();

    /**
     * @return the child folder (not hidden folder) with that name, or null if there is none
     */
    public abstract WritableDatabaseService getChildService(String folderName);

    /**
     * Makes a child folder with that name, or returns the one that already has it.
     */
    public abstract WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException;

    /**
     * Makes the folders of the paths below this folder, each path being child folder names joined by "/", creating
     * only those that don't exist yet.
     *
     * @return the folder of each path, in the order of the paths
     */
    public List<WritableDatabaseService> createChildFolders(List<String> paths, ProgressListener progressListener) throws DatabaseServiceException {
        // On cancel the list is shorter than paths. It holds the folders of the paths done so far,
        // still in path order.
        List<WritableDatabaseService> folders = new ArrayList<WritableDatabaseService>();
        for (String path : paths) {
            // Progress is checked before each path, so the path in progress when cancel comes is
            // still finished.
            if (progressListener.setProgress(folders.size(), paths.size())) {
                break;
            }
            WritableDatabaseService folder = this;
            for (String name : path.split("/")) {
                // Empty segments are skipped, so "/a//b/" makes a then b. A path of "" or "/"
                // gives this folder itself. A path given twice gives the same folder twice, since
                // createChildFolder returns an existing folder.
                if (!name.isEmpty()) {
                    folder = folder.createChildFolder(name);
                }
            }
            folders.add(folder);
        }
        return folders;
    }

    /**
     * Deletes the child folder with that name, with its documents, child folders and hidden folders. Does nothing if
     * there is no such folder.
     */
    public abstract void removeChildFolder(String folderName) throws DatabaseServiceException;

    /**
     * @return the root folder of this folder's database (this folder if it is the root)
     */
    public WritableDatabaseService getDatabaseRoot() {
        WritableDatabaseService root = this;
        // Climbs only while the parent is writable. A folder whose parent is another kind of
        // service counts as its database's root.
        while (root.getParentService() instanceof WritableDatabaseService) {
            root = (WritableDatabaseService) root.getParentService();
        }
        return root;
    }

    /**
     * @return true if this is a hidden folder (got from {@link #getHiddenFolder(String, boolean)}) or lies in one
     */
    public abstract boolean isHidden();

    /**
     * @return true if this hidden folder was made hidden per user ({@code hiddenPerUser} of
     * {@link #getHiddenFolder(String, boolean)})
     */
    public abstract boolean isHiddenPerUser();

    /**
     * @return true once this folder has been removed from its database
     */
    public abstract boolean isDeleted();

    /**
     * @return true if this folder is the database's folder of deleted items or lies in it
     */
    public abstract boolean isDeletedItemsRootOrChildFolder();

    /**
     * @return true if the database is kept on this computer
     */
    public abstract boolean isLocal();

    /**
     * @return true if documents can't be added to, removed from or saved in this folder
     */
    public abstract boolean isReadOnly();

    /**
     * @return true if the documents of this folder may be edited and saved
     */
    public abstract boolean canEditDocuments();

    /**
     * @return true if this database does the batch members ({@link #addDocumentCopies}, {@link #removeDocuments},
     * {@link #saveDocumentsAnywhereWithinDatabase}) in one go, so that large batches are worth checking with the user
     */
    public abstract boolean implementsEfficientBatchMethods();

    /**
     * @return true if documents of this database may reference other documents (by URN), which the database then
     * keeps too
     */
    public abstract boolean supportsReferencesBetweenDocuments();

    /**
     * @return the object to synchronize on while changing this database; the same for all its folders
     */
    public Object getLock() {
        WritableDatabaseService root = getDatabaseRoot();
        // The root answers its own lock. Any other folder asks the root, which answers at once
        // because its getDatabaseRoot is itself. Every folder of one tree therefore shares one
        // monitor.
        return root == this ? lock : root.getLock();
    }

    /**
     * @param inherited true to answer, when this folder has no colour of its own, the colour of the nearest folder
     *                  above that has one
     * @return the colour the folder is shown in, or null for none
     */
    public abstract Color getColor(boolean inherited) throws DatabaseServiceException;

    /**
     * @param color the folder's own colour, or null for none
     */
    public abstract void setColor(Color color) throws DatabaseServiceException;

    /**
     * @return the document shown when this folder is selected instead of its document table, or null if none
     */
    public abstract AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException;

    /**
     * Keeps a copy of the document (which is left as it is) as this folder's folder-view document, in place of any
     * earlier one. It is not one of the folder's documents.
     */
    public abstract void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Sets the folder-view document of each folder of the map, as {@link #setFolderViewDocument} does.
     */
    public void setFolderViewDocuments(Map<WritableDatabaseService, AnnotatedPluginDocument> folderViewDocuments, ProgressListener progressListener) throws DatabaseServiceException {
        // An empty map returns without touching the progress listener.
        if (folderViewDocuments.isEmpty()) {
            return;
        }
        // One subtask per folder. Cancel is checked as each subtask starts, and folders already
        // set keep their new document. Cancel returns quietly, with no exception.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, folderViewDocuments.size());
        for (Map.Entry<WritableDatabaseService, AnnotatedPluginDocument> entry : folderViewDocuments.entrySet()) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                return;
            }
            entry.getKey().setFolderViewDocument(entry.getValue(), progress);
        }
    }

    // ---- documents

    /**
     * Adds a copy of the document to this folder, as {@link #addDocumentCopyWithProperties} does with no properties
     * and the document's own URN.
     */
    public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Null properties and a null URN select "no properties" and "the document's own URN, or a
        // new one if taken".
        return addDocumentCopyWithProperties(document, progressListener, null, null);
    }

    /**
     * Adds a copy of the document (which is left as it is) to this folder and saves it.
     *
     * @param properties values (keyed by field code) to hand with the copy to {@link RetrieveCallback}s that find it,
     *                   or null for none
     * @param urn        the URN the copy takes; when null, the document's own URN, unless a document of this database
     *                   already has it, in which case a new URN
     * @return the copy, whose {@link AnnotatedPluginDocument#getDatabase()} is this folder
     */
    public abstract AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                          Map<String, Object> properties, URN urn) throws DatabaseServiceException;

    /**
     * Adds copies of documents to folders of this database (each {@link DocumentToAdd} naming its folder, which
     * must lie within this database), so that copied documents that reference each other reference each other's
     * copies. The program's {@code DocumentCopier.copyDocumentsToDestinations} does this.
     *
     * @return the copies, in the order of the documents to add
     */
    public abstract List<AnnotatedPluginDocument> addDocumentCopies(DocumentsToAdd documentsToAdd, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Removes the document from this database; see {@link #removeDocuments}.
     */
    public void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Deletes through the batch member, so implementations need only removeDocuments.
        removeDocuments(Collections.singletonList(document), progressListener);
    }

    /**
     * Deletes the documents, which lie anywhere within this database, from it; afterwards their
     * {@link AnnotatedPluginDocument#getDatabase()} is null.
     */
    public abstract void removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Writes the current state of documents that lie anywhere within this database to it.
     *
     * @param pluginDocumentsUnchanged true if the documents' plugin documents are unchanged since they were last
     *                                 saved, so that only the rest of each document needs writing
     * @return false if the progress listener was canceled before all were saved, else true
     */
    public abstract boolean saveDocumentsAnywhereWithinDatabase(List<AnnotatedPluginDocument> documents, boolean pluginDocumentsUnchanged,
                                                                ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the folder (of this database, hidden folders included) holding the document with the URN, or null if
     * the database has none
     */
    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    /**
     * @return true if a folder of this database (hidden folders included) holds a document with the URN
     */
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        // Answers through a full location lookup. Callers that also need the folder should call
        // getDocumentLocation once instead.
        return getDocumentLocation(urn) != null;
    }

    /**
     * @return a new URN, not used by any document, for a document about to be added to this database
     */
    public URN createUrnForDocumentSoonToBeAdded() {
        // Unique among local URNs. It is made without asking this database, and implementations
        // may answer otherwise.
        return URN.generateUniqueLocalURN();
    }

    /**
     * Readies the plugin document XML and additional XML of the documents (of any databases) to be read fast, until
     * {@link #uncachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase(List)}. Documents that are not in
     * a writable database are left out.
     */
    public static void cachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase(List<AnnotatedPluginDocument> documents,
                                                                                            ProgressListener progressListener) throws DatabaseServiceException {
        // Documents outside writable databases are dropped here. If none remain, this returns
        // without touching the listener.
        Map<WritableDatabaseService, List<AnnotatedPluginDocument>> byRoot = groupByDatabaseRoot(documents);
        if (byRoot.isEmpty()) {
            return;
        }
        // One subtask per database root, not per document.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, byRoot.size());
        for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : byRoot.entrySet()) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                // Unlike setFolderViewDocuments, cancel throws here. Roots cached before the
                // cancel stay cached until uncache is called with the same documents.
                throw new DatabaseServiceException("Canceled", false);
            }
            entry.getKey().cacheDocumentsLocally(entry.getValue(), progress);
        }
    }

    /**
     * Lets go of what {@link #cachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase} readied.
     */
    public static void uncachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase(List<AnnotatedPluginDocument> documents) {
        // Takes no listener and can't be canceled, so everything cached for these documents is let
        // go.
        for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : groupByDatabaseRoot(documents).entrySet()) {
            entry.getKey().uncacheDocumentsLocally(entry.getValue());
        }
    }

    private static Map<WritableDatabaseService, List<AnnotatedPluginDocument>> groupByDatabaseRoot(List<AnnotatedPluginDocument> documents) {
        // Grouped by root because cacheDocumentsLocally and uncacheDocumentsLocally are called on
        // roots. LinkedHashMap keeps roots in order of their first document, and each list keeps
        // input order, duplicates included.
        Map<WritableDatabaseService, List<AnnotatedPluginDocument>> byRoot = new LinkedHashMap<WritableDatabaseService, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument document : documents) {
            if (document.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService root = ((WritableDatabaseService) document.getDatabase()).getDatabaseRoot();
                byRoot.computeIfAbsent(root, k -> new ArrayList<AnnotatedPluginDocument>()).add(document);
            }
        }
        return byRoot;
    }

    /**
     * Called on a database root: keeps the plugin document XML and additional XML of the documents (all within this
     * database) at hand in memory until {@link #uncacheDocumentsLocally(List)}.
     */
    protected abstract void cacheDocumentsLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Called on a database root: lets go of what {@link #cacheDocumentsLocally} kept for the documents.
     */
    protected abstract void uncacheDocumentsLocally(List<AnnotatedPluginDocument> documents);

    // ---- additional XML kept for each document

    /**
     * @param document a document of this database
     * @param perUser  true for the XML kept for the current user, false for the XML shared by all users
     * @return all of the document's additional XML of that kind, keyed by the key it was saved under
     */
    public abstract Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean perUser,
                                                                             ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the document's additional XML of that kind saved under the keys; keys with none are left out
     */
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> keys, boolean perUser,
                                                                    ProgressListener progressListener) throws DatabaseServiceException {
        // Loads all of the document's XML of that kind, then keeps the asked-for keys. The result
        // follows the order of keys, and a key listed twice appears once.
        Map<String, ElementProvider> all = getAdditionalPerDocumentXml(document, perUser, progressListener);
        Map<String, ElementProvider> result = new LinkedHashMap<String, ElementProvider>();
        for (String key : keys) {
            ElementProvider provider = all.get(key);
            if (provider != null) {
                result.put(key, provider);
            }
        }
        return result;
    }

    /**
     * @return for each of the documents (of this database), its additional XML of that kind saved under the keys
     */
    public Map<AnnotatedPluginDocument, Map<String, ElementProvider>> getAdditionalPerDocumentXml(List<AnnotatedPluginDocument> documents, List<String> keys,
                                                                                                 boolean perUser, ProgressListener progressListener) throws DatabaseServiceException {
        // Keyed by document, so a document listed twice appears once. Progress counts from
        // result.size() and then lags behind the documents done.
        Map<AnnotatedPluginDocument, Map<String, ElementProvider>> result = new LinkedHashMap<AnnotatedPluginDocument, Map<String, ElementProvider>>();
        for (AnnotatedPluginDocument document : documents) {
            if (progressListener.setProgress(result.size(), documents.size())) {
                // Cancel throws rather than returning the partial map.
                throw new DatabaseServiceException("Canceled", false);
            }
            // Each document's own progress is dropped; only the count of documents is reported.
            result.put(document, getAdditionalPerDocumentXml(document, keys, perUser, ProgressListener.EMPTY));
        }
        return result;
    }

    /**
     * @return the keys under which additional XML of that kind is kept for any document of this database
     */
    public abstract List<String> getAdditionalPerDocumentXmlKeys(boolean perUser, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Saves additional XML of that kind for a document of this database: each key's XML is replaced by its
     * provider's element, or deleted when the provider is null. Other keys are left as they are.
     */
    public abstract void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean perUser, Map<String, ElementProvider> providers,
                                                      ProgressListener progressListener) throws DatabaseServiceException;

    // ---- hidden folders and hidden elements

    /**
     * @param name          the hidden folder's name
     * @param hiddenPerUser true if the folder is hidden per user (when it has to be made)
     * @return this folder's hidden folder with that name, made if there is none yet
     */
    public abstract WritableDatabaseService getHiddenFolder(String name, boolean hiddenPerUser) throws DatabaseServiceException;

    public abstract List<String> getHiddenFolderNames() throws DatabaseServiceException;

    public abstract List<String> getHiddenElementNames() throws DatabaseServiceException;

    /**
     * @return the hidden element with that name, or null if there is none
     */
    public abstract Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return all hidden elements of this folder, keyed by name
     */
    public Map<String, Element> getHiddenElements(ProgressListener progressListener) throws DatabaseServiceException {
        // The listener passed in is never updated. Each element is fetched with the empty
        // listener.
        Map<String, Element> elements = new LinkedHashMap<String, Element>();
        for (String name : getHiddenElementNames()) {
            Element element = getHiddenElement(name, ProgressListener.EMPTY);
            // A listed name whose element comes back null is left out of the map.
            if (element != null) {
                elements.put(name, element);
            }
        }
        return elements;
    }

    /**
     * Keeps the element as a hidden element of this folder under the name, in place of any element that had it,
     * and tells the {@link DatabaseServiceListener}s.
     */
    public abstract void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Keeps the element as a hidden element of this folder under a new name.
     *
     * @return the new name
     */
    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        // A random UUID as the name, so a new element doesn't replace an existing one in practice.
        String name = UUID.randomUUID().toString();
        addHiddenElement(name, element, progressListener);
        return name;
    }

    /**
     * Keeps each element as a hidden element of this folder under a new name.
     *
     * @return the new name of each element
     */
    public Map<Element, String> addHiddenElements(Collection<Element> elements, ProgressListener progressListener) throws DatabaseServiceException {
        Map<Element, String> names = new LinkedHashMap<Element, String>();
        for (Element element : elements) {
            // On cancel, returns the names of the elements added so far. Those elements stay in
            // the folder.
            if (progressListener.setProgress(names.size(), elements.size())) {
                break;
            }
            names.put(element, addHiddenElement(element, ProgressListener.EMPTY));
        }
        return names;
    }

    /**
     * Same as adding under the name: replaces the element with that name, or adds one if there is
     * none.
     */
    public void updateHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        addHiddenElement(name, element, progressListener);
    }

    /**
     * Deletes the hidden element with that name, if there is one, and tells the {@link DatabaseServiceListener}s.
     */
    public abstract void removeHiddenElement(String name) throws DatabaseServiceException;

    public void removeHiddenElements(List<String> names, ProgressListener progressListener) throws DatabaseServiceException {
        for (int i = 0; i < names.size(); i++) {
            // On cancel, returns quietly. Elements removed before the cancel stay removed.
            if (progressListener.setProgress(i, names.size())) {
                return;
            }
            removeHiddenElement(names.get(i));
        }
    }

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        // The list allows duplicates: a listener added twice is told twice, and one remove takes
        // out one copy.
        databaseServiceListeners.add(listener);
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        databaseServiceListeners.remove(listener);
    }

    /**
     * Tells this folder's listeners that its hidden elements changed; implementations call it after each change.
     */
    protected void fireHiddenElementsChanged() {
        // Only this folder's listeners, not the root's. They are called on the calling thread, and
        // one that throws stops the rest from being told.
        for (DatabaseServiceListener listener : databaseServiceListeners) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * A document to copy into a folder, optionally under another name.
     */
    public static final class DocumentToAdd {
        /**
         * Immutable holder; the constructor checks none of its arguments for null.
         */
        private final WritableDatabaseService destination;
        private final AnnotatedPluginDocument document;
        private final String overrideDocumentName;

        /**
         * @param overrideDocumentName the name the copy gets, or null to keep the document's name
         */
        public DocumentToAdd(WritableDatabaseService destination, AnnotatedPluginDocument document, String overrideDocumentName) {
            this.destination = destination;
            this.document = document;
            this.overrideDocumentName = overrideDocumentName;
        }

        public WritableDatabaseService getDestination() {
            return destination;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public String getOverrideDocumentName() {
            return overrideDocumentName;
        }
    }

    /**
     * The documents for one {@link #addDocumentCopies} call.
     */
    public static final class DocumentsToAdd {
        private final List<DocumentToAdd> documents;

        public DocumentsToAdd(List<DocumentToAdd> documents) {
            // Copied, so later changes to the caller's list don't reach this object. The copy
            // can't be changed through getDocuments.
            this.documents = Collections.unmodifiableList(new ArrayList<DocumentToAdd>(documents));
        }

        public List<DocumentToAdd> getDocuments() {
            return documents;
        }
    }
}
