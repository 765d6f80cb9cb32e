/*
 * Keeps an in-memory cache of note types keyed by code, and mirrors each type into a hidden folder
 * of every writable database root, recording the element ID it has in each. The first lookup or
 * store runs initialise, which loads every root, registers listeners for roots coming and going
 * and for hidden-folder changes, and makes sure a "primerInfo" type exists. When the same code is
 * found in several places, the copy with the later modified date wins. Cached types that changed
 * during a load are passed back through setNoteType, which writes the winning XML to every
 * database holding that code. Those writes go through a single-thread executor per database, and
 * saving documents adds their note types to the target database.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Class responsible for storing and retrieving Note Types from databases.
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {
    /**
     * A map from note type code to {@link NoteTypeStorage.NoteTypeWrapper}. This map is only modified while the {@link #cacheLock} is held.
     */
    private HashMap<String, NoteTypeWrapper> noteTypeWrappers = new HashMap<String, NoteTypeWrapper>();
    /**
     * The lock to ensure only a single thread is modifying the {@link #noteTypeWrappers} map
     */
    private final Object cacheLock = new Object();
    /**
     * Default writable root, captured at initialise; new types are stored here, and it stays null
     * when there is none.
     */
    private WritableDatabaseService writableRoot;
    /**
     * Roots already loaded; loadNoteTypes uses it to skip a second initial load of the same root.
     */
    private final List<WritableDatabaseService> rootServices = new ArrayList<WritableDatabaseService>();
    /**
     * Per root, the listener on that root's note-type folder, kept so removeService and
     * reloadNoteTypes can detach it.
     */
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListeners = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();
    private boolean initialised = false;
    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    private synchronized void initialise() {
        if (initialised) {
            return;
        }
        // The flag is set before any loading, so a nested call on the same thread, which
        // synchronized allows, returns at once instead of loading again.
        initialised = true;
        writableRoot = DatabaseServiceUtilities.getDefaultWritableRoot();
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServicesListener);
        List<NoteTypeWrapper> allNoteTypes = new ArrayList<NoteTypeWrapper>();
        for(WritableDatabaseService root : DatabaseServiceUtilities.getWritableDatabaseRoots()){
            // loadNoteTypes returns only the types whose stored copies disagree with the cache, so
            // only those are written back below.
            allNoteTypes.addAll(loadNoteTypes(root, true));
        }
        setAllNoteTypes(allNoteTypes);
        ensurePrimerInfoNoteType();
    }

    /* Makes sure the "primerInfo" note type exists and has a "direction" field. */
    private static void ensurePrimerInfoNoteType() {
        // If the type is missing, it is created with nine fields, among them an enumerated
        // Forward/Reverse direction. If it exists without a "direction" field, only that field is
        // added and the type stored again.
        DocumentNoteType primer = DocumentNoteUtilities.getNoteType("primerInfo");
        DocumentNoteField primerDirection = DocumentNoteField.createEnumeratedNoteField(new String[]{"Forward", "Reverse"}, "Direction", "Direction of the primer", "direction", true);
        if (primer == null) {
            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
            fields.add(DocumentNoteField.createTextNoteField("Gene", null, "gene", Collections.<Constraint>emptyList(), true));
            fields.add(primerDirection);
            fields.add(DocumentNoteField.createTextNoteField("Box", null, "box", Collections.<Constraint>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Row", null, "row", Collections.<Constraint>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Column", null, "column", Collections.<Constraint>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Purification Method", null, "purificationMethod", Collections.<Constraint>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("PMOL", null, "pmol", Collections.<Constraint>emptyList(), true));
            fields.add(DocumentNoteField.createBooleanNoteField("In Stock", null, "inStock", true));
            fields.add(DocumentNoteField.createTextNoteField("Notes", null, "notes", Collections.<Constraint>emptyList(), true));
            primer = DocumentNoteUtilities.createNewNoteType("Primer Info", "primerInfo", "Information on a primer", fields, true);
            DocumentNoteUtilities.setNoteType(primer);
        } else {
            DocumentNoteField directionField = primer.getField("direction");
            if(directionField == null) {
                primer.setField(primerDirection);
                DocumentNoteUtilities.setNoteType(primer);
            }
        }
    }

    private void setAllNoteTypes(List<NoteTypeWrapper> allNoteTypes) {
        // Each type goes through setNoteType, which, for a code already cached, pushes its XML to
        // every database that stores it.
        for (NoteTypeWrapper noteType : allNoteTypes) {
            setNoteType(noteType.noteType);
        }
    }

    /**
     * Shared by all instances, it limits error reports to one per 10 seconds, so a failing
     * database does not flood the user.
     */
    private static long lastErrorLogTime = 0;

    private List<NoteTypeWrapper> loadNoteTypes(final WritableDatabaseService root, boolean isInit) {
        Logs.fine("noteTypeRootServiceChanged for " + root.getUniqueID() + " added=" + isInit);

        if(DatabaseServiceUtilities.isExcludedService(root)) {
            return Collections.emptyList();
        }

        if (root.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }

        // An initial load registers the root exactly once. A refresh of a root that was never
        // registered logs the known roots and trips an assertion when assertions are enabled.
        if (isInit) {
            synchronized (rootServices) {
                if (rootServices.contains(root)) {
                    return Collections.emptyList();  // already registered
                } else {
                    rootServices.add(root);
                }
            }
        } else if (!rootServices.contains(root)) {
            Logs.info("noteTypeRootServiceChanged=" + root.getUniqueID());
            Logs.info("roots=" + rootServices.size());
            for (WritableDatabaseService registeredRoot : rootServices) {
                Logs.info("root=" + registeredRoot.getUniqueID());
            }
            assert false;
        }

        List<NoteTypeWrapper> modifiedNoteTypes = new ArrayList<NoteTypeWrapper>();
        try {
            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(root);
            if (isInit) {
                // The folder listener is attached only on the initial load, so refreshes do not
                // stack extra listeners.
                NoteTypeHiddenFolderListener listener = new NoteTypeHiddenFolderListener(noteTypeFolder);
                hiddenFolderListeners.put(root, listener);
                noteTypeFolder.addDatabaseServiceListener(listener);
            }


            Map<String, Element> noteTypeElements = noteTypeFolder.getHiddenElements(ProgressListener.EMPTY);
            // see if we already have this note type
            for (Map.Entry<String, Element> stringElementEntry : noteTypeElements.entrySet()) {
                String elementId = stringElementEntry.getKey();
                Element element = stringElementEntry.getValue();
                NoteType noteType = new NoteType();
                try {
                    // A type that fails to parse is skipped so that the other types in the folder
                    // still load.
                    noteType.fromXML(element);
                }
                catch (XMLSerializationException e) {
                    // skip this bad element
                    if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorUtilities.reportError("Failed to load note type", e);
                    }
                    continue;
                }

                NoteTypeWrapper existingNoteTypeWrapper = getWrapper(noteType.getCode());
                if (existingNoteTypeWrapper == null) {
                    existingNoteTypeWrapper = new NoteTypeWrapper(noteType);
                    synchronized (cacheLock) {
                        noteTypeWrappers.put(noteType.getCode(), existingNoteTypeWrapper);
                    }
                } else {
                    // Example: the cache holds a code dated 100 and this database has it dated
                    // 200. The stored copy replaces the cached one and is marked as modified. If
                    // this root already had an ID for the code during initial load, that older
                    // element is deleted first.
                    if (noteType.getModifiedDate() > existingNoteTypeWrapper.noteType.getModifiedDate()) {
                        if (isInit && existingNoteTypeWrapper.databaseIds.get(root) != null) {
                            Logs.warning("duplicate note type exists in one database " + root.getUniqueID() + " type=" + noteType.getCode());
                            String oldId = existingNoteTypeWrapper.databaseIds.get(root);
                            Logs.info("delete1 " + oldId);
                            noteTypeFolder.removeHiddenElement(oldId);
                            existingNoteTypeWrapper.databaseIds.remove(root);
                        }

                        existingNoteTypeWrapper.noteType = noteType;
                        modifiedNoteTypes.add(existingNoteTypeWrapper);
                    } else if (noteType.getModifiedDate() <= existingNoteTypeWrapper.noteType.getModifiedDate()) {
                        // A stored copy dated earlier than the cache still marks the wrapper as
                        // modified, so the newer cached version is written back over it. An equal
                        // date needs no write.
                        if (noteType.getModifiedDate() < existingNoteTypeWrapper.noteType.getModifiedDate()) {
                            modifiedNoteTypes.add(existingNoteTypeWrapper);
                        }

                        // A second element for the same code in the same database during initial
                        // load is deleted and not recorded.
                        if (isInit && existingNoteTypeWrapper.databaseIds.get(root) != null) {
                            Logs.warning("duplicate note type exists in one database " + root.getUniqueID() + " type=" + noteType.getCode());
                            Logs.info("delete2 " + elementId);
                            noteTypeFolder.removeHiddenElement(elementId);
                            continue;
                        }
                    }
                }

                if (isInit && existingNoteTypeWrapper.databaseIds.get(root) != null) {
                    String message = "duplicate note type exists in one database " + root.getUniqueID() + " type=" + noteType.getCode() + " of " + noteTypeWrappers.size();
                    // Release builds only log this case; other builds throw with a dump of the
                    // element for diagnosis.
                    if (GeneiousStrings.isReleaseBuild()) {
                        Logs.warning(message);
                    } else {
                        StringBuilder sb = new StringBuilder(message);
                        sb.append(" reading id ").append(elementId).append(" of ").append(noteTypeWrappers.keySet()).append("\n");
                        for (String key : noteTypeWrappers.keySet()) {
                            sb.append("For ").append(key).append(": ");
                            try {
                                sb.append(StringUtilities.formatElement(noteTypeFolder.getHiddenElement(elementId, ProgressListener.EMPTY)));
                            }
                            catch (DatabaseServiceException e) {
                                sb.append("Failed to load : ").append(e.getMessage());
                            }
                            sb.append("\n");
                        }
                        throw new IllegalStateException(sb.toString());
                    }
                }

                // Records where this code lives in this database; later updates for the code are
                // written to this element ID.
                existingNoteTypeWrapper.databaseIds.put(root, elementId);
            }
        }
        catch (DatabaseServiceException e) {
            // Errors from a database that is shutting down are expected and not reported.
            if (!root.hasShutdownOrStartedShuttingDown()) {
                if (System.currentTimeMillis() > lastErrorLogTime + 10000) {
                    lastErrorLogTime = System.currentTimeMillis();
                    ErrorUtilities.reportError("Failed to load note types from database " + root.getUniqueID(), e);
                }
            }
        }
        return modifiedNoteTypes;
    }

    private void removeService(final WritableDatabaseService root) {
        if(DatabaseServiceUtilities.isExcludedService(root)) {
            return;
        }
        NoteTypeHiddenFolderListener listener = hiddenFolderListeners.get(root);
        if (listener == null) {
            return;
        }
        
        listener.removeListenerFromHiddenFolder();
        hiddenFolderListeners.remove(root);
        // Shutting down the executor lets queued updates finish but accepts no new ones for this
        // root.
        synchronized (executorsByService) {
            ExecutorService executorService = executorsByService.get(root);
            if (executorService != null) {
                executorService.shutdown();
                executorsByService.remove(root);
            }
        }
        synchronized (rootServices) {
            if (!rootServices.contains(root)) {
                return;
            }
            rootServices.remove(root);
        }
        synchronized (cacheLock) {
            List<String> noteTypesToRemove = new ArrayList<String>();
            for (Map.Entry<String, NoteTypeWrapper> stringNoteTypeWrapperEntry : noteTypeWrappers.entrySet()) {
                NoteTypeWrapper wrapper = stringNoteTypeWrapperEntry.getValue();
                // A type that has lost its last database location is dropped from the cache. For
                // example, a type stored in A and B survives removing A but is dropped once B is
                // also removed, as is any type that was only cached.
                wrapper.databaseIds.remove(root);
                if (wrapper.databaseIds.isEmpty()) {
                    // last one removed, need to remove from cache also
                    noteTypesToRemove.add(wrapper.noteType.getCode());
                }
            }

            for (String noteTypeCode : noteTypesToRemove) {
                noteTypeWrappers.remove(noteTypeCode);
            }
        }
    }

    public final void documentSavedOrCopiedTo(AnnotatedPluginDocument doc, WritableDatabaseService root) throws DatabaseServiceException {
        documentsBatchSavedOrCopiedTo(List.of(doc), root, ProgressListener.EMPTY);
    }

    public final void documentsBatchSavedOrCopiedTo(List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService root, ProgressListener progressListener) throws DatabaseServiceException {
        // Four equal subtasks: collect the types, add the elements, record the IDs, and remove
        // duplicates.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 4);

        compositeProgressListener.beginSubtask();
        BiMap<NoteTypeWrapper, Element> noteTypesToSave = collectNoteTypesToSave(annotatedDocuments, root);

        compositeProgressListener.beginSubtask();
        // Excluded services are redirected to the default writable root before anything is
        // written.
        root = resolveRootService(root);

        WritableDatabaseService noteTypeFolder = getNoteTypeFolder(root);
        Map<Element, String> newIDs = noteTypeFolder.addHiddenElements(noteTypesToSave.values(),
                compositeProgressListener);

        compositeProgressListener.beginSubtask();
        List<String> idsToRemove = new ArrayList<String>();
        for (Map.Entry<NoteTypeWrapper, Element> xmlEntry : noteTypesToSave.entrySet()) {
            NoteTypeWrapper wrapper = xmlEntry.getKey();
            ConcurrentHashMap<WritableDatabaseService, String> databaseIds = wrapper.databaseIds;
            Element element = xmlEntry.getValue();
            String noteTypeId = newIDs.get(element);
            assert noteTypeId != null : "Hidden element ID for newly added note type entry not found. "
                    + "Note type: " + wrapper.noteType.getName() + " (code=" + wrapper.noteType.getCode() +")";
            // putIfAbsent keeps whichever ID was recorded first. If another thread already stored
            // this code in the root, the element just added is a duplicate and is queued for
            // removal instead of being recorded.
            String oldId = databaseIds.putIfAbsent(root, noteTypeId);
            if(oldId != null) {
                idsToRemove.add(noteTypeId);
            }
        }
        compositeProgressListener.beginSubtask();
        // Runs even when nothing is queued, passing an empty list.
        noteTypeFolder.removeHiddenElements(idsToRemove, ProgressListener.EMPTY);
    }

    private BiMap<NoteTypeWrapper, Element> collectNoteTypesToSave(List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService root) {
        BiMap<NoteTypeWrapper, Element> noteTypesToAdd = HashBiMap.create();

        LinkedList<AnnotatedPluginDocument> docQueue = new LinkedList<AnnotatedPluginDocument>(annotatedDocuments);
        Set<AnnotatedPluginDocument> processed = new HashSet<AnnotatedPluginDocument>();
        // Breadth-first walk over the documents and everything they strongly reference; the
        // processed set stops cycles and repeats.
        while (!docQueue.isEmpty()) {
            AnnotatedPluginDocument next = docQueue.removeFirst();
            if (!processed.add(next)) {
                continue;
            }
            // When the root cannot hold references between documents, referenced documents are not
            // followed, but the document itself still counts as processed.
            if (!root.supportsReferencesBetweenDocuments()) {
                continue;
            }
            try {
                List<AnnotatedPluginDocument> refDocs = DocumentUtilities.getDocumentsByURN(new ArrayList<URN>(
                        next.getStronglyReferencedDocuments()), false);
                for (AnnotatedPluginDocument refDoc : refDocs) {
                    if (refDoc != null) {
                        docQueue.add(refDoc);
                    }
                }
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        processed.forEach(annotatedDocument -> {
            for (DocumentNote note : annotatedDocument.getDocumentNotes(false).getAllNotes()) {
                String code = note.getNoteTypeCode();
                NoteTypeWrapper wrapper = getNoteTypeWrapper(code);
                if (wrapper == null) {
                    if (!Geneious.isHeadless()) {
                        Logs.warning("Note type code not found: " + code + ". This should only happen for shared database documents created in Geneious 4.7 and earlier, or documents created from cloud plugin prior to v0.2 open beta.");
                    }
                    continue;
                }
                NoteType noteType = wrapper.noteType;
                // Types the root already stores are skipped. Each remaining wrapper maps to its
                // own fresh XML element, which the BiMap needs because its values must be unique.
                if (wrapper.databaseIds.containsKey(root)) {
                    // already saved here
                    continue;
                }

                Element xml = noteType.toXML();
                noteTypesToAdd.put(wrapper, xml);
            }
        });
        return noteTypesToAdd;
    }

    /**
     * @return a new document note type.  This can be used to modify and save over any existing note type with the same code.
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visible) {
        // Only builds the type object; nothing is cached or stored until it is passed to
        // setNoteType.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if (code == null) {
            throw new IllegalArgumentException("code cannot be null");
        }
        // A note type must have at least one field, the same rule storeNoteType enforces.
        if (fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }

        NoteType newNoteType = new NoteType(name, description, code, fields);
        newNoteType.setVisible(visible);
        return newNoteType;
    }

    public void reloadNoteTypes() {
        synchronized (cacheLock) {
            noteTypeWrappers.clear();
        }
        rootServices.clear();
        for (NoteTypeHiddenFolderListener listener : hiddenFolderListeners.values()) {
            listener.removeListenerFromHiddenFolder();
        }
        hiddenFolderListeners.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServicesListener);
        // Clearing the flag makes initialise run again in full, reloading every root and
        // re-registering the listeners.
        initialised = false;
        initialise();
    }

    private void saveNewNoteType(NoteType noteType) {
        Element xml = noteType.toXML();
        try {
            // with no writable root the type is only cached, and stored with the first document saved that uses it
            final String elementId = writableRoot == null ? null : getNoteTypeFolder(writableRoot).addHiddenElement(xml, ProgressListener.EMPTY);

            NoteTypeWrapper wrapper = new NoteTypeWrapper(noteType);
            if (elementId != null) {
                wrapper.databaseIds.put(writableRoot, elementId);
            }

            synchronized (cacheLock) {
                noteTypeWrappers.put(noteType.getCode(), wrapper);
            }
        } catch (DatabaseServiceException e) {
            // Only reached when writableRoot is set, since with no root there is no database call
            // that can throw.
            if (!writableRoot.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.reportError("Failed to save new note type to " + writableRoot.getUniqueID(), e);
            }
        }
    }

    @Override
    public synchronized NoteType getNoteType(String code) {
        NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(code);
        if (noteTypeWrapper == null) {
            return null;
        }
        return noteTypeWrapper.noteType;
    }

    public synchronized NoteTypeWrapper getNoteTypeWrapper(String code) {
        // Every public lookup triggers initialise, so callers never need to initialise explicitly.
        initialise();
        return getWrapper(code);
    }

    private NoteTypeWrapper getWrapper(String code) {
        synchronized (cacheLock) {
            return noteTypeWrappers.get(code);
        }
    }

    public void setNoteType(DocumentNoteType newDocumentNoteType) {
        initialise();

        // hold the writable root's lock while the note type is stored
        if(writableRoot != null) {
            synchronized (writableRoot.getLock()) {
                storeNoteType(newDocumentNoteType);
            }
        } else {
            storeNoteType(newDocumentNoteType);
        }
    }

    /**
     * Synchronized on this storage, so a check against the cached date and the update that follows
     * cannot interleave with another store.
     */
    private synchronized void storeNoteType(DocumentNoteType documentNoteType) {
        if (documentNoteType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if (!(documentNoteType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType." +
                    "Plugins should not implement DocumentNoteType");
        }
        final DocumentNoteType newDocumentNoteType = documentNoteType;

        if (newDocumentNoteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        NoteType noteType = (NoteType) newDocumentNoteType;

        NoteTypeWrapper existingNoteTypeWrapper = getWrapper(noteType.getCode());
        if (existingNoteTypeWrapper != null) {  // modify existing
            // Example: if the cache holds a date of 200 and the argument is dated 150, nothing
            // changes. An equal or later date replaces the cached type.
            if (noteType.getModifiedDate() < existingNoteTypeWrapper.noteType.getModifiedDate()) {
                return; // a newer version of this note type is already stored
            }

            existingNoteTypeWrapper.noteType = noteType;
            final Element xml = noteType.toXML();

            // go through all services where this note type is stored
            for (Map.Entry<WritableDatabaseService, String> entry : existingNoteTypeWrapper.databaseIds.entrySet()) {
                final String elementId = entry.getValue();
                final WritableDatabaseService databaseService = entry.getKey();
                // Each database gets its own task that writes the same XML to that database's
                // element ID. Failures are reported unless that database is shutting down.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getNoteTypeFolder(databaseService).updateHiddenElement(elementId, xml, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            if (!databaseService.hasShutdownOrStartedShuttingDown()) {
                                ErrorUtilities.reportError("Failed to save note type to " + databaseService.getUniqueID(), e);
                            }
                        }
                    }
                };

                synchronized (executorsByService) {
                    // update in the background
                    getExecutor(databaseService).execute(task);
                }
            }

        } else { // create new
            saveNewNoteType(noteType);
        }
    }


    private final Map<WritableDatabaseService, ExecutorService> executorsByService = new HashMap<WritableDatabaseService, ExecutorService>();

    private ExecutorService getExecutor(final WritableDatabaseService databaseService) {
        synchronized (executorsByService) {
            ExecutorService executor = executorsByService.get(databaseService);
            if (executor == null) {
                // Created lazily the first time a database needs an update. Threads are named
                // after the database and run at priority 4, just below normal.
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "Update note type in " + databaseService.getUniqueID());
                        thread.setPriority(4);
                        return thread;
                    }
                });
                executorsByService.put(databaseService, executor);
            }
            return executor;
        }
    }

    public void shutdown() {
        synchronized (executorsByService) {
            for (ExecutorService executorService : executorsByService.values()) {
                // Pending updates still run; later stores for an affected database get a fresh
                // executor from getExecutor.
                executorService.shutdown();
            }
            executorsByService.clear();
        }
    }

    private static WritableDatabaseService getNoteTypeFolder(WritableDatabaseService databaseService) throws DatabaseServiceException {
        // All note types for a database live in the hidden folder keyed by KEY_NOTE_TYPES.
        return databaseService.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        // Returns a new list, so callers can change it without affecting the cache.
        List<DocumentNoteType> noteTypes = new ArrayList<DocumentNoteType>();
        synchronized (cacheLock) {
            for (NoteTypeWrapper noteTypeWrapper : noteTypeWrappers.values()) {
                noteTypes.add(noteTypeWrapper.noteType);
            }
        }
        return noteTypes;
    }

    public static void setImplementation() {
        // Installs a fresh storage as the shared instance and registers it with
        // DocumentNoteUtilities.
        instance = new NoteTypeStorage();
        DocumentNoteUtilities.setStorageImplementation(instance);
    }

    static void setInstance(NoteTypeStorage storage) {
        instance = storage;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return instance;
    }

    /**
     * Keeps track of a note type and the IDs of every hidden element where the note type is stored.
     */
    private static final class NoteTypeWrapper {
        private NoteType noteType;
        /**
         * A concurrent map because load, save, listener and removal paths update it from different
         * threads without holding cacheLock.
         */
        private final ConcurrentHashMap<WritableDatabaseService, String> databaseIds = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    private static NoteTypeStorage instance;

    final PluginUtilities.WritableDatabaseServicesListener rootServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
        @Override
        public void serviceAdded(WritableDatabaseService service) {
            // A newly added root is loaded as an initial load, and any types it disagrees on are
            // written back.
            List<NoteTypeWrapper> modifiedNoteTypes = loadNoteTypes(service, true);
            setAllNoteTypes(modifiedNoteTypes);
        }

        @Override
        public void serviceRemoved(WritableDatabaseService service) {
            removeService(service);
        }
    };

    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {
        private final WritableDatabaseService databaseService;

        private NoteTypeHiddenFolderListener(WritableDatabaseService noteTypeHiddenFolder) {
            this.databaseService = noteTypeHiddenFolder;
        }

        @Override
        public void hiddenElementsChanged() {
            // Schedules the shared refreshTask through CallSoon instead of reloading on the
            // notifying thread.
            CallSoon.add(refreshTask, 100, true);
        }

        private Runnable refreshTask = new Runnable() {
            public void run() {
                new Thread("Update note types") {
                    @Override
                    public void run() {
                        // A refresh loads the folder's database root as a non-initial load, then
                        // writes back any types that changed.
                        List<NoteTypeWrapper> modifiedNoteTypes = loadNoteTypes(databaseService.getDatabaseRoot(), false);
                        setAllNoteTypes(modifiedNoteTypes);
                    }
                }.start();
            }
        };

        public void removeListenerFromHiddenFolder() {
            databaseService.removeDatabaseServiceListener(this);
        }
    }

    public boolean isInitialised() {
        return initialised;
    }

    public boolean isStoredInConnectedNonLocalDatabase(NoteType noteType) {
        // Calls initialise through getNoteTypeWrapper. It returns true as soon as any database
        // holding the code is not local, and false for unknown codes.
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteType.getCode());
        if(wrapper == null) return false;
        for (WritableDatabaseService service : wrapper.databaseIds.keySet()) {
            if (!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private WritableDatabaseService resolveRootService(WritableDatabaseService root) {
        // Excluded services are swapped for the default writable root, which may be null.
        if (DatabaseServiceUtilities.isExcludedService(root)) {
            root = writableRoot;
        }
        return root;
    }
}
