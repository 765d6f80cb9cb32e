/*
 * Loads annotated documents and everything they reference, with weighted progress and cancellation
 * from either the progress listener or a separate checker. The main entry can first preload the
 * preferences and additional XML that viewers need. It then walks references depth-first to
 * collect the documents to load, caches their XML locally in one bulk call, and builds each
 * document in reverse collection order. Loaded plugin documents, their XML and visited referenced
 * documents are held in an inner cache until clear or close. Those calls also uncache the locally
 * stored XML, and the same cleanup is registered with GarbageCollectionNotifier against this
 * loader.
 */
package com.nordedex.core.documents;

import com.nordedex.core.preferences.PreferenceKeys;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.common.documents.ArchiveDocument;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.utilities.DocumentPreferenceUtilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class DocumentLoader implements AutoCloseable {
    /**
     * An extra source of cancellation, polled together with the progress listener; when it fires
     * inside the per-document loop, progress is also set to complete.
     */
    public abstract static class CancellationChecker {
        public abstract boolean isCanceled();
    }
    /**
     * Owned by this loader; everything it holds stays strongly reachable until clear, close or the
     * registered cleanup runs.
     */
    private final DocumentCache cache = new DocumentCache();
    public DocumentLoader() {
        // The method reference captures only cache, not this loader, so the registered cleanup
        // does not itself keep the loader reachable.
        GarbageCollectionNotifier.add(this, cache::close);
    }
    /**
     * Entry point with a progress frame over the main window and no viewer factories, so no
     * properties are preloaded; an empty list returns true before any frame is created.
     */
    public boolean loadDocuments(List<AnnotatedPluginDocument> documents, boolean asyncLoadSequences) {
        if (documents.isEmpty()) {
            return true;
        }
        String message = documents.size() > 1 ? "Loading documents" : "Loading document";
        ProgressFrame progress = new ProgressFrame(message, message, GuiUtilities.getMainFrame());
        return loadDocumentsWithViewers(documents, asyncLoadSequences, Collections.emptyList(), "", progress, null);
    }
    /**
     * Returns true only when every collected document loaded, and false on cancellation at any
     * checkpoint or on the first load failure. It must be called off the event dispatch thread, as
     * asserted below.
     */
    public boolean loadDocumentsWithViewers(final List<AnnotatedPluginDocument> documents, final boolean asyncLoadSequences, List<DocumentViewerFactory> viewerFactories, String documentViewPanePrefix, ProgressListener progress, CancellationChecker cancellationChecker) {
        if (documents.isEmpty()) {
            return true;
        }
        assert !SwingUtilities.isEventDispatchThread();
        ReferenceCollector referenceCollector = new ReferenceCollector();
        // From here on every isCanceled check also asks the checker, and all later composite
        // listeners are built on this wrapper.
        progress = new ProgressListener.Wrapper(progress) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || (cancellationChecker != null && cancellationChecker.isCanceled());
            }
        };
        if (progress.isCanceled()) {
            return false;
        }
        long startTime = SystemUtilities.milliTime();
        if (viewerFactories != null && !viewerFactories.isEmpty()) {
            AnnotatedPluginDocument[] annotatedDocuments = documents.toArray(new AnnotatedPluginDocument[0]);
            RunnableWithProgress propertyLoader = createPropertyLoader(viewerFactories, annotatedDocuments, documentViewPanePrefix);
            if (propertyLoader != null) {
                // The preferences document keeps a strong additional-XML cache until the
                // registered cleanup switches it off.
                AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) DocumentPreferenceUtilities.getPreferencesDocument(annotatedDocuments);
                if (document != null) {
                    document.setAdditionalXmlStrongCache(true);
                    GarbageCollectionNotifier.add(this, () -> document.setAdditionalXmlStrongCache(false));
                }
                // Property loading takes 1 of 10 parts of the progress, and progress is then
                // replaced so the later stages share the remaining 9.
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, 1, 9);
                subProgress.setMessage("Loading Properties");
                propertyLoader.run(subProgress);
                subProgress.beginNextSubtask();
                subProgress.setMessage("");
                progress = subProgress;
            }
        }
        if (progress.isCanceled()) {
            return false;
        }
        // A nonzero count gives reference finding its own progress share of 0.2, and the remaining
        // 0.8 goes to caching and loading; with no references the walk still runs but reports to
        // an empty listener.
        int uniqueReferenceCount = referenceCollector.countUniqueReferences(documents);
        if (uniqueReferenceCount > 0) {
            CompositeProgressListener listener = new CompositeProgressListener(progress, 0.2, 0.8);
            if (uniqueReferenceCount > 1) {
                listener.beginSubtask("Finding documents");
            } else {
                listener.beginSubtask("Finding document");
            }
            referenceCollector.loadReferences(documents, listener);
            listener.beginSubtask();
            progress = listener;
        } else {
            referenceCollector.loadReferences(documents, ProgressListener.EMPTY);
        }
        // addReferences appends a referrer before the documents it references, so reversing puts
        // referenced documents first and each is built before the documents that point to it.
        List<AnnotatedPluginDocument> documentsToLoad = new ArrayList<>(referenceCollector.documents);
        Collections.reverse(documentsToLoad);
        long durationPreparation = SystemUtilities.milliTime() - startTime;
        if (durationPreparation > 1000L) {
            Logs.info("took " + durationPreparation + " ms to prepare " + documentsToLoad.size() + " documents for loading");
        }
        long loadStartTime = SystemUtilities.milliTime();
        // Weights follow document size, so large documents take more of the loading range, and a
        // size of zero or less counts as 1000. Example: sizes 3000 and 0 give weights 3000 and
        // 1000, so the first document covers 75% of the range.
        double[] subProgressWeights = new double[documentsToLoad.size()];
        for (int i = 0; i < documentsToLoad.size(); i++) {
            long size = documentsToLoad.get(i).getSize();
            if (size <= 0) {
                size = 1000;
            }
            subProgressWeights[i] = size;
        }
        if (progress.isCanceled()) {
            return false;
        }
        // Bulk caching gets 20 parts and per-document loading gets 80.
        CompositeProgressListener cacheAndLoadProgress = new CompositeProgressListener(progress, 20, 80);
        cacheAndLoadProgress.beginSubtask();
        // A caching failure is only logged, and loading continues, reading each document's XML on
        // demand.
        try {
            cacheDocuments(documentsToLoad, cacheAndLoadProgress);
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to cache documents to disk, falling back to loading on demand. This is most likely because the user cancelled loading by switching their document selection");
        }
        cacheAndLoadProgress.beginSubtask();
        CompositeProgressListener perDocumentProgress = new CompositeProgressListener(cacheAndLoadProgress, subProgressWeights);
        if (progress.isCanceled()) {
            return false;
        }
        // The original input list is passed along only to count and label progress;
        // documentsToLoad sets what is actually loaded.
        return loadDocumentsInOrder(documents, asyncLoadSequences, cancellationChecker, progress, loadStartTime, documentsToLoad, perDocumentProgress);
    }
    /**
     * Builds each collected document in turn, splitting its progress into reading XML, creating
     * the plugin document and, when asyncLoadSequences is set, pulling on-disk sequence lists into
     * memory.
     */
    private boolean loadDocumentsInOrder(List<AnnotatedPluginDocument> documents, boolean asyncLoadSequences, CancellationChecker cancellationChecker, ProgressListener progress, long loadStartTime, List<AnnotatedPluginDocument> documentsToLoad, CompositeProgressListener perDocumentProgress) {
        int docCount = documents.size();
        Set<AnnotatedPluginDocument> documentsLeftToLoad = new HashSet<>(documents);
        for (AnnotatedPluginDocument toLoad : documentsToLoad) {
            if (progress.isCanceled()) {
                return false;
            }
            // Only input documents leave documentsLeftToLoad, so referenced extras do not advance
            // the counter. Example: inputs A and B in collected order [R, B, A] give labels 1 of
            // 2, 1 of 2, then 2 of 2.
            int numberLoaded = docCount - documentsLeftToLoad.size();
            boolean isOnlyDocument = docCount == 1;
            String subtask = isOnlyDocument ? "Loading document" : ("Loading document " + (numberLoaded + 1) + " of " + docCount);
            perDocumentProgress.beginSubtask(subtask);
            // Checked again after the label is set, so cancellation through the checker completes
            // the progress bar before returning.
            if (cancellationChecker != null && cancellationChecker.isCanceled()) {
                progress.setProgress(1.0);
                return false;
            }
            try {
                // Two equal subtasks, or three when sequences are also cached; beginNextSubtask
                // below moves between them.
                CompositeProgressListener progressForDocument = new CompositeProgressListener(perDocumentProgress, asyncLoadSequences ? 3 : 2);
                Element pluginDocXml = toLoad.getPluginDocumentXml(progressForDocument);
                progressForDocument.beginNextSubtask();
                PluginDocument document = toLoad.getDocumentOrThrow(false, progressForDocument, DocumentOperationException.class);
                // The document and its XML are added to the cache, and the first sequences are
                // read so they stay loaded.
                cacheDocumentContents(document, pluginDocXml);
                if (asyncLoadSequences) {
                    progressForDocument.beginNextSubtask();
                    cacheSequenceLists(toLoad, document, progressForDocument);
                }
            } catch (DocumentOperationException | IOException e) {
                // Progress is completed first. The error is reported only when loading was not
                // canceled and the document's database exists and is not shutting down, so
                // failures during cancellation or shutdown pass silently.
                progress.setProgress(1.0);
                if (!progress.isCanceled()) {
                    DatabaseService database = toLoad.getDatabase();
                    if (database != null && !database.hasShutdownOrStartedShuttingDown()) {
                        ErrorUtilities.reportError(new DocumentOperationException("Failed to load document contents of " + toLoad.getName() + " in " + database.getName() + "\n\nReason: " + e.getMessage(), e));
                    }
                }
                return false;
            }
            // Removing a referenced extra that was never in the input set has no effect on the
            // counter.
            documentsLeftToLoad.remove(toLoad);
            if (progress.isCanceled()) {
                progress.setProgress(1.0);
                return false;
            }
        }
        long timeTaken = SystemUtilities.milliTime() - loadStartTime;
        if (timeTaken > 1000L) {
            Logs.info("took " + timeTaken + " milliseconds to load " + documentsToLoad.size() + " documents");
        }
        // Completing progress here ends the whole operation, including the outer wrappers.
        progress.setProgress(1.0);
        return true;
    }
    /**
     * Caches XML for the documents under its own progress frame and returns whether that
     * succeeded; a failure is reported unless the user canceled, and the finally block always sets
     * progress to 1.0.
     */
    public boolean cacheDocumentsWithFrame(List<AnnotatedPluginDocument> documents) {
        String message = documents.size() > 1 ? "Loading documents" : "Loading document";
        ProgressFrame progress = new ProgressFrame(message, message, GuiUtilities.getMainFrame());
        try {
            cacheDocuments(documents, progress);
            return true;
        } catch (DatabaseServiceException ex) {
            if (!progress.isCanceled()) {
                ErrorUtilities.reportError(ex);
            }
        } finally {
            progress.setProgress(1.0);
        }
        return false;
    }
    /**
     * Documents are recorded only after the bulk call returns normally, so close uncaches only
     * documents whose caching did not throw; repeated calls can record a document more than once.
     */
    public void cacheDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService.cachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase(documents, progress);
        cache.cachedDocuments.addAll(documents);
    }
    /**
     * The cache lists are emptied rather than replaced, so the loader can be used again after
     * clear.
     */
    public void clear() {
        cache.close();
    }
    @Override
    public void close() {
        cache.close();
    }
    /**
     * Holds strong references to built documents, their XML, visited documents and documents whose
     * XML was cached locally.
     */
    private static class DocumentCache implements Closeable {
        private List<PluginDocument> pluginDocuments = new ArrayList<>();
        private List<Element> xmlElements = new ArrayList<>();
        private List<AnnotatedPluginDocument> loadedDocuments = new ArrayList<>();
        private final List<AnnotatedPluginDocument> cachedDocuments = new ArrayList<>();
        @Override
        public void close() {
            // Uncaching runs before cachedDocuments is cleared, because that list names what to
            // uncache.
            WritableDatabaseService.uncachePluginDocumentXmlAndAdditionalXmlLocallyForDocumentsInAnyDatabase(cachedDocuments);
            cachedDocuments.clear();
            pluginDocuments.clear();
            xmlElements.clear();
            loadedDocuments.clear();
        }
    }
    /**
     * For a sequence list only the first nucleotide and first amino acid sequence are read, which
     * forces their contents to load; a single sequence document is read in full.
     */
    private void cacheDocumentContents(PluginDocument document, Element pluginDocXml) throws DocumentOperationException {
        cache.pluginDocuments.add(document);
        cache.xmlElements.add(pluginDocXml);
        if (document instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument) document;
            List<? extends SequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();
            if (nucleotideSequences.size() > 0) {
                cacheSequence(nucleotideSequences.get(0));
            }
            List<? extends SequenceDocument> aminoAcidSequences = sequenceList.getAminoAcidSequences();
            if (aminoAcidSequences.size() > 0) {
                cacheSequence(aminoAcidSequences.get(0));
            }
        } else if (document instanceof SequenceDocument) {
            cacheSequence((SequenceDocument) document);
        }
    }
    /**
     * Only lists held on disk are pulled into memory, and when both are on disk the progress is
     * split in half. An alignment is handled through its on-disk alignment data when that data is
     * present.
     */
    private void cacheSequenceLists(AnnotatedPluginDocument doc, PluginDocument document, ProgressListener progress) throws DocumentOperationException {
        if (document instanceof SequenceListDocument) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
            List<? extends SequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
            List<? extends SequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
            if (nucleotideSequences instanceof SequenceListOnDisk && aminoAcidSequences instanceof SequenceListOnDisk) {
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
                loadSequencesIntoMemory(doc, (SequenceListOnDisk) nucleotideSequences, compositeProgress);
                compositeProgress.beginNextSubtask();
                loadSequencesIntoMemory(doc, (SequenceListOnDisk) aminoAcidSequences, compositeProgress);
            } else if (nucleotideSequences instanceof SequenceListOnDisk) {
                loadSequencesIntoMemory(doc, (SequenceListOnDisk) nucleotideSequences, progress);
            } else if (aminoAcidSequences instanceof SequenceListOnDisk) {
                loadSequencesIntoMemory(doc, (SequenceListOnDisk) aminoAcidSequences, progress);
            }
        } else if (document instanceof DefaultAlignmentDocument) {
            SequenceListOnDisk.AlignmentData alignmentData = ((DefaultAlignmentDocument) document).getAlignmentDataForSequencesNotInMemory();
            if (alignmentData != null) {
                alignmentData.getSequences().cacheSequencesInMemory(progress);
            }
        }
    }
    /**
     * Reading the residues and annotations forces them to load. Runtime exceptions caused by XML
     * or IO problems become DocumentOperationException so the caller's catch reports them, and
     * other runtime exceptions propagate unchanged.
     */
    private void cacheSequence(SequenceDocument seqDoc) throws DocumentOperationException {
        try {
            seqDoc.getCharSequence();
            seqDoc.getSequenceAnnotations();
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof XMLSerializationException) {
                throw new DocumentOperationException(ex.getMessage(), ex.getCause());
            } else if (ex.getCause() instanceof IOException) {
                throw new DocumentOperationException(ex.getMessage(), ex.getCause());
            } else {
                throw ex;
            }
        }
    }
    private void loadSequencesIntoMemory(AnnotatedPluginDocument doc, SequenceListOnDisk sequenceList, ProgressListener progress) throws DocumentOperationException {
        // The size in bytes is rounded up to whole megabytes. Example: 10,485,761 bytes gives
        // ceil(10.000001) = 11 MB, which is above 10 and so is also logged.
        long documentSize = (long) Math.ceil(doc.getSize() / 1048576d);
        if(documentSize > 10){
            Logs.info("We require at least " + documentSize + " MB to load document " + doc.getName() + " into memory.");
        }
        // The document's size plus the low-memory threshold must be available, otherwise loading
        // stops with a checked exception that the per-document loop reports.
        if (SystemUtilities.isAvailableMemoryLessThan(documentSize + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
            throw new DocumentOperationException("Insufficient free memory to load document. Required memory = " + documentSize + " MB. " + ErrorUtilities.LOW_MEMORY_HELP);
        }
        sequenceList.cacheSequencesInMemory(progress);
    }
    /**
     * Builds the list of documents to load by depth-first traversal of references. urns records
     * visited documents so a referenced URN already seen is not expanded again, and every visited
     * document is also held in the loader's cache.
     */
    private class ReferenceCollector {
        private Set<URN> urns = new LinkedHashSet<>();
        private List<AnnotatedPluginDocument> documents = new ArrayList<>();
        public ReferenceCollector() {
        }
        /**
         * Counts distinct referenced URNs across the inputs, skipping documents whose class is
         * marked ReferencedDocumentsNotLoaded; a URN referenced by several documents counts once.
         */
        public int countUniqueReferences(List<AnnotatedPluginDocument> documents) {
            Set<URN> uniqueReferences = new HashSet<>();
            for (AnnotatedPluginDocument document : documents) {
                if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(document.getDocumentClass())) {
                    continue;
                }
                for (VersionedUrn versionedUrn : ((AnnotatedDocumentImplementation) document).getReferencedUrnsWithRevision()) {
                    uniqueReferences.add(versionedUrn.getUrn());
                }
            }
            return uniqueReferences.size();
        }
        /**
         * A batch lookup of every strongly and weakly referenced URN runs first; its result is not
         * used and its failure is ignored, since the per-document walk below does its own lookups.
         */
        public void loadReferences(List<AnnotatedPluginDocument> documents, ProgressListener progress) {
            try {
                List<URN> urnsToCollect = collectReferencedDocuments(documents);
                DocumentUtilities.getDocumentsByURN(urnsToCollect, false);
            } catch (DocumentOperationException e) {
            }
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, documents.size());
            for (AnnotatedPluginDocument document : documents) {
                compositeProgress.beginSubtask();
                addReferences(document, compositeProgress);
            }
        }
        /**
         * Weak references of operation record documents are left out, as in addReferences, and the
         * LinkedHashSet drops duplicates while keeping first-seen order.
         */
        private List<URN> collectReferencedDocuments(List<AnnotatedPluginDocument> documents) {
            Set<URN> urnsForQuickProcessingMode = new LinkedHashSet<>();
            for (AnnotatedPluginDocument document : documents) {
                urnsForQuickProcessingMode.addAll(document.getStronglyReferencedDocuments());
                if (!OperationRecordDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    urnsForQuickProcessingMode.addAll(document.getWeaklyReferencedDocuments());
                }
            }
            return new ArrayList<>(urnsForQuickProcessingMode);
        }
        /**
         * Every document reached is recorded before its references are examined, so a referrer
         * always precedes what it references in the collected list.
         */
        private void addReferences(AnnotatedPluginDocument document, ProgressListener progressListener) {
            cache.loadedDocuments.add(document);
            urns.add(document.getURN());
            documents.add(document);
            if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(document.getDocumentClass())) {
                return;
            }
            boolean shouldEvenIfSameRevision = PluginDocument.ReferencedDocumentsAlwaysLoaded.class.isAssignableFrom(document.getDocumentClass());
            if (!OperationRecordDocument.class.isAssignableFrom(document.getDocumentClass())) {
                List<URN> weaklyReferencedUrns = new ArrayList<>(document.getWeaklyReferencedDocuments());
                List<AnnotatedPluginDocument> weaklyReferenced = null;
                // With ignoreDeleted false, the assert documents that a lookup failure is expected
                // only in that mode; the failure still falls back to an empty list.
                boolean ignoreDeleted = false;
                try {
                    weaklyReferenced = DocumentUtilities.getDocumentsByURN(weaklyReferencedUrns, ignoreDeleted);
                } catch (DocumentOperationException e) {
                    assert !ignoreDeleted : e;
                    weaklyReferenced = List.of();
                }
                for (AnnotatedPluginDocument annotatedPluginDocument : weaklyReferenced) {
                    // Unresolved weak references come back as null entries and are skipped.
                    if (annotatedPluginDocument != null) {
                        cache.loadedDocuments.add(annotatedPluginDocument);
                    }
                }
            }
            List<VersionedUrn> versionedUrns = ((AnnotatedDocumentImplementation) document).getReferencedUrnsWithRevision();
            CompositeProgressListener progressListenerForAllUrns = new CompositeProgressListener(progressListener, versionedUrns.size());
            for (VersionedUrn versionedUrn : versionedUrns) {
                progressListenerForAllUrns.beginSubtask();
                // Already-visited URNs are skipped, which also stops reference cycles from
                // recursing forever.
                if (urns.contains(versionedUrn.getUrn())) {
                    continue;
                }
                int revisionNumber = versionedUrn.getRevisionNumber();
                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(versionedUrn.getUrn());
                // A missing referenced document is skipped for summary documents, URNs excluded
                // during import, suppressed dev crashes, deleted documents, and documents in
                // writable databases whose ID does not start with LocalDocuments; any other
                // missing reference throws.
                if (annotatedDocument == null) {
                    String message = "Dev-only crash: Can't find document " + versionedUrn.getUrn() + " referenced by " + document.getName() + " (" + document.getDocumentClass() + "). " +
                            "This shouldn't happen except possibly if the referencing document was created using a very old version of Geneious";
                    // A missing reference is tolerated in these cases; otherwise it is treated as a bug
                    if (
                            SummaryDocument.class.isAssignableFrom(document.getDocumentClass()) || versionedUrn.getUrn().isExcludedDuringImportUrn() || GeneiousStrings.isDevCrashSuppressed() || document.isDeletedFromWritableDatabaseService() ||
                                    (document.getDatabase() instanceof WritableDatabaseService && !document.getDatabase().getUniqueID().startsWith("LocalDocuments"))
                            ) {
                    } else {
                        throw new IllegalStateException(message);
                    }
                    continue;
                }
                cache.loadedDocuments.add(annotatedDocument);

                // Recursion happens only when the referrer's class forces it, the referenced
                // document's revision is newer than the one recorded, or an alignment references a
                // sequence list. Archive documents are never expanded. Example: recorded revision
                // 3 with current 4 recurses, while current 3 recurses only if forced.
                if (shouldEvenIfSameRevision || annotatedDocument.getRevisionNumber() > revisionNumber || isAlignmentOfSequenceList(document, annotatedDocument)) {
                    if (!ArchiveDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                        addReferences(annotatedDocument, progressListenerForAllUrns);
                    }
                }
            }
        }
        /**
         * True only when the referrer is an alignment and the referenced document is a sequence
         * list.
         */
        private boolean isAlignmentOfSequenceList(AnnotatedPluginDocument document, AnnotatedPluginDocument annotatedDocument) {
            return DefaultAlignmentDocument.class.isAssignableFrom(document.getDocumentClass()) &&
                    DocumentType.isSequenceList(annotatedDocument);
        }
    }
    /**
     * Collects the keys that each viewer needs during initialization and returns a task that loads
     * only the non-empty groups, or null when all three groups are empty.
     */
    private RunnableWithProgress<Object> createPropertyLoader(List<DocumentViewerFactory> views, AnnotatedPluginDocument[] docs, String documentViewPanePrefix) {
        Set<String> keysForPerDocumentPreferencesNeededDuringInitialization = new LinkedHashSet();
        Set<String> localKeysForAdditionalXMLNeededDuringInitialization = new LinkedHashSet();
        Set<String> remoteKeysForAdditionalXMLNeededDuringInitialization = new LinkedHashSet();
        for (DocumentViewerFactory view : views) {
            for (String key : view.getKeysForPerDocumentPreferencesNeededDuringInitialization()) {
                // Each preference key is added under the pane prefix, bare, and under the prefix
                // from PreferenceKeys.getKeyPrefix(1, 1).
                keysForPerDocumentPreferencesNeededDuringInitialization.add(documentViewPanePrefix + key);
                keysForPerDocumentPreferencesNeededDuringInitialization.add(key);
                keysForPerDocumentPreferencesNeededDuringInitialization.add(PreferenceKeys.getKeyPrefix(1, 1) + key);
            }
            localKeysForAdditionalXMLNeededDuringInitialization.addAll(view.getKeysForAdditionalXmlNeededDuringInitialization(true));
            remoteKeysForAdditionalXMLNeededDuringInitialization.addAll(view.getKeysForAdditionalXmlNeededDuringInitialization(false));
        }
        // One subtask per non-empty group. Example: preference keys plus local XML keys only give
        // a taskCount of 2, so each takes half the progress.
        int taskCount = (keysForPerDocumentPreferencesNeededDuringInitialization.isEmpty() ? 0 : 1) + (localKeysForAdditionalXMLNeededDuringInitialization.isEmpty() ? 0 : 1) + (remoteKeysForAdditionalXMLNeededDuringInitialization.isEmpty() ? 0 : 1);
        if (taskCount == 0) {
            return null;
        }
        return progress -> {
            try {
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, taskCount);
                if (!keysForPerDocumentPreferencesNeededDuringInitialization.isEmpty()) {
                    compositeProgressListener.beginSubtask();
                    DocumentPreferenceUtilities.loadPreferences(keysForPerDocumentPreferencesNeededDuringInitialization, compositeProgressListener, docs);
                }
                if (!localKeysForAdditionalXMLNeededDuringInitialization.isEmpty()) {
                    compositeProgressListener.beginSubtask();
                    // Additional XML is read only from the first document; docs is non-empty
                    // because the caller returns early on an empty list.
                    docs[0].getAdditionalXml(new ArrayList<>(localKeysForAdditionalXMLNeededDuringInitialization), true, compositeProgressListener);
                }
                if (!remoteKeysForAdditionalXMLNeededDuringInitialization.isEmpty()) {
                    compositeProgressListener.beginSubtask();
                    docs[0].getAdditionalXml(new ArrayList<>(remoteKeysForAdditionalXMLNeededDuringInitialization), false, compositeProgressListener);
                }
            } catch (IOException e) {
                Logs.info("Some document preferences weren't loaded due to: " + e.getMessage());
            }
            return null;
        };
    }
}
