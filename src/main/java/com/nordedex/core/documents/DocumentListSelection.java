/*
 * Wraps a list of annotated documents as clipboard and drag-and-drop contents, and can copy or
 * move those documents into a writable database service. The constructor fixes the set of offered
 * data flavors once, from the document list, an optional region and an optional single sequence.
 * getTransferData hands out the selection itself, the raw list, the sequence, its text, the
 * region, or temporary export files built on demand. Callers may set moving or paste-as-aliases
 * (moving needs a source list) before calling transferDocuments. transferDocuments runs doTransfer
 * on its own thread, then clears that state and marks the transfer finished. lostOwnership resets
 * the same flags when the clipboard drops this selection.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.CommonDocumentFields;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.common.privateapi.RegionSelectionSupport;
import com.nordedex.geneious.common.privateapi.RegionSelectionSupport.RegionSelection;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.FolderDocumentLimits;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Acts both as the clipboard payload and as its owner, so the same object is told when another
 * copy replaces it.
 */
public class DocumentListSelection implements ClipboardOwner, Transferable {

    /**
     * Requesting this flavor returns the selection object itself, so a paste target gets the
     * source list, the moving flag and the transfer methods as well as the documents.
     */
    public static final DataFlavor ANNOTATED_DOCUMENT_LIST_FLAVOR = new DataFlavor(AnnotatedDocumentList.class, "AnnotatedDocumentList");

    /**
     * Not final: getTransferData swaps in an empty list when a large copy is abandoned, and a
     * finished drag-and-drop transfer sets it to null.
     */
    private List<AnnotatedPluginDocument> documents;
    private final String sourceUniqueIdentifier;
    private final Component sourceComponent;
    /**
     * Built once in the constructor; isDataFlavorSupported and getTransferDataFlavors only ever
     * read it.
     */
    private DataFlavor[] flavours;
    /**
     * While true, every document keeps its additional XML strongly cached; setMoving is the only
     * place that changes it.
     */
    private boolean moving;
    /**
     * Set after a background transfer completes; from then on setMoving ignores every call.
     */
    private boolean transferFinished = false;
    private boolean dragNDrop;
    private AnnotatedDocumentList sourceDocumentList;
    private boolean pasteAsAliases;
    /**
     * Makes the large-copy size check in getTransferData run only the first time the selection
     * flavor is requested.
     */
    private boolean copyRequested = false;
    /**
     * Either the caller's region or, for a lone sequence, a selection spanning the whole sequence
     * built in the constructor.
     */
    private final RegionSelection selectedRegion;
    private final SequenceDocument singleSequenceDocument;


    /**
     * Delegates with no region, drag-and-drop on and the file-list flavor allowed; the next
     * constructor works out whether there is a single sequence.
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent) {
        this(documentList, sourceUniqueIdentifier, sourceComponent, null, true, false);
    }

    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent, RegionSelection selectedRegionFromDocument, boolean isDragNDrop, boolean excludeFileFlavour) {
        // A single sequence is passed on only when the list has exactly one document and its alias
        // target is a sequence; an empty or longer list passes null, so the list is not indexed in
        // that case.
        this(documentList, sourceUniqueIdentifier, sourceComponent, selectedRegionFromDocument, documentList.size() == 1 && DocumentType.isSequence(AliasDocument.followAlias(documentList.get(0))) ? (SequenceDocument)AliasDocument.followAlias(documentList.get(0)).getDocumentOrNull() : null, isDragNDrop, excludeFileFlavour);
    }

    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent, RegionSelection selectedRegionFromDocument, SequenceDocument sequenceDocumentIfSingleSequence, boolean isDragNDrop, boolean excludeFileFlavour) {
        // Worked out before any field is set; when any document lives in a non-local writable
        // database, the file-list flavor is left out below.
        boolean excludeNonGeneiousFileFormats = hasRemoteWritableDatabase(documentList);
        this.documents = documentList;
        this.sourceUniqueIdentifier = sourceUniqueIdentifier;
        this.sourceComponent = sourceComponent;
        this.dragNDrop = isDragNDrop;
        // With no region given but one sequence, a selection over the whole sequence is built:
        // sequence index 0, interval 0 to the sequence length, so a 1,500-residue sequence gives
        // the interval 0 to 1500.
        if(selectedRegionFromDocument == null && sequenceDocumentIfSingleSequence != null) {
            SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(0, SequenceUtilities.getSequenceType(sequenceDocumentIfSingleSequence), SequenceSelection.SequenceDocumentType.Sequence);
            SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[] { new SequenceSelection.SelectionInterval(sequenceIndex, 0, sequenceDocumentIfSingleSequence.getSequenceLength()) });
            selectedRegionFromDocument = new RegionSelection(AliasDocument.followAlias(documentList.get(0)), selection);
        }
        this.selectedRegion = selectedRegionFromDocument;
        this.singleSequenceDocument = sequenceDocumentIfSingleSequence;
        // The two document-list flavors are always offered first. Files come next unless excluded,
        // then sequence and plain text only for a single sequence, then a region whenever one is
        // known, including the one built above.
        List<DataFlavor> flavours = new ArrayList<DataFlavor>();
        flavours.add(ANNOTATED_DOCUMENT_LIST_FLAVOR);
        flavours.add(GuiUtilities.DOCUMENT_LIST_FLAVOR);
        if(!excludeNonGeneiousFileFormats && !excludeFileFlavour) {
            flavours.add(DataFlavor.javaFileListFlavor);
        }
        if(sequenceDocumentIfSingleSequence != null) {
            flavours.add(Utils.SEQUENCE_DOCUMENT_FLAVOR);
            flavours.add(DataFlavor.stringFlavor);
        }
        if(selectedRegionFromDocument != null) {
            flavours.add(RegionSelectionSupport.REGION_SELECTION_FLAVOR);
        }
        this.flavours = flavours.toArray(new DataFlavor[0]);
    }

    /**
     * Returns true at the first document whose database is writable and not local; documents in
     * non-writable services, or with no service at all, are passed over.
     */
    private static boolean hasRemoteWritableDatabase(List<AnnotatedPluginDocument> docs) {
        for (AnnotatedPluginDocument doc : docs) {
            DatabaseService service = doc.getDatabase();
            if (service instanceof WritableDatabaseService) {
                if (!((WritableDatabaseService) service).isLocal()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public Component getSourceComponent() {
        return sourceComponent;
    }

    /**
     * The only constructor that records a source list, which setMoving requires before moving can
     * be turned on.
     */
    public DocumentListSelection(AnnotatedDocumentList sourceDocumentList, List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent) {
        this(documentList, sourceUniqueIdentifier, sourceComponent);
        this.sourceDocumentList = sourceDocumentList;
    }

    /**
     * Goes through setMoving, so it shares that method's finished check and its rule that moving
     * needs a source list.
     */
    public void setMovingAndPasteAsAliases(boolean moving, boolean pasteAsAliases) {
        setMoving(moving);
        this.pasteAsAliases = pasteAsAliases;
    }

    /**
     * Ignored once a transfer has finished; throws when asked to move with no source list; does
     * nothing when the value is unchanged. Otherwise it turns the strong XML cache on or off for
     * each document.
     */
    public void setMoving(boolean moving) {
        if (transferFinished) {
            return;
        }
        if (moving) {
            if (sourceDocumentList == null) {
                throw new IllegalArgumentException("cannot move documents with no source");
            }
        }

        if (this.moving == moving) {
            return;
        }
        this.moving = moving;
        // The cast through List<?> compiles for any element type; a document that is not an
        // AnnotatedDocumentImplementation fails with ClassCastException when the loop reaches it.
        for(AnnotatedDocumentImplementation doc : ((List<AnnotatedDocumentImplementation>)(List<?>)documents)) {
            doc.setAdditionalXmlStrongCache(moving);
        }
    }

    public String getSourceUniqueIdentifier() {
        return sourceUniqueIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    public DataFlavor[] getTransferDataFlavors() {
        return flavours;
    }

    /**
     * Linear scan using DataFlavor.equals over the handful of flavors chosen in the constructor.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor myFlavour : flavours) {
            if (flavor.equals(myFlavour)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Byte limit for building export files. Three documents of 400,000 bytes total 1,200,000,
     * which is over the limit, so the file-list flavor yields an empty list.
     */
    private static final long MAX_SIZE = 1000000l;

    /**
     * Each flavor listed in the constructor has a branch here; any other flavor ends in
     * UnsupportedFlavorException at the bottom.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(ANNOTATED_DOCUMENT_LIST_FLAVOR)) {
            // The sizes are summed from each document's getDocumentSizeBytes. When
            // Utils.abortLargeOperation returns true, the list is emptied, so the selection is
            // still returned but later pastes get no documents.
            if(!copyRequested) {
                copyRequested = true;
                long totalSize = 0;
                for(AnnotatedPluginDocument doc : documents) {
                    totalSize += ((AnnotatedDocumentImplementation)doc).getDocumentSizeBytes();
                }

                if (Utils.abortLargeOperation(totalSize, "copy these documents")) {
                    //abandon the copy by emptying the document list
                    documents = new ArrayList<AnnotatedPluginDocument>();
                }
            }
            return this;
        }
        if(flavor.equals(GuiUtilities.DOCUMENT_LIST_FLAVOR)) {
            return documents;
        }
        else if(flavor.equals(Utils.SEQUENCE_DOCUMENT_FLAVOR)) {
            return singleSequenceDocument;
        }
        else if(flavor.equals(DataFlavor.stringFlavor)) {
            // The limit comes from a preference that defaults to 10,000,000. A sequence longer
            // than that gets an explanatory message in place of its residues; stringFlavor is only
            // offered when singleSequenceDocument is set.
            int maxTextSize = UserEditablePreferences.getIntSettingIfNotPresent("CopyToClipboard.maximumSequenceLengthToCopyAsText", 10000000);
            if(singleSequenceDocument.getSequenceLength() > maxTextSize) {
                return "Large sequences can lock up Geneious if they are copied to the clipboard as text. This sequence has length "+StringUtilities.commaFormat(singleSequenceDocument.getSequenceLength())+" which is larger than the threshold of "+StringUtilities.commaFormat(maxTextSize)+" which you can configure from Preferences->General->Advanced->CopyToClipboard.maximumSequenceLengthToCopyAsText";
            }
            return singleSequenceDocument.getSequenceString();
        }
        else if(flavor.equals(RegionSelectionSupport.REGION_SELECTION_FLAVOR)) {
            return selectedRegion;
        }
        else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            // Every preference read through getBooleanPreference uses a key prefixed with
            // "DragDropExport.".
            boolean exportInGeneiousFormat = getBooleanPreference("geneiousFormat", false);

            final String GENBANK_FLAT_EXPORTER_ID = "com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter";
            DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter(GENBANK_FLAT_EXPORTER_ID);

            // Without the flat-file exporter, only the native format can be written, so with that
            // option off no files are produced.
            if (exporter == null && !exportInGeneiousFormat) {
                //no flat file exporter available and not exporting in Geneious format, so cannot drag-n-drop
                return Collections.<File>emptyList();
            }
            
            // getTotalSizeInBytes returns Long.MAX_VALUE when any size is unknown, which always
            // exceeds MAX_SIZE and ends here with an empty list.
            if(getTotalSizeInBytes(documents) > MAX_SIZE) {
                return Collections.emptyList();
            }

            // Batch mode is on by default and writes one file per document, following aliases
            // first. In exporter mode, documents the exporter's signatures reject, and alignments,
            // are left out. The exporter is only used when the native format is off, which is also
            // the case where the check above has made sure it is not null.
            if (getBooleanPreference("useBatchExport", true)) {
                long startTime = System.currentTimeMillis();
                List<File> result = new NullIgnoringList<File>();
                for (AnnotatedPluginDocument doc : documents) {
                    AnnotatedPluginDocument annotatedDoc = AliasDocument.isAlias(doc) ? AliasDocument.followAlias(doc) : doc;
                    List documentsToExport = Collections.singletonList(annotatedDoc);

                    if (exportInGeneiousFormat) {
                        result.add(exportAsGeneious(documentsToExport));
                    }
                    else if (DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), documentsToExport)
                        && !SequenceAlignmentDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass()))
                    {
                        result.add(exportWithExporter(documentsToExport, exporter));
                    }
                }
                // The timing covers the whole batch, including waiting on each export task.
                Logs.fine("Export took " + (System.currentTimeMillis() - startTime) + " milliseconds");
                return result;
            }

            // Non-batch mode writes every document into one file; a failed export (null) becomes
            // an empty list through wrapInList.
            if (exportInGeneiousFormat) {
                return wrapInList(exportAsGeneious(documents));
            }

            // The whole selection must match the exporter's signatures and contain no alignment;
            // otherwise no file is offered.
            boolean canExport = DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), documents);
            boolean alignmentInList = documents.stream()
                    .anyMatch(input -> SequenceAlignmentDocument.class.isAssignableFrom(input.getDocumentClass()));
            if (canExport && !alignmentInList) {
                return wrapInList(exportWithExporter(documents, exporter));
            }
            return Collections.emptyList();

        }
        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Turns the null that a failed export returns into an empty list, so callers of the file-list
     * flavor never receive a null element from this path.
     */
    private List<File> wrapInList(File exportedFile) {
        if (exportedFile == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(exportedFile);
    }


    /**
     * Looks up the setting with defaultValue used when it is not present; the key gets the
     * drag-drop export prefix.
     */
    private boolean getBooleanPreference(String key, boolean defaultValue) {

        return UserEditablePreferences.getBooleanSettingIfNotPresent("DragDropExport." + key, defaultValue);
    }

    /**
     * Runs the native-format export through the shared task runner so both export kinds are
     * started the same way.
     */
    private File exportAsGeneious(final List<AnnotatedPluginDocument> documentsToExport) {
        return executeExportTask(new Supplier<File>() {
            public File get() {
                return exportInGeneiousFormat(documentsToExport);
            }
        });
    }

    /**
     * The same as exportAsGeneious, but writes with the given exporter through exportInFormat.
     */
    private File exportWithExporter(final List<AnnotatedPluginDocument> documentsToExport, final DocumentFileExporter exporter) {
        return executeExportTask(new Supplier<File>() {
            public File get() {
                return exportInFormat(documentsToExport, exporter);
            }
        });
    }

    /**
     * Hands the supplier to DelayDialog.executeTask with no parent component; the progress
     * listener the task receives is not used by the supplier.
     */
    private File executeExportTask(final Supplier<File> exportTask) {
        return DelayDialog.executeTask(null, "Exporting\u2026", listener -> exportTask.get(), true);
    }

    /**
     * The temp file is named from describeSource, cleaned with "_" replacing illegal characters
     * and given a .geneious suffix. An IOException is logged and turns into a null result.
     */
    private File exportInGeneiousFormat(List<AnnotatedPluginDocument> documentsToExport) {
        String fileName = FileUtilities.getLegalFileName(describeSource(documentsToExport, sourceUniqueIdentifier), "_");
        File tempFile = null;
        try {
            tempFile = FileUtilities.createTempFile(fileName+".geneious", false);
            PluginUtilities.exportDocumentsInGeneiousFormat(tempFile, true, documentsToExport.toArray(new AnnotatedPluginDocument[0]));
        }
        catch (IOException e) {
            logExportFailure("Geneious", documentsToExport, e);
            tempFile = null;
        }
        return tempFile;
    }

    /**
     * Saved option values are restored before exporting when the exporter has options. The
     * exporting flag is set for the duration and is cleared in finally, even when the export
     * throws.
     */
    private File exportInFormat(List<AnnotatedPluginDocument> documentsToExport, DocumentFileExporter exporter) {
        AnnotatedPluginDocument[] documentArray = documentsToExport.toArray(new AnnotatedPluginDocument[0]);
        Options options = exporter.getOptions(documentArray);
        if(options != null) {
            options.restorePreferences();
        }
        File tempFile = null;
        DatabaseServiceUtilities.setExporting(true);
        try {
            String fileName = FileUtilities.getLegalFileName(describeSource(documentsToExport, sourceUniqueIdentifier), "_");
            // The exporter's default extension is appended to the cleaned name, so the temp file
            // carries the extension that format expects.
            tempFile = FileUtilities.createTempFile(fileName + exporter.getDefaultExtension(), false);
            exporter.export(tempFile, documentArray, ProgressListener.EMPTY, options);
        }
        catch (IOException e) {
            logExportFailure("Genbank", documentsToExport, e);
            tempFile = null;
        }
        finally {
            DatabaseServiceUtilities.setExporting(false);
        }
        return tempFile;
    }

    /**
     * Logs the format label, the comma-joined document names and the exception message in one
     * warning.
     */
    private void logExportFailure(String exportType, List<AnnotatedPluginDocument> documentsToExport, IOException e) {
        Logs.warning("Failed to export documents in " + exportType + " format: " +
                documentsToExport.stream().map(AnnotatedPluginDocument::getName).collect(Collectors.joining(", ")) + "\n" + e.getMessage());
    }

    /**
     * Follows aliases and adds up each target's SIZE_IN_BYTES field value. Sizes of 100 and 250
     * give 350. One document with no size makes the result Long.MAX_VALUE.
     */
    private static long getTotalSizeInBytes(List<AnnotatedPluginDocument> docs) {
        long totalSize = 0;
        for (AnnotatedPluginDocument doc : docs) {
            AnnotatedPluginDocument annotatedDoc = AliasDocument.isAlias(doc) ? AliasDocument.followAlias(doc) : doc;
            Object value = annotatedDoc.getFieldValue(CommonDocumentFields.SIZE_IN_BYTES);
            if(value == null) {
                return Long.MAX_VALUE; //if we don't know the size of a single document, we cannot compute total size, so return as if it was too large
            }
            else {
                totalSize += ((LongDisplayedAsBytes)value).longValue();
            }
        }
        return totalSize;
    }

    /**
     * One document gives its own name. Otherwise the text after the last '/' in the source
     * identifier is used: "a/b/Reads" with 3 documents gives "3 documents from Reads". An
     * identifier with no '/' or ending in '/' falls back to "folder".
     */
    private static String describeSource(List<AnnotatedPluginDocument> docs, String sourceUniqueIdentifier) {
        if (docs.size() == 1) {
            return docs.get(0).getName();
        }
        int index = sourceUniqueIdentifier.lastIndexOf('/');
        String sourceName = "folder";
        if (index >= 0 && index < sourceUniqueIdentifier.length() - 1) {
            sourceName = sourceUniqueIdentifier.substring(index + 1);
        }
        return String.format("%d documents from %s", docs.size(), sourceName);
    }
    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "DocumentListFlavour: " + documents.size();
    }

    /**
     * {@inheritDoc}
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMovingAndPasteAsAliases(false, false);
        if(!isLocalDocuments()) {
            return;
        }
        DocumentTransferHandler.documentLostOwnershipOfClipboard(getDocumentUrns());
    }

    /**
     * Transfers the selected documents to a new location. Note: the transfer would be done in a background thread.
     *
     * @param destinationRootDatabase the {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService} documents will be copied to
     * @param duplicateNamePolicy how documents whose names already exist in the destination are handled.
     */
    public void transferDocuments(final WritableDatabaseService destinationRootDatabase, final DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        transferDocuments(destinationRootDatabase, duplicateNamePolicy, new SimpleListener() {
            public void objectChanged() {

            }
        });
    }

    /**
     * Transfers the selected documents to a new location. Note: the transfer would be done in a background thread.
     *
     * @param destinationRootDatabase the {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService} documents will be copied to
     * @param duplicateNamePolicy how documents whose names already exist in the destination are handled.
     * @param callback will be called when the document transfer completes or fails.
     */
    public void transferDocuments(final WritableDatabaseService destinationRootDatabase, final DocumentImporter.DuplicateNamePolicy duplicateNamePolicy, final SimpleListener callback) {
        final Thread t = new Thread("Transfer documents to " + destinationRootDatabase.getName()) {
            public void run() {
                try {
                    doTransfer(destinationRootDatabase, duplicateNamePolicy);
                } finally {
                    callback.objectChanged();
                }
                // Moving must be cleared before transferFinished is set, because setMoving returns
                // early once the transfer is finished and would leave the strong caches on.
                setMovingAndPasteAsAliases(false, false);
                transferFinished = true;
                sourceDocumentList = null;
                // this code makes sure we no longer have a link to the documents.
                if (isDragNDrop()) {
                    // After a drag-and-drop transfer, the selection drops its reference to the
                    // documents.
                    documents = null;
                }
            }
        };
        t.start();
    }

    /**
     * First loads the destination's names when duplicates matter, then checks the folder size
     * limit. After that it either copies, removing sources afterwards for a move, or hands the
     * move to the source's DocumentMover.
     */
    private void doTransfer(WritableDatabaseService destinationRootDatabase, DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        // Pasting aliases takes priority over moving in the title, since both flags can be set
        // together.
        final String title = pasteAsAliases ? "Pasting aliases" : moving ? "Moving documents" : "Copying documents";
        final ProgressFrame progressFrame = new ProgressFrame(title, title);
        progressFrame.setCancelButtonLabel("Stop");

        DocumentMover documentMover = null;
        // A native move is possible only when the source list implements DocumentMover.
        if (sourceDocumentList instanceof DocumentMover) {
            documentMover = (DocumentMover)sourceDocumentList;
        }

        // Maps each name in the destination to every document with that name; a name with several
        // entries marks an ambiguous duplicate.
        final Multimap<String, AnnotatedPluginDocument> documentsByName = ArrayListMultimap.create();

        // Under noAction the map stays empty, so no document is ever treated as a duplicate below.
        if (duplicateNamePolicy != DocumentImporter.DuplicateNamePolicy.noAction) {
            try {
                // A browse query fetches the whole destination, adding each annotated document
                // under its name; the progress frame's cancel button stops the retrieval.
                destinationRootDatabase.retrieve(
                        Query.Factory.createBrowseQuery(),
                        new RetrieveCallback() {
                            @Override
                            protected boolean _isCanceled() {
                                return progressFrame.isCanceled();
                            }

                            @Override
                            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                                throw new UnsupportedOperationException("Can't add a PluginDocument");
                            }

                            @Override
                            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                                documentsByName.put(document.getName(), document);
                            }
                        },
                        new URN[0]
                );
            } catch (DatabaseServiceException e) {
                // A cancelled retrieval abandons the whole transfer. Other errors are reported
                // unless the service is shutting down, and the transfer goes on with whatever
                // names were loaded.
                if (e instanceof DocumentRetrievalCanceledException || e.isCanceled()) {
                    return;
                } else if (!destinationRootDatabase.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.reportError("Failed to load contents of destination folder", e);
                }
            }
        }

        final int docsCount = documents.size();

        // The folder-size check applies only to services with efficient batch methods; declining
        // it cancels the frame and stops before anything is written.
        if (destinationRootDatabase.implementsEfficientBatchMethods() && !FolderDocumentLimits.continueCancelIfNumberOfDocumentsOverFolderLimit(docsCount)) {
            progressFrame.cancel();
            return;
        }

        // An AtomicReference because the answer is written inside a Runnable run by
        // invokeNowOrWait and read back on this thread.
        final AtomicReference<ReplacePolicy> replacePolicyReference = new AtomicReference<ReplacePolicy>(null);

        // Copy path: taken when not moving, when there is no mover, or when the mover cannot reach
        // this destination. A move on this path is a copy followed by removal from the source.
        if (!moving || documentMover == null || !documentMover.supportsMovingTo(destinationRootDatabase)) {
            final Set<AnnotatedPluginDocument> docsToSkip = new HashSet<AnnotatedPluginDocument>();
            final Map<AnnotatedPluginDocument, AnnotatedPluginDocument> docsToReplace = new HashMap<AnnotatedPluginDocument, AnnotatedPluginDocument>();
            final Set<AnnotatedPluginDocument> sourceDocumentsToRemoveAfterCopy = new HashSet<AnnotatedPluginDocument>();
            final Set<String> namesToSkipReplaceAndEnsureUnique = new HashSet<String>();

            boolean successful = false;
            try {
                for (int i = 0; i < docsCount; i++) {
                    final AnnotatedPluginDocument document = documents.get(i);
                    // Aliases, and every document when pasting as aliases, skip duplicate handling
                    // and are never added to sourceDocumentsToRemoveAfterCopy, so a move leaves
                    // them in the source.
                    if (AliasDocument.isAlias(document) || pasteAsAliases) {
                        continue;
                    }
                    AnnotatedPluginDocument identicallyNamedDoc = null;
                    // Exactly one existing document with the name is a replace candidate. Several
                    // mark the name for the unique-name step below and cause no prompt.
                    if (documentsByName.containsKey(document.getName())) {
                        Collection<AnnotatedPluginDocument> docs = documentsByName.get(document.getName());
                        if (docs.size() == 1) {
                            identicallyNamedDoc = docs.iterator().next();
                        } else if (docs.size() > 1) {
                            namesToSkipReplaceAndEnsureUnique.add(document.getName());
                        }
                    }
                    if (identicallyNamedDoc != null && duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace) {

                        // The user is asked again unless the last answer was marked apply-to-all.
                        // invokeNowOrWait runs the dialog on the event thread and blocks this
                        // thread until it closes.
                        if (replacePolicyReference.get() == null || !replacePolicyReference.get().isRepeat()) {
                            ThreadUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    replacePolicyReference.set(askReplacePolicy(document, documents.size() > 1));
                                }
                            });
                            // Cancel completes the frame and returns before anything is copied or
                            // deleted.
                            if (replacePolicyReference.get() == ReplacePolicy.CANCEL) {
                                //exit loop
                                progressFrame.setComplete();
                                return;
                            }
                        }

                        // Pasting a document into the folder that already holds it makes
                        // identicallyNamedDoc the same object, so Replace falls through to the
                        // final else and that document is skipped.
                        if (replacePolicyReference.get() == ReplacePolicy.REPLACE && identicallyNamedDoc != document) {
                            docsToReplace.put(document, identicallyNamedDoc); //we record the doc to replace; it is deleted from the destination just before the copy
                            sourceDocumentsToRemoveAfterCopy.add(document);
                            // The name now has two entries, so a later source document with the
                            // same name is treated as an ambiguous duplicate and is not prompted
                            // for.
                            documentsByName.put(document.getName(), document);
                        } else if (replacePolicyReference.get() == ReplacePolicy.KEEP_SAME_NAME) {
                            namesToSkipReplaceAndEnsureUnique.add(identicallyNamedDoc.getName());
                            sourceDocumentsToRemoveAfterCopy.add(document);
                            documentsByName.put(document.getName(), document);
                        } else {
                            //otherwise skip this document
                            docsToSkip.add(document);
                        }
                    } else {
                        // Covers documents with no clash, and any clash under a policy other than
                        // promptAndReplace; all of them are copied.
                        sourceDocumentsToRemoveAfterCopy.add(document);//we will remove all the documents that were copied later
                    }
                }

                //This copies the documents
                final List<AnnotatedPluginDocument> docsToCopy = new ArrayList<AnnotatedPluginDocument>();

                // The frame is split into two weighted subtasks, preparation (1.0) and copying
                // (9.0), so preparation covers a tenth of the bar; preparation is split again into
                // one step per document.
                final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, 1.0, 9.0);
                final CompositeProgressListener subTaskCompositeProgressListener = new CompositeProgressListener(progressListener, docsCount);
                String copyOrAlias = pasteAsAliases ? "alias" : "copy";
                progressListener.beginSubtask("Preparing to " + copyOrAlias);
                for(int i = 0; i < docsCount; i++) {
                    subTaskCompositeProgressListener.beginSubtask("Preparing to " + copyOrAlias + " document "+(i+1)+" of " + docsCount);
                    if (subTaskCompositeProgressListener.isCanceled()) {
                        return;
                    }
                    final AnnotatedPluginDocument rawDoc = documents.get(i);
                    // When pasting as aliases, each document is wrapped in a new alias; the skip
                    // and replace collections are empty in that mode, because the first loop
                    // skipped every document.
                    final AnnotatedPluginDocument doc = pasteAsAliases ? AliasDocument.createAlias(rawDoc) : rawDoc;
                    if (docsToSkip.contains(doc)) {
                        continue;
                    }

                    // The old document is deleted just before its replacement is queued, and its
                    // name is dropped from the map first.
                    if (docsToReplace.containsKey(doc)) {
                        final AnnotatedPluginDocument docToDiscard = docsToReplace.get(doc);
                        documentsByName.removeAll(docToDiscard.getName());
                        //delete the old doc that we want to replace
                        destinationRootDatabase.removeDocument(docToDiscard, subTaskCompositeProgressListener);
                        if (subTaskCompositeProgressListener.isCanceled()) {
                            return;
                        }
                    } else if (namesToSkipReplaceAndEnsureUnique.contains(doc.getName())) {
                        // Removing a name through the multimap's key set removes all its entries,
                        // so that name is not among the folder names handed to the copier.
                        for (Iterator<String> it = documentsByName.keySet().iterator(); it.hasNext(); ) {
                            String existingName = it.next();
                            if (existingName.equals(doc.getName())) {
                                it.remove();
                            }
                        }
                    }

                    docsToCopy.add(doc);
                }
                // Starts the second, copy-weighted subtask; the copier reports into the same
                // listener.
                progressListener.beginSubtask("");

                DocumentCopier.CopyOptions copyOptions = new DocumentCopier.CopyOptions();
                copyOptions.setProgressListener(progressListener);
                // The remaining keys are the destination names still in place after replacements
                // and unique-name removals.
                copyOptions.setFolderNames(documentsByName.keySet());

                final List<AnnotatedPluginDocument> copiedDocs = DocumentCopier.copyDocumentsTo(
                        docsToCopy,
                        destinationRootDatabase,
                        copyOptions);

                // Copies are selected in the interface only for clipboard pastes, not for
                // drag-and-drop.
                if (!isDragNDrop()) {
                    selectDocuments(copiedDocs);
                }

                successful = true;
            }
            catch (DatabaseServiceException e) {
                if (progressFrame.isCanceled()) {
                    return;
                }
                ErrorUtilities.reportError("Geneious could not write to your database", e);
            }

            progressFrame.setComplete();

            // Only documents recorded for removal leave the source, so skipped duplicates and
            // aliases remain there.
            if (moving && successful) {
                sourceDocumentList.removeAll(sourceDocumentsToRemoveAfterCopy);
            }

        } else {
            final List<AnnotatedPluginDocument> docsToCopy = new ArrayList<AnnotatedPluginDocument>();
            final List<AnnotatedPluginDocument> docsToRemoveFromDestination = new ArrayList<AnnotatedPluginDocument>();
            // Use the source's move function to move documents to the destination
            for (int i = 0; i < docsCount; i++) {
                final AnnotatedPluginDocument document = documents.get(i);
                AnnotatedPluginDocument identicallyNamedDoc = null;
                if (documentsByName.containsKey(document.getName())) {
                    Collection<AnnotatedPluginDocument> docs = documentsByName.get(document.getName());
                    if (docs.size() == 1) {
                        identicallyNamedDoc = docs.iterator().next();
                    }
                    // A document already in the destination under its own name is not a clash, so
                    // moving it into its current folder never prompts.
                    if (identicallyNamedDoc == document) {
                        identicallyNamedDoc = null;
                    }
                }
                if (identicallyNamedDoc != null && duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace) {

                    if (replacePolicyReference.get() == null || !replacePolicyReference.get().isRepeat()) {
                        ThreadUtilities.invokeNowOrWait(new Runnable(){
                            public void run() {
                                replacePolicyReference.set(askReplacePolicy(document, documents.size() > 1));
                            }
                        });
                        if (replacePolicyReference.get() == ReplacePolicy.CANCEL) {
                            //exit loop
                            progressFrame.setComplete();
                            return;
                        }
                    }

                    // Replace queues the existing document for deletion before the move and
                    // records the moved document's name.
                    if (replacePolicyReference.get() == ReplacePolicy.REPLACE) {
                        docsToRemoveFromDestination.add(identicallyNamedDoc);
                        documentsByName.put(document.getName(), document);
                    } else if (replacePolicyReference.get() == ReplacePolicy.KEEP_SAME_NAME) {
                        documentsByName.put(document.getName(), document);
                    } else {
                        //otherwise leave this document out of the move
                        docsToCopy.add(document);
                    }
                }
            }

            try {
                // Deletion runs even when the list is empty; a failure other than cancel is
                // reported and the move still goes ahead.
                destinationRootDatabase.removeDocuments(docsToRemoveFromDestination, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                if (progressFrame.isCanceled()) {
                    return;
                }
                ErrorUtilities.reportError("Failed to replace document", e);
            }

            // Starts from every selected document and removes those the user declined.
            List<AnnotatedPluginDocument> docsToMove = new ArrayList<AnnotatedPluginDocument>(documents);
            docsToMove.removeAll(docsToCopy);

            try {
                // A move error is reported, then the cancel check and the selection below still
                // run.
                documentMover.moveDocuments(docsToMove, destinationRootDatabase, progressFrame);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.reportError("Failed to update Local Documents", e);
            }

            if (progressFrame.isCanceled()) {
                return;
            }
            if (!isDragNDrop()) {
                selectDocuments(docsToMove);
            }
            progressFrame.setComplete();
        }
    }

    /**
     * Collects each document's URN and hands the list to DocumentUtilities.selectDocuments.
     */
    private static void selectDocuments(List<? extends AnnotatedPluginDocument> copiedDocs) {
        final List<URN> copiedDocumentURNs = new ArrayList<URN>();
        for (AnnotatedPluginDocument doc : copiedDocs) {
            copiedDocumentURNs.add(doc.getURN());
        }
        DocumentUtilities.selectDocuments(copiedDocumentURNs);
    }

    /**
     * The repeat flag sits on the shared enum constant, so each askReplacePolicy call overwrites
     * it and the value carries over to the next check of isRepeat.
     */
    private enum ReplacePolicy {
        REPLACE(false),
        KEEP_SAME_NAME(false),
        MAKE_NAME_UNIQUE(false),
        CANCEL(false);

        private boolean repeat;

        ReplacePolicy(boolean repeat) {
            this.repeat = repeat;
        }

        boolean isRepeat() {
            return repeat;
        }

        void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
    }

    /**
     * Offers Keep Both, Replace and Cancel. With allowRepeat (more than one document) the
     * apply-to-all dialog is used and its checkbox becomes the repeat flag; otherwise repeat is
     * false. A result matching no button throws IllegalStateException.
     */
    private static ReplacePolicy askReplacePolicy(AnnotatedPluginDocument document, boolean allowRepeat) {
        final Dialogs.DialogAction keepSameNameAction = new Dialogs.DialogAction("Keep Both") {
            public boolean performed(GDialog source) {
                return true;
            }
        };
        final Dialogs.DialogAction replaceAction = new Dialogs.DialogAction("Replace") {
            public boolean performed(GDialog source) {
                return true;
            }
        };

        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] { keepSameNameAction, replaceAction, Dialogs.CANCEL },
                "Duplicates found", null, Dialogs.DialogIcon.WARNING);

        String message = String.format("<html>A document named <b>%1$s</b> already exists in this folder.<br><br>Do you want to replace it?</html>", document.getName());
        Object result;
        boolean repeat = false;
        if(allowRepeat) {
            Dialogs.Result applyToAllResult = Dialogs.showApplyToAllDialog(options, message);
            result = applyToAllResult.button;
            repeat = applyToAllResult.applyToAll;
        }
        else {
            result = Dialogs.showDialog(options, message, null);
        }

        if(result.equals(keepSameNameAction)) {
            ReplacePolicy replacePolicy = ReplacePolicy.KEEP_SAME_NAME;
            replacePolicy.setRepeat(repeat);
            return replacePolicy;
        }
        if(result.equals(replaceAction)) {
            ReplacePolicy replacePolicy = ReplacePolicy.REPLACE;
            replacePolicy.setRepeat(repeat);
            return replacePolicy;
        }
        if(result.equals(Dialogs.CANCEL)) {
            ReplacePolicy replacePolicy = ReplacePolicy.CANCEL;
            replacePolicy.setRepeat(repeat);
            return replacePolicy;
        }
        throw new IllegalStateException("Dialogs returned funny result: " + result);
    }


    /**
     * @param service Database service to move to
     * @return true if and only if every document is in a writable database, neither that database nor the destination
     *         is read only, and their database roots are compatible.
     */
    public boolean canTransferTo(WritableDatabaseService service) {
        for (AnnotatedPluginDocument doc : documents) {
            DatabaseService sourceDatabase = doc.getDatabase();
            if (!(sourceDatabase instanceof WritableDatabaseService)) {
                return false;
            }
            WritableDatabaseService writableSourceDatabase = (WritableDatabaseService)sourceDatabase;
            if (writableSourceDatabase.isReadOnly() || service.isReadOnly()) {
                return false;
            }
            if(!canShareDatabaseRoot(writableSourceDatabase, service)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Roots that are the same object are compatible. Otherwise one root must support cross-root
     * moves and the other accept them, checked in both directions, so supports(A)/accepts(B) or
     * supports(B)/accepts(A) is enough.
     */
    public static boolean canShareDatabaseRoot(WritableDatabaseService service1, WritableDatabaseService service2) {
        WritableDatabaseService databaseRoot1 = service1.getDatabaseRoot();
        WritableDatabaseService databaseRoot2 = service2.getDatabaseRoot();

        if(databaseRoot1 == databaseRoot2) {
            return true;
        }

        if(DatabaseServiceUtilities.supportsCrossRootMoves(databaseRoot1) && DatabaseServiceUtilities.acceptsCrossRootMoves(databaseRoot2)) {
            return true;
        }

        if(DatabaseServiceUtilities.supportsCrossRootMoves(databaseRoot2) && DatabaseServiceUtilities.acceptsCrossRootMoves(databaseRoot1)) {
            return true;
        }

        return false;
    }

    public void setDragNDrop(boolean dragNDrop) {
        this.dragNDrop = dragNDrop;
    }

    public boolean isDragNDrop() {
        return dragNDrop;
    }

    /**
     * URN strings in list order; lostOwnership passes them on when the documents are local.
     */
    public String[] getDocumentUrns() {
        String[] urns = new String[documents.size()];
        for(int i = 0; i < documents.size(); i++) {
            urns[i] = documents.get(i).getURN().toString();
        }
        return urns;
    }

    /**
     * Only the first document is checked: its database's unique ID must start with
     * "LocalDocuments". An empty list, or a first document with no database, gives false.
     */
    public boolean isLocalDocuments() {
        if (documents.isEmpty()) {
            return false;
        }
        DatabaseService database = documents.get(0).getDatabase();
        return database != null && database.getUniqueID().startsWith("LocalDocuments");
    }

    public boolean isEmpty() {
        return documents.size() == 0;
    }
}
