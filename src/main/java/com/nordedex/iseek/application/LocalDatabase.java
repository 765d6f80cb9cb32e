/*
 * Keeps a tree of document folders on disk and serves it as a writable database, each instance
 * being one folder. Opening the root builds the whole tree at once: each folder's constructor
 * calls load, which reads its colour, indexes its documents' URNs and creates its child and hidden
 * folders, which load their own contents in turn. Every folder of one tree shares a single Store
 * that maps each URN to the folder holding it, to its live document instance and to its
 * properties, and that holds the cached XML. Each write goes through writeXml and each read
 * through readXml, and changes to the shared maps happen while holding getLock(). Document
 * instances are built from their files on demand by document(), and retrieve walks a snapshot of
 * the folders, matching each document against the query.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.ActiveLinkManager;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentCopier;
import com.nordedex.core.documents.DocumentReferences;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnAccessor;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The program's own database, kept on this computer; each instance is one folder of it. Root ID {@value #ROOT_ID},
 * each folder's ID its parent's plus "/" and its name.
 * <p>
 * On disk each folder is a directory, holding per document {@code URN.xml} (the document without its plugin
 * document) and {@code URN.plugin.xml}, a directory per child folder, and: {@code .hidden/} and
 * {@code .hidden-per-user/} with the hidden folders, {@code .elements/NAME.xml} with the hidden elements,
 * {@code .additional/URN/shared|user/KEY.xml} with the documents' additional XML, {@code .folder.xml} with the colour
 * and {@code .folderview.xml}/{@code .folderview.plugin.xml} with the folder-view document. Names and URNs are
 * encoded in file names reversibly (see {@link #encode}). One document instance is kept per URN while it is in use.
 */
public class LocalDatabase extends WritableDatabaseService {
    /**
     * getUniqueID chains names from this ID, so folder B inside folder A of the root has the ID
     * "LocalDocuments/A/B", built from the decoded names rather than the encoded ones.
     */
    private static final String ROOT_ID = "LocalDocuments";
    private static final String ROOT_NAME = "Local";
    /**
     * PLUGIN_XML also ends with this suffix, so any test for a document file must exclude plugin
     * files explicitly.
     */
    private static final String XML = ".xml";
    private static final String PLUGIN_XML = ".plugin.xml";
    /**
     * Each internal name from here to FOLDER_VIEW starts with '.', and load skips every entry
     * starting with '.', so these never appear as folders or documents; encode never produces a
     * leading '.', so no user folder can collide with them.
     */
    private static final String HIDDEN = ".hidden";
    private static final String HIDDEN_PER_USER = ".hidden-per-user";
    private static final String ELEMENTS = ".elements";
    private static final String ADDITIONAL = ".additional";
    private static final String SETTINGS = ".folder.xml";
    private static final String FOLDER_VIEW = ".folderview";
    /**
     * Compares case-insensitively first and then by char code, so names differing only in case
     * stay separate keys of the TreeMaps; for example "Apple", "apple" and "banana" sort in that
     * order, and without the tie-break "apple" would replace "Apple".
     */
    private static final Comparator<String> NAME_ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder());

    /**
     * Passed unchanged from the root to every folder created below it, including hidden folders.
     */
    private final Store store;
    private final LocalDatabase parent;
    private final String name;
    private final File directory;
    private final boolean hidden;
    private final boolean hiddenPerUser;
    /**
     * Keyed by the decoded folder name, not the encoded directory name.
     */
    private final Map<String, LocalDatabase> childFolders = new TreeMap<String, LocalDatabase>(NAME_ORDER);
    private final Map<String, LocalDatabase> hiddenFolders = new TreeMap<String, LocalDatabase>(NAME_ORDER);
    /**
     * Insertion order is kept, and load adds URNs in sorted file order, so retrieve visits a
     * folder's documents in that order.
     */
    private final Set<URN> documentUrns = new LinkedHashSet<URN>();
    /**
     * Volatile because getColor reads it without taking the lock.
     */
    private volatile Color color;
    /**
     * Set by forget while holding the lock and read by isDeleted without it.
     */
    private volatile boolean deleted;
    /**
     * Built lazily by getFolderViewDocument and cleared by setFolderViewDocument so that the next
     * call rereads the files.
     */
    private AnnotatedPluginDocument folderViewDocument;

    /**
     * What all folders of one database share.
     */
    private static final class Store {
        /**
         * Covers the whole tree, hidden folders included; locate, getDocumentLocation, retrieve
         * and removeDocuments all rely on it to find a document's folder.
         */
        final Map<URN, LocalDatabase> locations = new HashMap<URN, LocalDatabase>();
        /**
         * Weak, so a document that nothing else uses can be collected; document() then rebuilds it
         * from its files, which keeps at most one live instance per URN.
         */
        final Map<URN, WeakReference<AnnotatedPluginDocument>> instances = new HashMap<URN, WeakReference<AnnotatedPluginDocument>>();
        /**
         * Filled only by addDocumentCopyWithProperties and handed out by propertiesOf; nothing in
         * this class writes these properties to disk.
         */
        final Map<URN, Map<String, Object>> properties = new HashMap<URN, Map<String, Object>>();
        /**
         * A concurrent map because readXml consults it without the lock; writeXml and delete drop
         * a file's entry so that a cached copy never outlives a change to its file.
         */
        final Map<File, Element> cachedXml = new ConcurrentHashMap<File, Element>();
        /**
         * Volatile because hasShutdownOrStartedShuttingDown reads it without the lock.
         */
        volatile boolean shutdown;
    }

    /**
     * Opens (creating it if needed) the local database kept in the given directory.
     *
     * @throws IllegalStateException if the directory can't be made or read
     */
    public LocalDatabase(File directory) {
        // The root has no parent, the name "Local", and is neither hidden nor hidden per user.
        this(new Store(), null, ROOT_NAME, directory, false, false);
    }

    /**
     * Each folder gets the store of the tree it belongs to, so all of them see the same URN index
     * and caches.
     */
    private LocalDatabase(Store store, LocalDatabase parent, String name, File directory, boolean hidden, boolean hiddenPerUser) {
        this.store = store;
        this.parent = parent;
        this.name = name;
        this.directory = directory;
        this.hidden = hidden;
        this.hiddenPerUser = hiddenPerUser;
        // mkdirs returns false when it fails, and that failure becomes an IllegalStateException,
        // which newFolder wraps for callers.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create the folder " + directory);
        }
        // load creates the child folders, whose constructors load their own contents, so the
        // entire subtree is read before this constructor returns.
        load();
    }

    private void load() {
        try {
            File settings = new File(directory, SETTINGS);
            if (settings.exists()) {
                // setColor writes Integer.toHexString(getRGB()), for example "ffff0000" for opaque
                // red; Integer.parseInt would reject that value because it exceeds
                // Integer.MAX_VALUE, so it is parsed as a long and cast back to the negative ARGB
                // int, and hasAlpha keeps the alpha bits.
                String colorValue = readXml(settings).getAttributeValue("color");
                color = colorValue == null ? null : new Color((int) Long.parseLong(colorValue, 16), true);
            }
        } catch (IOException | NumberFormatException e) {
            // A malformed colour value or unreadable settings fails the whole open rather than
            // being ignored.
            throw new IllegalStateException("Cannot read the settings of " + directory + ": " + e.getMessage(), e);
        }
        for (File file : listFiles(directory)) {
            String fileName = file.getName();
            // Besides the internal entries, this also skips any other entry whose name starts with
            // '.'; temporary files left by writeXml end in ".tmp" and so fail the suffix test
            // below.
            if (fileName.startsWith(".")) {
                continue;
            }
            // A child folder inherits this folder's hidden and hidden-per-user flags.
            if (file.isDirectory()) {
                String childName = decode(fileName);
                childFolders.put(childName, new LocalDatabase(store, this, childName, file, hidden, hiddenPerUser));
            } else if (fileName.endsWith(XML) && !fileName.endsWith(PLUGIN_XML)) {
                try {
                    // The suffix is stripped and the rest decoded; a name that is not a valid URN
                    // is logged and skipped, so one stray file doesn't stop the database from
                    // opening.
                    URN urn = new URN(decode(fileName.substring(0, fileName.length() - XML.length())));
                    documentUrns.add(urn);
                    store.locations.put(urn, this);
                } catch (MalformedURNException e) {
                    Logs.warning("Ignoring " + file + ": its name is not a document's URN");
                }
            }
        }
        // The shared directory is read before the per-user one; listFiles yields nothing for a
        // directory that doesn't exist.
        for (boolean perUser : new boolean[]{false, true}) {
            for (File file : listFiles(new File(directory, perUser ? HIDDEN_PER_USER : HIDDEN))) {
                if (file.isDirectory()) {
                    String hiddenName = decode(file.getName());
                    hiddenFolders.put(hiddenName, new LocalDatabase(store, this, hiddenName, file, true, perUser));
                }
            }
        }
    }

    /**
     * Stops the database: {@link #hasShutdownOrStartedShuttingDown()} is true from then on; everything is on disk.
     */
    public void shutdown() {
        // Both the flag and the removal from URN lookup happen while holding the lock.
        synchronized (getLock()) {
            store.shutdown = true;
            // its documents are no longer found by URN (DocumentUtilities.getDocumentByURN) once it is closed
            DocumentReferences.removeDocumentsMatching(store.locations::containsKey);
        }
    }

    // ---- the service

    @Override
    public String getUniqueID() {
        return parent == null ? ROOT_ID : parent.getUniqueID() + "/" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        // The root gets a fixed description; every other folder is described by its full path.
        return parent == null ? "The documents kept on this computer" : "Folder " + getFullPath();
    }

    @Override
    public boolean hasShutdownOrStartedShuttingDown() {
        return store.shutdown;
    }

    @Override
    public GeneiousService getParentService() {
        return parent;
    }

    @Override
    public String getFolderName() {
        return name;
    }

    @Override
    public boolean isDocumentUnreadStatusEnabled() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isHiddenPerUser() {
        return hiddenPerUser;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @return false: this database keeps no folder of deleted items
     */
    @Override
    public boolean isDeletedItemsRootOrChildFolder() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean canEditDocuments() {
        return true;
    }

    /**
     * @return false: the batch members save, add and remove one document after another
     */
    @Override
    public boolean implementsEfficientBatchMethods() {
        return false;
    }

    @Override
    public boolean supportsReferencesBetweenDocuments() {
        return true;
    }

    // ---- the folder tree

    @Override
    public List<GeneiousService> getChildServices() {
        synchronized (getLock()) {
            // A copy, so callers can iterate over it after the lock is released.
            return new ArrayList<GeneiousService>(childFolders.values());
        }
    }

    @Override
    public WritableDatabaseService getChildService(String folderName) {
        synchronized (getLock()) {
            return childFolders.get(folderName);
        }
    }

    @Override
    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        synchronized (getLock()) {
            // Asking for an existing name returns that folder, so repeated calls create it only
            // once.
            LocalDatabase folder = childFolders.get(folderName);
            if (folder == null) {
                // A new child folder inherits this folder's hidden flags, like the ones load
                // creates.
                folder = newFolder(folderName, new File(directory, encode(folderName)), hidden, hiddenPerUser);
                childFolders.put(folderName, folder);
            }
            return folder;
        }
    }

    private LocalDatabase newFolder(String folderName, File folderDirectory, boolean isHidden, boolean isHiddenPerUser) throws DatabaseServiceException {
        // An empty name would encode to an empty file name rather than naming a directory of its
        // own, so it is refused.
        if (folderName.isEmpty()) {
            throw new DatabaseServiceException("A folder needs a name", false);
        }
        try {
            return new LocalDatabase(store, this, folderName, folderDirectory, isHidden, isHiddenPerUser);
        } catch (IllegalStateException e) {
            // Wraps the IllegalStateException the constructor throws when the directory can't be
            // made or the settings can't be read.
            throw new DatabaseServiceException(e, "Cannot create the folder " + folderName + " in " + getFullPath(), false);
        }
    }

    @Override
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        // Instances are collected under the lock and detached only after it is released.
        List<AnnotatedPluginDocument> removed = new ArrayList<AnnotatedPluginDocument>();
        synchronized (getLock()) {
            // Only visible child folders are looked up here; hidden folders are not removed by
            // this method.
            LocalDatabase folder = childFolders.remove(folderName);
            if (folder == null) {
                return;
            }
            // The in-memory index of the whole subtree is cleared before its files are deleted.
            folder.forget(removed);
            deleteRecursively(folder.directory);
        }
        // For each removed instance, its URN lookup is cleared and it is detached from the
        // database.
        for (AnnotatedPluginDocument document : removed) {
            UrnAccessor.setReferencedDocument(document.getURN(), null);
            ((AnnotatedDocumentImplementation) document).setDatabase(null);
        }
    }

    /**
     * Marks this folder and all below it deleted and drops their documents from the index and from lookup by URN,
     * collecting the document instances in use.
     */
    private void forget(List<AnnotatedPluginDocument> removed) {
        // Marks every folder in the subtree deleted, hidden folders included, through the
        // recursive calls below.
        deleted = true;
        for (URN urn : documentUrns) {
            store.locations.remove(urn);
            store.properties.remove(urn);
            // Drops the document from lookup by URN, as removeDocuments does for a single
            // document.
            DocumentReferences.removeDocumentsMatching(urn::equals);
            AnnotatedPluginDocument document = dropInstance(urn);
            if (document != null) {
                removed.add(document);
            }
        }
        // Cleared after the loop, since removing entries from the set while iterating over it
        // would fail.
        documentUrns.clear();
        for (LocalDatabase folder : childFolders.values()) {
            folder.forget(removed);
        }
        for (LocalDatabase folder : hiddenFolders.values()) {
            folder.forget(removed);
        }
    }

    /**
     * True if folder is this folder or one of its ancestors: for folders A and A/B, A/B is within
     * A, but A is not within A/B.
     */
    private boolean isWithin(LocalDatabase folder) {
        for (LocalDatabase f = this; f != null; f = f.parent) {
            if (f == folder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Color getColor(boolean inherited) {
        Color own = color;
        // Walks up until a folder with its own colour is found; if no folder up to the root has
        // one, null is returned.
        if (own == null && inherited && parent != null) {
            return parent.getColor(true);
        }
        return own;
    }

    @Override
    public void setColor(Color color) throws DatabaseServiceException {
        synchronized (getLock()) {
            File settings = new File(directory, SETTINGS);
            if (color == null) {
                // Removing the settings file makes load read a null colour the next time.
                delete(settings);
            } else {
                writeXml(settings, new Element("folder").setAttribute("color", Integer.toHexString(color.getRGB())));
            }
            // The field changes only after the file was written or deleted, because a failed write
            // throws before reaching this line.
            this.color = color;
        }
    }

    @Override
    public AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException {
        synchronized (getLock()) {
            File file = new File(directory, FOLDER_VIEW + XML);
            // Read at most once until setFolderViewDocument clears it; null if there is no
            // folder-view file.
            if (folderViewDocument == null && file.exists()) {
                folderViewDocument = readDocument(file, new File(directory, FOLDER_VIEW + PLUGIN_XML));
            }
            return folderViewDocument;
        }
    }

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // The plugin document's XML, which may be slow to produce, is fetched before the lock is
        // taken.
        Element pluginDocumentXml = pluginDocumentXml(document, progressListener);
        synchronized (getLock()) {
            writeXml(new File(directory, FOLDER_VIEW + PLUGIN_XML), pluginDocumentXml);
            writeXml(new File(directory, FOLDER_VIEW + XML), document.toXMLExcludingInternalPluginDocument());
            // Clearing the cached instance makes the next getFolderViewDocument build it from the
            // files just written.
            folderViewDocument = null;
        }
    }

    // ---- documents

    private File documentFile(URN urn) {
        // The URN is encoded like a folder name, so a ':' in it becomes "%003a".
        return new File(directory, encode(urn.toString()) + XML);
    }

    private File pluginDocumentFile(URN urn) {
        return new File(directory, encode(urn.toString()) + PLUGIN_XML);
    }

    private File additionalXmlDirectory(URN urn, boolean perUser) {
        // Resolves to directory/.additional/<encoded URN>/shared or /user; removeDocuments deletes
        // the parent of this path to remove both.
        return new File(new File(new File(directory, ADDITIONAL), encode(urn.toString())), perUser ? "user" : "shared");
    }

    private static Element pluginDocumentXml(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return document.getPluginDocumentXml(progressListener);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot read the contents of " + document.getName() + ": " + e.getMessage(), false);
        }
    }

    /**
     * Builds a document from its files, its plugin document read only when it is first asked for.
     */
    private AnnotatedPluginDocument readDocument(File documentFile, File pluginDocumentFile) throws DatabaseServiceException {
        try {
            // The lambda defers reading the plugin file until the document asks for its plugin
            // document.
            return DocumentSerializer.documentFromXML(readXml(documentFile), listener -> readXml(pluginDocumentFile), null);
        } catch (IOException | XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Cannot read the document " + documentFile + ": " + e.getMessage(), false);
        }
    }

    /**
     * Called with the lock held on the folder holding the document.
     *
     * @return the one instance of the document while it is in use
     */
    private AnnotatedPluginDocument document(URN urn) throws DatabaseServiceException {
        // Uses this folder's files when rebuilding, so it must be called on the folder that holds
        // the URN, as the callers do.
        WeakReference<AnnotatedPluginDocument> reference = store.instances.get(urn);
        AnnotatedPluginDocument document = reference == null ? null : reference.get();
        if (document == null) {
            document = readDocument(documentFile(urn), pluginDocumentFile(urn));
            // The new instance is registered and tied to this folder so later lookups return the
            // same object while it is still reachable.
            store.instances.put(urn, new WeakReference<AnnotatedPluginDocument>(document));
            ((AnnotatedDocumentImplementation) document).setDatabase(this);
        }
        return document;
    }

    private AnnotatedPluginDocument dropInstance(URN urn) {
        // Returns the live instance if it hasn't been collected, so callers can detach it.
        WeakReference<AnnotatedPluginDocument> reference = store.instances.remove(urn);
        return reference == null ? null : reference.get();
    }

    private LocalDatabase locate(AnnotatedPluginDocument document) throws DatabaseServiceException {
        // Throws rather than returning null, so saving or reading additional XML for a document
        // not in this tree fails with a message.
        LocalDatabase folder = store.locations.get(document.getURN());
        if (folder == null) {
            throw new DatabaseServiceException(document.getName() + " is not in the local database", false);
        }
        return folder;
    }

    @Override
    public AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                 Map<String, Object> properties, URN urn) throws DatabaseServiceException {
        // Documents handed along with this one are stored in this folder first, under their own
        // URNs.
        addPendingDocuments(document);
        // The XML of this document is read before the lock is taken, as is the XML gathered on the
        // next three lines.
        Element documentXml = document.toXMLExcludingInternalPluginDocument();
        Element pluginDocumentXml = pluginDocumentXml(document, progressListener);
        Map<String, Element> sharedXml = additionalXml(document, false);
        Map<String, Element> perUserXml = additionalXml(document, true);
        synchronized (getLock()) {
            URN copyUrn = urn;
            if (copyUrn == null) {
                // An explicit URN is used as given; otherwise the document keeps its own URN
                // unless the tree already holds it, in which case the copy gets a fresh one so
                // that both can exist side by side.
                copyUrn = store.locations.containsKey(document.getURN()) ? createUrnForDocumentSoonToBeAdded() : document.getURN();
            }
            // The URN recorded inside the document XML is set to the copy's URN, so the stored
            // file agrees with its file name.
            AnnotatedDocumentImplementation.updateCacheUrn(documentXml, copyUrn);
            writeXml(pluginDocumentFile(copyUrn), pluginDocumentXml);
            writeAdditionalXml(additionalXmlDirectory(copyUrn, false), sharedXml);
            writeAdditionalXml(additionalXmlDirectory(copyUrn, true), perUserXml);
            // The document file is written last; load finds documents only by that file, so if an
            // earlier write fails the partial files are not indexed as a document.
            writeXml(documentFile(copyUrn), documentXml);
            documentUrns.add(copyUrn);
            store.locations.put(copyUrn, this);
            if (properties != null) {
                // Copied, so later changes to the caller's map don't affect the stored properties.
                store.properties.put(copyUrn, new LinkedHashMap<String, Object>(properties));
            }
            // Dropping any earlier instance makes document() rebuild from the files just written,
            // so the returned object is the stored copy and not the argument.
            dropInstance(copyUrn);
            return document(copyUrn);
        }
    }

    /**
     * Stores the documents handed to the document to be stored with it (e.g. the referenced documents that a repair
     * fetched) in this folder under their URNs, those that the database doesn't hold yet.
     */
    private void addPendingDocuments(AnnotatedPluginDocument document) throws DatabaseServiceException {
        // Pending documents already in the database are skipped; the others are added through the
        // recursive call under their own URNs.
        for (AnnotatedPluginDocument pending : ((AnnotatedDocumentImplementation) document).takePendingDocuments()) {
            if (getDocumentLocation(pending.getURN()) == null) {
                addDocumentCopyWithProperties(pending, ProgressListener.EMPTY, null, pending.getURN());
            }
        }
    }

    private static Map<String, Element> additionalXml(AnnotatedPluginDocument document, boolean perUser) throws DatabaseServiceException {
        Map<String, Element> elements = new LinkedHashMap<String, Element>();
        try {
            for (Map.Entry<String, ElementProvider> entry : ((AnnotatedDocumentImplementation) document).getAdditionalXmlProviders(perUser, ProgressListener.EMPTY).entrySet()) {
                elements.put(entry.getKey(), entry.getValue().getElement(ProgressListener.EMPTY));
            }
            // The document history belongs only to the shared XML, and is included only when it
            // has changed, under the key "DocumentHistory".
            Element history = perUser ? null : ((DocumentHistoryImplementation) document.getDocumentHistory()).getHistoryElementIfChanged();
            if (history != null) {
                elements.put("DocumentHistory", history);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot read the additional XML of " + document.getName() + ": " + e.getMessage(), false);
        }
        return elements;
    }

    private void writeAdditionalXml(File additionalDirectory, Map<String, Element> elements) throws DatabaseServiceException {
        for (Map.Entry<String, Element> entry : elements.entrySet()) {
            File file = new File(additionalDirectory, encode(entry.getKey()) + XML);
            // A null element means the key was removed, so its file is deleted instead of written.
            if (entry.getValue() == null) {
                delete(file);
            } else {
                writeXml(file, entry.getValue());
            }
        }
    }

    /**
     * Copies the documents through {@code DocumentCopier.copyDocumentsToDestinations}, so that copies referencing
     * each other reference each other's copies.
     */
    @Override
    public List<AnnotatedPluginDocument> addDocumentCopies(DocumentsToAdd documentsToAdd, ProgressListener progressListener) throws DatabaseServiceException {
        return DocumentCopier.copyDocumentsToDestinations(documentsToAdd.getDocuments(), progressListener);
    }

    @Override
    public void removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> removed = new ArrayList<AnnotatedPluginDocument>();
        try {
            synchronized (getLock()) {
                for (int i = 0; i < documents.size(); i++) {
                    // A true result from setProgress cancels the loop; documents already handled
                    // stay removed.
                    if (progressListener.setProgress(i, documents.size())) {
                        break;
                    }
                    AnnotatedPluginDocument document = documents.get(i);
                    URN urn = document.getURN();
                    LocalDatabase folder = store.locations.get(urn);
                    // A document not in this tree is skipped silently.
                    if (folder == null) {
                        continue;
                    }
                    // its operation records are brought up to date when it leaves the database (setDatabase(null))
                    ActiveLinkManager.setDescendantTracking(document, true);
                    delete(folder.documentFile(urn));
                    delete(folder.pluginDocumentFile(urn));
                    // The parent of the shared directory is the URN's own directory under
                    // .additional, so both its shared and per-user XML go with it.
                    deleteRecursively(folder.additionalXmlDirectory(urn, false).getParentFile());
                    folder.documentUrns.remove(urn);
                    store.locations.remove(urn);
                    store.properties.remove(urn);
                    AnnotatedPluginDocument instance = dropInstance(urn);
                    DocumentReferences.removeDocumentsMatching(urn::equals);
                    removed.add(document);
                    // The live instance can be a different object from the one passed in, and then
                    // both are detached.
                    if (instance != null && instance != document) {
                        removed.add(instance);
                    }
                }
            }
        } finally {
            for (AnnotatedPluginDocument document : removed) {
                UrnAccessor.setReferencedDocument(document.getURN(), null);
                ((AnnotatedDocumentImplementation) document).setDatabase(null);
            }
        }
    }

    @Override
    public boolean saveDocumentsAnywhereWithinDatabase(List<AnnotatedPluginDocument> documents, boolean pluginDocumentsUnchanged,
                                                       ProgressListener progressListener) throws DatabaseServiceException {
        for (int i = 0; i < documents.size(); i++) {
            // Cancelling returns false; documents before the cancellation are already saved.
            if (progressListener.setProgress(i, documents.size())) {
                return false;
            }
            AnnotatedPluginDocument document = documents.get(i);
            synchronized (getLock()) {
                // Each document is saved in the folder that holds it, found through the shared
                // index, whichever folder this method is called on.
                LocalDatabase folder = locate(document);
                folder.addPendingDocuments(document);
                File pluginDocumentFile = folder.pluginDocumentFile(document.getURN());
                // The plugin file is skipped only when the caller says it is unchanged and it
                // already exists.
                if (!pluginDocumentsUnchanged || !pluginDocumentFile.exists()) {
                    writeXml(pluginDocumentFile, pluginDocumentXml(document, ProgressListener.EMPTY));
                }
                writeXml(folder.documentFile(document.getURN()), document.toXMLExcludingInternalPluginDocument());
            }
        }
        return true;
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) {
        synchronized (getLock()) {
            return store.locations.get(urn);
        }
    }

    @Override
    protected void cacheDocumentsLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        for (int i = 0; i < documents.size(); i++) {
            if (progressListener.setProgress(i, documents.size())) {
                return;
            }
            try {
                // Only the plugin and additional XML files are cached; the document file itself is
                // not included by filesOf.
                for (File file : filesOf(documents.get(i))) {
                    // readXml hands out clones of these entries until writeXml, delete or
                    // uncacheDocumentsLocally drops them.
                    store.cachedXml.put(file, readXml(file));
                }
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Cannot read " + documents.get(i).getName() + ": " + e.getMessage(), false);
            }
        }
    }

    @Override
    protected void uncacheDocumentsLocally(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            // Drops the same files that cacheDocumentsLocally added for this document.
            store.cachedXml.keySet().removeAll(filesOf(document));
        }
    }

    /**
     * @return the files of the document's plugin document and additional XML, none if it is not in this database
     */
    private List<File> filesOf(AnnotatedPluginDocument document) {
        List<File> files = new ArrayList<File>();
        synchronized (getLock()) {
            LocalDatabase folder = store.locations.get(document.getURN());
            if (folder != null) {
                files.add(folder.pluginDocumentFile(document.getURN()));
                files.addAll(listXmlFiles(folder.additionalXmlDirectory(document.getURN(), false)));
                files.addAll(listXmlFiles(folder.additionalXmlDirectory(document.getURN(), true)));
            }
        }
        return files;
    }

    // ---- retrieving

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        Set<URN> excluded = new HashSet<URN>(Arrays.asList(urnsToNotRetrieve));
        List<LocalDatabase> folders = new ArrayList<LocalDatabase>();
        synchronized (getLock()) {
            // The extended option "includeSubfolders" controls whether visible child folders are
            // searched too; hidden folders never are.
            collectFolders(Boolean.TRUE.equals(query.getExtendedOptionValue("includeSubfolders")), folders);
        }
        for (LocalDatabase folder : folders) {
            List<URN> urns;
            synchronized (getLock()) {
                // The URNs are copied under the lock, so the matching below, which may be slow,
                // runs without holding it.
                urns = new ArrayList<URN>(folder.documentUrns);
            }
            for (URN urn : urns) {
                if (callback.isCanceled()) {
                    return;
                }
                if (excluded.contains(urn)) {
                    continue;
                }
                AnnotatedPluginDocument document;
                synchronized (getLock()) {
                    // The document may have been moved or removed since the snapshot was taken,
                    // and then it is skipped.
                    if (store.locations.get(urn) != folder) {
                        continue;
                    }
                    document = folder.document(urn);
                }
                boolean matches;
                try {
                    // The callback also serves as the progress listener for collecting the
                    // document's searchable values.
                    matches = matches(query, new Candidate(document, callback));
                } catch (IOException e) {
                    // An IOException after cancellation ends the search quietly instead of being
                    // reported.
                    if (callback.isCanceled()) {
                        return;
                    }
                    throw new DatabaseServiceException(e, "Cannot search " + document.getName() + ": " + e.getMessage(), false);
                }
                if (matches) {
                    callback.add(document, propertiesOf(urn));
                }
            }
        }
    }

    private void collectFolders(boolean includeSubfolders, List<LocalDatabase> folders) {
        // Adds this folder first and then each child depth-first, in name order.
        folders.add(this);
        if (includeSubfolders) {
            for (LocalDatabase child : childFolders.values()) {
                child.collectFolders(true, folders);
            }
        }
    }

    private Map<String, Object> propertiesOf(URN urn) {
        synchronized (getLock()) {
            Map<String, Object> properties = store.properties.get(urn);
            // An empty map stands in for a document stored without properties.
            return properties == null ? Collections.<String, Object>emptyMap() : properties;
        }
    }

    @Override
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        for (URN urn : urns) {
            if (callback.isCanceled()) {
                return;
            }
            AnnotatedPluginDocument document;
            synchronized (getLock()) {
                LocalDatabase folder = store.locations.get(urn);
                // Only documents in this folder or below it are returned: retrieving from A finds
                // a document in A/B but not one in a sibling folder C.
                if (folder == null || !folder.isWithin(this)) {
                    continue;
                }
                document = folder.document(urn);
            }
            callback.add(document, propertiesOf(urn));
        }
    }

    /**
     * A document being matched against a query, its searchable values and its type collected when first needed.
     */
    private static final class Candidate {
        private final AnnotatedPluginDocument document;
        private final ProgressListener progressListener;
        /**
         * Null until the first call to anyValue, then reused for the other terms of the same
         * query.
         */
        private Map<DocumentField, List<Object>> values;

        Candidate(AnnotatedPluginDocument document, ProgressListener progressListener) {
            this.document = document;
            this.progressListener = progressListener;
        }

        /**
         * @return true if any value of the field (null for any field) meets the condition for the operand
         */
        boolean anyValue(String fieldCode, Condition condition, Object operand) throws IOException {
            if (values == null) {
                values = ((AnnotatedDocumentImplementation) document).getSearchableFieldsAndValues(progressListener);
                // The document type is added as an extra field, so a query on the type field
                // matches its human-readable name.
                values.put(DocumentType.DOCUMENT_TYPE_FIELD, Collections.<Object>singletonList(((AnnotatedDocumentImplementation) document).getDocumentType().humanReadableName));
            }
            for (Map.Entry<DocumentField, List<Object>> entry : values.entrySet()) {
                // A null field code means that any field may match.
                if (fieldCode == null || fieldCode.equals(entry.getKey().getCode())) {
                    for (Object value : entry.getValue()) {
                        if (condition.matches(value, operand)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * See {@link com.nordedex.geneious.publicapi.databaseservice.DatabaseService#retrieve(Query, RetrieveCallback, URN[])}.
     * A field query with a negative condition matches when no value meets its positive one.
     */
    private static boolean matches(Query query, Candidate candidate) throws IOException, DatabaseServiceException {
        if (query instanceof CompoundSearchQuery) {
            boolean and = ((CompoundSearchQuery) query).getOperator() == CompoundSearchQuery.Operator.AND;
            for (Query child : ((CompoundSearchQuery) query).getChildren()) {
                // A child's result that differs from the operator's identity value decides the
                // whole query: an AND over [true, false] returns false at the second child, and an
                // OR over [false, true] returns true at the second child. An empty AND gives true
                // and an empty OR gives false.
                if (matches(child, candidate) != and) {
                    return !and;
                }
            }
            return and;
        }
        if (query instanceof BasicSearchQuery) {
            String text = ((BasicSearchQuery) query).getSearchText();
            // A browse query or an empty search text matches every document; otherwise the text
            // must be contained in some value of some field.
            return query.isBrowse() || text == null || text.isEmpty() || candidate.anyValue(null, Condition.CONTAINS, text);
        }
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
            Condition condition = term.getCondition();
            boolean negated = condition == Condition.NOT_EQUAL || condition == Condition.NOT_CONTAINS;
            if (negated) {
                // The negated condition is replaced by its positive form and the result inverted
                // below: for NOT_CONTAINS "abc", a value containing "abc" makes the term false,
                // and no such value makes it true.
                condition = condition == Condition.NOT_EQUAL ? Condition.EQUAL : Condition.CONTAINS;
            }
            // The ALL field maps to a null code, which makes anyValue look at every field.
            String fieldCode = term.getField().getCode().equals(DocumentField.ALL.getCode()) ? null : term.getField().getCode();
            for (Object operand : term.getValues()) {
                if (candidate.anyValue(fieldCode, condition, operand)) {
                    return !negated;
                }
            }
            // Reached when no operand matched: false for a plain condition and true for a negated
            // one, which includes the case of no operands at all.
            return negated;
        }
        // Any other kind of query is refused with an exception rather than skipped.
        throw new DatabaseServiceException("The local database can't search with " + query, false);
    }

    // ---- additional XML kept for each document

    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean perUser,
                                                                    ProgressListener progressListener) throws DatabaseServiceException {
        File additionalDirectory;
        synchronized (getLock()) {
            // Only the path is resolved under the lock; each file is read later, when its provider
            // is called.
            additionalDirectory = locate(document).additionalXmlDirectory(document.getURN(), perUser);
        }
        Map<String, ElementProvider> providers = new LinkedHashMap<String, ElementProvider>();
        for (File file : listXmlFiles(additionalDirectory)) {
            // The key is the decoded file name without ".xml", and each provider reads its file
            // only when asked.
            providers.put(decodeXmlFileName(file), listener -> readXml(file));
        }
        return providers;
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean perUser, ProgressListener progressListener) {
        // A TreeSet, so the keys come out sorted and without duplicates across documents.
        Set<String> keys = new TreeSet<String>();
        synchronized (getLock()) {
            ((LocalDatabase) getDatabaseRoot()).collectAdditionalXmlKeys(perUser, keys);
        }
        return new ArrayList<String>(keys);
    }

    private void collectAdditionalXmlKeys(boolean perUser, Set<String> keys) {
        for (URN urn : documentUrns) {
            for (File file : listXmlFiles(additionalXmlDirectory(urn, perUser))) {
                keys.add(decodeXmlFileName(file));
            }
        }
        for (LocalDatabase folder : childFolders.values()) {
            folder.collectAdditionalXmlKeys(perUser, keys);
        }
        for (LocalDatabase folder : hiddenFolders.values()) {
            folder.collectAdditionalXmlKeys(perUser, keys);
        }
    }

    @Override
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean perUser, Map<String, ElementProvider> providers,
                                             ProgressListener progressListener) throws DatabaseServiceException {
        Map<String, Element> elements = new LinkedHashMap<String, Element>();
        try {
            for (Map.Entry<String, ElementProvider> entry : providers.entrySet()) {
                // A null provider becomes a null element, which writeAdditionalXml takes as a
                // request to delete that key's file.
                elements.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getElement(progressListener));
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot save the additional XML of " + document.getName() + ": " + e.getMessage(), false);
        }
        synchronized (getLock()) {
            writeAdditionalXml(locate(document).additionalXmlDirectory(document.getURN(), perUser), elements);
        }
    }

    // ---- hidden folders and hidden elements

    @Override
    public WritableDatabaseService getHiddenFolder(String name, boolean hiddenPerUser) throws DatabaseServiceException {
        synchronized (getLock()) {
            LocalDatabase folder = hiddenFolders.get(name);
            if (folder == null) {
                // The folder's directory is created under .hidden or .hidden-per-user according to
                // the flag, with the folder always marked hidden.
                folder = newFolder(name, new File(new File(directory, hiddenPerUser ? HIDDEN_PER_USER : HIDDEN), encode(name)), true, hiddenPerUser);
                hiddenFolders.put(name, folder);
            }
            return folder;
        }
    }

    @Override
    public List<String> getHiddenFolderNames() {
        synchronized (getLock()) {
            return new ArrayList<String>(hiddenFolders.keySet());
        }
    }

    @Override
    public List<String> getHiddenElementNames() {
        List<String> names = new ArrayList<String>();
        // Lists the .elements directory without taking the lock; a missing directory gives an
        // empty list.
        for (File file : listXmlFiles(new File(directory, ELEMENTS))) {
            names.add(decodeXmlFileName(file));
        }
        return names;
    }

    private File hiddenElementFile(String name) {
        return new File(new File(directory, ELEMENTS), encode(name) + XML);
    }

    @Override
    public Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException {
        File file = hiddenElementFile(name);
        if (!file.exists()) {
            return null;
        }
        try {
            return readXml(file);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot read the hidden element " + name + " of " + getFullPath() + ": " + e.getMessage(), false);
        }
    }

    @Override
    public void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (getLock()) {
            writeXml(hiddenElementFile(name), element);
        }
        // Listeners are notified after the lock has been released.
        fireHiddenElementsChanged();
    }

    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        boolean removed;
        synchronized (getLock()) {
            removed = delete(hiddenElementFile(name));
        }
        // Listeners are notified only if a file was actually deleted.
        if (removed) {
            fireHiddenElementsChanged();
        }
    }

    // ---- files

    /**
     * Encodes a name or URN as a file name, reversibly: letters and digits of ASCII, space, '-' and '_' stay, any
     * other character becomes '%' and its four hex digits (so no encoded name starts with '.' or holds a '/').
     */
    private static String encode(String name) {
        StringBuilder encoded = new StringBuilder();
        for (char c : name.toCharArray()) {
            // For example, "My folder.v2" becomes "My folder%002ev2" and a '/' becomes "%002f"; a
            // non-ASCII letter such as 'é' becomes "%00e9" because of the c < 128 test.
            if (c < 128 && (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_')) {
                encoded.append(c);
            } else {
                // A char outside the Basic Multilingual Plane is encoded as two '%' groups, one
                // per surrogate char.
                encoded.append('%').append(String.format("%04x", (int) c));
            }
        }
        return encoded.toString();
    }

    private static String decode(String fileName) {
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // A '%' needs four chars after it: "%002e" at i = 0 with length 5 passes 4 < 5 and
            // decodes to '.'; a '%' followed by fewer than four chars is kept as it is.
            if (c == '%' && i + 4 < fileName.length()) {
                decoded.append((char) Integer.parseInt(fileName.substring(i + 1, i + 5), 16));
                // Together with the loop's increment, this skips past the four hex digits just
                // read.
                i += 4;
            } else {
                decoded.append(c);
            }
        }
        return decoded.toString();
    }

    private static String decodeXmlFileName(File file) {
        return decode(file.getName().substring(0, file.getName().length() - XML.length()));
    }

    private static List<File> listFiles(File folderDirectory) {
        File[] files = folderDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory, which includes a
        // directory that doesn't exist.
        if (files == null) {
            return Collections.emptyList();
        }
        // Sorted, so load, the key listings and the hidden element names see files in a fixed
        // order.
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static List<File> listXmlFiles(File folderDirectory) {
        List<File> files = new ArrayList<File>();
        for (File file : listFiles(folderDirectory)) {
            // Leftover ".tmp" files and subdirectories are left out.
            if (file.isFile() && file.getName().endsWith(XML)) {
                files.add(file);
            }
        }
        return files;
    }

    private Element readXml(File file) throws IOException {
        Element cached = store.cachedXml.get(file);
        if (cached != null) {
            // A clone is returned, so a caller that changes or reattaches the element can't alter
            // the cached copy.
            return (Element) cached.clone();
        }
        try {
            // The root element is detached from its Document so callers receive it without a
            // parent.
            return new SAXBuilder().build(file).detachRootElement();
        } catch (JDOMException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the element to a temporary file beside the file and then moves it in place.
     */
    private void writeXml(File file, Element element) throws DatabaseServiceException {
        // The temporary file sits beside the target, which ATOMIC_MOVE needs, and ends in ".tmp",
        // so a leftover one is ignored by load and listXmlFiles.
        File temporary = new File(file.getPath() + ".tmp");
        try {
            // Creates any missing directories on the way, such as .additional/<URN>/shared for a
            // first write.
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temporary.toPath()))) {
                new XMLOutputter(Format.getRawFormat()).output(element, out);
            }
            // With ATOMIC_MOVE, readers see either the old file or the new one whole; a file
            // system that can't move atomically throws an IOException, which is reported below.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot write " + file + ": " + e.getMessage(), false);
        }
        // Done only after a successful move, so the next readXml reads the new file rather than a
        // stale cached copy.
        store.cachedXml.remove(file);
    }

    /**
     * @return true if the file was there
     */
    private boolean delete(File file) throws DatabaseServiceException {
        // The cache entry goes first, so it is dropped even if the deletion fails.
        store.cachedXml.remove(file);
        try {
            // deleteIfExists returns false for a missing file and throws for a non-empty
            // directory.
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Cannot delete " + file + ": " + e.getMessage(), false);
        }
    }

    private void deleteRecursively(File file) throws DatabaseServiceException {
        // Children are deleted first, depth-first, so that each directory is empty by the time it
        // is deleted itself.
        if (file.isDirectory()) {
            for (File child : listFiles(file)) {
                deleteRecursively(child);
            }
        }
        delete(file);
    }
}
