package com.nordedex.core.services;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.LocalDatabase;
import com.nordedex.iseek.application.StartedProgram;
import com.nordedex.utilities.DataLocations;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J23: a reference to a document missing from the local database is repaired from the database the document came from. */
class DocumentReferenceUpdaterTest extends StartedProgram {
    /** A read-only database as one shared over a network serves it: each retrieval reads a new copy of its document. */
    private static final class SharedDatabase extends DatabaseService {
        private final URN urn = URN.generateUniqueLocalURN();
        private final Element documentXml;
        private final Element pluginDocumentXml;

        SharedDatabase(AnnotatedPluginDocument document) throws Exception {
            documentXml = DocumentSerializer.documentToXML(document);
            pluginDocumentXml = document.getPluginDocumentXml(ProgressListener.EMPTY);
        }

        @Override
        public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
            try {
                if (List.of(urns).contains(urn)) {
                    callback.add(DocumentSerializer.documentFromXML((Element) documentXml.clone(), new InMemoryElementProvider(pluginDocumentXml), urn),
                            Collections.emptyMap());
                }
            } catch (XMLSerializationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        @Override
        public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
            throw new DatabaseServiceException("found by URN only", false);
        }

        public GeneiousService getParentService() {
            return null;
        }

        public String getFolderName() {
            return "Shared";
        }

        public boolean isDocumentUnreadStatusEnabled() {
            return false;
        }

        public String getUniqueID() {
            return "Shared";
        }

        public String getName() {
            return "Shared";
        }

        public String getDescription() {
            return "Shared";
        }

        public boolean hasShutdownOrStartedShuttingDown() {
            return false;
        }
    }

    @Test
    void aMissingReferenceIsFetchedAndTheReferenceRewritten() throws Exception {
        SharedDatabase shared = new SharedDatabase(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("input", null, "ACGT")));
        Element xml = new Element("operationRecord");
        xml.addContent(new Element("operationId").setText("an operation"));
        xml.addContent(new Element("created").setText("0"));
        xml.addContent(new Element("inputDocuments").addContent(shared.urn.toXMLAsWeakReference("urn")));
        OperationRecordDocument record = new OperationRecordDocument();
        record.fromXML(xml);
        AnnotatedPluginDocument document = database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(record), ProgressListener.EMPTY);
        assertNull(DocumentUtilities.getDocumentByURN(shared.urn));

        assertTrue(DocumentReferenceUpdater.updateReferences(document, shared));
        URN repaired = document.getReferencedDocuments().iterator().next();
        assertNotEquals(shared.urn, repaired);
        assertEquals("input", DocumentUtilities.getDocumentByURN(repaired).getName());
        assertEquals(List.of(repaired), ((OperationRecordDocument) document.getDocument()).getInputDocuments());
        // as saved
        AnnotatedPluginDocument reread = new LocalDatabase(new File(DataLocations.getLocalDatabaseDataPrefix())).retrieve("").get(0);
        assertEquals(List.of(repaired), ((OperationRecordDocument) reread.getDocument()).getInputDocuments());
    }
}
