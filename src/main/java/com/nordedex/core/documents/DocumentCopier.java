/*
 * Copies documents between writable database services in two ways. copyDocumentsBetweenServices
 * recreates a source folder tree under a destination: it creates the matching child folders first,
 * then adds copies of each folder's documents and folder view documents. copyDocumentsTo and
 * copyDocumentsToDestinations copy a given list of documents instead, and
 * copyDocumentsToDestinations does so by exporting a temporary file and importing it back into one
 * database root, with a per-URN map of target folders. Before copies are added to a local
 * destination, antibody annotator and comparison documents are found and the user is asked whether
 * to copy or skip them. Cancellation is checked through the progress listener at each stage
 * boundary and raised as a DatabaseServiceException.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.ImportConfiguration;
import com.nordedex.iseek.application.ImportProgressOptions;
import com.nordedex.iseek.application.ImportedDocumentInfo;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.plugins.nextgenBiologics.AntibodyAnnotatorDocument;
import com.nordedex.plugins.nextgenBiologics.AntibodyComparisonDocument;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentCopier {

    /**
     * Fluent settings holder used by copyDocumentsTo and exportAndImportDocuments. The listener
     * starts as ProgressListener.EMPTY, so a caller that sets nothing still has a usable listener.
     */
    public static class CopyOptions {
        /**
         * Passed to makeUniqueName when naming each copy and used as the ignored names during
         * import; stays null until set.
         */
        Set<String> folderNames = null;
        ProgressListener progressListener = ProgressListener.EMPTY;

        /**
         * Both setters return this so calls can be chained.
         */
        public CopyOptions setFolderNames(Set<String> folderNames) {
            this.folderNames = folderNames;
            return this;
        }

        public CopyOptions setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }
    }

    /**
     * Returns the added copies in the order addDocumentCopies gives them, without the folder view
     * documents, which are attached to their destination folders and removed from the temporary
     * hidden folder. With isCopyAllRoot false, the source's own documents land directly in
     * destination; with it true, the source folder itself is recreated under destination. With
     * intelligentCopyToRoot true, a document whose name already exists in its destination folder
     * is left out.
     */
    public static List<AnnotatedPluginDocument> copyDocumentsBetweenServices(WritableDatabaseService source,
                                          WritableDatabaseService destination,
                                          boolean isCopyAllRoot,
                                          boolean intelligentCopyToRoot,
                                          ProgressListener progressListener) throws DatabaseServiceException {
        // Weights split the progress into four stages: 10 for folders, 10 for finding documents,
        // 75 for copying and 5 for attaching folder views, matching the four subtasks started
        // below.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 10, 10, 75, 5);

        startNamedSubtask(progress, "Creating new folders");
        // Iterates in source tree order, with each parent before its children, because the
        // returned map is a LinkedHashMap filled depth first.
        Map<WritableDatabaseService, WritableDatabaseService> sourceToDestFolder = createDestinationFolders(source, destination, isCopyAllRoot, progress);

        // Collect all documents to add
        List<WritableDatabaseService.DocumentToAdd> documentsToAdd = new ArrayList<>();
        // Maps each temporary folder view entry to the real folder it must be attached to. The
        // same DocumentToAdd instance also goes into documentsToAdd, so it can be looked up again
        // by index after copying.
        Map<WritableDatabaseService.DocumentToAdd, WritableDatabaseService> folderViewDocumentsToAdd = new LinkedHashMap<>();    // Destination folders
        // Created lazily on the first folder view document found, so no hidden folder is requested
        // when the source has none.
        WritableDatabaseService temporaryHiddenFolder = null;

        startNamedSubtask(progress, "Finding documents to copy");
        // Gives each mapped source folder one equal share of this stage.
        CompositeProgressListener documentListener = new CompositeProgressListener(progress, sourceToDestFolder.size());
        for (Map.Entry<WritableDatabaseService, WritableDatabaseService> entry : sourceToDestFolder.entrySet()) {
            startSubtask(documentListener);
            WritableDatabaseService sourceFolder = entry.getKey();
            // Each source folder's colour is copied onto its matching destination folder.
            Color color = sourceFolder.getColor(false);
            WritableDatabaseService destinationFolder = entry.getValue();
            destinationFolder.setColor(color);

            List<AnnotatedPluginDocument> folderContent = sourceFolder.retrieve(Query.Factory.createBrowseQuery(), documentListener);
            throwIfCanceled(documentListener);

            // An empty set means no name filtering. Destination contents are only fetched when
            // this folder has documents and name skipping is requested.
            Set<String> existingNames = Collections.emptySet();
            if (!folderContent.isEmpty() && intelligentCopyToRoot) {
                existingNames = destinationFolder.retrieve(Query.Factory.createBrowseQuery(), RetrieveCallback.EMPTY).stream()
                        .map(AnnotatedPluginDocument::getName)
                        .collect(Collectors.toSet());
            }
            for (AnnotatedPluginDocument document : folderContent) {
                // Names must match exactly. existingNames is built from the destination before
                // anything is copied, so duplicate names inside the source folder are all kept.
                if (!existingNames.contains(document.getName())) {
                    documentsToAdd.add(new WritableDatabaseService.DocumentToAdd(destinationFolder, document, null));
                }
            }

            // Folder view documents are copied into a shared hidden folder rather than into their
            // destination folder, and are attached later through setFolderViewDocuments.
            AnnotatedPluginDocument folderViewDocument = sourceFolder.getFolderViewDocument();
            if (folderViewDocument != null) {
                if (temporaryHiddenFolder == null) {
                    temporaryHiddenFolder = destination.getDatabaseRoot().getHiddenFolder("temporaryHiddenFolderForFolderViewDocuments", true);
                }
                WritableDatabaseService.DocumentToAdd folderViewToAdd = new WritableDatabaseService.DocumentToAdd(temporaryHiddenFolder, folderViewDocument, null);
                folderViewDocumentsToAdd.put(folderViewToAdd, destinationFolder);
                documentsToAdd.add(folderViewToAdd);
            }
        }

        // Filter out any Biologics documents from a Cloud -> Local copy, informing the user if necessary
        if (destination.isLocal()) {
            // When the user picks Skip, entries may be removed here, including folder view
            // entries; the index pairing below then works on the filtered list.
            filterLossyDocuments(documentsToAdd);
        }

        // Example: two documents give "Copying documents"; one or none give "Copying document".
        startNamedSubtask(progress, "Copying document" + (documentsToAdd.size() > 1 ? "s" : ""));
        List<AnnotatedPluginDocument> documents = destination.addDocumentCopies(new WritableDatabaseService.DocumentsToAdd(documentsToAdd), progress);
        List<AnnotatedPluginDocument> documentsMinusTempFolderViews = new ArrayList<>();    // Additional filtering out of temporary folder views documents, if we had any

        // Set folder view documents, if we had any
        Map<WritableDatabaseService, AnnotatedPluginDocument> folderViewDocuments = new LinkedHashMap<>();
        for (int i = 0; i < documents.size(); i++) {
            AnnotatedPluginDocument doc = documents.get(i);
            // Pairs each returned copy with its request by index, which relies on
            // addDocumentCopies returning one copy per entry in the same order. A copy made from a
            // folder view entry goes to folderViewDocuments, and every other copy is returned.
            WritableDatabaseService destinationFolder = folderViewDocumentsToAdd.get(documentsToAdd.get(i));
            if (destinationFolder != null) {
                folderViewDocuments.put(destinationFolder, doc);
            } else {
                documentsMinusTempFolderViews.add(doc);
            }
        }

        // Runs only when at least one folder view document was copied, which also means
        // temporaryHiddenFolder was created.
        if (!folderViewDocuments.isEmpty()) {
            startSubtask(progress);
            // Splits this last stage in two: attaching the views, then removing them from the
            // hidden folder.
            CompositeProgressListener progressChunk = new CompositeProgressListener(progress, 2);
            startSubtask(progressChunk);
            destination.setFolderViewDocuments(folderViewDocuments, progressChunk);
            assert temporaryHiddenFolder != null;
            startSubtask(progressChunk);
            // Runs after setFolderViewDocuments, so the copies are already attached before they
            // leave the temporary hidden folder.
            temporaryHiddenFolder.removeDocuments(List.copyOf(folderViewDocuments.values()), progressChunk);

        }

        return documentsMinusTempFolderViews;
    }

    /**
     * Returns pairs of source folder and destination folder in source tree order. Every source
     * folder with a non-empty relative path gets a new child of destination, and all of them are
     * created in one createChildFolders call. The root's path is empty unless isCopyAllRoot is
     * true, so the root maps to destination itself only when isCopyAllRoot is false.
     */
    private static Map<WritableDatabaseService, WritableDatabaseService> createDestinationFolders(
            WritableDatabaseService source,
            WritableDatabaseService destination,
            boolean isCopyAllRoot,
            ProgressListener progressListener) throws DatabaseServiceException {

        // Build folder hierarchy
        Map<WritableDatabaseService, String> sourceFolders = new LinkedHashMap<>();
        // Example: root A containing B gives paths A and A/B when isCopyAllRoot is true, and an
        // empty path and B when it is false.
        collectFolderPaths(source, "", isCopyAllRoot, sourceFolders);

        // Only generate those that have a title
        List<WritableDatabaseService> newServices= new ArrayList<>();
        List<String> newDestinationPaths = new ArrayList<>();
        for (var entry : sourceFolders.entrySet()) {
            String path = entry.getValue();
            if (!path.isEmpty()) {
                newServices.add(entry.getKey());
                newDestinationPaths.add(path);
            }
        }

        Map<WritableDatabaseService, WritableDatabaseService> folderMapping = new LinkedHashMap<>();

        if (!isCopyAllRoot) {
            // The folder map is used later to move the documents into the destination, so make sure to put in the mapping that
            // documents should be put directly in the root if not copying "all" as otherwise they won't have any destinations defined.
            folderMapping.put(source, destination);
        }

        // The destination folders should be in the same order as what came back from the source
        if (!newDestinationPaths.isEmpty()) {
            // Results are paired with newServices by index, and the size check guards the count
            // before pairing.
            List<WritableDatabaseService> newDestinations = destination.createChildFolders(newDestinationPaths, progressListener);
            throwIfCanceled(progressListener);

            if (newDestinations.size() != newDestinationPaths.size()) {
                throw new IllegalStateException("Created folders size mismatch. Got=" + newDestinations.size() + ", Expected=" + newDestinationPaths.size());
            }
            for (int i = 0; i < newDestinations.size(); i++) {
                folderMapping.put(newServices.get(i), newDestinations.get(i));
            }
        }

        return folderMapping;
    }

    /**
     * Walks the tree depth first, recording each folder before its writable children; a child
     * service that is not writable is skipped together with its subtree. The flag only affects the
     * top folder, because every recursive call passes true, so each child always adds its own
     * name.
     */
    private static void collectFolderPaths(WritableDatabaseService folder, String parentPath, boolean isIncludeFolderNameInRename, Map<WritableDatabaseService, String> collected) {
        // A slash goes in only between a non-empty parent path and the name, so a top-level child
        // gets just its name.
        String path = isIncludeFolderNameInRename ? parentPath + (parentPath.isEmpty() ? "" : "/") + folder.getFolderName() : parentPath;
        collected.put(folder, path);

        for (GeneiousService child : folder.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                collectFolderPaths((WritableDatabaseService) child, path, true, collected);
            }
        }
    }

    /**
     * Copies documents that may each target a different folder, all inside the database root of
     * the first entry's destination, and returns the imported copies. Empty input returns an empty
     * list without touching any database. Each document's target is recorded by URN as a path
     * relative to that root, together with its hidden flags, and the whole set is then exported
     * and re-imported in one pass.
     */
    public static List<AnnotatedPluginDocument> copyDocumentsToDestinations(List<WritableDatabaseService.DocumentToAdd> toCopy,
            ProgressListener progressListener) throws DatabaseServiceException {
        if (toCopy.isEmpty()) {
            return Collections.emptyList();
        }

        // The first entry decides the root; every later destination's unique ID must start with
        // this root's ID.
        WritableDatabaseService databaseRoot = toCopy.get(0).getDestination().getDatabaseRoot();
        String databaseRootUniqueId = databaseRoot.getUniqueID();
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        Map<URN, ImportedDocumentInfo> urnInfo = new LinkedHashMap<>();
        for (var documentToAdd : toCopy) {
            AnnotatedPluginDocument document = documentToAdd.getDocument();
            if (documentToAdd.getOverrideDocumentName() != null) {
                // A renamed document is duplicated first so the given document keeps its name; the
                // URN key recorded below comes from the document that is actually exported.
                document = DocumentUtilities.duplicateDocument(document, false);
                document.setName(documentToAdd.getOverrideDocumentName());
            }
            documents.add(document);

            WritableDatabaseService destination = documentToAdd.getDestination();
            String uniqueId = destination.getUniqueID();

            if (!uniqueId.startsWith(databaseRootUniqueId)) {
                throw new IllegalArgumentException("All documents must be copied to the same database root. Got " + uniqueId + " but expetced in " + databaseRootUniqueId);
            }
            // Example: root ID R with destination ID R/a/b gives a/b once the leading slash is
            // dropped; the root itself gives an empty path.
            String relativePath = uniqueId.substring(databaseRootUniqueId.length());
            if (relativePath.startsWith("/")) {
                // make it relative
                relativePath = relativePath.substring(1);
            }
            ImportedDocumentInfo info = new ImportedDocumentInfo(relativePath, destination.isHidden(), destination.isHiddenPerUser());
            // Documents sharing a URN keep only the last destination, since the map holds one
            // entry per URN.
            urnInfo.put(document.getURN(), info);
        }

        CopyOptions options = new CopyOptions();
        options.progressListener = progressListener;

        // True only when every document, after following aliases, already exists somewhere within
        // the target database.
        boolean importAll = allContainedInDatabase(documents, databaseRoot);
        return exportAndImportDocuments(importAll, documents, databaseRoot, options, urnInfo);
    }

    /**
     * Adds copies of each document to one destination folder, naming each through makeUniqueName
     * against options.folderNames. Returns what addDocumentCopies gives for the entries left after
     * lossy-document filtering.
     */
    public static List<AnnotatedPluginDocument> copyDocumentsTo(List<AnnotatedPluginDocument> toCopy,
                                  WritableDatabaseService destination,
                                  CopyOptions options) throws DatabaseServiceException {
        List<WritableDatabaseService.DocumentToAdd> documentsToAdd = new ArrayList<>();
        for(AnnotatedPluginDocument document : toCopy) {
            String destinationName = LocalDatabaseExporterImporter.makeUniqueName(document.getName(), options.folderNames);
            documentsToAdd.add(new WritableDatabaseService.DocumentToAdd(destination, document, destinationName));
        }

        // Filter out any Biologics documents from a Cloud -> Local copy, informing the user if necessary
        if (destination.isLocal()) {
            filterLossyDocuments(documentsToAdd);
        }

        return destination.addDocumentCopies(new WritableDatabaseService.DocumentsToAdd(documentsToAdd), options.progressListener);
    }

    /**
     * Removes antibody annotator and comparison documents from the list in place when the user
     * picks Skip. When none are present, no dialog is shown and the list is untouched. Removal
     * matches by URN, so any entry sharing a URN with such a document is dropped too.
     */
    private static void filterLossyDocuments(List<WritableDatabaseService.DocumentToAdd> filterFrom) {
        List<AnnotatedPluginDocument> lossyDocuments = filterFrom.stream()
                .map(WritableDatabaseService.DocumentToAdd::getDocument)
                .collect(Collectors.toList())
                .stream()
                .filter(DocumentCopier::isBiologicsDocument)
                .collect(Collectors.toList());

        if (lossyDocuments.isEmpty()) {
            return; // Not copying any biologics documents, no need to bother the user
        }

        if (confirmLossyCopy()) {
            return; // User wants to copy anyway
        }

        Set<URN> lossyDocumentUrns = lossyDocuments.stream()
                .map(AnnotatedPluginDocument::getURN)
                .collect(Collectors.toSet());
        filterFrom.removeIf(document -> lossyDocumentUrns.contains(document.getDocument().getURN()));
    }

    /**
     * Writes the documents to a temporary .geneious file, then imports that file into destination,
     * with progress split evenly between export and import. The import configuration carries the
     * URN map so each document lands in its recorded folder, with skip-existing on and document
     * saving off. An empty export file raises a DatabaseServiceException, an IOException is
     * wrapped the same way, and once created the temporary file is deleted on every exit path.
     */
    private static List<AnnotatedPluginDocument> exportAndImportDocuments(boolean importAll, List<AnnotatedPluginDocument> toCopy,
                            WritableDatabaseService destination, CopyOptions options, Map<URN, ImportedDocumentInfo> urnMap) throws DatabaseServiceException {
        File tempExport = null;
        try {
            long totalStartTime = Logs.start();
            tempExport = FileUtilities.createTempFile("copyDocuments", ".geneious", true);
            CompositeProgressListener compositeProgress = new CompositeProgressListener(options.progressListener, 2);
            ImportConfiguration copyImportConfiguration = new ImportConfiguration();
            copyImportConfiguration.setImportAll(importAll);
            copyImportConfiguration.setDestination(destination.getDatabaseRoot());
            copyImportConfiguration.setSkipExisting(true);
            copyImportConfiguration.setSaveDocuments(false);
            copyImportConfiguration.setUrnChangesMapEnabled(true);
            copyImportConfiguration.setUrnMapping(urnMap);


            long exportStartTime = Logs.start();
            LocalDatabaseExporterImporter.exportDocuments(tempExport, null, toCopy, compositeProgress, copyImportConfiguration);
            Logs.duration(exportStartTime, 500, "exporting for copy-paste");
            throwIfCanceled(compositeProgress);
            // A zero-length file means nothing was exported, so the import step is not attempted.
            if(tempExport.length() <= 0) {
                throw new DatabaseServiceException("Failed to copy document(s) because they could not be exported to Geneious format", false);
            }
            compositeProgress.beginNextSubtask();
            ImportProgressOptions progressOptions = new ImportProgressOptions();
            progressOptions.setCancellable(true);
            // For copyDocumentsToDestinations this is null, because it builds a fresh CopyOptions.
            progressOptions.setIgnoredNames(options.folderNames);
            progressOptions.setDialogTitle("Copying " + StringUtilities.commaFormat(toCopy.size()) + " documents");
            ArrayList<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();
            long importStartTime = Logs.start();
            // The imported copies are collected into importedDocuments, which is what the method
            // returns.
            LocalDatabaseExporterImporter.importFile(tempExport, destination, null, importedDocuments, progressOptions, compositeProgress);
            Logs.duration(importStartTime, 500, "importing for copy-paste");
            copyImportConfiguration.hashCode();

            Logs.duration(totalStartTime, 1000, "exporting & importing when copy-pasting");
            return importedDocuments;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "", false);
        } finally {
            if (tempExport != null) {
                tempExport.delete();
            }
        }
    }

    /**
     * Checks whether all documents are inside the given database
     * @param documents documents to check
     * @param database database to check against
     * @return if all documents are inside the database
     */
    private static boolean allContainedInDatabase(List<AnnotatedPluginDocument> documents,
                                                  WritableDatabaseService database) throws DatabaseServiceException {
        // Aliases are resolved first so the check uses the URN of the target document. The loop
        // returns false on the first miss and true for an empty list.
        for(AnnotatedPluginDocument doc : documents) {
            doc = AliasDocument.followAlias(doc);
            if(!database.containsDocumentAnywhereWithinDatabase(doc.getURN())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every stage boundary is also a cancellation point, because the cancel check runs right after
     * the subtask starts.
     */
    private static void startSubtask(CompositeProgressListener progressListener) throws DatabaseServiceException {
        progressListener.beginSubtask();
        throwIfCanceled(progressListener);
    }

    private static void startNamedSubtask(CompositeProgressListener progressListener, String name) throws DatabaseServiceException {
        progressListener.beginSubtask(name);
        throwIfCanceled(progressListener);
    }

    /**
     * Turns a cancel request into a DatabaseServiceException with message "Canceled", which ends
     * the whole copy.
     */
    private static void throwIfCanceled(ProgressListener progress) throws DatabaseServiceException {
        if (progress.isCanceled()) {
            throw new DatabaseServiceException("Canceled", false);
        }
    }

    /**
     * A document is lossy when its plugin document is an AntibodyAnnotatorDocument or an
     * AntibodyComparisonDocument.
     */
    private static boolean isBiologicsDocument(AnnotatedPluginDocument document) {
        return document.isPluginDocumentInstanceOf(AntibodyAnnotatorDocument.class)
                || document.isPluginDocumentInstanceOf(AntibodyComparisonDocument.class);
    }

    /**
     * Returns true only when the returned action is Copy; Skip or any other result gives false.
     * The dialog offers a "Don't show this again" choice stored under the lossy_documents key.
     */
    private static boolean confirmLossyCopy() {
        final String dialogTitle = "Copy to Local Workspace";
        final String message =
                "<html><b>Content from some of the selected document(s) may not be saved in any local copies.</b>" +
                "<br><br>Biologics Annotator Results are a special cloud document type. Some content may not accessible in local workspace, " +
                "or be able to be restored from a local copy. To save this document type, please use the specialized table, sequence, and " +
                "graph export features available in Geneious Biologics.</html>";

        // Neither action does extra work; the choice is told apart by comparing the returned
        // action by identity.
        Dialogs.DialogAction confirmAction = new Dialogs.DialogAction("Copy") {
            @Override
            public boolean performed(GDialog gDialog) {
                return true;
            }
        };
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Skip") {
            @Override
            public boolean performed(GDialog gDialog) {
                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{confirmAction, cancelAction}, dialogTitle, null, Dialogs.DialogIcon.WARNING);
        return Dialogs.showDialogWithRememberMyPreference(options, message, "lossy_documents", "Don't show this again") == confirmAction;
    }
}
