package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseRootUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Handles retrieving and storing Note Types
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {

    private HashMap<String, NoteTypeWrapper> noteTypeWrappers = new HashMap<String, NoteTypeWrapper>();
    private final Object cacheLock = new Object();
    private WritableDatabaseService localService;
    private final List<WritableDatabaseService> rootServices = new ArrayList<WritableDatabaseService>();
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListeners =
            new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();
    private boolean initialised = false;

    /**
     * Loads the note types from all database roots the first time it is called.
     */
    private synchronized void ensureInitialised() {
        if (initialised) {
            return;
        }
        initialised = true;

        localService = DatabaseRootUtilities.getLocalDatabase();

        PluginUtilities.addWritableDatabaseServiceRootListener(rootServicesListener);

        List<NoteTypeWrapper> remoteNoteTypes = new ArrayList<NoteTypeWrapper>();
        for (WritableDatabaseService service : DatabaseRootUtilities.getDatabaseRoots()) {
            remoteNoteTypes.addAll(loadNoteTypesFromService(service, true));
        }
        setNoteTypes(remoteNoteTypes);

        ensurePrimerInfoNoteType();
    }

    /*
     * Ensures the note type with code "primerInfo" exists and contains the Direction field
     */
    private static void ensurePrimerInfoNoteType() {
        DocumentNoteType primerInfoType = DocumentNoteUtilities.getNoteType("primerInfo");
        DocumentNoteField dir = DocumentNoteField.createEnumeratedNoteField(
                new String[]{"Forward", "Reverse"}, "Direction", "Direction of the primer",
                "direction", true);
        if(primerInfoType == null) {
            List<DocumentNoteField> fields = new ArrayList<>();

            fields.add(DocumentNoteField.createTextNoteField("Gene", null, "gene", Collections.<String>emptyList(), true));
            fields.add(dir);
            fields.add(DocumentNoteField.createTextNoteField("Box", null, "box", Collections.<String>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Row", null, "row", Collections.<String>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Column", null, "column", Collections.<String>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Purification Method", null, "purificationMethod", Collections.<String>emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("PMOL", null, "pmol", Collections.<String>emptyList(), true));
            fields.add(DocumentNoteField.createBooleanNoteField("In Stock", null, "inStock", true));
            fields.add(DocumentNoteField.createTextNoteField("Notes", null, "notes", Collections.<String>emptyList(), true));

            DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("Primer Info", "primerInfo", "Information on a primer", fields, true));
        } else if(primerInfoType.getField("direction") == null) {
            primerInfoType.setField(dir);
            DocumentNoteUtilities.setNoteType(primerInfoType);
        }
    }

    private void setNoteTypes(List<NoteTypeWrapper> noteTypes) {
        for (NoteTypeWrapper noteType : noteTypes) {
            setNoteType(noteType.noteType);
        }
    }

    private static final class NoteTypeWrapper {
        private NoteType noteType;
        private final ConcurrentHashMap<WritableDatabaseService, String> serviceIds = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    private static long lastErrorLogTime = 0;

    /**
     * Loads NoteTypeWrappers from the <code>service</code>'s hidden elements.
     *
     * @param service the databaseService containing note types
     * @param added   did the service just get added
     * @return the list of <code>NoteTypeWrappers</code> from <code>service</code> whose
     *         modified date differs from what is currently cached.
     */
    private List<NoteTypeWrapper> loadNoteTypesFromService(WritableDatabaseService service, boolean added) {
        Logs.fine("noteTypeRootServiceChanged for " + service.getUniqueID() + " added=" + added);
        if (DatabaseRootUtilities.usesLocalDatabase((GeneiousService) service)) {
            return Collections.emptyList();
        }
        if (service.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }
        if (added) {
            synchronized (rootServices) {
                if (rootServices.contains(service)) {
                    return Collections.emptyList();
                }
                rootServices.add(service);
            }
        }
        if (!rootServices.contains(service)) {
            Logs.info("noteTypeRootServiceChanged=" + service.getUniqueID());
            Logs.info("roots=" + rootServices.size());
            for (WritableDatabaseService root : rootServices) {
                Logs.info("root=" + root.getUniqueID());
            }
            assert false;
        }

        List<NoteTypeWrapper> newNoteTypes = new ArrayList<NoteTypeWrapper>();
        try {
            WritableDatabaseService hiddenFolder = getHiddenFolder(service);

            // only listen to connections made after startup
            if (added) {
                NoteTypeHiddenFolderListener hiddenFolderListener = new NoteTypeHiddenFolderListener(hiddenFolder);
                hiddenFolderListeners.put(service, hiddenFolderListener);
                hiddenFolder.addDatabaseServiceListener(hiddenFolderListener); // this should happen before getHiddenElements().
            }

            Map<String, Element> remoteNotes = hiddenFolder.getHiddenElements(ProgressListener.EMPTY);
            for (Map.Entry<String, Element> remoteNoteTypeEntry : remoteNotes.entrySet()) {
                String hiddenElementID = remoteNoteTypeEntry.getKey();
                Element remoteElement = remoteNoteTypeEntry.getValue();
                NoteType remoteNoteType = new NoteType();
                try {
                    remoteNoteType.fromXML(remoteElement);
                } catch (XMLSerializationException e) {
                    if(System.currentTimeMillis() > lastErrorLogTime + 10 * 1000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorUtilities.reportError("Failed to load note type", e);
                    }
                    continue;
                }

                NoteTypeWrapper noteWrapper = getCachedWrapper(remoteNoteType.getCode());
                if (noteWrapper == null) {
                    noteWrapper = new NoteTypeWrapper(remoteNoteType);
                    synchronized (cacheLock) {
                        noteTypeWrappers.put(remoteNoteType.getCode(), noteWrapper);
                    }
                } else {
                    if (remoteNoteType.getModifiedDate() > noteWrapper.noteType.getModifiedDate()) {
                        if (added && noteWrapper.serviceIds.get(service) != null) {
                            Logs.warning("duplicate note type exists in one database " + service.getUniqueID() + " type=" + remoteNoteType.getCode());
                            String duplicateHiddenElementId = noteWrapper.serviceIds.get(service);
                            Logs.info("delete1 " + duplicateHiddenElementId);
                            hiddenFolder.removeHiddenElement(duplicateHiddenElementId);
                        }
                        noteWrapper.noteType = remoteNoteType;
                        newNoteTypes.add(noteWrapper);
                    } else {
                        if (remoteNoteType.getModifiedDate() < noteWrapper.noteType.getModifiedDate()) {
                            newNoteTypes.add(noteWrapper);
                        }
                        if (added && noteWrapper.serviceIds.get(service) != null) {
                            Logs.warning("duplicate note type exists in one database " + service.getUniqueID() + " type=" + remoteNoteType.getCode());
                            Logs.info("delete2 " + hiddenElementID);
                            hiddenFolder.removeHiddenElement(hiddenElementID);
                            continue;
                        }
                    }
                    if (added && noteWrapper.serviceIds.get(service) != null) {
                        String message = "duplicate note type exists in one database " + service.getUniqueID() + " type=" + remoteNoteType.getCode() + " of " + noteTypeWrappers.size();
                        if(!BuildInfo.isReleaseBuild()) {
                            StringBuilder buffer = new StringBuilder(message);
                            buffer.append(" reading id ").append(hiddenElementID).append(" of ").append(noteTypeWrappers.keySet()).append("\n");
                            for(String key : noteTypeWrappers.keySet()) {
                                buffer.append("For ").append(key).append(": ");
                                try {
                                    buffer.append(StringUtilities.formatElement(hiddenFolder.getHiddenElement(hiddenElementID, ProgressListener.EMPTY)));
                                } catch (DatabaseServiceException e) {
                                    buffer.append("Failed to load : ").append(e.getMessage());
                                }
                                buffer.append("\n");
                            }
                            throw new IllegalStateException(buffer.toString());
                        } else {
                            Logs.warning(message);
                        }
                    }
                }
                noteWrapper.serviceIds.put(service, hiddenElementID);
            }
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorLogTime + 10 * 1000) {
                lastErrorLogTime = System.currentTimeMillis();
                ErrorUtilities.reportError("Failed to load note types from database " + service.getUniqueID(), e);
            }
        }
        return newNoteTypes;
    }

    private void removeNoteTypesOfService(WritableDatabaseService service) {
        if (DatabaseRootUtilities.usesLocalDatabase((GeneiousService) service)) {
            return;
        }
        NoteTypeHiddenFolderListener hiddenFolderListener = hiddenFolderListeners.get(service);
        if (hiddenFolderListener == null) {
            return;
        }
        hiddenFolderListener.removeListenerFromHiddenFolder();
        hiddenFolderListeners.remove(service);

        synchronized (executors) {
            ExecutorService executor = executors.get(service);
            if (executor != null) {
                executor.shutdown();
                executors.remove(service);
            }
        }

        synchronized (rootServices) {
            if (!rootServices.contains(service)) {
                return;
            }
            rootServices.remove(service);
        }

        synchronized (cacheLock) {
            List<String> noteTypesToRemove = new ArrayList<String>();
            for (Map.Entry<String, NoteTypeWrapper> entry : noteTypeWrappers.entrySet()) {
                NoteTypeWrapper wrapper = entry.getValue();
                wrapper.serviceIds.remove(service);
                if (wrapper.serviceIds.isEmpty()) {
                    noteTypesToRemove.add(wrapper.noteType.getCode());
                }
            }
            for (String code : noteTypesToRemove) {
                noteTypeWrappers.remove(code);
            }
        }
    }

    /**
     * Saves any note types referenced by <code>document</code>, along with those of the documents it strongly references
     *
     * @param document     the Document to save note types from
     * @param databaseRoot the service to save the note type to
     * @throws DatabaseServiceException if there is an issue removing or adding a note type
     */
    public final void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService databaseRoot)
            throws DatabaseServiceException {
        documentsBatchSavedOrCopiedTo(List.of(document), databaseRoot, ProgressListener.EMPTY);
    }

    /**
     * Saves any note types referenced by the <code>documents</code>, and removes hidden elements that duplicate
     * note types already stored in <code>rootService</code>
     *
     * @param documentsToSave a collection of documents to save note types from (along with strongly referenced documents if the service supports references)
     * @param rootService the service to save the note type to
     * @throws DatabaseServiceException if there is an issue adding note types
     */
    public final void documentsBatchSavedOrCopiedTo(List<AnnotatedPluginDocument> documentsToSave, WritableDatabaseService rootService, ProgressListener progressListener)
            throws DatabaseServiceException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 4);
        composite.beginSubtask();

        BiMap<NoteTypeWrapper, Element> notesToSave;
        try {
            notesToSave = collectNoteTypesToSave(documentsToSave, rootService);
        } catch (DocumentOperationException e) {
            throw toDatabaseServiceException(e);
        }
        composite.beginSubtask();

        rootService = resolveRootService(rootService);

        WritableDatabaseService hiddenFolder = getHiddenFolder(rootService);
        Map<Element, String> addedNoteTypes = hiddenFolder.addHiddenElements(notesToSave.values(), composite);
        composite.beginSubtask();

        List<String> orphanedElements = new ArrayList<String>();
        for(Map.Entry<NoteTypeWrapper, Element> entry : notesToSave.entrySet()) {
            NoteTypeWrapper wrapper = entry.getKey();
            NoteType noteType = wrapper.noteType;
            ConcurrentHashMap<WritableDatabaseService, String> serviceIds = wrapper.serviceIds;
            String newGuid = addedNoteTypes.get(entry.getValue());
            assert newGuid != null : "Hidden element ID for newly added note type entry not found. Note type: " + noteType.getName() + " (code=" + noteType.getCode() + ")";
            String previousGuid = serviceIds.putIfAbsent(rootService, newGuid);
            if(previousGuid != null) {
                orphanedElements.add(newGuid);
            }
        }

        composite.beginSubtask();

        hiddenFolder.removeHiddenElements(orphanedElements, ProgressListener.EMPTY);
    }

    private static DatabaseServiceException toDatabaseServiceException(DocumentOperationException e) {
        Throwable cause = e;
        while(cause != null) {
            if(cause instanceof DatabaseServiceException) {
                return (DatabaseServiceException)cause;
            }
            cause = cause.getCause();
        }

        DatabaseServiceException serviceException = new DatabaseServiceException(e, e.getMessage(), false);
        serviceException.setTransientConnectionError(true);
        return serviceException;
    }

    private BiMap<NoteTypeWrapper, Element> collectNoteTypesToSave(
            List<AnnotatedPluginDocument> documentsToSave,
            WritableDatabaseService rootService)
            throws DocumentOperationException {
        final BiMap<NoteTypeWrapper, Element> notesToSave = HashBiMap.create();

        // Collect the documents and all documents they strongly reference
        LinkedList<AnnotatedPluginDocument> documentsToResolve = new LinkedList<AnnotatedPluginDocument>(documentsToSave);
        HashSet<AnnotatedPluginDocument> resolvedDocuments = new HashSet<>();
        while (!documentsToResolve.isEmpty()) {
            AnnotatedPluginDocument documentToSave = documentsToResolve.removeFirst();
            if (!resolvedDocuments.add(documentToSave)) {
                // we've checked this document already
                continue;
            }

            if (rootService.supportsReferencesBetweenDocuments()) {
                // add the document's strongly referenced documents to our todo list
                for (AnnotatedPluginDocument referencedDocument : DocumentUtilities.getDocumentsByURN(new ArrayList<String>(documentToSave.getStronglyReferencedDocuments()), false)) {
                    if (referencedDocument != null) {
                        documentsToResolve.add(referencedDocument);
                    }
                }
            }
        }
        resolvedDocuments.forEach(documentToSave -> {
            List<DocumentNote> allNotes = documentToSave.getDocumentNotes(false).getAllNotes();
            for (DocumentNote note : allNotes) {
                NoteTypeWrapper wrapper = getNoteTypeWrapper(note.getNoteTypeCode());
                if (wrapper == null) {
                    if (!Geneious.isHeadless()) {
                        Logs.warning("Note type code not found: " + note.getNoteTypeCode() + ". This should only happen for shared database documents created in Geneious 4.7 and earlier, or documents created from cloud plugin prior to v0.2 open beta.");
                    }
                    continue;
                }

                // if the note type exists in the same database as the document being saved,
                // don't remove and then re-add it to that database
                if (wrapper.serviceIds.containsKey(rootService)) {
                    continue;
                }

                notesToSave.put(wrapper, wrapper.noteType.toXML());
            }
        });
        return notesToSave;
    }

    /**
     * A method available for plugins to create a new NoteType.
     *
     * @param name        the name of the new note type
     * @param code        the code of the new note type
     * @param description the description of the new note type
     * @param fields      the list of fields to add to the new note type
     * @param visible     controls whether or not this note type will be visible by users.
     * @return the newly created NoteType
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visible) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if (code == null) {
            throw new IllegalArgumentException("code cannot be null");
        }
        if (fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }

        NoteType type = new NoteType(name, description, code, fields);
        type.setVisible(visible);
        return type;
    }

    public void reloadNoteTypes() {
        synchronized (cacheLock) {
            noteTypeWrappers.clear();
        }
        rootServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServicesListener);
        initialised = false;
        // reloads the note types from all database roots
        ensureInitialised();
    }

    private void saveNewNoteType(NoteType noteType) {
        final Element xml = noteType.toXML();
        try {
            String hiddenElementID = getHiddenFolder(localService).addHiddenElement(xml, ProgressListener.EMPTY);
            NoteTypeWrapper noteWrapper = new NoteTypeWrapper(noteType);
            noteWrapper.serviceIds.put(localService, hiddenElementID);
            synchronized (cacheLock) {
                noteTypeWrappers.put(noteType.getCode(), noteWrapper);
            }
        } catch (DatabaseServiceException e) {
            if (!localService.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.reportError("Failed to save new note type to " + localService.getUniqueID(), e);
            }
        }
    }

    /**
     * A method available for plugins to query for a NoteType based on its type code.
     *
     * @param noteTypeCode the code of the NoteType
     * @return the NoteType that matches the typeCode, or null if one does not exist.
     */
    @Override
    public synchronized NoteType getNoteType(String noteTypeCode) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteTypeCode);
        return wrapper == null ? null : wrapper.noteType;
    }

    public synchronized NoteTypeWrapper getNoteTypeWrapper(String noteTypeCode) {
        ensureInitialised();
        return getCachedWrapper(noteTypeCode);
    }

    private NoteTypeWrapper getCachedWrapper(String noteTypeCode) {
        synchronized (cacheLock) {
            return noteTypeWrappers.get(noteTypeCode);
        }
    }

    /**
     * A method available for plugins to update or add a <code>NoteType</code>
     * to a databaseservice.  This method makes no guarantees about the success of creating a
     * <code>NoteType</code>.
     * <p/>
     * Adds a new <code>NoteType</code> if an existing <code>NoteType</code> cannot be found with
     * the <code>newNoteType</code>'s typeCode.  By default it is added to the
     * local databaseservice.
     * <p/>
     * If a <code>NoteType</code> with matching typeCode exists, then it is updated in only the
     * locations it already exists in.
     * <p/>
     * This method will return immediately if the new note type is older than the existing one.
     *
     * @param newDocumentNoteType - the new NoteType that will be updated of stored
     */
    public void setNoteType(DocumentNoteType newDocumentNoteType) {
        ensureInitialised();
        // hold the local database's lock while updating
        if (localService != null) {
            synchronized (localService.getLock()) {
                updateNoteType(newDocumentNoteType);
            }
        } else {
            updateNoteType(newDocumentNoteType);
        }
    }

    private synchronized void updateNoteType(DocumentNoteType newDocumentNoteType) {
        if (newDocumentNoteType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if (!(newDocumentNoteType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType." +
                    "Plugins should not implement DocumentNoteType");
        }
        if (newDocumentNoteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        NoteType newNote = (NoteType) newDocumentNoteType;
        NoteTypeWrapper wrapper = getCachedWrapper(newNote.getCode());
        if (wrapper == null) {
            saveNewNoteType(newNote);
        } else {
            if (newNote.getModifiedDate() < wrapper.noteType.getModifiedDate()) {
                return;
            }
            wrapper.noteType = newNote;

            final Element xml = newNote.toXML();
            for (Map.Entry<WritableDatabaseService, String> entry : wrapper.serviceIds.entrySet()) {
                final String hiddenId = entry.getValue();
                final WritableDatabaseService databaseService = entry.getKey();
                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getHiddenFolder(databaseService).updateHiddenElement(hiddenId, xml, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            if (!databaseService.hasShutdownOrStartedShuttingDown()) {
                                ErrorUtilities.reportError("Failed to save note type to " + databaseService.getUniqueID(), e);
                            }
                        }
                    }
                };
                synchronized (executors) {
                    getExecutorFor(databaseService).execute(updateTask);
                }
            }
        }
    }

    private final Map<WritableDatabaseService, ExecutorService> executors = new HashMap<WritableDatabaseService, ExecutorService>();

    private ExecutorService getExecutorFor(final WritableDatabaseService service) {
        synchronized (executors) {
            ExecutorService service1 = executors.get(service);
            if (service1 == null) {
                service1 = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Update note type in " + service.getUniqueID());
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                });
                executors.put(service, service1);
            }
            return service1;
        }
    }

    public void shutdown() {
        synchronized (executors) {
            for (ExecutorService service : executors.values()) {
                service.shutdown();
            }
            executors.clear();
        }
    }

    private static WritableDatabaseService getHiddenFolder(WritableDatabaseService database) throws DatabaseServiceException {
        return database.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * Returns all NoteTypes visible to the Geneious
     *
     * @return List of the Note Types visible to the Geneious
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        ensureInitialised();

        List<DocumentNoteType> toReturn = new ArrayList<>();
        synchronized (cacheLock) {
            for (NoteTypeWrapper wrapper : noteTypeWrappers.values()) {
                toReturn.add(wrapper.noteType);
            }
        }
        return toReturn;
    }

    public static final String KEY_NOTE_TYPES = "annotationDefinitions";


    private static NoteTypeStorage implementation;

    public static void setImplementation() {
        implementation = new NoteTypeStorage();
        DocumentNoteUtilities.installImplementation(implementation);
    }

    /**
     * Replaces the shared instance of NoteTypeStorage
     *
     * @param noteTypeStorage the new instance of NoteTypeStorage
     */
    static void setInstance(NoteTypeStorage noteTypeStorage) {
        implementation = noteTypeStorage;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return implementation;
    }


    public boolean isInitialised() {
        return initialised;
    }

    public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteType.getCode());
        if (wrapper == null) {
            return false;
        }
        for (WritableDatabaseService service : wrapper.serviceIds.keySet()) {
            if (!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {

        private final WritableDatabaseService hiddenFolderService;

        private NoteTypeHiddenFolderListener(WritableDatabaseService hiddenFolderService) {
            this.hiddenFolderService = hiddenFolderService;
        }

        public void hiddenElementsChanged() {
            CallSoon.add(hiddenElementsTask, 100L, true);
        }

        private Runnable hiddenElementsTask = new Runnable() {
            @Override
            public void run() {
                new Thread("Update note types") {
                    @Override
                    public void run() {
                        List<NoteTypeWrapper> updatedNoteTypes = loadNoteTypesFromService(hiddenFolderService.getDatabaseRoot(), false);
                        setNoteTypes(updatedNoteTypes);
                    }
                }.start();
            }
        };

        public void removeListenerFromHiddenFolder() {
            hiddenFolderService.removeDatabaseServiceListener(this);
        }
    }

    final PluginUtilities.WritableDatabaseServicesListener rootServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
        public void serviceAdded(WritableDatabaseService service) {
            List<NoteTypeWrapper> updatedNoteTypes = loadNoteTypesFromService(service, true);
            setNoteTypes(updatedNoteTypes);
        }

        public void serviceRemoved(WritableDatabaseService service) {
            removeNoteTypesOfService(service);
        }
    };

    private WritableDatabaseService resolveRootService(WritableDatabaseService rootService) {
        if (DatabaseRootUtilities.usesLocalDatabase((GeneiousService) rootService)) {
            rootService = localService;
        }
        return rootService;
    }
}
