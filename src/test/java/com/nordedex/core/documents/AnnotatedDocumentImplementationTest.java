/*
 * Checks an AnnotatedDocumentImplementation built around a nucleotide sequence: its name,
 * description, fields and URN lookup, then that its own fields, hidden fields and name survive a
 * write to XML and a read back. readBack reproduces a database load by passing the plugin
 * document's XML through an InMemoryElementProvider, optionally under a new URN. The summary
 * document is checked for its URN, which is derived from the wrapped document's URN, and for the
 * class it stands for. After a read back, getDocument gives a generated subclass of the sequence
 * class whose name calls go to the annotated document.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A plugin document wrapped in an AnnotatedDocumentImplementation; the proxy its getDocument gives. */
class AnnotatedDocumentImplementationTest extends StartedProgram {
    /**
     * A field the sequence itself doesn't have, used to show that values set on the annotated
     * document are carried through its own XML.
     */
    private static final DocumentField CHECKED = DocumentField.createStringField("Checked", "Checked by", "checkedBy");

    private static AnnotatedDocumentImplementation wrap(String name) {
        return (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence(name, "a gene", "ACGTACGT"));
    }

    /** Reads the document back from its XML, as a database does, optionally under another URN. */
    static AnnotatedPluginDocument readBack(AnnotatedDocumentImplementation document, URN newUrn) throws Exception {
        // The annotated document's XML and the plugin document's XML are written separately and
        // joined again on reading; with a null URN the copy keeps the original URN, as the first
        // test asserts.
        return DocumentSerializer.documentFromXML(DocumentSerializer.documentToXML(document),
                new InMemoryElementProvider(document.getPluginDocumentXml(ProgressListener.EMPTY)), newUrn);
    }

    @Test
    void wrapsAPluginDocument() throws Exception {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("gene", "a gene", "ACGTACGT");
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(sequence);
        assertEquals("gene", document.getName());
        assertEquals("a gene", document.getDescription());
        assertEquals(sequence.getCreationDate(), document.getCreationDate());
        // 8 is the length of "ACGTACGT": fields the annotated document doesn't set itself are
        // answered by the plugin document.
        assertEquals(8, document.getFieldValue(DocumentField.SEQUENCE_LENGTH.getCode()), "the plugin document's field");
        // Creating the annotated document registers it, so a lookup by its URN gives this same
        // object.
        assertSame(document, DocumentUtilities.getDocumentByURN(document.getURN()));

        document.setFieldValue(CHECKED, "Ann");
        document.setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, "changed");
        document.setName("renamed");
        AnnotatedPluginDocument copy = readBack(document, null);
        assertEquals("Ann", copy.getFieldValue(CHECKED.getCode()));
        assertEquals("changed", copy.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode()));
        assertEquals("renamed", copy.getName());
        assertEquals(document.getURN(), copy.getURN());
        // The description field holds text, so an Integer value is refused.
        assertThrows(IllegalArgumentException.class, () -> document.setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, 3));

        AnnotatedDocumentImplementation summary = document.createSummaryDocument();
        // A summary's URN is the wrapped document's URN with ".summary" added.
        assertEquals(new URN(document.getURN() + ".summary"), summary.getURN());
        assertEquals(GeneratedSummaryDocument.class, summary.getDocumentClass());
        assertEquals(DefaultNucleotideSequence.class, summary.getSummaryDocumentClass());
        assertEquals("renamed", summary.getName());
        URN imported = URN.generateUniqueLocalURN();
        // Read back under a new URN, the summary takes that URN with ".summary" added, not the URN
        // it was written with.
        assertEquals(new URN(imported + ".summary"), readBack(summary, imported).getURN(), "a summary read under a new URN");
    }

    @Test
    void getDocumentGivesAGeneratedSubclassForwardingToTheDocument() throws Exception {
        AnnotatedDocumentImplementation original = wrap("gene");
        original.setName("renamed");
        // Read back under a new URN, so getDocument has to build the plugin document from XML
        // rather than return the sequence it was created with.
        AnnotatedPluginDocument document = readBack(original, URN.generateUniqueLocalURN());
        PluginDocument loaded = document.getDocument();
        // The generated class name is "DynGeneratedClass_", the full name of the base class, "_"
        // and one or more digits.
        assertTrue(loaded.getClass().getName().matches("DynGeneratedClass_" + DefaultNucleotideSequence.class.getName() + "_\\d+"),
                loaded.getClass().getName());
        assertInstanceOf(DefaultNucleotideSequence.class, loaded);
        assertEquals("ACGTACGT", ((DefaultNucleotideSequence) loaded).getSequenceString(), "read from the XML");
        // The plugin document was created as "gene"; "renamed" can only come from the annotated
        // document.
        assertEquals("renamed", loaded.getName(), "getName goes to the annotated document");
        assertEquals("a gene", loaded.getDescription());
        assertSame(document, DocumentUtilities.getAnnotatedPluginDocumentThatContains(loaded));
        Element xml = XMLSerializer.classToXML("sequence", (DefaultNucleotideSequence) loaded);
        // The class attribute holds the base class's simple name, not the generated class's name.
        assertEquals("DefaultNucleotideSequence", xml.getAttributeValue("class"), "the generated class is written as its base");
    }
}
