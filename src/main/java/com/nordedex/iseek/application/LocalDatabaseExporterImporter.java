package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.CancelableProgressListener;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.DocumentCopier;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.VersionedUrn;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.privateApi.FolderDocumentLimits;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnAccessor;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.standard.agents.AgentRegistry;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.VersionComparator;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ErrorLog;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LocalDatabaseExporterImporter {
    private static final String fullDocumentElement = "fullDocument";
    private static final String geneiousDocumentElement = "geneiousDocument";
    private static final String additionalXmlElement = "additionalXml";
    private static final String originalRepositoryIdAttribute = "originalDocumentRepositoryID";
    private static final String specialRepositoriesElement = "specialRepositories";
    private static final String annotationDefinitionsElement = "annotationDefinitions";

    private static String allElementsPathPattern = GeneiousStrings.getRootElementName() + "/*";
    private static final String replaceRevisionAttribute = "replaceRevisionNumber";
    private static final String referenceOnlyAttribute = "isReferenceOnly";
    private static final String folderViewAttribute = "isFolderView";
    private static final String specialRepositoryNameAttribute = "specialRepositoryName";
    private static final String perUserAttribute = "perUser";
    private static final String additionalXmlKeyAttribute = "additionalXmlKey";
    private static final String excludedDocumentElement = "excludedDocument";
    private static final String versionsElement = "versions";
    private static final String documentOrderElement = "documentOrder";
    public static final String originalInputDocumentAttribute = "isOriginalInputDocument";
    public static final String maxExclusiveVersionAttribute = "geneiousVersionMaximumExclusive";

    static class ImportAbortedException extends Exception {}

    private interface FileDataResolver {
        String resolve(String filePath);
    }

    private static boolean exportDocumentVersions(ZipExportWriter writer, AnnotatedPluginDocument document,
                                                  ImportedDocumentInfo docInfo, boolean isReferenceOnly, boolean isFolderView,
                                                  ImportConfiguration importConfiguration, Map<URN, URN> urnsToReplace,
                                                  ImportFailureReport importFailureReport) throws IOException {
        Geneious.MajorVersion minimumVersionAllowed = importConfiguration.getMinimumVersion();
        Geneious.MajorVersion maximumVersionAllowed = importConfiguration.getMaximumVersion();
        AnnotatedDocumentImplementation annotatedDocument = (AnnotatedDocumentImplementation) document;
        Geneious.MajorVersion oldestVersion = annotatedDocument.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo);
        if (oldestVersion.compareTo(minimumVersionAllowed) > 0) {
            throw new IllegalArgumentException("Tried to export document with minimumVersionSupport=" + minimumVersionAllowed + " but the document '" + annotatedDocument.getName() + "' can only serialize to version " + oldestVersion);
        }
        Geneious.MajorVersion newestVersion = annotatedDocument.getVersionSupport(XMLSerializable.VersionSupportType.FormatLastChanged);



        boolean exportOldVersion = minimumVersionAllowed.compareTo(newestVersion) < 0;
        boolean exportNewVersion = maximumVersionAllowed.compareTo(newestVersion) >= 0;


        boolean success = true;


        if(exportOldVersion) {
            if(!writeDocument(minimumVersionAllowed, exportNewVersion ? newestVersion : null, writer, annotatedDocument, docInfo, isReferenceOnly, isFolderView, importConfiguration, urnsToReplace, importFailureReport)) {
                success = false;
            }
        }

        if(exportNewVersion) {

            if(!writeDocument(Geneious.getMajorVersion(), null, writer, annotatedDocument, docInfo, isReferenceOnly, isFolderView, importConfiguration, urnsToReplace, importFailureReport)) {
                success = false;
            }
        }
        

        return success && (exportOldVersion || exportNewVersion);
    }

    private static boolean writeDocument(Geneious.MajorVersion version, Geneious.MajorVersion maximumExclusiveVersion, ZipExportWriter writer, AnnotatedDocumentImplementation annotatedDocument,
                                      ImportedDocumentInfo docInfo, boolean isReferenceOnly, boolean isFolderView, ImportConfiguration importConfiguration, Map<URN, URN> urnsToReplace, ImportFailureReport importFailureReport) throws IOException {


        ImportResult importResult = importConfiguration.importResult;
        Element serializedDocumentElement;
        int replaceRevisionNumber = -1;
        {
            //check if existing revision and replace requested
            ImportResult.UrnChange urnChange = (importResult != null) ? importResult.getChangeByNewUrn(annotatedDocument.getURN()) : null;
            if (urnChange != null) {
                int revisionNumberAtDestination = urnChange.position;
                if (revisionNumberAtDestination == annotatedDocument.getRevisionNumber()) {
                    //the destination already has this revision, so it is only recorded as an excluded document
                    writeExcludedDocument(writer, urnChange.originalUrn, true);
                    return false;
                }
                replaceRevisionNumber = revisionNumberAtDestination;    //the existing document is replaced on import
            }

        }
        Utils.checkThread();

        try {
            serializedDocumentElement = annotatedDocument.toXmlForVersion(version, ProgressListener.EMPTY, true);
        } catch (XMLSerializationException e) {
            importFailureReport.recordFailure(urnsToReplace, annotatedDocument, e.getMessage());
            return false;
        }

        //translate the URNs
        if (!urnsToReplace.isEmpty()) {
            XMLSerializerImplementation.translateUrns(serializedDocumentElement, urnsToReplace);
            List<String> strings = new ArrayList<String>();
            for (VersionedUrn versionedUrn : annotatedDocument.getReferencedUrnsWithRevision()) {
                URN replacement = urnsToReplace.get(versionedUrn.getUrn());
                if (replacement != null) {
                    VersionedUrn replacementVersionedUrn = new VersionedUrn(replacement, versionedUrn.getRevisionNumber());
                    strings.add(replacementVersionedUrn.toString());
                } else {
                    strings.add(versionedUrn.toString());
                }

            }
            AnnotatedDocumentImplementation.updateHiddenFieldInXml(serializedDocumentElement, "referenced_documents", strings);
        }

        Element dataFileNamesElement;

        if (docInfo != null) {
            serializedDocumentElement.setAttribute("collection", docInfo.name);
            if (docInfo.imported) {
                serializedDocumentElement.setAttribute("isCollectionHidden", String.valueOf(true));
                if (docInfo.updated) {
                    serializedDocumentElement.setAttribute("isCollectionHiddenPerUser", String.valueOf(true));
                }
            }
        }
        dataFileNamesElement = serializedDocumentElement.getChild("originalElement");

        try {
            if (!importConfiguration.skipExisting) {
                resolveDataFiles(dataFileNamesElement, writer, getDocumentPath(annotatedDocument));
            } else {
                FileDataResolver recordingResolver = new FileDataResolver() {
                    @Override
                    public String resolve(String filePath) {
                        importConfiguration.addElementName(filePath);
                        return filePath;
                    }
                };
                resolveDataFiles(dataFileNamesElement, recordingResolver, getDocumentPath(annotatedDocument));
            }
        } catch (DatabaseServiceException e) {
            importFailureReport.recordFailure(urnsToReplace, annotatedDocument, e.getMessage());
            return false;
        }

        if (replaceRevisionNumber >= 0) {
            serializedDocumentElement.setAttribute(replaceRevisionAttribute, "" + replaceRevisionNumber);
        }
        serializedDocumentElement.setAttribute(referenceOnlyAttribute, Boolean.toString(isReferenceOnly));
        if (isFolderView) {
            serializedDocumentElement.setAttribute(folderViewAttribute, Boolean.TRUE.toString());
            if (docInfo == null) {
                throw new IllegalArgumentException();
            }
        }
        Element perUserAdditionalXml = buildAdditionalXml(annotatedDocument, true, importConfiguration.importResult);
        serializedDocumentElement.addContent(perUserAdditionalXml);
        Element sharedAdditionalXml = buildAdditionalXml(annotatedDocument, false, importConfiguration.importResult);
        serializedDocumentElement.addContent(sharedAdditionalXml);
        serializedDocumentElement.setName(geneiousDocumentElement);

        if(maximumExclusiveVersion != null) {
            serializedDocumentElement.setAttribute(maxExclusiveVersionAttribute, maximumExclusiveVersion.toString());
        }
        writer.writeElement(serializedDocumentElement);
        return true;
    }

    private static String getDocumentPath(AnnotatedPluginDocument document) {
        String path = document.getName();
        if (document.getDatabase() != null) {
            path = document.getDatabase().getFullPath() + "/" + path;
        }
        return path;
    }

    private static void writeFullDocument(ZipExportWriter writer) throws IOException {
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(new NeedToUpgradeDummyDocumentForOldVersions());
        AnnotatedDocumentImplementation documentImplementation = (AnnotatedDocumentImplementation) annotatedPluginDocument;
        Element documentElement;
        try {
            documentElement = documentImplementation.toXmlForVersion(Geneious.MajorVersion.Version6_0, ProgressListener.EMPTY, true);
        } catch (XMLSerializationException e) {
            throw new IOException(e);
        }
        documentElement.setName(fullDocumentElement);
        writer.writeElement(documentElement);
    }

    private static void writeExcludedDocument(ZipExportWriter writer, URN originalUrn, boolean isOriginalInputDocument) throws IOException {
        Element excludedDocumentElement = originalUrn.toXML(LocalDatabaseExporterImporter.excludedDocumentElement);
        if(isOriginalInputDocument) {
            excludedDocumentElement.setAttribute(LocalDatabaseExporterImporter.originalInputDocumentAttribute, "true");
        }
        writer.writeElement(excludedDocumentElement);
    }

    private static Element buildAdditionalXml(AnnotatedPluginDocument document, boolean asPerUser, ImportResult importResult) throws IOException {
        Element additionalXml = new Element(additionalXmlElement);
        additionalXml.setAttribute(perUserAttribute, Boolean.toString(asPerUser));
        AnnotatedDocumentImplementation documentImplementation = (AnnotatedDocumentImplementation) document;
        documentImplementation.setAdditionalXmlStrongCache(true);
        Map<String, ElementProvider> map = documentImplementation.getAdditionalXml(asPerUser, ProgressListener.EMPTY);
        for (Map.Entry<String, ElementProvider> entry : map.entrySet()) {
            ElementProvider provider = entry.getValue();
            Element providerElement = provider.getElement(ProgressListener.EMPTY);
            providerElement.setAttribute(additionalXmlKeyAttribute, entry.getKey());
            Element clonedProviderElement = (Element) providerElement.clone();
            if(importResult != null) {
                XMLSerializerImplementation.translateUrns(clonedProviderElement, importResult.getUrnChanges());
            }
            additionalXml.addContent(clonedProviderElement);
        }
        documentImplementation.setAdditionalXmlStrongCache(false);
        return additionalXml;
    }

    @SuppressWarnings("unchecked")      //element.getContent returns a list of objects
    private static void resolveDataFiles(Element e, FileDataResolver fileDataResolver, String documentPathForErrorMessages) throws DatabaseServiceException {
        if (e == null) {
            return;
        }
        String fileDataName = e.getAttributeValue("xmlFileData");
        if (fileDataName != null) {
            //the data file is only checked for existence when a document path is given
            if (documentPathForErrorMessages != null) {
                if (!FileUtilities.exists(fileDataName)) {
                    throw new DatabaseServiceException("A data file for document " + documentPathForErrorMessages + " is missing.\n\nThis could be due to data being stored on a network drive which is prone to losing data. The missing file is " + fileDataName + ".", false);
                }
            }
            
            String resolvedFileDataName = fileDataResolver.resolve(fileDataName);
            if (resolvedFileDataName == null) {
                throw new DatabaseServiceException("Can't find file data for " + fileDataName + ". Possibly the geneious file has already been decompressed and some of the data is not present.", false);
            }
            e.setAttribute("xmlFileData", resolvedFileDataName);
        }
        List content = e.getContent();
        for (int i = 0; i < content.size(); i++) {
            Object o = content.get(i);
            if (o instanceof Element) {
                Element child = (Element) o;
                resolveDataFiles(child, fileDataResolver, documentPathForErrorMessages);
            }
        }
    }

    /**
     * Gets all the documents that need to be exported along with the passed in document.
     * 
     * @param document  The document to get strong references for
     * @param configuration Import Configuration
     * @param alreadyExported  Urns of documents that are already queued for export
     * @return The urns of the strong references of @param document
     * @throws IOException if the document can not be read from its database
     */
    private static Set<URN> getDocumentsToExport(AnnotatedPluginDocument document, ImportConfiguration configuration,
                                                 Set<URN> alreadyExported) throws IOException
    {
        Set<URN> strongReferences = document.getStronglyReferencedDocuments();
        if(configuration.hasDestination() && !strongReferences.isEmpty()) {
            //A document with only a parent operation record as strong reference keeps all its references
            URN parentOperationRecord;
            if((parentOperationRecord = document.getParentOperationRecord()) != null && strongReferences.size() == 1) {
                return strongReferences;
            }

            Set<URN> filteredStrongReferences = new HashSet<URN>();
            for (URN ref : document.getStronglyReferencedDocuments()) {
                if(ref.equals(parentOperationRecord) || alreadyExported.contains(ref) || !configuration.containsDocument(ref)) {
                    filteredStrongReferences.add(ref);
                }
            }
            return filteredStrongReferences;
        }
        return strongReferences;
    }

    /**
     * Returns an Iterator that starts with the passed in documents and continues with every document referenced by the
     * previous documents.
     *
     * @param references The initial urns.
     * @return The Iterator.
     */
    private static Iterator<QueuedDocument> iterateReferencedDocuments(Set<URN> references) {
        final LinkedHashSet<URN> knownUrns = new LinkedHashSet<URN>(references);
        final DocumentQueue documentQueue = new DocumentQueue(references, new DocumentLoader(), () -> false);
        return new Iterator<QueuedDocument>() {

            @Override
            public boolean hasNext() {
                return documentQueue.hasPending();
            }

            @Override
            public QueuedDocument next() {
                QueuedDocument queued = documentQueue.next();
                if(queued.document != null) {
                    for(URN toAdd : queued.document.getStronglyReferencedDocuments()) {
                        if(knownUrns.add(toAdd)) {
                            documentQueue.pushBack(toAdd);
                        }
                    }
                }
                return queued;
            }
        };
    }

    public static Geneious.MajorVersion getMinimumVersion(XMLSerializable.VersionSupportType supportType, Set<com.nordedex.geneious.publicapi.documents.URN> urns) {
        return getVersionSupports(urns, supportType)[0];
    }


    public static Geneious.MajorVersion[] getVersionSupports(Set<URN> urns, XMLSerializable.VersionSupportType... supportTypes) {
        Geneious.MajorVersion[] result = new Geneious.MajorVersion[supportTypes.length];
        Arrays.fill(result, Geneious.MajorVersion.Version6_0);
        Iterator<QueuedDocument> references = iterateReferencedDocuments(urns);
        while(references.hasNext()) {
            QueuedDocument queued = references.next();
            if(queued.document == null) {
                continue;
            }
            AnnotatedDocumentImplementation annotatedDocumentImplementation = (AnnotatedDocumentImplementation) queued.document;
            for (int i = 0; i < supportTypes.length; i++) {
                XMLSerializable.VersionSupportType supportType = supportTypes[i];
                Geneious.MajorVersion max = annotatedDocumentImplementation.getVersionSupport(supportType);
                if (max.compareTo(result[i]) > 0) {
                    result[i] = max;
                }
            }
        }
        return result;
    }

    private static class ImportFailureReport {
        List<String> failedDocumentNames = new ArrayList<String>();
        String firstFailure;
        public void reportExcluded(int numExported) throws IOException {
            if (failedDocumentNames.isEmpty()) {
                return;
            }
            if (numExported == 0 || Geneious.isHeadless()) {
                throw new IOException(firstFailure);
            }

            List<String> shownNames = failedDocumentNames;
            int numberFailed = shownNames.size();

            String message = "";
            if (numExported > 0) message += StringUtilities.commaFormat(numExported) + " document(s) were successfully exported.\n\n";

            if (numberFailed == 1) {
                message += "1 document was excluded from export due to an error when loading it.\n\n";
                message += "Document Name: " + shownNames.get(0) + "\n\n";
                message += "Error: " + firstFailure;
            } else {
                message += numberFailed + " documents were excluded from export due to an error when loading them.\n\n";
                boolean truncated = false;
                int maxFailuresShown = 5;
                if (shownNames.size() > maxFailuresShown) {
                    shownNames = shownNames.subList(0, maxFailuresShown);
                    truncated = true;
                }
                message += "Document Names: " + StringUtilities.join(", ", shownNames) + (truncated ? "..." : "") + "\n\n";
                message += "First Document Error: " + firstFailure;
            }
            Logs.warning(message);
            Dialogs.showMessageDialog(message, numberFailed + " Document" + (numberFailed > 1 ? "s" : "") + " Excluded");
        }

        public void recordFailure(Map<com.nordedex.geneious.publicapi.documents.URN, com.nordedex.geneious.publicapi.documents.URN> urnsToReplace, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument failedDocument, String errorMessage) {
            urnsToReplace.put(failedDocument.getURN(), UrnAccessor.generateExcludedDuringImportUrn());
            if (failedDocumentNames.isEmpty()) {
                firstFailure = "For " + getDocumentPath(failedDocument) + ": " + errorMessage;
            }
            failedDocumentNames.add(failedDocument.getName());
        }
    }

    /**
     * Writes the documents into the specified writer.
     *
     * @param writer               The writer to write the documents to.
     * @param references           The documents to write.
     * @param initialDocuments     Map of initial documents.
     * @param collectionNameMap    Map of ImportedDocumentInfo keyed by URN.
     * @param documentLoader       DocumentLoader.
     * @param stepNumber           The global step number.
     * @param progress             The ProgressListener controlling the operation.
     * @param importConfig         The ImportConfiguration.
     * @param actionName           Action being performed [export|import|save]
     * @return true if the operation succeeded, false otherwise.
     * @throws IOException if writing fails.
     */
    private static boolean writeDocuments(ZipExportWriter writer, Collection<URN> references, Map<URN, AnnotatedPluginDocument> initialDocuments, final Map<URN, ImportedDocumentInfo> collectionNameMap, DocumentLoader documentLoader, AtomicInteger stepNumber, ProgressListener progress, ImportConfiguration importConfig, String actionName) throws IOException, IllegalArgumentException {
        Set<URN> written = new LinkedHashSet<URN>();

        DocumentQueue documentQueue = new DocumentQueue(references, documentLoader, progress);

        int documentsMissing = 0;//number of documents referenced but missing
        ImportFailureReport importFailureReport = new ImportFailureReport();
        int numExported = 0;

        Set<URN> missingUrns = new HashSet<URN>();
        Map<URN, URN> urnsToReplace = new HashMap<URN, URN>();
        if(importConfig.importResult != null) {
            urnsToReplace.putAll(importConfig.importResult.getUrnChanges());
        }
        Set<URN> knownUrns = new HashSet<URN>(references);
        int totalDocumentCount = references.size();
        URN deferredUrnWithoutProgress = null;
        double lastProgress = 0;
        Set<URN> exported = new LinkedHashSet<URN>();

        Map<URN, Boolean> excludedReferences = new LinkedHashMap<URN, Boolean>();
        Set<URN> toKeep = new LinkedHashSet<URN>();
        if(importConfig.importResult != null) {
            toKeep.addAll(importConfig.importResult.getUrnChanges().keySet());
        }
        while (documentQueue.hasPending()) {
            QueuedDocument queued = documentQueue.next();
            URN urnToDoNext = queued.urn;

            if(written.contains(urnToDoNext)) {
                totalDocumentCount--;
                deferredUrnWithoutProgress = null;
                continue;   //in case documents appear twice e.g. referenced and top level
            }


            AnnotatedPluginDocument annotatedPluginDocument = queued.document;

            ImportedDocumentInfo info = collectionNameMap.get(urnToDoNext);
            boolean keepReferenceOnly = !initialDocuments.containsKey(urnToDoNext) && info == null;
            boolean configureFolderView = !initialDocuments.containsKey(urnToDoNext) && info != null;

            if (annotatedPluginDocument == null) {
                if (!initialDocuments.containsKey(urnToDoNext)) {
                    missingUrns.add(urnToDoNext);
                    if(!urnToDoNext.isExcludedDuringImportUrn()) {
                        documentsMissing++;
                        if(documentsMissing == 1) {//only prompt once
                            String missingReferenceDocMessage = "Can't find document referenced by a document to " + actionName + ". " +
                                    "This could happen when exporting a document from a shared database when you don't have permission to access to all documents it references. URN of the document we can't find is " + urnToDoNext;
                            if (Geneious.isHeadless()) {
                                throw new IOException(missingReferenceDocMessage);
                            }
                            boolean continueIfMissing = Dialogs.showContinueCancelDialog("<html>" + missingReferenceDocMessage + ".<br><br>" +
                                    "If you continue this and any other missing referenced documents will be excluded.<html>", "Missing document", null, Dialogs.DialogIcon.WARNING);

                            if (!continueIfMissing) {
                                stepNumber.set(-1);
                                return false;
                            }
                        }
                        urnsToReplace.put(urnToDoNext, UrnAccessor.generateExcludedDuringImportUrn());
                    }
                    continue;
                } else {
                    AnnotatedPluginDocument initialDocument = initialDocuments.get(urnToDoNext);
                    if(initialDocument != null) {
                        if(!initialDocument.isDeletedFromWritableDatabaseService()) {
                            throw new IllegalStateException("Can't find document for urn " + urnToDoNext + " but that shouldn't happen because the document was passed as a parameter to a higher level method, yet document isn't deleted. location=" + initialDocument.getDatabase());
                        } else {
                            throw new IOException("A document to " + actionName + " (" + initialDocument.getName() + ") was deleted while " + actionName + " was in progress.");
                        }
                    }
                    throw new IllegalStateException("Can't find document for urn " + urnToDoNext + " but that shouldn't happen because the document was passed as a parameter to a higher level method");
                }
            }


            //strongly referenced documents are written before the documents referencing them
            List<URN> docReferences = new ArrayList<URN>(annotatedPluginDocument.getReferencedDocuments());   //the array list has to be mutable so we can remove the descendant operations
            docReferences.removeAll(annotatedPluginDocument.getDescendantOperationRecords());
            for (URN reference : docReferences) {
                excludedReferences.put(reference, importConfig.containsDocument(reference));   
            }
            for(URN ref : annotatedPluginDocument.getDescendantOperationRecords()) {
                if(!excludedReferences.containsKey(ref)) {
                    excludedReferences.put(ref, false);
                }
            }

            Set<URN> strongReferences = getDocumentsToExport(annotatedPluginDocument, importConfig, knownUrns);

            if(strongReferences.contains(urnToDoNext)) {
                Logs.warning("Document references itself: " + urnToDoNext);
                strongReferences.remove(urnToDoNext);
            }
            

            boolean allReferencesWritten = true;
            for (URN currentReference : strongReferences) {
                if(!missingUrns.contains(currentReference) && !written.contains(currentReference)) {
                    documentQueue.pushFront(currentReference);
                    knownUrns.add(currentReference);
                    totalDocumentCount++;
                    allReferencesWritten = false;
                }
            }

            //If all the references have been exported, then the dependencies of this document have been exported or are missing
            if (allReferencesWritten) {    //we checked it isn't equal to urnToDoNext above
                exported.add(urnToDoNext);
                documentQueue.loadPending(annotatedPluginDocument);
                if (exportDocumentVersions(writer, annotatedPluginDocument, info, keepReferenceOnly, configureFolderView, importConfig, urnsToReplace, importFailureReport)) {
                    numExported++;
                }
                toKeep.remove(urnToDoNext);
                stepNumber.incrementAndGet();
                written.add(urnToDoNext);

                deferredUrnWithoutProgress = null;
                double newProgress = ((double)stepNumber.get()) / ((double)totalDocumentCount);
                if(newProgress > lastProgress) {
                    progress.setProgress(newProgress);
                    lastProgress = newProgress;
                }
                if (progress.isCanceled()) {
                    stepNumber.set(-1);
                    return false;
                }
            } else {
                //check if we are writing same same object again and again - there is probably an infinite loop
                documentQueue.pushBack(urnToDoNext);
                knownUrns.add(urnToDoNext);
                if(deferredUrnWithoutProgress == null) {
                    deferredUrnWithoutProgress = urnToDoNext;
                } else if(deferredUrnWithoutProgress.equals(urnToDoNext)) {
                    throw new IllegalArgumentException("Circular document references detected");
                }
            }
        }
        //If here, the references of any document have been exported or are not part of the transaction

        //reference any documents that we have an ID mapping for but that are not being exported.
        for (URN urn : toKeep) {
            ImportResult.UrnChange change = importConfig.importResult.getChangeByNewUrn(urn);
            writeExcludedDocument(writer, change.originalUrn, true);
            exported.add(urn);
        }

        for (URN urn : exported) {
            excludedReferences.remove(urn);
        }
        for (Map.Entry<URN, Boolean> entry : excludedReferences.entrySet()) {
            writeExcludedDocument(writer, entry.getKey(), entry.getValue());
        }
        if(importConfig.isUrnChangesMapEnabled())
            writeDocumentOrder(writer, references);

        if(documentsMissing > 1) {
            Dialogs.showMessageDialog(documentsMissing + " referenced documents were not included due to the failure to find them.", "Documents Excluded");
        }
        importFailureReport.reportExcluded(numExported);
        return true;
    }

    private static void writeDocumentOrder(ZipExportWriter writer, Collection<URN> references) throws IOException {
        Element docOrder = new Element(documentOrderElement);
        for (URN urn : references) {
            docOrder.addContent(urn.toXML("urn"));
        }
        writer.writeElement(docOrder);
    }

    /**
     * Recurses down a tree starting at the passed in service.  Any collections encountered are added to the returned map.
     *
     * @param root         The root service to start at.
     * @param prefix       The folder path of the root service
     * @param allCollectionsToExport A map that folders will be added to as this method traverses.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if a database
     *                             error occurs while scanning.
     */
    private static void collectFolders(WritableDatabaseService root, String prefix, Map<String, WritableDatabaseService> allCollectionsToExport) throws DatabaseServiceException {

        String childPrefix = prefix.equals("") ? prefix : prefix + "/";

        allCollectionsToExport.put(prefix, root);

        List<? extends GeneiousService> childServices = root.getChildServices();
        for(GeneiousService service : childServices) {
            if(service instanceof WritableDatabaseService) {
                WritableDatabaseService childService = (WritableDatabaseService) service;
                collectFolders(childService, childPrefix + childService.getFolderName(), allCollectionsToExport);
            }
        }
    }

    /**
     * Exports all documents in the selected collection that the user has permission to access.
     * @param file output file
     * @param repositoryPath The path of the repository that is being exported
     * @param repository The repository to be be exported
     * @param progressListener   Status updated here
     * @param stepNumber  The global step number; set to -1 when cancelled
     * @param importConfiguration  The ImportConfiguration.
     * @param exportingAllLocalDocuments Whether this export is exporting all local documents in the repository
     * @return The file writer.
     * @throws java.io.IOException if the zip file could not be saved. No exception is thrown if cancellation occurs.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if a problem occurred and documents could not be saved.
     */
    public static ZipExportWriter exportRepository(File file, String repositoryPath,  WritableDatabaseService repository, ProgressListener progressListener, AtomicInteger stepNumber, ImportConfiguration importConfiguration, boolean exportingAllLocalDocuments) throws IOException, DatabaseServiceException {
        Utils.checkThread();
        Logs.fine("exporting repository " + repositoryPath + " for ");

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1.0, 2.0, 3.0);
        Map<String, WritableDatabaseService> allCollectionsToExport = new LinkedHashMap<String, WritableDatabaseService>();
        collectFolders(repository, repositoryPath, allCollectionsToExport);

        progressListener.setMessage("Generating list of documents to " + importConfiguration.actionName);

        Map<URN, ImportedDocumentInfo> collectionNameMap = new LinkedHashMap<URN, ImportedDocumentInfo>();
        Collection<URN> referencedDocuments = new LinkedHashSet<URN>();
        Map<URN, AnnotatedPluginDocument> initialDocumentUrnToInstanceMap = new LinkedHashMap<URN, AnnotatedPluginDocument>();
        Collection<URN> folderViewUrns = new LinkedHashSet<URN>();

        compositeProgressListener.beginSubtask("Loading Documents");

        ZipExportWriter zipWriter = null;

        DocumentLoader documentLoader = new DocumentLoader();
        try {
            CompositeProgressListener progress  = new CompositeProgressListener(compositeProgressListener, allCollectionsToExport.size());
            final List<Element> hiddenFolders = new ArrayList<Element>();
            for (String folderPath : allCollectionsToExport.keySet()) {    //the iteration order is the same as the underlying map because it is a LinkedHashMap
                if (progress.isCanceled()) {
                    stepNumber.set(-1);
                    return null;
                }
                progress.beginSubtask();
                WritableDatabaseService service = allCollectionsToExport.get(folderPath);
                boolean isFolderHidden = service.isHidden();
                boolean isFolderHiddenForUser = service.isHiddenPerUser();
                List<AnnotatedPluginDocument> results = service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                documentLoader.cacheDocuments(results,progress);
                for (AnnotatedPluginDocument apd : results) {
                    URN urn = apd.getURN();
                    collectionNameMap.put(urn, new ImportedDocumentInfo(folderPath, isFolderHidden, isFolderHiddenForUser));
                    referencedDocuments.addAll(apd.getStronglyReferencedDocuments());
                    initialDocumentUrnToInstanceMap.put(urn, apd);
                }

                AnnotatedPluginDocument folderViewDoc = service.getFolderViewDocument();
                if(folderViewDoc != null) {
                    collectionNameMap.put(folderViewDoc.getURN(), new ImportedDocumentInfo(folderPath, isFolderHidden, isFolderHiddenForUser));  //Based on the folder it is in
                    folderViewUrns.add(folderViewDoc.getURN());
                }

                Element folderElement = new Element("folder");
                folderElement.setAttribute("name", folderPath);
                for(String elementName : service.getHiddenElementNames()) {
                    Element hiddenAdditionalXml = (Element) service.getHiddenElement(elementName, ProgressListener.EMPTY).clone();
                    Element hiddenElement = new Element("hiddenElement");
                    hiddenElement.setAttribute("name", elementName);
                    hiddenElement.addContent(hiddenAdditionalXml);
                    folderElement.addContent(hiddenElement);
                }
                hiddenFolders.add(folderElement);
            }

            referencedDocuments.removeAll(initialDocumentUrnToInstanceMap.keySet());
            referencedDocuments.removeAll(folderViewUrns);

            compositeProgressListener.beginSubtask("Loading referenced documents");
            try {
                List<AnnotatedPluginDocument> docsToCache = DocumentUtilities.getDocumentsByURN(new ArrayList<URN>(referencedDocuments), false);
                documentLoader.cacheDocuments(docsToCache.stream().filter(Objects::nonNull).collect(Collectors.toList()), compositeProgressListener);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "Failed to load documents", false);
            }

            Set<URN> allDocumentsToExport = new LinkedHashSet<URN>(referencedDocuments);
            allDocumentsToExport.addAll(initialDocumentUrnToInstanceMap.keySet());
            allDocumentsToExport.addAll(folderViewUrns);
             
            compositeProgressListener.beginSubtask(StringUtilities.capitalize(importConfiguration.actionName) + "ing documents");

            if(importConfiguration.getMaximumVersion() == null) {
                Geneious.MajorVersion minimumVersion = getMinimumVersion(XMLSerializable.VersionSupportType.FormatLastChanged, allDocumentsToExport);
                importConfiguration.setSupportedVersions(minimumVersion, Geneious.getMajorVersion());
            }

            zipWriter = new ZipExportWriter(importConfiguration.saveDocuments, file, null, importConfiguration.getMinimumVersion(), importConfiguration.getTargetVersion());
            boolean zipSucceeded = false;
            try {
                for(Element hiddenFolder : hiddenFolders) {
                    zipWriter.writeElement(hiddenFolder);
                }
                if (!writeDocuments(zipWriter, allDocumentsToExport, initialDocumentUrnToInstanceMap, collectionNameMap, documentLoader, stepNumber, compositeProgressListener, importConfiguration, importConfiguration.actionName) && stepNumber.get() >= 0) { //if step number is less than 0 we were cancelled and no error occurred
                    throw new DatabaseServiceException("Failed to save " +
                        (exportingAllLocalDocuments ? "all local documents" : "folder"), false);
                }
                writeFullDocument(zipWriter);
                zipSucceeded = true;    //on failure, we still need to close the zip in the finally block
            } finally {
                if (!zipSucceeded) {
                    zipWriter.closeQuietly();
                }
            }
        } finally {
            documentLoader.close();
        }
        return zipWriter;
    }

    private static void writeSpecialRepositories(ZipExportWriter writer) throws IOException {
        Utils.checkThread();
        WritableDatabaseService localDatabase = DatabaseServiceUtilities.getLocalDatabase();

        Element children = new Element(specialRepositoriesElement);
        try {
            //<specialRepoName><specialRepositoryName></specialRepositoryName>...</specialRepoName>
            for (String hiddenFolderName: localDatabase.getHiddenFolderNames()) {
                Element repository = new Element(hiddenFolderName);
                children.addContent(repository);
                WritableDatabaseService hiddenFolder = localDatabase.getHiddenFolder(hiddenFolderName, false);
                for (String elementName: hiddenFolder.getHiddenElementNames()) {
                    Element hiddenElement = (Element) hiddenFolder.getHiddenElement(elementName, ProgressListener.EMPTY).clone();
                    hiddenElement.setAttribute(specialRepositoryNameAttribute, elementName);
                    repository.addContent(hiddenElement);
                }
            }
            writer.writeElement(children);

        } catch (DatabaseServiceException ex) {
            ErrorLog.logError("Failed to save entire repository");
        }
    }


    /**
     * Exports the root of a database or a database connection to the specified file.
     *
     * @param file the file to export to.
     * @param dbService null if a local database is being exported, or a read-write database service otherwise.
     * @throws DatabaseServiceException if an error occurs while exporting the databases.
     */
    public static void exportFolder(File file, WritableDatabaseService dbService) throws DatabaseServiceException {
        if (dbService == null) {
            exportLocalDatabase(file);                                       
        } else {
            exportToFile(file, dbService, new ProgressFrame("Exporting folder", "Exporting folder"), new ImportConfiguration());
        }
    }

    public static void exportToFile(final File file, WritableDatabaseService repository, ProgressListener progressListener, final ImportConfiguration importConfiguration) throws DatabaseServiceException {
        Utils.checkThread();
        Logs.info("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));

        final boolean exportingAllLocalDocuments = repository == null || importConfiguration.isDryRun();
        final WritableDatabaseService repo = (repository == null ? DatabaseServiceUtilities.getLocalDatabase() : repository);


        AtomicInteger exportStep = new AtomicInteger(0);
        String repositoryPath = exportingAllLocalDocuments ? "" : repo.getFolderName();
        ZipExportWriter zipExportWriter = null;

        CompositeProgressListener exportProgressListener = new CompositeProgressListener(progressListener, 2);

        try {
            exportProgressListener.beginSubtask();
            zipExportWriter = exportRepository(file, repositoryPath, repo, exportProgressListener, exportStep, importConfiguration, exportingAllLocalDocuments);
            if (exportStep.get() < 0) {
                return; //cancelled
            }
            if (exportingAllLocalDocuments) {
                writeSpecialRepositories(zipExportWriter);
            } else if(!importConfiguration.importAll) {
                writeNoteTypes(zipExportWriter, collectNoteTypes(repo, repositoryPath));
            }
            exportProgressListener.beginSubtask();
            if (zipExportWriter != null) {
                zipExportWriter.finishExport(exportProgressListener);
            }
            zipExportWriter = null;
        } catch (IOException e) {
            if(!progressListener.isCanceled()) {
                throw new DatabaseServiceException(e, "Failed to save " + (exportingAllLocalDocuments ? "all local documents" : "folder") + ": " + e.getMessage(), false);
            }
        } finally {
            if (zipExportWriter != null) {
                zipExportWriter.closeQuietly();
            }

            progressListener.setProgress(1.0);
            //we need to delete the file here if we were cancelled, so the user
            //isn't left with a partially completed file
            if (progressListener.isCanceled()) {
                file.delete();
                assert !FileUtilities.exists(file) : "Failed to delete half written file " + file;
            }

        }
    }

    private static void writeNoteTypes(ZipExportWriter writer, Set<NoteType> noteTypes) {
        if(noteTypes.isEmpty()) {
            return;
        }

        Element specialRepositoriesElement = new Element(LocalDatabaseExporterImporter.specialRepositoriesElement);
        Element annotationDefinitionsElement = new Element(LocalDatabaseExporterImporter.annotationDefinitionsElement);
        specialRepositoriesElement.addContent(annotationDefinitionsElement);
        for (NoteType ad : noteTypes) {
            annotationDefinitionsElement.addContent((Element) ad.toXML().clone());
        }
        try {
            writer.writeElement(specialRepositoriesElement);
        } catch (IOException e) {
            ErrorLog.logError("Failed to export note types. " + e.getMessage());
        }
    }

    private static Set<NoteType> getNoteTypes(AnnotatedPluginDocument annotatedPluginDocument) {
        Set<NoteType> noteTypes = new LinkedHashSet<NoteType>();
        for (DocumentNote note : annotatedPluginDocument.getDocumentNotes(false).getAllNotes()) {
            NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if(type != null) {
                noteTypes.add(type);
            }
        }
        return noteTypes;
    }

    private static Set<NoteType> collectNoteTypes(WritableDatabaseService repository, String repositoryPath) {
        Set<NoteType> noteTypes = new LinkedHashSet<NoteType>();
        Map<String, WritableDatabaseService> allCollectionsToExport = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            collectFolders(repository, repositoryPath, allCollectionsToExport);
        } catch (DatabaseServiceException e) {
            return noteTypes;
        }
        for (String folderPath : allCollectionsToExport.keySet()) {    //the iteration order is the same as the underlying map because it is a LinkedHashMap
            WritableDatabaseService service = allCollectionsToExport.get(folderPath);
            List<AnnotatedPluginDocument> results = service.retrieve("");
            for (AnnotatedPluginDocument document : results) {
                noteTypes.addAll(getNoteTypes(document));
            }
        }
        return noteTypes;
    }



    public static void exportLocalDatabase(File file) throws DatabaseServiceException {
        exportFolder(file, DatabaseServiceUtilities.getLocalDatabase());
    }

    /**
     * @param repository Must not be null
     * @throws DatabaseServiceException if the database could not be exported
     */
    public static void exportAllLocalDocuments(File file, WritableDatabaseService repository) throws DatabaseServiceException {
        if (repository == null) {
            throw new NullPointerException();
        }
        String dialogTitle = "Exporting all local documents";
        ProgressFrame progressFrame = new ProgressFrame(dialogTitle, dialogTitle);
        ImportConfiguration configuration = new ImportConfiguration();
        configuration.setDryRun(true);
        exportToFile(file, repository, progressFrame, configuration);
    }

    /**
     * Checks whether the <tt>versions</tt> element and version tag in the XML file are compatible with this version of Geneious.
     *
     * @param versionRoot the element containing the versions information
     * @throws org.jdom.JDOMException if the version is incompatible
     */
    private static void checkVersionCompatibility(Element versionRoot) throws JDOMException {
        String minimumVersionString = versionRoot.getAttributeValue("minimumVersion");
        String fileVersion = versionRoot.getAttributeValue("version");
        if(fileVersion == null) {
            throw new JDOMException("Missing version tag");
        }
        if(minimumVersionString == null) {
            throw new JDOMException("Missing minimumVersion tag");
        }
        Geneious.MajorVersion minimumVersion = Geneious.MajorVersion.forVersion(minimumVersionString);
        if(minimumVersion == null || minimumVersion.compareTo(Geneious.getMajorVersion()) > 0) {
            String errorString = "This file was created using " + GeneiousStrings.getProductNameForVersion(fileVersion, true) + ". It can only be imported into " + GeneiousStrings.getProductNameForVersion(minimumVersionString, true) + " or later. You are using " + GeneiousStrings.getCurrentProductName() + ".";
            throw new JDOMException(errorString, new ImportAbortedException());
        } else if(VersionComparator.compareIgnoringMinorVersionNumbers(fileVersion, Geneious.getVersion()) > 0) {
            //only warn they are importing from future if there are differences in major version
            String message = "This file was created using " + GeneiousStrings.getProductNameForVersion(fileVersion, true) + ". Since you are using an older version, some properties of the data may not be displayable in your version.";
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showOkDialogWithDontShowAgain(null, "importingDocumentFromFutureVersion", message, "File from future version");
            }
        }
    }

    /**
     * Writes out the xml to a compressed zip stream. Data files are added to the stream
     * after the main document when the export is finished.
     */
    private static class ZipExportWriter extends XMLOutputter implements FileDataResolver {

        public static final int COMPRESSION_STORE = 0;
        public static final int COMPRESSION_DEFAULT = -1;

        private ZipOutputStream zipStream;
        private Writer writer;
        private Format format;
        private final File file;
        private final OutputStream outputStream;
        private final String rootTagName;
        private final String versionAttributeText;
        private List<File> dataFiles = new ArrayList<File>();

        private int compressionLevel = COMPRESSION_DEFAULT;

        private static final String defaultRootTag = GeneiousStrings.getRootElementName();
        private ZipExportWriter(boolean compress, File file, OutputStream outputStream, Geneious.MajorVersion minimumVersion, Geneious.MajorVersion targetVersion) throws IOException {
            this.file = file;
            this.outputStream = outputStream;
            compressionLevel = compress ? COMPRESSION_DEFAULT : COMPRESSION_STORE;
            rootTagName = defaultRootTag;
            String version = targetVersion != null ? targetVersion.toString() : GeneiousStrings.getFileFormatVersion();
            versionAttributeText = " version=\"" + version + "\"";
            open(minimumVersion, targetVersion);
        }

        /**
         * @param minimumVersion Minimum version needed to use this zip
         * @param targetVersion Maximum version of Geneious that this file will be used in
         * @throws IOException if the stream could not be opened
         */
        private void open(Geneious.MajorVersion minimumVersion, Geneious.MajorVersion targetVersion) throws IOException {
            try {
                OutputStream outputStream;
                String streamName;
                if (this.outputStream == null) {
                    outputStream = new FileOutputStream(file);
                    streamName = file.getName();
                    if (streamName.toLowerCase().endsWith(".zip")) {
                        streamName = streamName.substring(0, streamName.length() - ".zip".length());
                    } 
                } else {
                    outputStream = this.outputStream;
                    streamName = "streamedfile";
                }
                zipStream = new ZipOutputStream(outputStream);
                if(compressionLevel >  COMPRESSION_DEFAULT) {
                    zipStream.setLevel(compressionLevel);
                }
                ZipEntry mainEntry = new ZipEntry(streamName);

                zipStream.putNextEntry(mainEntry);

                format = Format.getRawFormat();
                String encoding = format.getEncoding();
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(zipStream), encoding));
                setFormat(format);
                printDeclaration(writer, null, encoding);
                writer.write("<" + rootTagName + versionAttributeText + ">");
                writer.write(format.getLineSeparator());

                //Write version information
                String appVersion = targetVersion != null ? targetVersion.toString() : Geneious.getVersion();
                String minimumVersionText = String.valueOf(minimumVersion);
                String versionInfo = "<versions version=\"" + appVersion + "\" minimumVersion=\"" + minimumVersionText + "\"/>";
                writer.write(versionInfo);
                writer.write(format.getLineSeparator());
            } catch(IOException ex) {
                closeQuietly();
                throw ex;
            }
        }

        public void writeElement(Element element) throws IOException {
            super.output(element,writer);
            writer.write(format.getLineSeparator());
        }

        /**
         * This method should be called *once* at the end of the export. It marks the written document as
         * finished, adds the data files and closes the stream.
         *
         * @throws IOException if there is trouble writing the file.
         */
        private void finishExport(ProgressListener listener) throws IOException {
            try {
                if(writer == null) return;
                writer.write("</" + rootTagName + ">");
                writer.flush();
                writer = null;

                CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, dataFiles.size());
                for(int i = 0; i < dataFiles.size(); i++) {
                    compositeProgress.beginSubtask(String.format("Exporting data file %,d of %,d", i + 1, dataFiles.size()));
                    if(compositeProgress.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                    File file = dataFiles.get(i);
                    String fileDataName = "fileData." + i;
                    ZipEntry fileDataEntry = new ZipEntry(fileDataName);
                    zipStream.putNextEntry(fileDataEntry);
                    FileInputStream fs = null;
                    try {
                        fs = FileUtilities.newFileInputStreamWithRetry(file);
                        copyWithProgress(fs, zipStream, file.length(), compositeProgress, "Zipped");
                    } finally {
                        if(fs != null) {
                            fs.close();
                        }
                    }
                }
                if(dataFiles.size() > 0) {
                    compositeProgress.setMessage("Exporting");
                }
                closeZipStream();
            } finally {
                closeQuietly();
            }
        }

        private void closeQuietly() {
            try {
                closeZipStream();
            } catch(IOException ex) {
                // Ignore
            }
        }

        private void closeZipStream() throws IOException {
            if(zipStream != null) {
                try {
                    zipStream.close();
                } finally {
                    zipStream = null;
                }
            }
        }

        //this must be called exactly once for each data file
        //returns the data file name
        public String addDataFile(String currentDataFileName) {
            String fileDataName = "fileData." + dataFiles.size();
            dataFiles.add(new File(currentDataFileName));
            return fileDataName;
        }

        @Override
        public String resolve(String filePath) {
            return addDataFile(filePath);
        }
    }

    private static void copyWithProgress(InputStream in, OutputStream out, long totalSize, ProgressListener progressListener, String progressMessage) throws IOException {
        //copy stream
        byte[] buffer = new byte[1024];
        int len;
        long bytesDone = 0;
        long previousMessageBlock = 0;
        while((len = in.read(buffer)) != -1) {
            double progress = totalSize > 0 ? (double)bytesDone / (double)totalSize : 0.0;
            if(progress > 1.0) {
                assert false;
                progressListener.setMessage("Error " + bytesDone + "/" + totalSize);
            }
            if(progress > 0.99999999999999) progress = 0.99999999999999;  //so never hit 100% before ready to move onto next one
            if(progressMessage != null) {
                long messageBlock = bytesDone / 1000 / 1000;
                if(messageBlock > previousMessageBlock) {
                    progressListener.setMessage(String.format("%s %,d MB of %,d MB", progressMessage, messageBlock, totalSize / 1000 / 1000));
                    previousMessageBlock = messageBlock;
                }
            }
            if(progressListener.setProgress(progress)) {
                throw new IOException("Cancelled");
            }
            out.write(buffer, 0, len);
            bytesDone += len;
        }
    }

    public static void exportDocumentList(File targetFile, List<AnnotatedPluginDocument> documentsToExport, ProgressListener progressListener) throws IOException {
        exportDocuments(targetFile, null, documentsToExport, progressListener, new ImportConfiguration());
    }

    public static void exportDocumentsToStream(OutputStream targetStream, List<AnnotatedPluginDocument> documentsToExport, ProgressListener progressListener) throws IOException {
        exportDocuments(null, targetStream, documentsToExport, progressListener, new ImportConfiguration());
    }

    public static void exportDocumentsWithMapping(File targetFile, final List<AnnotatedPluginDocument> documentsToExport, ProgressListener progressListener, ImportResult importResult) throws IOException {
        ImportConfiguration importConfiguration = new ImportConfiguration();
        importConfiguration.setImportResult(importResult);
        if(importResult != null) {
            importConfiguration.setSaveDocuments(false);
        }
        exportDocuments(targetFile, null, documentsToExport, progressListener, importConfiguration);
    }

    public static void exportDocuments(final File targetFile, final OutputStream targetStream, final List<AnnotatedPluginDocument> documentsToExport, ProgressListener progressListener, ImportConfiguration importConfiguration) throws IOException {
        Utils.checkThread();

        AtomicInteger progressCount = new AtomicInteger(0);
        Map<URN, AnnotatedPluginDocument> annotatedPluginDocumentMap = new LinkedHashMap<URN, AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument document : documentsToExport) {
            annotatedPluginDocumentMap.put(document.getURN(), document);
        }
        if(importConfiguration.getMinimumVersion() == null) {
            Geneious.MajorVersion minimumVersion = getMinimumVersion(XMLSerializable.VersionSupportType.FormatLastChanged, annotatedPluginDocumentMap.keySet());
            if(minimumVersion.compareTo(Geneious.getMajorVersion()) > 0) {
                minimumVersion = Geneious.getMajorVersion();
            }
            importConfiguration.setSupportedVersions(minimumVersion, Geneious.getMajorVersion());
        }
        if(importConfiguration.getTargetVersion() != null) {     //Check that one of the selected documents wasn't only added in a future version
            Geneious.MajorVersion minimumVersion = getMinimumVersion(XMLSerializable.VersionSupportType.OldestVersionSerializableTo, annotatedPluginDocumentMap.keySet());
            if(minimumVersion.compareTo(importConfiguration.getTargetVersion()) > 0) {
                throw new IOException("Can't export to version " + importConfiguration.getTargetVersion() + " as at least one selected document is only supported in versions " + minimumVersion + " and later");
            }
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        ZipExportWriter zipExportWriter = null;
        try {
            ImportResult importResult = importConfiguration.importResult;

            if(targetFile == null) {
                zipExportWriter = new ZipExportWriter(importConfiguration.saveDocuments, null, targetStream, importConfiguration.getMinimumVersion(), importConfiguration.getTargetVersion());
            } else {
                zipExportWriter = new ZipExportWriter(importConfiguration.saveDocuments, targetFile, null, importConfiguration.getMinimumVersion(), importConfiguration.getTargetVersion());
            }
            final Map<URN, ImportedDocumentInfo> collectionNameMap = new LinkedHashMap<URN, ImportedDocumentInfo>(importConfiguration.getUrnMapping());
            if(importResult != null && importResult.getService() != null) {
                WritableDatabaseService source = importResult.getService();
                for (AnnotatedPluginDocument doc : documentsToExport) {
                    if(doc.getDatabase() instanceof WritableDatabaseService && ((WritableDatabaseService)doc.getDatabase()).getUniqueID().startsWith(source.getUniqueID())) {
                        WritableDatabaseService docFolder = (WritableDatabaseService) doc.getDatabase();
                        String path = docFolder.getUniqueID().substring(source.getUniqueID().length());
                        if(path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        collectionNameMap.put(doc.getURN(), new ImportedDocumentInfo(path, docFolder.isHidden(), docFolder.isHiddenPerUser()));
                    }
                }
            }
            try (DocumentLoader documentLoader = new DocumentLoader()) {
                compositeProgressListener.beginSubtask();
                writeDocuments(zipExportWriter, annotatedPluginDocumentMap.keySet(), annotatedPluginDocumentMap, collectionNameMap, documentLoader, progressCount, compositeProgressListener, importConfiguration, "export");
            }

            Set<NoteType> noteTypes = new LinkedHashSet<NoteType>();
            for (AnnotatedPluginDocument apd: documentsToExport) {
                noteTypes.addAll(getNoteTypes(apd));
            }

            writeFullDocument(zipExportWriter);
            writeNoteTypes(zipExportWriter, noteTypes);
            compositeProgressListener.beginSubtask();
            zipExportWriter.finishExport(compositeProgressListener);
            zipExportWriter = null;
        } finally {
            if (zipExportWriter != null) {
                zipExportWriter.closeQuietly();
            }
            progressListener.setProgress(1.0);
            if(progressListener.isCanceled()) {
                if(targetFile == null) {
                    try {
                        targetStream.close();
                    } catch(IOException e) {
                        ErrorLog.logError("Error trying to close output stream: " + e.getMessage());
                    }
                } else {
                    targetFile.delete();
                    assert !FileUtilities.exists(targetFile) : "Failed to delete half written file!";
                }
            }
        }
    }

    public static boolean importLegacyFile(final File xmlFile, boolean showDialog, boolean importInForeground) {
        Utils.checkThread();
        final WritableDatabaseService localDatabase = DatabaseServiceUtilities.getLocalDatabase();
        return importWithProgress(xmlFile, localDatabase, new ImportProgressOptions().setShowDialog(showDialog), importInForeground);
    }

    private static void importSpecialRepositories(Element element, boolean ignoreDuplicatesVal, SpecialRepositoryImportingListener listener) throws DatabaseServiceException {
        Utils.checkThread();
        WritableDatabaseService localDatabase = DatabaseServiceUtilities.getLocalDatabase();
        String databaseName = element.getName();
        for (Object child : element.getChildren()) {
            if (child instanceof Element) {
                Element childElement = (Element) child;
                if (databaseName.equals(annotationDefinitionsElement)) {
                    NoteType noteType = new NoteType();
                    try {
                        noteType.fromXML(childElement);
                    } catch (XMLSerializationException e) {
                        ErrorUtilities.reportError("Failed to load note type", e);
                        continue;
                    }
                    if(ignoreDuplicatesVal && NoteTypeStorage.getNoteTypeStorage().getNoteType(noteType.getCode()) != null) {
                        continue;
                    }
                    NoteTypeStorage.getNoteTypeStorage().setNoteType(noteType);
                } else if (databaseName.equals("documentsOnlyReferenced")) {
                    //nothing to import
                } else {
                    if ("agents".equals(databaseName)) {
                        listener.hasAgents = true;
                    }
                    WritableDatabaseService hiddenFolder = localDatabase.getHiddenFolder(databaseName, false);
                    String specialRepositoryName = childElement.getAttributeValue(specialRepositoryNameAttribute);
                    if (specialRepositoryName != null) {
                        childElement.removeAttribute(specialRepositoryNameAttribute);
                        hiddenFolder.addHiddenElement(specialRepositoryName, childElement, ProgressListener.EMPTY);
                    } else {
                        hiddenFolder.addHiddenElement(childElement, ProgressListener.EMPTY);
                    }
                }
            }
        }
    }

    private static WritableDatabaseService getImportFolder(WritableDatabaseService database, Element documentElement, ImportProgressOptions importOptions) throws DatabaseServiceException {
        String folderPath = documentElement.getAttributeValue("collection");
        String folderHiddenAttributeValue = documentElement.getAttributeValue("isCollectionHidden", "false");
        String hiddenPerUserAttributeValue = documentElement.getAttributeValue("isCollectionHiddenPerUser", "false");
        boolean isSubfolderHidden = Boolean.parseBoolean(folderHiddenAttributeValue);
        boolean isSubfolderHiddenForUser = Boolean.parseBoolean(hiddenPerUserAttributeValue);

        WritableDatabaseService toImportTo = database;
        if (toImportTo != null && folderPath != null && folderPath.length() > 0) {

            String[] pathParts = folderPath.split("/");
            if(importOptions.getImportFolderName() != null && pathParts.length > 0) {
                pathParts[0] = importOptions.getImportFolderName();
            }
            for (String pathPart: pathParts) {
                if (!pathPart.isEmpty()) {
                    if (isSubfolderHidden) {//hidden folder
                        toImportTo = toImportTo.getHiddenFolder(toLegalFileName(pathPart), isSubfolderHiddenForUser);
                    } else {
                        //not hidden
                        toImportTo = toImportTo.createChildFolder(toLegalFileName(pathPart));
                    }
                }
            }
        }
        return toImportTo;
    }

    /**
     * @param element The element to import
     * @param database The folder to import into
     * @param importCallback Callback mechanism to be used instead of a destination folder
     * @param importedDocuments If this is not null, the imported documents are added to this list
     * @param originalIdToOriginalElementMap Map of original Ids to original elements
     * @param urnMapping  Map from original Urn to new Urn
     * @param importResult  Records the URN changes of imported documents
     * @param referencedOnlyDocuments  List which receives the documents that were only referenced
     * @return true if document was imported
     * @throws DatabaseServiceException if a DatabaseServiceException occurs during import.
     */
    private static boolean importElement(Element element, final WritableDatabaseService database, DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> importedDocuments, Map<String, Element> originalIdToOriginalElementMap, BiMap<URN, URN> urnMapping, ImportResult importResult, List<AnnotatedPluginDocument> referencedOnlyDocuments, WritableDatabaseService specialDbToImportTo, FileDataResolver fileDataResolver, ProgressListener progressListener, SpecialRepositoryImportingListener specialRepositoryImportingListener, ImportProgressOptions importOptions) throws DatabaseServiceException {
        boolean wasImported = true;

        URN mappedUrn = null;
        {
            //gets the URN that the original URN is mapped to
            if (isImportableDocument(element)) {
                URN originalUrn = AnnotatedDocumentImplementation.updateCacheUrn(element, null);
                if (originalUrn != null) {
                    mappedUrn = urnMapping.get(originalUrn);
                }
            }
        }
        //must be called for every element (including non-documents)
        XMLSerializerImplementation.translateUrnsAssigningNewUrnsToUnknownUrns(element, urnMapping);

        if (element.getName().equals("originalDocument")) {
            String originalElementId = element.getAttributeValue("id");
            if (element.getChildren().size() > 0) {
                Object child = element.getChildren().get(0);
                if (child != null) {
                    originalIdToOriginalElementMap.put(originalElementId, (Element) child);
                }
            }
        } else {
            WritableDatabaseService toImportTo = getImportFolder(database, element, importOptions);
            Set<String> existingNames = new LinkedHashSet<String>();
            if(importOptions.showDialog){
                List<AnnotatedPluginDocument> annotatedPluginDocumentList = toImportTo.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for(AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocumentList){
                    existingNames.add(annotatedPluginDocument.getName());
                }
            }
            if (element.getName().equals("document")) {
                String originalIDRepositoryID = element.getAttributeValue(originalRepositoryIdAttribute);
                if (originalIDRepositoryID != null) {
                    //xml for original document
                    Element replacementOriginalElement = new Element("originalElement");
                    replacementOriginalElement.addContent((Element) originalIdToOriginalElementMap.get(originalIDRepositoryID).clone());
                    element.addContent(replacementOriginalElement);
                }
                AnnotatedPluginDocument document;
                try {
                    document = new AnnotatedDocumentImplementation();
                    document.fromXML(element);
                } catch (XMLSerializationException e) {
                    document = null;
                    wasImported = false;
                }

                if (document != null) {
                    URN importedUrn = document.getURN();
                    if (importCallback == null) {
                        if (importOptions.showDialog && toImportTo.containsDocumentAnywhereWithinDatabase(importedUrn)) {
                            Logs.info("already have document " + importedUrn + " , skipping it");
                            wasImported = true;
                        } else {
                            AnnotatedPluginDocument importedDocument = toImportTo.addDocumentCopy(document, ProgressListener.EMPTY);
                            if (importedDocuments != null) {
                                importedDocuments.add(importedDocument);
                            }
                        }
                    } else {
                        importCallback.addDocument(document);
                    }

                }
            } else if (isImportableDocument(element)) {

                String replaceRevisionString = element.getAttributeValue(replaceRevisionAttribute);
                int revisionToReplace = replaceRevisionString != null ? Integer.parseInt(replaceRevisionString) : -1;

                boolean referenceOnlyDocument = Boolean.valueOf(element.getAttributeValue(referenceOnlyAttribute, Boolean.toString(false)));
                boolean isFolderView = Boolean.valueOf(element.getAttributeValue(folderViewAttribute, Boolean.toString(false)));
                Element originalElement = element.getChild("originalElement");
                if(!importOptions.cancellable) {
                    resolveDataFiles(originalElement, fileDataResolver, null);
                }
                element.removeAttribute(originalRepositoryIdAttribute);
                List<Element> perUserAdditionalXml = extractAdditionalXml(element, true);
                List<Element> sharedAdditionalXml = extractAdditionalXml(element, false);
                AnnotatedPluginDocument newDocument = new AnnotatedDocumentImplementation();
                URN originalDocumentURN = AnnotatedDocumentImplementation.updateCacheUrn(element, database == null && mappedUrn != null ? mappedUrn : URN.generateUniqueLocalURN());
                try {
                    newDocument.fromXML(element);
                } catch (XMLSerializationException e) {
                    wasImported = false;
                }

                if (wasImported) {

                    for (URN excludedUrn : newDocument.getDescendantOperationRecords()) {
                        if (specialRepositoryImportingListener.referencedOnlyUrns.contains(excludedUrn)) {
                            //remove links to descendants which are only referenced
                            newDocument.removeDescendantOperationRecord(excludedUrn);
                        }
                    }

                    setAdditionalXml(newDocument, perUserAdditionalXml, true);
                    setAdditionalXml(newDocument, sharedAdditionalXml, false);

                    List<VersionedUrn> versionedUrns = new ArrayList<VersionedUrn>();
                    for(VersionedUrn versionedUrn : ((AnnotatedDocumentImplementation)newDocument).getReferencedUrnsWithRevision()) {
                        URN newUrn = XMLSerializerImplementation.translateUrnAssigningNewUrnsToUnknownUrns(versionedUrn.getUrn(), urnMapping);
                        versionedUrns.add(new VersionedUrn(newUrn, versionedUrn.getRevisionNumber()));
                    }
                    ((AnnotatedDocumentImplementation)newDocument).setReferencedDocuments(versionedUrns);

                    // a document whose name already exists in the folder is treated as reference only
                    if (importOptions.showDialog && existingNames.contains(newDocument.getName())) {
                        referenceOnlyDocument = true;
                    }
                    boolean hasDuplicate = referenceOnlyDocument && importCallback == null && specialDbToImportTo == null;
                    if(revisionToReplace >= 0) {
                        AnnotatedPluginDocument originalDocument = DocumentUtilities.getDocumentByURN(originalDocumentURN);
                        if(originalDocument != null) {
                            if(originalDocument.getRevisionNumber() == revisionToReplace && originalDocument.isInLocalRepository()) {
                                try {
                                    ((AnnotatedDocumentImplementation)originalDocument).copyFromRevision(newDocument);
                                    newDocument = originalDocument;
                                    hasDuplicate = true;
                                } catch (DocumentOperationException e) {
                                    throw new DatabaseServiceException(e, e.getMessage(), false);
                                }
                            } else {
                                mappedUrn = null;
                                Logs.warning("input document '" + newDocument.getName()  + "' changed while operation was in progress. And the operation made changes to the input document at the same time. Since the conflict can't be resolved, branching new copy of document.");
                            }
                        }
                    }

                    removeUnimportedOutputs(specialRepositoryImportingListener, newDocument);
                    renameIfDuplicate(importOptions, newDocument);
                    if(importCallback != null) {
                        List<AnnotatedPluginDocument> updatedDocs = new ArrayList<AnnotatedPluginDocument>();
                        for (URN reference: newDocument.getReferencedDocuments()) {
                            AnnotatedPluginDocument update = DocumentUtilities.getDocumentByURN(reference);
                            if(update != null) {
                                updatedDocs.add(update);
                            }
                         }
                        ((AnnotatedDocumentImplementation)newDocument).addPendingDocuments(updatedDocs);
                    }
                     

                    if (referenceOnlyDocument) {
                        if (importCallback == null) {
                            if (specialDbToImportTo == null) {
                                newDocument = DocumentUtilities.duplicateDocument(newDocument, false) ;
                                ((AnnotatedDocumentImplementation)newDocument).setDocumentUrn(mappedUrn);
                            }
                            if (!hasDuplicate) {
                                newDocument = specialDbToImportTo.addDocumentCopyWithProperties(newDocument, progressListener, null, mappedUrn);
                            }
                        }

                        // document is not in a folder here
                        if (importCallback != null || !hasDuplicate) {
                            referencedOnlyDocuments.add(newDocument);
                        }
                    } else {
                        if (importCallback == null) {
                            if(!hasDuplicate) {
                                if(isFolderView) {
                                    toImportTo.setFolderViewDocument(newDocument, progressListener);
                                } else {
                                    newDocument = toImportTo.addDocumentCopyWithProperties(newDocument, progressListener, null, mappedUrn);
                                }
                            }
                        } else {
                            importCallback.addDocument(newDocument);
                        }
                        if (importedDocuments != null && !isFolderView) {
                            importedDocuments.add(newDocument);
                        }
                    }

                    linkInputDocuments(specialRepositoryImportingListener, newDocument);
                    URN newDocUrn = newDocument.getURN();
                    if (!newDocUrn.equals(originalDocumentURN)) {
                        if(originalDocumentURN == null) {
                            Logs.warning("null originalURN. This should only happen on dodgy .geneious documents from GenomeQuest.");
                        } else {
                            urnMapping.put(originalDocumentURN, newDocUrn);
                            importResult.recordChange(originalDocumentURN, newDocUrn, newDocument.getRevisionNumber());
                        }

                    } else if (importResult.getChangeByNewUrn(newDocUrn) == null && urnMapping.containsValue(newDocUrn)) {
                        importResult.recordChange(urnMapping.inverse().get(newDocUrn), newDocUrn, newDocument.getRevisionNumber());
                    }
                }
            }
        }
        return wasImported;
    }
    private static void renameIfDuplicate(ImportProgressOptions importOptions, AnnotatedPluginDocument newDocument) {
        String uniqueName = makeUniqueName(newDocument.getName(), importOptions.ignoredNames);
        if(uniqueName != null) {
            newDocument.setName(uniqueName);
        }
    }

    public static String makeUniqueName(String oldName, Set<String> existingNames) {
        if(existingNames != null && existingNames.contains(oldName)) {
            int index = 2;
            String name = oldName + " Copy";
            while(existingNames.contains(name)) {
                if(index != 2) {
                    name = name.substring(0, name.lastIndexOf(' '));
                }
                name += " " + index++;
            }
            return name;
        }
        return null;
    }

    private static void removeUnimportedOutputs(SpecialRepositoryImportingListener specialRepositoryImportingListener, AnnotatedPluginDocument newDocument) {

        if (OperationRecordDocument.class.isAssignableFrom(newDocument.getDocumentClass())) {
            OperationRecordDocument operationRecordDocument = (OperationRecordDocument) newDocument.getDocumentOrCrash();
            for (URN excludedOutput : operationRecordDocument.getOutputDocuments()) {
                if (specialRepositoryImportingListener.excludedUrns.contains(excludedOutput)) {
                    operationRecordDocument.removeOutputDocument(excludedOutput);
                }
            }
        }
    }

    private static void linkInputDocuments(SpecialRepositoryImportingListener specialRepositoryImportingListener, AnnotatedPluginDocument newOperationRecord) {
        if (OperationRecordDocument.class.isAssignableFrom(newOperationRecord.getDocumentClass())) {
            {
                //Link the excluded input documents to the new operation record as descendant
                OperationRecordDocument operationRecordDocument = (OperationRecordDocument) newOperationRecord.getDocumentOrCrash();
                List<AnnotatedPluginDocument> changedParentAnnotatedPluginDocuments = new ArrayList<AnnotatedPluginDocument>();
                for (URN inputUrnOfOperation : operationRecordDocument.getInputDocuments()) {
                    if (specialRepositoryImportingListener.excludedUrns.contains(inputUrnOfOperation)) {
                        long startTime = Logs.start();
                        AnnotatedPluginDocument parentAnnotatedPluginDocument = DocumentUtilities.getDocumentByURN(inputUrnOfOperation);
                        if(parentAnnotatedPluginDocument != null) {
                            if (parentAnnotatedPluginDocument.isReadOnly()) {
                                continue;
                            }
                            parentAnnotatedPluginDocument.addDescendantOperationRecord(newOperationRecord.getURN());
                            changedParentAnnotatedPluginDocuments.add(parentAnnotatedPluginDocument);
                            Logs.duration(startTime, 50, "adding Descendant Link for " + newOperationRecord.getName() + " to Parent " + parentAnnotatedPluginDocument.getName() + " (URN=" + inputUrnOfOperation + ")");
                        }
                    }
                }

                AnnotatedDocumentImplementation.saveCollection(changedParentAnnotatedPluginDocuments, false, ProgressListener.EMPTY);
            }
        }
    }

    private static void setAdditionalXml(AnnotatedPluginDocument document, List<Element> additionalXml, boolean perUser) throws DatabaseServiceException {
        if(additionalXml == null) {
            return;
        }
        Map<String, ElementProvider> additionalXmlMap = new HashMap<String, ElementProvider>();
        for(Element providerElement : additionalXml) {
            String key = providerElement.getAttributeValue(additionalXmlKeyAttribute);
            providerElement.removeAttribute(additionalXmlKeyAttribute);
            InMemoryElementProvider provider = new InMemoryElementProvider(providerElement);
            additionalXmlMap.put(key, provider);
        }
        try {
            ((AnnotatedDocumentImplementation)document).setAdditionalXml(additionalXmlMap, perUser, ProgressListener.EMPTY);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Couldn't save additional xml for document " + document.getName() + ", " + document.getURN(), false);
        }
    }

    private static List<Element> extractAdditionalXml(Element documentElement, boolean perUser) {
        List<Element> xmls = documentElement.getChildren(additionalXmlElement);
        assert(xmls.size() <= 2); //at most one perUser and one shared element
        for(Element xml : xmls) {
            boolean elementPerUser = Boolean.valueOf(xml.getAttributeValue(perUserAttribute));
            if(elementPerUser == perUser) {
                documentElement.removeContent(xml);
                return xml.getChildren();
            }
        }
        return null;
    }

    private static boolean isSpecialRepositoryElement(Element element) {
        return element.getName().equals(specialRepositoriesElement) || element.getName().equals(annotationDefinitionsElement);
    }

    /**
     * @param fileDataNames If null, the files will not be extracted
     * @throws org.jdom.JDOMException if the file could not be parsed
     * @throws com.nordedex.iseek.application.LocalDatabaseExporterImporter.ImportAbortedException if the import is cancelled
     */
    private static void parseFile(File file, ElementListener listener, List<String> pathPatternsToTrigger, ProgressListener progressListener, Map<String, String> fileDataNames) throws JDOMException, ImportAbortedException, DatabaseServiceException {
        InputStream in = null;
        ZipFile zipFile = null;
        Reader reader = null;
        long totalSize = -1;
        try {
            if (isZipFile(file)) {
                zipFile = new ZipFile(file);
                Enumeration entries = zipFile.entries();
                ZipEntry entry = (ZipEntry) entries.nextElement();
                totalSize = entry.getSize();
                InputStream compressedDataStream = zipFile.getInputStream(entry);
                if(fileDataNames != null) {
                    int dataFileCount = zipFile.size() - 1;
                    if(dataFileCount > 0) {
                        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
                        compositeProgress.beginSubtask();
                        CompositeProgressListener extractionProgress = new CompositeProgressListener(compositeProgress, dataFileCount);
                        int entryNumber = 0;
                        while(entries.hasMoreElements()) {
                            if(extractionProgress.isCanceled()) {
                                throw new ImportAbortedException();
                            }
                            ZipEntry fileEntry = (ZipEntry) entries.nextElement();
                            File tempFile = FileUtilities.createTempFile("importFileData", ".tmp", true);
                            try (InputStream fs = zipFile.getInputStream(fileEntry); FileOutputStream fileStream = new FileOutputStream(tempFile)) {
                                extractionProgress.beginSubtask(String.format("data file %,d of %,d", ++entryNumber, dataFileCount));

                                copyWithProgress(fs, fileStream, fileEntry.getSize(), extractionProgress, "Unzipped");
                            }
                            fileDataNames.put(fileEntry.getName(), tempFile.getPath());
                        }
                        extractionProgress.setMessage("");
                        compositeProgress.beginSubtask();
                        progressListener = compositeProgress; //the rest of the progress is used for parsing the document
                    }
                }
                in = new BufferedInputStream(new ProgressInputStream(progressListener, compressedDataStream, totalSize));
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } else if(CompressionUtilities.hasGzipFileHeader(file)) {
                in = new BufferedInputStream(new ProgressInputStream(progressListener, file));
                GZIPInputStream gzipStream = new GZIPInputStream(in, 4096);
                reader = new BufferedReader(new InputStreamReader(gzipStream, "UTF-8"));
            } else {
                in = new BufferedInputStream(new ProgressInputStream(progressListener, file));
                totalSize = file.length();
            }

            final AtomicReference<JDOMException> abortException = new AtomicReference<JDOMException>();
            SAXHandler saxHandler = new FilteredSaxHandler(pathPatternsToTrigger, new FilteredSaxHandler.ElementHandler() {
                public void handleElement(Element element) {
                    if (abortException.get() != null) {
                        return; // the file is refused: what follows must not reach the database
                    }
                    try {
                        listener.elementMatched("", element);
                    } catch (JDOMException e) {
                        abortException.set(e);
                    }
                }
            }, totalSize);
            FastSaxBuilder builder = new FastSaxBuilder() {
                protected SAXHandler createContentHandler() {
                    return saxHandler;
                }
            };
            long startTime = Logs.start();
            if(reader != null) {
                builder.build(reader, totalSize);
            } else {
                builder.build(in, totalSize);
            }
            Logs.duration(startTime, totalSize / 20, "building the document. Size=" + totalSize);
            if(abortException.get() != null) {
                throw abortException.get();
            }

        } catch (IOException e) {
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            }
            throw new JDOMException(e.getMessage(), e);
        } catch (JDOMException e) {
            if (e instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException) e).getUnderlyingException();
            }
            throw e;
        } catch (ImportAbortedException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException) e).getUnderlyingException();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    //not much we can do about this
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //not much we can do about this
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //not much we can do about this
                }
            }
        }
    }

    private static boolean hasZipHeader(String fileHeader) {
        return fileHeader.startsWith("PK\u0003\u0004");
    }

    private static boolean isZipFile(File file) {
        return hasZipHeader(readFileHeader(file));
    }

    private static String readFileHeader(File file) {
        Reader fr = null;
        try {
            fr = new FileReader(file);
            char[] cbuf = new char[512];
            int numRead = fr.read(cbuf, 0, cbuf.length);
            if (numRead == -1) {
                return "";     //end of file reached
            } else {
                return new String(cbuf, 0, numRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            GeneralUtilities.attemptClose(fr);
        }
    }

    private static boolean isImportableDocument(Element documentElement) {
        String elementName = documentElement.getName();
        if(fullDocumentElement.equals(elementName)) {

            return documentElement.getAttributeValue("geneiousVersionMinimum") == null;
        }

        if(geneiousDocumentElement.equals(elementName)) {
            String minimumVersionString = documentElement.getAttributeValue("geneiousVersionMinimum");
            Geneious.MajorVersion minimumVersion = Geneious.MajorVersion.forVersion(minimumVersionString);

            Geneious.MajorVersion maxVersion = Geneious.MajorVersion.forVersion(documentElement.getAttributeValue(maxExclusiveVersionAttribute));
            if(minimumVersion == null && minimumVersionString != null && minimumVersionString.length() > 0) {
               return false;
            } else if(minimumVersion != null && Geneious.getMajorVersion().compareTo(minimumVersion) < 0) {
               return false;
            } else if(maxVersion != null && Geneious.getMajorVersion().compareTo(maxVersion) >= 0) {
               return false;
            } else {
               return true;
            }
        }
        return false;
    }

    private static class DocumentElementImporter implements ElementListener {
        int failureCount = 0;
        DatabaseServiceException firstError = null;
        final WritableDatabaseService service;
        private SpecialRepositoryImportingListener specialListener;
        final DocumentFileImporter.ImportCallback callback;
        final List<List<AnnotatedPluginDocument>> listOfImportedDocumentLists;
        final Map<String, Element> originalIdToOriginalElementMap;
        final List<AnnotatedPluginDocument> newSpecialDatabasesDocuments = new ArrayList<AnnotatedPluginDocument>();
        final BiMap<URN, URN> urnsToReplace;
        private CompositeProgressListener progressListener;
        final Map<String, String> currentDataFileNameMap = new LinkedHashMap<String, String>();
        final ImportResult importResult;
        private List<URN> documentOrder = new ArrayList<URN>();
        private ImportProgressOptions importOptions;
        private List<AnnotatedPluginDocument> currentImportedDocuments = null;
        private final FileDataResolver fileDataResolver = new FileDataResolver() {
            @Override
            public String resolve(String s) {
                if (importOptions.cancellable) {
                    return s;
                }
                return currentDataFileNameMap.get(s);
            }
        };

        private WritableDatabaseService specialDatabaseToImportTo;

        DocumentElementImporter(final WritableDatabaseService service, final DocumentFileImporter.ImportCallback callback, final List<List<AnnotatedPluginDocument>> listOfImportedDocumentLists, final Map<String, Element> originalIdToOriginalElementMap, BiMap<URN, URN> urnsToReplace, int documentCount, ProgressListener progressListener, SpecialRepositoryImportingListener specialListener, ImportProgressOptions importOptions) throws DatabaseServiceException {
            this.importOptions = importOptions;
            this.service = service;
            this.specialListener = specialListener;
            importResult = ImportResult.success(service, true);
            this.callback = callback;
            this.listOfImportedDocumentLists = listOfImportedDocumentLists;
            this.originalIdToOriginalElementMap = originalIdToOriginalElementMap;
            this.urnsToReplace = urnsToReplace;
            this.progressListener = new CompositeProgressListener(progressListener, documentCount);
            if(service != null && service.supportsReferencesBetweenDocuments()) {
                specialDatabaseToImportTo = service.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        public void elementMatched(String elementPath, Element documentElement) throws JDOMException {
            detachFromParent(documentElement);
            ProgressListener documentListener = ProgressListener.EMPTY;
            if(documentElement.getName().equals(documentOrderElement)) {
                recordDocumentOrder(documentElement);
            }
            if(isImportableDocument(documentElement)) {
                progressListener.beginSubtask();
                documentListener = progressListener;
                Attribute versionAttribute = documentElement.getAttribute("version");
                String version = versionAttribute.getValue();
                if(VersionComparator.compare(version, AnnotatedDocumentImplementation.getVersionString()) > 0) {
                    Dialogs.showMessageDialog("You are importing a file from a newer version of Geneious.\nSome features may not function correctly.\n\nGeneious's document version: " + AnnotatedDocumentImplementation.getVersionString() + "\nThis document's document version: " + version);
                }
            }
            try {
                if (currentImportedDocuments == null) {
                    throw new IllegalStateException("Calling code forgot to call nextFile()");
                }
                importElement(documentElement, service, callback, currentImportedDocuments, originalIdToOriginalElementMap, urnsToReplace, importResult, newSpecialDatabasesDocuments, specialDatabaseToImportTo, fileDataResolver, documentListener, specialListener, importOptions);
            } catch (DatabaseServiceException exception) {
                if (service == null || !service.hasShutdownOrStartedShuttingDown()) {
                    exception.printStackTrace();
                }
                failureCount++;
                if (firstError == null) {
                    firstError = exception;
                }
            }
        }

        private void recordDocumentOrder(Element docOrderElement) {
            List<Element> children = docOrderElement.getChildren();
            for (Element child : children) {
                try {
                    documentOrder.add(URN.fromXML(child));
                } catch (MalformedURNException ex) {
                    // malformed entries are skipped
                }
            }
        }

        public int getFailureCount() {
            return failureCount;
        }

        public DatabaseServiceException getFirstError() {
            return firstError;
        }

        public void removeReferencedOnlyDocuments() throws DatabaseServiceException {
            if (callback == null && specialDatabaseToImportTo != null) {
                specialDatabaseToImportTo.removeDocuments(newSpecialDatabasesDocuments, ProgressListener.EMPTY);
            }
        }

        public void startNextFile() {
            currentImportedDocuments = new ArrayList<AnnotatedPluginDocument>();
            listOfImportedDocumentLists.add(currentImportedDocuments);
        }

        public void sortCurrentDocuments() {
            if(documentOrder.isEmpty()) {
                return;
            }
            final Map<URN, Integer> positions = new HashMap<URN, Integer>();
            for (int i = 0; i < documentOrder.size(); i++) {
                URN original = documentOrder.get(i);
                positions.put(original, i);
                URN mapped = urnsToReplace.get(original);
                if(mapped != null) {
                    positions.put(mapped, i);
                }
            }
            listOfImportedDocumentLists.get(listOfImportedDocumentLists.size() - 1).sort(Comparator.comparingInt((AnnotatedPluginDocument doc) -> {
                Integer position = positions.get(doc.getURN());
                return position != null ? position : -1;
            }));
            documentOrder.clear();
        }
    }

    /**
     * @param files  The files to import
     * @param service The service to import into. May be null if callback non-null.
     * @param importCallback import Callback. May be null if service non-null.
     * @param listOfImportedDocumentLists receives a list of the imported documents for each file
     * @param documentCount number of steps for the progress
     * @param importOptions The import options
     * @return The import result.
     */
    private static ImportResult importFiles(List<File> files, WritableDatabaseService service, DocumentFileImporter.ImportCallback importCallback, List<List<AnnotatedPluginDocument>> listOfImportedDocumentLists,
                                            ProgressListener progressRoot, int documentCount, Map<File, Map<URN, URN>> urnsToReplaceByFile, SpecialRepositoryImportingListener specialRepositoryImportingListener, ImportProgressOptions importOptions)
    {
        Map<String, Element> originalIdToOriginalElementMap = new LinkedHashMap<>();
        BiMap<URN, URN> urnsToReplace = HashBiMap.create();  //the documents that have been imported

        CompositeProgressListener parsingProgress = CompositeProgressListener.forFiles(progressRoot, files);
        ProgressListener importProgress = new CancelableProgressListener(progressRoot); // imports run while parsing; the parsed bytes show the progress
        String message = null;
        Exception failureException = null;

        DocumentElementImporter importer = null;
        try {
            importer = new DocumentElementImporter(service, importCallback, listOfImportedDocumentLists, originalIdToOriginalElementMap, urnsToReplace, documentCount, importProgress, specialRepositoryImportingListener, importOptions);
            //read all files
            for (File file : files) {
                parsingProgress.beginSubtask();
                importer.startNextFile();
                urnsToReplace.clear();
                urnsToReplace.putAll(urnsToReplaceByFile.get(file));
                try {
                    long startTime = Logs.start();
                    parseFile(file, importer, Arrays.asList(allElementsPathPattern, versionsElement, documentOrderElement), parsingProgress, importOptions.cancellable ?  null : importer.currentDataFileNameMap);
                    Logs.duration(startTime, 1000, "parsing file " + file.getName() + " (out of " + files.size() + " files)");
                } catch (ImportAbortedException e) {
                    return ImportResult.nothingImported();
                } catch (JDOMException exception) {
                    if (exception.getCause() instanceof ImportAbortedException) {
                        return ImportResult.failure(exception.getMessage(), null);
                    }
                    if (service != null && service.hasShutdownOrStartedShuttingDown()) {
                        continue;
                    }
                    exception.printStackTrace();
                    message = "Failed to import from " + file.getName();
                    failureException = exception;
                } finally {
                    //record the URN mappings of this file that the import result doesn't have yet
                    for(Map.Entry<URN, URN> urnMapEntry : urnsToReplace.entrySet()) {
                        if(importer.importResult.getChangeByOriginalUrn(urnMapEntry.getKey()) == null && !urnMapEntry.getValue().equals(urnMapEntry.getKey())) {
                            importer.importResult.recordChange(urnMapEntry.getKey(), urnMapEntry.getValue(), 0);
                        }
                    }
                    importer.sortCurrentDocuments();
                    importer.removeReferencedOnlyDocuments();
                }
            }

            //report errors
            int failCount = importer.getFailureCount();
            DatabaseServiceException firstError = importer.getFirstError();
            if (failCount > 0) {
                message = "Failed to import " + failCount + " document" + (failCount == 1 ? "" : "s") + " to database.\nReason: " + firstError.getMessage();
                failureException = firstError;
            }
        } catch (DatabaseServiceException e) {
            message = "Failed to import\nReason: " + e.getMessage();
            failureException = e;
        }
        if (progressRoot.isCanceled()) {
            return ImportResult.nothingImported();
        }
        if(message != null) {
            if(service != null && service.hasShutdownOrStartedShuttingDown()) {
                return ImportResult.nothingImported();
            }
            return ImportResult.failure(message, failureException);
        }
        return importer.importResult;
    }

    private static class RepositoryJDOMException extends JDOMException {
        DatabaseServiceException underlyingException;

        DatabaseServiceException getUnderlyingException() {
            return underlyingException;
        }

        RepositoryJDOMException(DatabaseServiceException underlyingException) {
            super(underlyingException.getMessage(), underlyingException);
            this.underlyingException = underlyingException;
        }
    }

    private static void detachFromParent(Element child) {
        assert child.getParentElement() == null;
        if(child.getParentElement() != null) {
            child.getParentElement().removeChild(child.getName(), child.getNamespace());
        }
    }

    static class SpecialRepositoryImportingListener implements ElementListener {
        private int importedCount = 0;
        private final WritableDatabaseService service;
        private Set<URN> excludedUrns = new LinkedHashSet<URN>();
        private Set<URN> referencedOnlyUrns = new LinkedHashSet<URN>();
        private Map<URN, URN> urnMap;
        ImportProgressOptions importOptions;
        private boolean keepUrns;
        boolean hasAgents = false;

        public SpecialRepositoryImportingListener(final WritableDatabaseService databaseToImportTo, ImportProgressOptions importerOptions, boolean keepUrns) {
            this.service = databaseToImportTo;
            this.importOptions = importerOptions;
            this.keepUrns = keepUrns;
        }

        static class UserCancelledRuntimeException extends RuntimeException {

        }

        public void elementMatched(String elementPath, Element documentElement) throws JDOMException {
            if(versionsElement.equals(documentElement.getName())) {
                checkVersionCompatibility(documentElement);
                return;
            }
            detachFromParent(documentElement);

            if(documentElement.getName().equals(excludedDocumentElement)) {
                URN excludedUrn = null;
                try {
                    excludedUrn = URN.fromXML(documentElement);
                } catch (MalformedURNException e) {
                    throw new RuntimeException(e);
                }
                boolean isOriginalInputDocument = "true".equals(documentElement.getAttributeValue(LocalDatabaseExporterImporter.originalInputDocumentAttribute));
                excludedUrns.add(excludedUrn);
                URN newMappedUrn = null;
                if(isOriginalInputDocument) {
                    if(isInDatabase(excludedUrn)) { //the document already exists in the destination database, so it keeps its URN
                        newMappedUrn = excludedUrn;
                    } else {
                        newMappedUrn = UrnAccessor.generateExcludedDuringImportUrn();
                    }
                } else {
                    if(importOptions.closeWhenDone) {
                        newMappedUrn = service.createUrnForDocumentSoonToBeAdded();
                    } else {
                        referencedOnlyUrns.add(excludedUrn); //remember which urns are only referenced
                    }
                }

                if(newMappedUrn != null) {
                    urnMap.put(excludedUrn, newMappedUrn);
                }
            } else if(isSpecialRepositoryElement(documentElement)) {
                try {
                    if (documentElement.getName().equals(annotationDefinitionsElement)) {
                        importSpecialRepositories(documentElement, importOptions.showDialog, this);
                    } else {
                        for (Element child : (List<Element>) documentElement.getChildren()) {
                            importSpecialRepositories(child, importOptions.showDialog, this);
                        }
                    }
                } catch(DatabaseServiceException ex) {
                    throw new RepositoryJDOMException(new DatabaseServiceException(ex, "failed to import database.\n" + ex.getMessage(), false));
                }
            } else if (isImportableDocument(documentElement)) {
                importedCount++;
                try {
                    getImportFolder(service, documentElement, importOptions);
                } catch(DatabaseServiceException ex) {
                    throw new RepositoryJDOMException(new DatabaseServiceException(ex, "failed to import database.\n" + ex.getMessage(), false));
                }
                URN oldUrn = AnnotatedDocumentImplementation.updateCacheUrn(documentElement, null);
                URN newUrn;
                if(keepUrns || (documentElement.getAttributeValue("replaceRevisionNumber") != null && isInDatabase(oldUrn))) {
                    newUrn = oldUrn;
                } else if(service == null) {
                    newUrn = URN.generateUniqueLocalURN();
                } else {
                    newUrn = service.createUrnForDocumentSoonToBeAdded();
                }
                urnMap.put(oldUrn, newUrn);
            } else if("folder".equals(documentElement.getName())) {
                importFolderElement(documentElement);
            }
        }

        private boolean isInDatabase(URN urn) throws RepositoryJDOMException {
            try {
                return service != null && service.containsDocumentAnywhereWithinDatabase(urn);
            } catch(DatabaseServiceException ex) {
                throw new RepositoryJDOMException(new DatabaseServiceException(ex, "failed to import database.\n" + ex.getMessage(), false));
            }
        }

        private void importFolderElement(Element documentElement) throws JDOMException {
            String path = documentElement.getAttributeValue("name");
            if(service == null) {
                return;
            }
            String[] pathParts = path.split("/");
            resolveFolderPath(pathParts);
            WritableDatabaseService toImportTo = service;
            try {
                for (String pathPart: pathParts) {
                    if (!pathPart.isEmpty()) {
                        toImportTo = toImportTo.createChildFolder(toLegalFileName(pathPart));
                    }
                }
                for (Element element : (List<Element>) documentElement.getChildren("hiddenElement") ) {
                    String name = element.getAttributeValue("name");
                    Element content = (Element) element.getChildren().get(0);
                    toImportTo.addHiddenElement(name, content, ProgressListener.EMPTY);
                }
                toImportTo.getColor(true);
            } catch (DatabaseServiceException ex) {
                throw new RepositoryJDOMException(new DatabaseServiceException(ex, "failed to import database.\n" + ex.getMessage(), false));
            }
        }

        private void resolveFolderPath(String[] pathParts) throws JDOMException {
            if(pathParts.length == 1 && !pathParts[0].isEmpty()) {
                String match = toLegalFileName(pathParts[0]);
                WritableDatabaseService existing;
                if(importOptions.showResults || importOptions.showDialog || Geneious.isHeadless() || TestGeneious.isRunningTest()) { //Old behaviour
                    existing = null;    //Just import into the folder - merge conflicts
                } else {    //Prompt the user when a folder exists with the name they are importing
                    while((existing = service.getChildService(match)) != null) {
                        String result = askFolderConflict(existing, service);
                        if(result == null) {
                            break;  //Import to existing folder
                        } else if(result.isEmpty()) {
                            continue;   //Invalid name, prompt again
                        } else {    //Select a new name (if cancelled, a UserCancelledRuntimeException is thrown)
                            match = result;
                        }
                    }
                    assert importOptions.getImportFolderName() == null;
                    importOptions.setImportFolderName(toLegalFileName(match));
                }
            }
            if(importOptions.getImportFolderName() != null && pathParts.length > 0) {
                pathParts[0] = importOptions.getImportFolderName();
            }
        }

        public void setUrnMap(Map<URN, URN> urnMap) {
            this.urnMap = urnMap;
        }
    }

    /**
     * @return The new folder name, or null to select the one from {@code existing}
     * @throws SpecialRepositoryImportingListener.UserCancelledRuntimeException if the user cancels
     */
    @Nullable
    private static String askFolderConflict(WritableDatabaseService existing, WritableDatabaseService parent) {
        String existingName = existing.getFolderName();
        Options options = new Options(LocalDatabaseExporterImporter.class);
        options.addLabel("<html>The folder named <b>" + existingName + "</b> already exists</html>");
        Options.OptionValue choiceExisting = new Options.OptionValue("choiceUse", "Import into existing folder \"" + existingName + "\"");
        Options.OptionValue choiceNew = new Options.OptionValue("choiceNew", "Create New Folder:");
        Options.RadioOption radioOption = options.addRadioOption("choices", "",
                new Options.OptionValue[]{choiceExisting, choiceNew}, choiceNew, Options.Alignment.VERTICAL_ALIGN
        );
        Options.StringOption newName = options.addStringOption("newName", "", com.nordedex.core.services.DatabaseServiceUtilities.findUniqueFolderName(existing, parent, null));
        radioOption.addDependent(choiceNew, newName, true);
        radioOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        AtomicBoolean cancelled = new AtomicBoolean();
        ThreadUtilities.invokeNowOrWait(() -> {
            boolean confirmed = Dialogs.showOptionsDialog(options, "Folder already exists", false);
            cancelled.set(!confirmed);
        });
        if(cancelled.get()) {
            throw new SpecialRepositoryImportingListener.UserCancelledRuntimeException();
        }
        if(radioOption.getValue() == choiceExisting) {
            return null;
        }
        return newName.getValue().trim();
    }

    private static String toLegalFileName(String folderName) {
        return FileUtilities.getLegalFileName(folderName, "_");
    }

    /**
     *
     * @param file The Geneious zip file.
     * @param serviceToImportTo The database to import into.  May be null if using a callback, which will take precedence
     * if it is not null.
     * @param callback You can restrict the documents that are added to the database by passing a callback.
     * @param importedDocumentsToAddTo This should be an editable list. If passed, each top level document added
     * to the database is registered with this list.
     * @param options The import options
     * @param progressListener The progress bar.
     * @return true if successful.
     */
    public static synchronized boolean importFile(final File file, final WritableDatabaseService serviceToImportTo, final DocumentFileImporter.ImportCallback callback, final @Nullable List<AnnotatedPluginDocument> importedDocumentsToAddTo, final ImportProgressOptions options, final ProgressListener progressListener) {
        ImportResult importResult = importFileCore(file, serviceToImportTo, callback, importedDocumentsToAddTo, options, progressListener, false, false);
        if(importResult.isSuccess()) {
            return true;
        } else {
            importResult.reportFailure();
            return false;
        }
    }

    public static synchronized ImportResult importFileWithOptions(final File file, final WritableDatabaseService serviceToImportTo, final DocumentFileImporter.ImportCallback callback, final List<AnnotatedPluginDocument> importedDocumentsToAddTo, boolean showDialog, final ProgressListener progressListener, boolean keepUrns) {
        ImportProgressOptions options = new ImportProgressOptions();
        options.setShowDialog(showDialog);
        options.setCloseWhenDone(true);
        return importFileCore(file, serviceToImportTo, callback, importedDocumentsToAddTo, options, progressListener, keepUrns, false);
    }

    public static synchronized ImportResult importFileCore(final File file, @Nullable WritableDatabaseService serviceToImportTo, final DocumentFileImporter.ImportCallback callback, final List<AnnotatedPluginDocument> importedDocumentsToAddTo, final ImportProgressOptions options, final ProgressListener progressAggregator, boolean keepUrns, boolean forceDirect) {
        Utils.checkThread();

        Map<String, Throwable> throwablesByFile = new LinkedHashMap<String, Throwable>();

        if(callback != null && serviceToImportTo != null) {
            serviceToImportTo = null;
        }

        if (callback != null && options.showDialog) {
           throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if(serviceToImportTo == null && callback == null) {
            serviceToImportTo = DatabaseServiceUtilities.getLocalDatabase();
        }
        if (serviceToImportTo != null && supportsBatchImport(serviceToImportTo) && !options.closeWhenDone && !keepUrns && !forceDirect) {
            return importIntoTempFolder(file, serviceToImportTo, callback, importedDocumentsToAddTo, options, progressAggregator, keepUrns);
        }

        CompositeProgressListener multiProgress = new CompositeProgressListener(progressAggregator, 0.2, 0.8);

        multiProgress.setMessage(options.dialogTitle);
        List<File> files = Collections.singletonList(file);

        CompositeProgressListener progressForScanningXml = CompositeProgressListener.forFiles(multiProgress, files);
        SpecialRepositoryImportingListener specialRepositoryImportingListener = new SpecialRepositoryImportingListener(serviceToImportTo, options, keepUrns);

        Map<File, Map<URN, URN>> urnsToReplaceByFile = new HashMap<File, Map<URN, URN>>();

        for (File xmlFile : files) {
            Map<URN, URN> urnMap = new HashMap<URN, URN>();
            specialRepositoryImportingListener.setUrnMap(urnMap);
            if(urnsToReplaceByFile.containsKey(xmlFile)) {
                throw new RuntimeException(xmlFile + " occurs multiple times in the list of files to import: " + files);
            }
            urnsToReplaceByFile.put(xmlFile, urnMap);
            try {
                parseFile(xmlFile, specialRepositoryImportingListener, Arrays.asList(allElementsPathPattern, "folder", versionsElement), progressForScanningXml, null);

                if (progressForScanningXml.hasNextSubtask()) {
                    progressForScanningXml.beginNextSubtask();
                }
            } catch (ImportAbortedException e) {

                return ImportResult.nothingImported();
            } catch (SpecialRepositoryImportingListener.UserCancelledRuntimeException e) {
                return ImportResult.nothingImported();
            } catch (JDOMException exception) {
                if (exception.getCause() instanceof ImportAbortedException) {
                    return ImportResult.failure(exception.getMessage(), null);
                }
                if ((serviceToImportTo == null || !serviceToImportTo.hasShutdownOrStartedShuttingDown()) && !Geneious.isCommandLine()) {
                    exception.printStackTrace();
                }
                if(exception.getMessage() != null && exception.getMessage().toLowerCase().contains("out of memory")) {
                    return ImportResult.failure(exception.getMessage() + "\n\n" + ErrorUtilities.OUT_OF_MEMORY_ADVICE, null);
                }
                throwablesByFile.put(xmlFile.getName(), exception);
            } catch (DatabaseServiceException error) {
                return ImportResult.failure("Failed to import " + xmlFile.getName() + " due to a problem saving it in Geneious:", error);
            }
        }

        progressForScanningXml.setComplete();

        //scanning for documents is done, we know whether it can be imported into this version of Geneious

        int totalNumber = specialRepositoryImportingListener.importedCount;

        if(!throwablesByFile.isEmpty()) {
            Set<String> invalidFiles = throwablesByFile.keySet();
            String message = StringUtilities.join(", ", invalidFiles) + (throwablesByFile.size() > 1 ? " are not valid Geneious files" : " is not a valid Geneious file");
            boolean possibleZip = false;
            for(String s : invalidFiles) {
                if(s.endsWith(".zip")) {
                    possibleZip = true;
                    break;
                }
            }
            if(possibleZip) {
                message += "\n\nTry unzipping the file(s) before importing.";
            }
            return ImportResult.failure(message, (Exception)throwablesByFile.get(invalidFiles.iterator().next()));
        }

        //import documents into database
        multiProgress.beginNextSubtask(options.dialogTitle);
        List<List<AnnotatedPluginDocument>> listOfImportedDocumentLists = new ArrayList<List<AnnotatedPluginDocument>>();

        if(!FolderDocumentLimits.continueCancelIfNumberOfDocumentsOverFolderLimit(totalNumber - specialRepositoryImportingListener.excludedUrns.size())) {
            multiProgress.setComplete();
            return ImportResult.nothingImported();
        } else {
            ImportResult importResult = importFiles(files, serviceToImportTo, callback, listOfImportedDocumentLists, multiProgress, totalNumber, urnsToReplaceByFile, specialRepositoryImportingListener, options);
            if(importedDocumentsToAddTo != null) {
                for(List<AnnotatedPluginDocument> list : listOfImportedDocumentLists) {
                    importedDocumentsToAddTo.addAll(list);
                }
            }

            if (specialRepositoryImportingListener.hasAgents) {
                AgentRegistry.loadAgents();
            }

            if (multiProgress.setComplete()) {
                return ImportResult.nothingImported();
            }
            return importResult;
        }
    }

    /**
     * Imports the file into a temporary folder of the primary database first and then copies the
     * imported documents to the destination.
     * @return result
     */
    private static ImportResult importIntoTempFolder(File file, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> importedDocumentsToAddTo, ImportProgressOptions options, final ProgressListener progressAggregator, boolean keepUrns) {
        try {
            WritableDatabaseService primaryDatabase = DatabaseServiceUtilities.getPrimaryDatabase();
            if(primaryDatabase == null) {
                throw new IllegalStateException("Local database doesn't exist");
            }
            Logs.info("primary db=" + primaryDatabase.getUniqueID());
            String tempName = "Hidden Import Temp Folder 730458435";
            if(primaryDatabase.getChildService(tempName) != null) {
                primaryDatabase.removeChildFolder(tempName);
            }
            WritableDatabaseService tempFolder = primaryDatabase.createChildFolder(tempName);

            ArrayList<AnnotatedPluginDocument> importedDocs = new ArrayList<>();
            CompositeProgressListener progressSplitter = new CompositeProgressListener(progressAggregator, 10.0, 80.0, 10.0);

            progressSplitter.beginSubtask();
            ImportResult result = importFileCore(file, tempFolder, callback, importedDocs, options, progressSplitter, keepUrns, false);

            if(progressSplitter.isCanceled()) {
                return ImportResult.nothingImported();
            }
            if(!result.isSuccess()) {
                return ImportResult.failure(result.getFailureMessage(), result.getFailureCause());
            }

            progressSplitter.beginSubtask();

            WritableDatabaseService toImportTo;
            if(options.showResults || Geneious.isHeadless()) {
                toImportTo = destination; //Old behaviour
            } else {    //When importing from a different database, ensure that we won't merge folders
                try {
                    toImportTo = chooseImportTarget(tempFolder, destination, options);
                } catch(SpecialRepositoryImportingListener.UserCancelledRuntimeException e) {
                    return ImportResult.nothingImported();
                }
            }

            List<AnnotatedPluginDocument> committedDocs = DocumentCopier.copyDocumentsBetweenServices(tempFolder, toImportTo, false, options.showDialog, progressSplitter);

            progressSplitter.beginSubtask();
            if(progressSplitter.isCanceled()) {
                return ImportResult.nothingImported();
            }

            if(importedDocumentsToAddTo != null) {
                importedDocumentsToAddTo.addAll(committedDocs);
            }
            tempFolder.removeDocuments(importedDocs, progressSplitter);
            if(progressSplitter.isCanceled()) {
                return ImportResult.nothingImported();
            }

        } catch (DatabaseServiceException e) {
            if(progressAggregator.isCanceled()) {
                return ImportResult.nothingImported();
            }
            return ImportResult.failure("Failed to import " + file.getName() + " due to a problem saving it in Geneious:", e);
        }
        return ImportResult.success(destination, false);
    }

    /**
     * Chooses the folder to import into so that folders of the source aren't merged with existing folders
     * of the destination.
     * @param toCopy The source to copy documents from
     * @param destination The destination
     * @param options Import options
     * @return The service that should be imported to, prompting the user for a new import folder name if necessary
     */
    public static WritableDatabaseService chooseImportTarget(WritableDatabaseService toCopy, WritableDatabaseService destination, ImportProgressOptions options) throws DatabaseServiceException {
        if(!(options.showResults || Geneious.isHeadless() || TestGeneious.isRunningTest())) {
            boolean conflict = false;
            for(GeneiousService child : toCopy.getChildServices()) {
                if((child instanceof WritableDatabaseService) && destination.getChildService(((WritableDatabaseService) child).getFolderName()) != null) {
                    conflict = true;
                    break;
                }
            }
            if(!conflict) {
                return destination;
            }

            return createImportFolder(toCopy, destination);
        } else {
            return destination; //Old behaviour
        }
    }

    private static WritableDatabaseService createImportFolder(WritableDatabaseService importData, WritableDatabaseService parent) throws DatabaseServiceException {
        List<WritableDatabaseService> folders = importData.getChildServices().stream()
                .filter(x -> x instanceof WritableDatabaseService)
                .map(x -> (WritableDatabaseService)x)
                .collect(Collectors.toList());
        if(folders.size() == 1) {
            WritableDatabaseService child = folders.get(0);
            String result;
            do {
                result = askFolderConflict(child, parent);
            } while(result != null && result.isEmpty());
            if(result == null) {
                return parent;
            }
            return parent.createChildFolder(result);
        }

        String baseName = "Imported Data";
        int i = 1;
        String name;
        do {
            name = baseName;
            if(i > 1) {
                name += " " + i;
            }
            i++;
        } while(parent.getChildService(name) != null);
        return parent.createChildFolder(name);
    }

    public static boolean supportsBatchImport(WritableDatabaseService serviceToImportTo) {
        return serviceToImportTo != null && !isLocalRoot(serviceToImportTo) && serviceToImportTo.implementsEfficientBatchMethods();
    }

    private static boolean isLocalRoot(WritableDatabaseService service) {
        WritableDatabaseService root = service.getDatabaseRoot();
        return root.getUniqueID().equals("LocalDocuments")
                || root.getUniqueID().equals("SearchResults")
                || root == DatabaseServiceUtilities.getPrimaryDatabase();
    }

   /**
     * The dialog will not be shown if showProgressFrame is false.
     *
     * @param importFile         The file to import.
     * @param serviceToImportTo The database to import into
     * @param options            The import options
     * @param showProgressFrame  Whether or not to show a progress bar.
     *
     * @return true if successful.
     */
    public static boolean importWithProgress(final File importFile, final WritableDatabaseService serviceToImportTo, ImportProgressOptions options, boolean showProgressFrame) {
        Utils.checkThread();
        final ProgressFrame frame = showProgressFrame ? new ProgressFrame("Importing documents", options.dialogTitle) : null;
        boolean returnVal = importFile(importFile, serviceToImportTo, null, null, options, frame != null ? frame : ProgressListener.EMPTY);
        if(frame != null) {
            frame.setComplete();
        }
        return returnVal;
    }

    public static DocumentFileImporter.AutoDetectStatus detectFileFormat(File file, String header) {
        boolean correctExtension = file.getPath().toLowerCase().endsWith(".geneious");
        boolean correctZipExtension = file.getPath().toLowerCase().endsWith(".geneious.zip");
        boolean correctGzipExtension = file.getPath().toLowerCase().endsWith(".geneious.gz");

        boolean isZipFile = hasZipHeader(header);
        boolean isGzipFile = CompressionUtilities.hasGzipFileHeader(file);

        if(isZipFile) {
            return (correctZipExtension || correctExtension) ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
        } else if(isGzipFile) {
            return (correctGzipExtension || correctExtension) ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
        } else if(!header.trim().startsWith("<?xml ")) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        if(header.contains("<" + GeneiousStrings.getRootElementName() + " version=")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    public static File showFileDialog(final String title, final String startDirectory, final String defaultFileLabel, final String fileExtension, final String textForExtensionSelector, final String chooserOption) {
        final List<FileUtils.FileExtensionFilter> filters = new ArrayList<FileUtils.FileExtensionFilter>();
        filters.add(new FileUtils.FileExtensionFilter(){
            @Override
            public String getDefaultExtension() {
                return fileExtension;
            }

            @Override
            public String getDescription() {
                return textForExtensionSelector;
            }

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(fileExtension);
            }
        });
        final String fileChooserTitle = FileUtils.getImportFileChooserTitle();
        FileUtils.FileChooserResult chooserResult = ThreadUtilities.invokeNowOrWait(new Callable<FileUtils.FileChooserResult>() {
            @Override
            public FileUtils.FileChooserResult call() throws Exception {
                return FileUtils.showFileChooser(filters, fileChooserTitle, title, startDirectory, defaultFileLabel, chooserOption);
            }
        });
        if (chooserResult == null) {
            return null;
        }
        return chooserResult.getSelectedFiles()[0];
    }

    private static final class QueuedDocument {
        public final URN urn;
        @Nullable
        public final AnnotatedPluginDocument document;

        public QueuedDocument(URN urn, @Nullable AnnotatedPluginDocument document) {
            this.urn = urn;
            this.document = document;
        }
    }

    private static class DocumentQueue {
        private final ArrayDeque<URN> pending;
        private final DocumentLoader loader;
        private final Map<URN, AnnotatedPluginDocument> loadedByUrn;
        private final Set<URN> queued;
        private final Set<AnnotatedPluginDocument> toLoad;
        private final Set<AnnotatedPluginDocument> loadedDocuments;
        private final Cancelable cancelable;

        public DocumentQueue(Collection<URN> initial, DocumentLoader loader, Cancelable cancelable) {
            this.pending = new ArrayDeque<URN>(initial);
            this.loader = loader;
            this.loadedByUrn = new HashMap<URN, AnnotatedPluginDocument>();
            this.queued = new HashSet<URN>(initial);
            this.toLoad = new HashSet<AnnotatedPluginDocument>();
            this.loadedDocuments = new HashSet<AnnotatedPluginDocument>();
            this.cancelable = cancelable;
        }

        public boolean hasPending()
        {
            return !pending.isEmpty();
        }

        public QueuedDocument next() {
            URN urn = pending.removeFirst();
            if(queued.contains(urn)) {
                boolean throwOnError = false;
                try {
                    for(AnnotatedPluginDocument d : DocumentUtilities.getDocumentsByURN(List.copyOf(queued), throwOnError)) {
                        if(d == null) {
                            continue;
                        }
                        loadedByUrn.put(d.getURN(), d);
                        if(!loadedDocuments.contains(d)) {
                            toLoad.add(d);
                        }
                    }
                } catch (DocumentOperationException e) {
                    assert !throwOnError : e;
                } finally {
                    queued.clear();
                }
            }

            return new QueuedDocument(urn, loadedByUrn.get(urn));
        }

        public void pushFront(URN urn) {
            pending.addFirst(urn);
            markQueued(urn);
        }

        public void pushBack(URN urn) {
            pending.addLast(urn);
            markQueued(urn);
        }

        private void markQueued(URN urn) {
            if(loadedByUrn.containsKey(urn)) {
                return;
            }
            queued.add(urn);
            loadedByUrn.put(urn, null);
        }

        public void loadPending(AnnotatedPluginDocument document) throws IOException {
            if(loadedDocuments.contains(document)) {
                return;
            }
            try {
                loader.cacheDocuments(List.copyOf(toLoad), new CancelableProgressListener(cancelable));
                loadedDocuments.addAll(toLoad);
                toLoad.clear();
            } catch (DatabaseServiceException e) {
                throw new IOException("Failed to load documents", e);
            }
        }
    }
}
