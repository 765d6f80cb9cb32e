/*
 * Checks what DocumentSearching.collectIndexFields gathers from a document: built-in fields, note
 * fields under "type.field" codes, annotation text and types, and the full content. It also shows
 * that passing true keeps the notes but drops the annotations. values flattens the result by field
 * code, joining the value lists of every field that has that code. The first case ends by storing
 * the document and searching the database for an annotation qualifier value and for a note value.
 * The second case checks that DiskBackedStringList can be read only after finishAdding, in any
 * order.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;
import com.nordedex.plugins.nextgenBiologics.AntibodyAnnotatorDocument;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The searchable values of a document, notes and annotations included; long text kept on disk and read back. */
class DocumentSearchingTest {

    private static List<Object> values(Map<DocumentField, List<Object>> index, String code) {
        // Matches on the code rather than on DocumentField equality, so separately created fields
        // with the same code all count.
        return index.entrySet().stream().filter(e -> e.getKey().getCode().equals(code))
                .flatMap(e -> e.getValue().stream()).collect(Collectors.toList());
    }

    @Test
    void aDocumentsSearchableValuesIncludeItsNotesAndAnnotations(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        // Registers the "checked" type so that getNoteType can find it below.
        DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("Checked", "checked", "",
                List.of(DocumentNoteField.createTextNoteField("By", "", "by", List.of(), true)), true));
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("primer", "forward", "ACGTTGCA");
        SequenceAnnotation annotation = new SequenceAnnotation("kinase site", "CDS", new SequenceAnnotationInterval(1, 4));
        annotation.addQualifier(new SequenceAnnotationQualifier("gene", "abc1"));
        sequence.setAnnotations(List.of(annotation));
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        DocumentNote note = ((NoteType) DocumentNoteUtilities.getNoteType("checked")).createDocumentNote();
        note.setFieldValue("by", "Ann");
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        // The notes are saved before collecting, so the index sees them.
        notes.saveNotes();

        Map<DocumentField, List<Object>> index = DocumentSearching.collectIndexFields(document, false, ProgressListener.EMPTY);
        assertTrue(values(index, DocumentField.NAME_FIELD.getCode()).contains("primer"));
        assertEquals(List.of("forward"), values(index, DocumentField.DESCRIPTION_FIELD.getCode()));
        // 8 is the length of ACGTTGCA.
        assertEquals(List.of(8), values(index, DocumentField.SEQUENCE_LENGTH.getCode()));
        assertEquals(List.of("Ann"), values(index, "checked.by"));
        // In order: the annotation's name, its type, then the qualifier's name and value.
        assertEquals(List.of("kinase site", "CDS", "gene", "abc1"), values(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD.getCode()));
        assertEquals(List.of("CDS"), values(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATION_TYPE_FIELD.getCode()));
        // The content field holds text built from the document that includes its name.
        assertTrue(values(index, DocumentSearching.CONTENT_FIELD.getCode()).get(0).toString().contains("primer"));

        Map<DocumentField, List<Object>> minimal = DocumentSearching.collectIndexFields(document, true, ProgressListener.EMPTY);
        assertEquals(List.of("Ann"), values(minimal, "checked.by"));
        // With true, the notes are still present but the annotation values are gone.
        assertTrue(values(minimal, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD.getCode()).isEmpty());

        AntibodyAnnotatorDocument antibodies = new AntibodyAnnotatorDocument();
        antibodies.setFieldValue("name", "antibodies");
        // For this document, the content field holds nothing but its name.
        assertEquals(List.of("antibodies"), values(DocumentSearching.collectIndexFields(
                DocumentUtilities.createAnnotatedPluginDocument(antibodies), false, ProgressListener.EMPTY), DocumentSearching.CONTENT_FIELD.getCode()));

        database.addDocumentCopy(document, ProgressListener.EMPTY);
        // A query for the qualifier value abc1 finds the one stored document.
        assertEquals(1, database.retrieve(Query.Factory.createQuery("abc1"), ProgressListener.EMPTY).size());
        // The lower-case form of the note value still finds the document.
        assertEquals(1, database.retrieve(Query.Factory.createQuery("ann"), ProgressListener.EMPTY).size());
        Main.close();
    }

    @Test
    void longTextIsKeptOnDiskAndReadBackInAnyOrder() throws Exception {
        DiskBackedStringList list = new DiskBackedStringList();
        List<String> strings = new ArrayList<>();
        // Every third string (i = 0, 3, ..., 27) is "CDS"; each of the other 20 is one letter
        // repeated 70,000 times, so i = 1 gives 70,000 'b's.
        for (int i = 0; i < 30; i++) {
            strings.add(i % 3 == 0 ? "CDS" : String.valueOf((char) ('a' + i)).repeat(70_000));
        }
        for (String s : strings) {
            list.addString(s);
        }
        // Reading before finishAdding throws IllegalStateException, and so does adding after it.
        assertThrows(IllegalStateException.class, () -> list.getString(0));
        list.finishAdding();
        assertThrows(IllegalStateException.class, () -> list.addString("late"));
        // List equality compares every element in order; the two get calls then read index 4
        // before index 1, going backwards.
        assertEquals(strings, list);
        assertEquals(strings.get(4), list.get(4));
        assertEquals(strings.get(1), list.get(1));
    }
}
