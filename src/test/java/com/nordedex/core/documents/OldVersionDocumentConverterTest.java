/*
 * Checks that documents whose format needs 7.0 can be written for 6.0 as their base classes,
 * keeping their sequences, annotations and query-centric flag. It also checks that a document
 * whose class cannot be loaded refuses this conversion. NewerAlignment and NewerSequence differ
 * from their bases only in the version they claim. writtenFor60AndRead converts a document, checks
 * the version stamps, and reads the result back from the plugin element nested under the
 * original-element child. The second test stores a document in the database and follows additional
 * XML through it: stamped with the running version on write, stamp hidden on read, entries from a
 * newer version left out, and a null provider deleting an entry.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.StartedProgram;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Documents written for an older version, and additional XML stamped and filtered by version. */
class OldVersionDocumentConverterTest extends StartedProgram {

    /** An alignment whose format only 7.0 reads. */
    public static class NewerAlignment extends DefaultAlignmentDocument {
        /**
         * Claiming 7.0 for every support type makes the serializer record 7.0 as the format's last
         * change, so writing for 6.0 needs a conversion.
         */
        @Override
        public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
            return Geneious.MajorVersion.Version7_0;
        }
    }

    /** A plugin's sequence whose format only 7.0 reads. */
    public static class NewerSequence extends DefaultNucleotideSequence {
        public NewerSequence() {
        }

        /**
         * Adds one gene annotation over the interval 1 to 3, so that annotations can be compared
         * after conversion.
         */
        NewerSequence(String name, String residues) {
            super(name, null, residues);
            setAnnotations(List.of(new SequenceAnnotation("gene", "gene", new SequenceAnnotationInterval(1, 3))));
        }

        @Override
        public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
            return Geneious.MajorVersion.Version7_0;
        }
    }

    /** Writes the document for 6.0, checks the class and version attributes written, and reads the XML back. */
    private static PluginDocument writtenFor60AndRead(AnnotatedDocumentImplementation document, Class<?> writtenClass) throws Exception {
        // Before conversion, the document is written with 7.0 as the format's last change, as
        // given by getVersionSupport.
        assertEquals("7.0", DocumentSerializer.documentToXML(document).getAttributeValue("PluginDocument_FormatLastChanged"));
        Element xml = document.toXmlForVersion(Geneious.MajorVersion.Version6_0, ProgressListener.EMPTY, false);
        // The class written is the base class passed in, not the Newer subclass that claims 7.0.
        assertEquals(writtenClass.getName(), xml.getAttributeValue("class"));
        // All four version attributes must read 6.0 after conversion; each attribute's name is
        // passed as the failure message, to tell which one differed.
        for (String attribute : new String[]{AnnotatedDocumentImplementation.geneiousVersionMinimumKey, "PluginDocument_OldestVersionSerializableTo",
                "PluginDocument_FormatLastExtended", "PluginDocument_FormatLastChanged"}) {
            assertEquals("6.0", xml.getAttributeValue(attribute), attribute);
        }
        // The converted plugin XML is the first child of the original-element child, and it is
        // handed to the reader through an in-memory provider.
        Element pluginXml = (Element) xml.getChild(AnnotatedDocumentImplementation.originalElementKey).getChildren().get(0);
        return DocumentSerializer.documentFromXML(xml, new InMemoryElementProvider(pluginXml), URN.generateUniqueLocalURN()).getDocument();
    }

    @Test
    void writtenFor60() throws Exception {
        NewerAlignment alignment = new NewerAlignment();
        // The query sequence has a gap, and the check below shows the gap is kept through
        // conversion.
        alignment.addSequence(new NewerSequence("query", "ACG-T"));
        alignment.addSequence(new NewerSequence("hit", "ACGGT"));
        alignment.setQueryCentricAlignment(true);
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(alignment);
        DefaultAlignmentDocument converted = (DefaultAlignmentDocument) writtenFor60AndRead(document, DefaultAlignmentDocument.class);
        assertEquals(2, converted.getNumberOfSequences());
        // Sequences inside the alignment are converted to the base class as well, instead of being
        // left as NewerSequence.
        assertEquals(DefaultNucleotideSequence.class, converted.getSequence(0).getClass());
        assertEquals("ACG-T", converted.getSequence(0).getSequenceString());
        // Annotations are compared by their text forms, because the converted sequence is of a
        // different class.
        String annotations = alignment.getSequence(0).getSequenceAnnotations().toString();
        assertEquals(annotations, converted.getSequence(0).getSequenceAnnotations().toString());
        assertTrue(converted.isQueryCentricAlignment());

        // A lone NewerSequence, outside any alignment, converts to DefaultNucleotideSequence the
        // same way and keeps its one annotation.
        DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) writtenFor60AndRead((AnnotatedDocumentImplementation)
                DocumentUtilities.createAnnotatedPluginDocument(new NewerSequence("gene", "ACGT")), DefaultNucleotideSequence.class);
        assertEquals("ACGT", sequence.getSequenceString());
        assertEquals(annotations, sequence.getSequenceAnnotations().toString());

        // With the class attribute renamed to a class that cannot be loaded, documentFromXML still
        // returns an annotated document, but converting that document for 6.0 must throw.
        Element unknown = DocumentSerializer.documentToXML(document);
        unknown.setAttribute("class", "com.example.GoneAlignment");
        AnnotatedDocumentImplementation dummy = (AnnotatedDocumentImplementation) DocumentSerializer.documentFromXML(unknown,
                new InMemoryElementProvider(document.getPluginDocumentXml(ProgressListener.EMPTY)), URN.generateUniqueLocalURN());
        assertThrows(XMLSerializationException.class, () -> dummy.toXmlForVersion(Geneious.MajorVersion.Version6_0, ProgressListener.EMPTY, false),
                "a document of a class that is gone can't be converted");
    }

    @Test
    void additionalXmlIsStampedWithTheVersionAndNewerXmlIsLeftOut() throws Exception {
        // The document returned by addDocumentCopy is the stored one, and additional XML is
        // attached to it.
        AnnotatedPluginDocument document = database.addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq", null, "ACGT")), ProgressListener.EMPTY);
        AnnotatedDocumentImplementation stored = (AnnotatedDocumentImplementation) document;
        stored.setAdditionalXml("viewer", false, new Element("viewer").setText("zoomed"));

        // The element read back has the text, but no geneiousVersion attribute.
        Element read = stored.getAdditionalXml("viewer", false);
        assertEquals("zoomed", read.getText());
        assertNull(read.getAttributeValue("geneiousVersion"), "the stamp is for the program, not the caller");
        // The raw providers do show the geneiousVersion stamp, equal to the running program's
        // version.
        Map<String, ElementProvider> raw = stored.getAdditionalXmlProviders(false, ProgressListener.EMPTY);
        assertEquals(Geneious.getVersion(), raw.get("viewer").getElement(ProgressListener.EMPTY).getAttributeValue("geneiousVersion"));

        // An element already stamped 9.0.0, newer than the running program, is saved directly
        // through the database, after which getAdditionalXml returns null for it.
        Element future = new Element("layout").setAttribute("geneiousVersion", "9.0.0");
        database.saveAdditionalPerDocumentXml(stored, false, Collections.singletonMap("layout", new InMemoryElementProvider(future)), ProgressListener.EMPTY);
        assertNull(stored.getAdditionalXml("layout", false), "written by a newer version");

        // Mapping the key to a null provider removes the entry instead of storing an empty one.
        stored.setAdditionalXmlProviders(Collections.singletonMap("viewer", null), false, ProgressListener.EMPTY);
        assertNull(stored.getAdditionalXml("viewer", false), "a null provider deletes");
    }
}
