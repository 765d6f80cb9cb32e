/*
 * Checks how VersionedUrn parses and prints a URN with an "@" revision suffix. It also checks that
 * DocumentReferences finds a created document by URN, reports what a document references together
 * with the referenced revision, and forgets documents that match a predicate.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Versioned URNs, and documents found by URN and referenced with their revision. */
class DocumentReferencesTest extends StartedProgram {

    @Test
    void versionedUrnsParseAndPrint() throws Exception {
        // The part after "@" is the revision, and the part before it is the URN.
        VersionedUrn versioned = new VersionedUrn("urn:local:me:abc@3");
        assertEquals(new URN("urn:local:me:abc"), versioned.getUrn());
        assertEquals(3, versioned.getRevisionNumber());
        assertEquals("urn:local:me:abc@3", versioned.toString());
        // With no suffix the revision is 0, and it is still printed as "@0".
        assertEquals("urn:local:me:abc@0", new VersionedUrn("urn:local:me:abc").toString());
        // Text without the "urn:" prefix makes the constructor throw a RuntimeException whose
        // cause is the MalformedURNException.
        RuntimeException malformed = assertThrows(RuntimeException.class, () -> new VersionedUrn("local:me:abc@3"));
        assertInstanceOf(MalformedURNException.class, malformed.getCause());
    }

    @Test
    void registeredDocumentsAreFoundByUrnAndReferencedWithTheirRevision() throws Exception {
        AnnotatedPluginDocument referenced = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("referenced", null, "ACGT"));
        // A fresh URN parsed from the text, so the lookups below work by equal value rather than
        // by identity.
        URN sameUrn = new URN(referenced.getURN().toString());
        // Creating the annotated document registered it, and both lookups return that same
        // instance.
        assertSame(referenced, DocumentReferences.findDocument(sameUrn));
        assertSame(referenced, DocumentUtilities.getDocumentByURN(sameUrn));

        DefaultNucleotideSequence citing = new DefaultNucleotideSequence("citing", null, "ACGT");
        citing.setFieldValue("source", referenced.getURN());
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(citing);
        // The URN held in a field value makes the citing document reference it, paired here with
        // the referenced document's current revision.
        assertEquals(List.of(new VersionedUrn(referenced.getURN(), referenced.getRevisionNumber())), document.getReferencedUrnsWithRevision());
        assertEquals(Collections.singleton(referenced.getURN()), document.getReferencedDocuments());

        // Removes every registered document whose URN satisfies the predicate, here just the one.
        DocumentReferences.removeDocumentsMatching(urn -> urn.equals(referenced.getURN()));
        assertNull(DocumentReferences.findDocument(sameUrn));
    }
}
