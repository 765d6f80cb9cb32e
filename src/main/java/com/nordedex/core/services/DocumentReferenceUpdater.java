/*
 * Brings a document's references up to date when it belongs to a read-only service.
 * updateReferences first checks which referenced URNs already resolve to existing documents. It
 * then retrieves the missing ones from the same service, gives each a fresh URN and updates that
 * copy's own references recursively. Finally it rewrites the old URNs to the new ones, attaches
 * the copies as pending documents and saves the document.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Updates the document references of a document against the documents that actually exist.
 */
public class DocumentReferenceUpdater {


    /**
     * Checks references on a document against which documents actually exist.  If any are missing they are retrieved
     * from the given service, the referenced URNs are updated on the document and the document is saved.
     *
     * @return true if reference URNs were successfully updated, or if reference URNs were already valid.
     *         Or false if there was a problem checking for invalid references.
     */
    public static boolean updateReferences(AnnotatedPluginDocument doc, final DatabaseService documentService) {

        // Writable services return true at once, before any reference is checked.
        if (documentService instanceof WritableDatabaseService) {
            return true;
        }

        // The cast throws ClassCastException for any other implementation of
        // AnnotatedPluginDocument.
        AnnotatedDocumentImplementation annotatedDoc = (AnnotatedDocumentImplementation) doc;

        // Summary documents are returned as valid without their references being checked.
        if (SummaryDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())) {
            return true;
        }

        java.util.Set<URN> referenceURNs = annotatedDoc.getReferencedDocuments();

        if (referenceURNs.isEmpty()) {
            return true;
        }

        List<URN> referenceList = new ArrayList<URN>(referenceURNs);
        // A null result means the existence lookup itself failed, which is reported as false
        // rather than treating every reference as missing.
        Set<URN> existingReferences = getExistingUrns(referenceList);
        if (existingReferences == null) {
            return false;
        }

        // After this step the set holds only the missing URNs, and the callback below checks each
        // returned document against it.
        referenceURNs.removeAll(existingReferences);

        if (!referenceURNs.isEmpty()) {
            //we have missing references...
            URN[] urnsToRetrieve = referenceURNs.toArray(new URN[0]);

            final Map<URN, URN> oldToNewUrns = new HashMap<URN, URN>();
            final List<AnnotatedPluginDocument> loadedDocuments = new ArrayList<AnnotatedPluginDocument>();

            // Each result is recorded only when it arrives through the annotated overload, so the
            // plain-document overload wraps its input first.
            RetrieveCallback retrieveCallback = new RetrieveCallback() {

                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    AnnotatedPluginDocument adoc = DocumentUtilities.createAnnotatedPluginDocument(document);
                    ((AnnotatedDocumentImplementation)adoc).setDocumentUrn(document.getURN());
                    _add(adoc, searchResultProperties);
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    URN oldUrn = document.getURN();
                    if(oldUrn == null) {
                        throw new IllegalArgumentException("retrieving a document by URN should return a document with a URN");
                    }
                    // For example, if a and c exist and b is missing, only b is requested, and a
                    // returned document with URN a or d throws here.
                    if (!referenceURNs.contains(oldUrn)) {
                        // the service returned a document that was not requested
                        throw new IllegalArgumentException("when requesting documents by URN, should not return a document with a different URN=" + oldUrn);
                    }

                    AnnotatedDocumentImplementation adoc = (AnnotatedDocumentImplementation)document;

                    // oldUrn was read before this call, so the map can still pair the requested
                    // URN with the new one.
                    adoc.assignNewUrn();

                    // Recursion fixes the retrieved copy's own references against the same
                    // service. If that fails, the copy is left out of both collections, and
                    // references to its old URN stay unchanged.
                    if (!DocumentReferenceUpdater.updateReferences(document, documentService)) {
                        return;
                    }

                    loadedDocuments.add(document);
                    oldToNewUrns.put(oldUrn, document.getURN());
                }

                protected String getResultsDescription() {
                    return "documents";
                }
            };

            // On failure nothing below runs, so the document is neither changed nor saved.
            try {
                documentService.retrieve(urnsToRetrieve, retrieveCallback);
            } catch (DatabaseServiceException e) {
                Logs.warning(StringUtilities.formatStackTrace(e));
                return false;
            }

            // Mapped URNs are replaced first, then the retrieved copies are attached, then the
            // document is saved with both changes.
            annotatedDoc.changeReferencedDocumentURNs(oldToNewUrns);
            annotatedDoc.addPendingDocuments(loadedDocuments);
            annotatedDoc.saveDocument();
        }

        return true;
    }

    private static Set<URN> getExistingUrns(List<URN> urns) {
        try {
            List<AnnotatedPluginDocument> existing = DocumentUtilities.getDocumentsByURN(urns, false);
            // Null entries stand for URNs that were not found. For example, a lookup of [a, b, c]
            // that returns [docA, null, docC] gives {a, c}.
            return existing.stream().filter(doc -> doc != null).map(doc -> doc.getURN()).collect(Collectors.toSet());
        } catch (DocumentOperationException e) {
            Logs.warning("Error loading documents" + StringUtilities.formatStackTrace(e));
            // With assertions enabled this throws AssertionError; otherwise the method returns
            // null.
            assert false : e.getMessage();
            return null;
        }
    }

}
