/*
 * Checks that notes of a user-defined type, attached to a document through getDocumentNotes(true)
 * and saved, come back with every field value after a program restart, together with the type's
 * constraints. assayType both creates the note type and registers it with setNoteType, so it must
 * run before createDocumentNote or any lookup by the type's code. The second case checks that
 * setFieldValue throws for a value of the wrong type, an unknown field code or a value outside the
 * enumeration, and returns false for a value that a constraint rejects. Each case starts the
 * program in its own temporary folder, and close stops it afterwards.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException;
import com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Notes set on a document through getDocumentNotes(true), saved with it and read back; values the fields don't take are refused. */
class DocumentNotesTest {

    /**
     * Runs after every case, failed or not, so the next Main.start begins fresh; in the restart
     * case it closes the second start.
     */
    @AfterEach
    void close() {
        Main.close();
    }

    /** A note type "assay_2024" (a code the file-name encoding changes) with a field of each kind. */
    private static NoteType assayType() {
        // Text, integer (constrained to greater than 0), decimal, date, boolean and enumerated
        // Positive/Negative fields; the codes lab, wells, ph, run, passed and result are what
        // setFieldValue and getFieldValue take.
        NoteType type = (NoteType) DocumentNoteUtilities.createNewNoteType("Assay", "assay_2024", "Assay results", List.of(
                DocumentNoteField.createTextNoteField("Lab", null, "lab", List.of(), true),
                DocumentNoteField.createIntegerNoteField("Wells", null, "wells",
                        List.of(Constraint.createConstraint(Integer.class, Condition.GREATER_THAN, "0")), true),
                DocumentNoteField.createDecimalNoteField("pH", null, "ph", List.of(), true),
                DocumentNoteField.createDateNoteField("Run", null, "run", List.of(), true),
                DocumentNoteField.createBooleanNoteField("Passed", null, "passed", true),
                DocumentNoteField.createEnumeratedNoteField(new String[]{"Positive", "Negative"}, "Result", null, "result", true)), true);
        DocumentNoteUtilities.setNoteType(type);
        return type;
    }

    @Test
    void notesAreSavedWithTheDocumentAndReadBackAfterARestart(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        AnnotatedPluginDocument sample = database.createChildFolder("Samples").addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("sample", "", "ACGT")), ProgressListener.EMPTY);
        AnnotatedPluginDocument.DocumentNotes notes = sample.getDocumentNotes(true);
        DocumentNote note = assayType().createDocumentNote();
        // A fixed instant, so the value read back can be compared with equals.
        Date run = new Date(1_700_000_000_000L);
        assertTrue(note.setFieldValue("lab", "North"));
        assertTrue(note.setFieldValue("wells", 96));
        // An Integer put into the decimal field comes back as the Double 7.0.
        assertTrue(note.setFieldValue("ph", 7));
        assertTrue(note.setFieldValue("run", run));
        assertTrue(note.setFieldValue("passed", true));
        assertTrue(note.setFieldValue("result", "Negative"));
        // The note goes in through the editable notes object and is committed with saveNotes
        // before the program closes.
        notes.setNote(note);
        notes.saveNotes();
        Main.close();

        database = Main.start(temp.toFile());
        // get(0) works because Samples holds only the one document.
        AnnotatedPluginDocument reread = database.getChildService("Samples").retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).get(0);
        // Looked up by the type's code; notes fetched with false are enough for reading.
        Note readNote = (Note) reread.getDocumentNotes(false).getNote("assay_2024");
        assertEquals("Assay", readNote.getName());
        assertEquals("North", readNote.getFieldValue("lab"));
        assertEquals(96, readNote.getFieldValue("wells"));
        assertEquals(7.0, readNote.getFieldValue("ph"));
        assertEquals(run, readNote.getFieldValue("run"));
        assertEquals(true, readNote.getFieldValue("passed"));
        // A note field can also be read from the document itself as typeCode.fieldCode.
        assertEquals("Negative", reread.getFieldValue("assay_2024.result"));
        // 0 fails the "greater than 0" constraint, and setFieldValue reports this with false
        // rather than an exception.
        assertFalse(readNote.setFieldValue("wells", 0), "the type's constraints are read back too");
    }

    @Test
    void valuesTheFieldsDoNotTakeAreRefused(@TempDir Path temp) throws Exception {
        Main.start(temp.toFile());
        DocumentNote note = assayType().createDocumentNote();
        assertThrows(IncorrectFieldValueTypeException.class, () -> note.setFieldValue("wells", "many"));
        assertThrows(NoSuchNoteFieldException.class, () -> note.setFieldValue("operator", "Kim"));
        assertThrows(BadEnumeratedFieldValueException.class, () -> note.setFieldValue("result", "Unclear"));
        // The rejected value returns false and leaves the field unset, as the null read on the
        // next line shows.
        assertFalse(note.setFieldValue("wells", 0));
        assertNull(((Note) note).getFieldValue("wells"));
        AnnotatedPluginDocument.DocumentNotes readOnly = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("sample", "", "ACGT")).getDocumentNotes(false);
        // Notes fetched with false refuse setNote with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> readOnly.setNote(note));
    }
}
