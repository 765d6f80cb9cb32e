package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.LocalDatabase;
import com.nordedex.iseek.application.Main;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Note types made through DocumentNoteUtilities are kept in each database's hidden folder "annotationDefinitions". */
class NoteTypeStorageTest {

    @AfterEach
    void close() {
        // Closed after each test so the next start does not find this program running.
        Main.close();
    }

    private static Collection<Element> storedTypes(WritableDatabaseService root) throws Exception {
        // One stored XML element for each note type.
        return root.getHiddenFolder(NoteTypeStorage.KEY_NOTE_TYPES, false).getHiddenElements(ProgressListener.EMPTY).values();
    }

    @Test
    void aNoteTypeIsStoredAndReadBackAfterARestart(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        // The program's own note types are there from the start.
        assertArrayEquals(new String[]{"Forward", "Reverse"}, DocumentNoteUtilities.getNoteType("primerInfo").getField("direction").getEnumerationValues());
        DocumentNoteType assay = DocumentNoteUtilities.createNewNoteType("Assay", "assay_2024", "Assay results",
                List.of(DocumentNoteField.createTextNoteField("Lab", null, "lab", List.of(), true)), true);
        DocumentNoteUtilities.setNoteType(assay);
        assertSame(assay, DocumentNoteUtilities.getNoteType("assay_2024"));
        // Two elements: the new type and one already there from the start.
        assertEquals(2, storedTypes(database).size());
        Main.close();

        database = Main.start(temp.toFile());
        // After the restart the type is read back from the hidden folder.
        NoteType reread = (NoteType) DocumentNoteUtilities.getNoteType("assay_2024");
        assertEquals("Assay", reread.getName());
        assertEquals(String.class, reread.getField("lab").getValueType());
        // The restart neither loses a type nor adds a second copy of one.
        assertEquals(2, DocumentNoteUtilities.getAllNoteTypes().size());
        assertEquals(2, storedTypes(database).size());
    }

    @Test
    void typesFollowTheHiddenFolderAndGoWithSavedDocumentsIntoAnotherDatabase(@TempDir Path temp) throws Exception {
        // A folder of its own, because a second database is made next to it below.
        WritableDatabaseService database = Main.start(temp.resolve("data").toFile());
        assertNull(DocumentNoteUtilities.getNoteType("storage"));
        NoteType elsewhere = new NoteType("Storage", "Where a sample is kept", "storage",
                List.of(DocumentNoteField.createIntegerNoteField("Shelf", null, "shelf", List.of(), true)));
        // Added straight to the hidden folder, without going through DocumentNoteUtilities.
        database.getHiddenFolder(NoteTypeStorage.KEY_NOTE_TYPES, false).addHiddenElement(elsewhere.toXML(), ProgressListener.EMPTY);
        // The cache hears of the new element later, so this polls for up to 5 s.
        long waitUntil = System.currentTimeMillis() + 5000;
        while (DocumentNoteUtilities.getNoteType("storage") == null && System.currentTimeMillis() < waitUntil) {
            Thread.sleep(20);
        }
        assertNotNull(DocumentNoteUtilities.getNoteType("storage"), "a type added to the hidden folder reaches the cache");

        LocalDatabase other = new LocalDatabase(temp.resolve("other").toFile());
        // Registered as a root so its documents can be given notes.
        PluginUtilities.addWritableDatabaseServiceRoot(other);
        AnnotatedPluginDocument sample = other.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("sample", "", "ACGT")), ProgressListener.EMPTY);
        AnnotatedPluginDocument.DocumentNotes notes = sample.getDocumentNotes(true);
        DocumentNote note = ((NoteType) DocumentNoteUtilities.getNoteType("storage")).createDocumentNote();
        note.setFieldValue("shelf", 3);
        notes.setNote(note);
        // Saving the note copies its type into this database's hidden folder.
        notes.saveNotes();
        // Only the type in use is copied, not every known type.
        assertEquals(List.of("storage"), storedTypes(other).stream().map(e -> e.getChildText("code")).toList());
        // Unregistered and shut down so the second database does not outlive the test.
        PluginUtilities.removeWritableDatabaseServiceRoot(other);
        other.shutdown();
    }
}
