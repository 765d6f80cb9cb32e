/*
 * Checks round trips through DocumentSerializer and XMLSerializer. The cases cover a document
 * whose custom fields hold values of many types, serializable objects that are cloned and
 * converted, documents whose class is unknown or whose recorded minimum version is higher, and
 * malformed typed values. read turns document XML back into a document and supplies the original's
 * plugin-document XML through an InMemoryElementProvider, so the inner document comes from memory.
 * wrap makes a four-base nucleotide document and casts it to the implementation class, which gives
 * access to getPluginDocumentXml and getDocumentClass.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.iseek.application.StartedProgram;
import com.nordedex.utilities.LongDisplayedAsBytes;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Values, documents and serializable objects written as XML and read back. */
class DocumentSerializerTest extends StartedProgram {

    private static AnnotatedDocumentImplementation wrap(String name) {
        return (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, null, "ACGT"));
    }

    private static AnnotatedPluginDocument read(Element xml, AnnotatedDocumentImplementation document) throws Exception {
        return DocumentSerializer.documentFromXML(xml, new InMemoryElementProvider(document.getPluginDocumentXml(ProgressListener.EMPTY)), null);
    }

    @Test
    void aDocumentWithFieldValuesOfEveryStoredTypeRoundTrips() throws Exception {
        // A LinkedHashMap keeps insertion order, so fields are set and checked in the same order,
        // and each key names its assertion.
        Map<String, Object> values = new LinkedHashMap<>();
        // Contains characters that XML must escape, so the round trip exercises escaping.
        values.put("text", "a < b & c");
        values.put("count", 7);
        // 2^40 is beyond int range and must come back as a Long.
        values.put("big", 1L << 40);
        values.put("ratio", 2.5);
        values.put("flag", true);
        values.put("when", new Date(123456789L));
        values.put("link", URN.generateUniqueLocalURN());
        values.put("site", new URL("https://example.org/a?b=c"));
        values.put("identity", new Percentage(42.5));
        values.put("size", new LongDisplayedAsBytes(3000));
        values.put("positions", IntList.fromString("1,2,3"));
        values.put("tags", new ArrayList<>(List.of("a", "b")));
        Map<String, Integer> counts = new LinkedHashMap<>(Map.of("k", 1));
        // A null value inside the map must survive next to a real one.
        counts.put("none", null);
        values.put("counts", counts);
        values.put("translation", new DefaultAminoAcidSequence("protein", null, "MKV"));
        AnnotatedDocumentImplementation document = wrap("fields");
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Each key serves as the custom field's code and name, and the value's runtime class
            // becomes the field's declared class.
            document.setFieldValue(DocumentField.createCustomField(value.getKey(), "", value.getKey(), value.getValue().getClass()), value.getValue());
        }

        AnnotatedPluginDocument copy = read(DocumentSerializer.documentToXML(document), document);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object back = copy.getFieldValue(value.getKey());
            // The class is compared first, so for example 7 cannot come back as a Long and still
            // pass.
            assertEquals(value.getValue().getClass(), back.getClass(), value.getKey());
            // The amino-acid sequence is compared by its residues and the IntList by its text
            // form; every other value is compared with equals.
            if (back instanceof DefaultAminoAcidSequence) {
                assertEquals("MKV", ((DefaultAminoAcidSequence) back).getSequenceString());
            } else if (back instanceof IntList) {
                assertEquals("1,2,3", back.toString());
            } else {
                assertEquals(value.getValue(), back, value.getKey());
            }
        }
        // The inner document read from the provider still has its bases.
        assertEquals("ACGT", ((DefaultNucleotideSequence) copy.getDocument()).getSequenceString());
    }

    @Test
    void serializableObjectsThroughTheFacade() throws Exception {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("seq", "desc", "ACGT");
        // The clone is a different object but keeps the residues and the URN.
        DefaultNucleotideSequence clone = XMLSerializer.clone(sequence);
        assertNotSame(sequence, clone);
        assertEquals("ACGT", clone.getSequenceString());
        assertEquals(sequence.getURN(), clone.getURN());

        Element xml = XMLSerializer.classToXML("percent", new Percentage(12.5));
        assertEquals(new Percentage(12.5), XMLSerializer.classFromXML(xml, Percentage.class));
        // Reading the XML back as a different class than the one written throws
        // XMLSerializationException.
        assertThrows(XMLSerializationException.class, () -> XMLSerializer.classFromXML(xml, LongDisplayedAsBytes.class), "another class than expected");
        // The "type" attribute names the class; pointing it at a class that cannot be found makes
        // the same read fail.
        xml.setAttribute("type", "com.example.Gone");
        assertThrows(XMLSerializationException.class, () -> XMLSerializer.classFromXML(xml, Percentage.class), "an unknown class");
    }

    @Test
    void unknownClassLoadsAsDummyDocumentAndNewerVersionAsDocumentFromFutureVersion() throws Exception {
        AnnotatedDocumentImplementation document = wrap("kept");
        Element xml = DocumentSerializer.documentToXML(document);
        // A class that cannot be found loads as a DummyDocument that keeps its name and writes the
        // unknown class name back unchanged.
        xml.setAttribute("class", "com.example.GoneDocument");
        AnnotatedDocumentImplementation dummy = (AnnotatedDocumentImplementation) read(xml, document);
        assertEquals(DummyDocument.class, dummy.getDocumentClass());
        assertEquals("kept", dummy.getName());
        assertEquals("com.example.GoneDocument", DocumentSerializer.documentToXML(dummy).getAttributeValue("class"), "written back unchanged");

        xml = DocumentSerializer.documentToXML(document);
        // Written documents record a minimum version; raising it makes the read produce a
        // DocumentFromFutureVersion that still keeps its name.
        assertEquals("6.0", xml.getAttributeValue(AnnotatedDocumentImplementation.geneiousVersionMinimumKey));
        xml.setAttribute(AnnotatedDocumentImplementation.geneiousVersionMinimumKey, "9.1");
        AnnotatedDocumentImplementation future = (AnnotatedDocumentImplementation) read(xml, document);
        assertEquals(DocumentFromFutureVersion.class, future.getDocumentClass());
        assertEquals("kept", future.getName());
    }

    @Test
    void malformedValuesAreRefused() {
        // The "type" attribute chooses how the text is parsed: a urn with non-URN text, an int
        // with non-numeric text, and a class that cannot be found each throw
        // XMLSerializationException.
        assertThrows(XMLSerializationException.class, () -> DocumentSerializer.objectFromXML(new Element("u").setAttribute("type", "urn").setText("not a urn"), null));
        assertThrows(XMLSerializationException.class, () -> DocumentSerializer.objectFromXML(new Element("n").setAttribute("type", "int").setText("seven"), null));
        assertThrows(XMLSerializationException.class, () -> DocumentSerializer.objectFromXML(new Element("x").setAttribute("type", "com.example.Gone"), null));
    }
}
