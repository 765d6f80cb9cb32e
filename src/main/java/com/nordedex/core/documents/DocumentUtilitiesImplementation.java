package com.nordedex.core.documents;

import com.nordedex.core.services.ServiceLocator;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The implementation behind {@link DocumentUtilities}: documents are found among those registered in memory
 * ({@link DocumentReferences}) and else in the writable databases; they are created and duplicated as
 * {@link AnnotatedDocumentImplementation}s.
 */
public class DocumentUtilitiesImplementation implements DocumentUtilitiesInterface {

    /**
     * Installs this implementation behind {@link DocumentUtilities}; called once at start-up.
     */
    public static void setImplementation() {
        DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
    }

    /**
     * Registered documents are found by getDocumentByURN without any database lookup.
     */
    public void addDocumentByURN(AnnotatedPluginDocument document) {
        DocumentReferences.register(document);
    }

    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        // Documents registered in memory come first. Databases are searched only when none is
        // registered.
        AnnotatedPluginDocument document = DocumentReferences.findDocument(urn);
        if (document != null) {
            return document;
        }
        final List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        for (WritableDatabaseService root : DatabaseServiceUtilities.getWritableDatabaseRoots()) {
            // Roots that are shutting down are skipped rather than queried.
            if (root.hasShutdownOrStartedShuttingDown()) {
                continue;
            }
            try {
                root.retrieve(new URN[]{urn}, new RetrieveCallback() {
                    protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                        // Plain plugin documents are wrapped so every result is an annotated
                        // document.
                        found.add(createAnnotatedPluginDocument(pluginDocument));
                    }

                    protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties) {
                        found.add(annotatedDocument);
                    }
                });
            } catch (DatabaseServiceException e) {
                // A failure in any root ends the whole search instead of trying the next root.
                throw new IllegalStateException("Couldn't look for document " + urn + " in " + root.getName(), e);
            }
            // The first root that yields a document wins, and any later roots go unsearched.
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument) {
        return new AnnotatedDocumentImplementation(pluginDocument);
    }

    /**
     * Adds copies of generated documents to the folder holding the first of documentFolder (else to the local
     * database) and, if displayInDocumentTreePanel, shows them in the main window.
     */
    public void addGeneratedDocuments(List<AnnotatedPluginDocument> generatedDocuments, boolean displayInDocumentTreePanel, List<AnnotatedPluginDocument> documentFolder) {
        // Only the first document's folder counts. A null or empty list, or a folder that is not
        // writable, sends the copies to the local database.
        DatabaseService folder = documentFolder == null || documentFolder.isEmpty() ? null : documentFolder.get(0).getDatabase();
        WritableDatabaseService destination = folder instanceof WritableDatabaseService ? (WritableDatabaseService) folder : DatabaseServiceUtilities.getLocalDatabase();
        List<URN> added = new ArrayList<URN>();
        try {
            for (AnnotatedPluginDocument document : generatedDocuments) {
                // The URNs collected are those of the copies, not of the generated documents.
                added.add(destination.addDocumentCopy(document, ProgressListener.EMPTY).getURN());
            }
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException("Couldn't add the generated documents to " + destination.getName(), e);
        }
        if (displayInDocumentTreePanel) {
            goToDocuments(added);
        }
    }

    /**
     * Copies the document through its XML, giving the copy a new URN. Unless linkDupsWithOld, the copy loses the
     * original's links to the operation records it came from and was used by.
     */
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument oldDoc, boolean linkDupsWithOld) {
        AnnotatedPluginDocument copy;
        try {
            // The document must be an AnnotatedDocumentImplementation, else this cast throws
            // ClassCastException.
            Element xml = ((AnnotatedDocumentImplementation) oldDoc).toXmlForVersion(Geneious.getMajorVersion(), ProgressListener.EMPTY, true);
            // The first child of the original element is taken as the plugin document's XML.
            Element pluginDocumentXml = (Element) xml.getChild(AnnotatedDocumentImplementation.originalElementKey).getChildren().get(0);
            copy = DocumentSerializer.documentFromXML(xml, new InMemoryElementProvider(pluginDocumentXml), URN.generateUniqueLocalURN());
        } catch (XMLSerializationException e) {
            throw new IllegalStateException("Couldn't duplicate " + oldDoc.getName(), e);
        }
        if (!linkDupsWithOld) {
            copy.setParentOperationRecord(null);
            // Iterates over a snapshot so that removing records cannot disturb the loop.
            for (URN record : new ArrayList<URN>(copy.getDescendantOperationRecords())) {
                copy.removeDescendantOperationRecord(record);
            }
        }
        return copy;
    }

    /**
     * Selects, in the main window, the folder holding the first of the documents that can be found.
     *
     * @return true if the folder is being selected; false when headless or when no document, folder or
     * service node is found
     */
    public boolean goToDocuments(List<URN> urns) {
        if (Geneious.isHeadless()) {
            return false;
        }
        ServiceNode root = ServiceLocator.getCurrentService();
        for (URN urn : urns) {
            // This may throw IllegalStateException if a database search fails.
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            DatabaseService folder = document == null ? null : document.getDatabase();
            // A null service root means no folder can be selected.
            final ServiceNode node = folder == null || root == null ? null : root.findNode(folder);
            if (node != null) {
                // Selection is posted to the event thread, so true is returned before it happens.
                SwingUtilities.invokeLater(() -> ServiceLocator.getDefaultProvider().setSelectedService(node, null, false));
                return true;
            }
        }
        return false;
    }
}
