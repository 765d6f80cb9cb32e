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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.Main;
import com.nordedex.iseek.application.StartedProgram;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A reference to a document missing from the local database is repaired from the database the document came from. */
class DocumentReferenceUpdaterTest extends StartedProgram {
    /** A read-only database as one shared over a network serves it: each retrieval reads a new copy of its documents. */
    private static final class SharedDatabase extends DatabaseService {
        /**
         * Each entry holds the document's XML and its plugin document XML. Entries keep the order
         * they were served in, and the repaired list is checked in that order.
         */
        private final Map<URN, Element[]> documents = new LinkedHashMap<URN, Element[]>();
        /**
         * Cleared to make every retrieval throw, as a database that cannot be reached would.
         */
        private boolean reachable = true;

        void serve(URN urn, AnnotatedPluginDocument document) throws Exception {
            // Serialized now, so removing or changing the document later does not change what is
            // served.
            documents.put(urn, new Element[]{DocumentSerializer.documentToXML(document), document.getPluginDocumentXml(ProgressListener.EMPTY)});
        }

        @Override
        public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
            if (!reachable) {
                throw new DatabaseServiceException("Shared is offline", false);
            }
            try {
                for (URN urn : urns) {
                    Element[] xml = documents.get(urn);
                    if (xml != null) {
                        // Cloned so each retrieval builds from its own element and the stored one
                        // stays as it was served.
                        callback.add(DocumentSerializer.documentFromXML((Element) xml[0].clone(), new InMemoryElementProvider(xml[1]), urn), Collections.emptyMap());
                    }
                }
            } catch (XMLSerializationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        @Override
        public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
            // Only lookups by URN are served, so a search made while repairing fails.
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

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, null, residues));
    }

    @Test
    void missingReferencesAreFetchedStoredAndRewritten() throws Exception {
        AnnotatedPluginDocument deleted = database.addDocumentCopy(sequence("deleted", "GGCC"), ProgressListener.EMPTY);
        SharedDatabase shared = new SharedDatabase();
        // A URN the local database never held, so this document can come only from the shared one.
        shared.serve(URN.generateUniqueLocalURN(), sequence("input", "ACGT"));
        // Served under the URN it had locally; the local copy is removed below.
        shared.serve(deleted.getURN(), deleted);
        // From here the record's second reference points at nothing in the local database.
        database.removeDocuments(List.of(deleted), ProgressListener.EMPTY);
        Element xml = new Element("operationRecord");
        xml.addContent(new Element("operationId").setText("an operation"));
        xml.addContent(new Element("created").setText("0"));
        Element inputs = new Element("inputDocuments");
        // Weak references in serving order: the input first, then the removed document.
        shared.documents.keySet().forEach(urn -> inputs.addContent(urn.toXMLAsWeakReference("urn")));
        OperationRecordDocument record = new OperationRecordDocument();
        record.fromXML(xml.addContent(inputs));
        AnnotatedPluginDocument document = database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(record), ProgressListener.EMPTY);
        assertNull(DocumentUtilities.getDocumentByURN(deleted.getURN()), "a removed document is no longer found");

        shared.reachable = false;
        // An unreachable source gives false and leaves every reference unchanged.
        assertFalse(DocumentReferenceUpdater.updateReferences(document, shared));
        assertEquals(shared.documents.keySet(), document.getReferencedDocuments());
        shared.reachable = true;
        assertTrue(DocumentReferenceUpdater.updateReferences(document, shared));
        List<URN> repaired = ((OperationRecordDocument) document.getDocument()).getInputDocuments();
        assertEquals(2, repaired.size());
        // The repaired references point at new local copies, so none of the shared URNs remains.
        assertTrue(Collections.disjoint(shared.documents.keySet(), repaired));

        // Restarted to show the rewritten references were saved as well as changed in memory.
        Main.close();
        database = Main.start(dataDirectory);
        AnnotatedPluginDocument reread = database.retrieve("an operation").get(0);
        assertEquals(repaired, ((OperationRecordDocument) reread.getDocument()).getInputDocuments(), "as saved");
        // The order is kept: the first reference is the input, the second the removed document.
        assertEquals("ACGT", ((SequenceDocument) DocumentUtilities.getDocumentByURN(repaired.get(0)).getDocument()).getSequenceString());
        assertEquals("deleted", DocumentUtilities.getDocumentByURN(repaired.get(1)).getName());
    }
}
