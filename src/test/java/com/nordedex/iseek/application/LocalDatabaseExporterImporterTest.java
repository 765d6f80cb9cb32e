package com.nordedex.iseek.application;

import com.nordedex.core.documents.CancelableProgressListener;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** .geneious files written by export and read back by import, into another data directory. */
class LocalDatabaseExporterImporterTest {
    /** The least a .geneious file holds: the versions and one document with its plugin document. */
    private static final String MINIMAL_FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geneious version=\"7.0\">"
            + "<versions version=\"%s\" minimumVersion=\"%s\"/>"
            + "<geneiousDocument class=\"" + DefaultNucleotideSequence.class.getName() + "\" version=\"1.3-11\" collection=\"Hand made\">"
            + "<hiddenFields><cache_urn type=\"urn\">urn:local:test:a1</cache_urn><cache_name>handmade</cache_name></hiddenFields>"
            + "<originalElement><document><urn type=\"urn\">urn:local:test:p1</urn><created>0</created>"
            + "<fields><name>handmade</name><residues>ACGT</residues></fields></document></originalElement>"
            + "</geneiousDocument></geneious>";

    private static ImportResult importInto(File file, WritableDatabaseService database, ProgressListener progress) {
        return LocalDatabaseExporterImporter.importFileCore(file, database, null, null, new ImportProgressOptions(), progress, false, false);
    }

    @Test
    void exportedFoldersAndDocumentsImportIntoAnotherDataDirectory(@TempDir Path temp) throws Exception {
        File folderFile = temp.resolve("project.geneious").toFile();
        File listFile = temp.resolve("primer.geneious").toFile();
        WritableDatabaseService database = Main.start(temp.resolve("a").toFile());
        WritableDatabaseService project = database.createChildFolder("Project");
        project.addHiddenElement("settings", new Element("settings").setText("on"), ProgressListener.EMPTY);
        project.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("view", "", "CC")), ProgressListener.EMPTY);
        AnnotatedPluginDocument reference = project.createChildFolder("Sub").addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("probe", "", "GGCC")), ProgressListener.EMPTY);
        NoteType checked = (NoteType) DocumentNoteUtilities.createNewNoteType("Checked", "checked", "",
                List.of(DocumentNoteField.createTextNoteField("By", "", "by", List.of(), true)), true);
        DocumentNoteUtilities.setNoteType(checked);
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("primer", "forward", "ACGTTGCA");
        sequence.setFieldValue("source", reference.getURN());
        AnnotatedPluginDocument primer = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        primer.setFieldValue(DocumentField.DESCRIPTION_FIELD, "forward, checked");
        DocumentNote note = checked.createDocumentNote();
        note.setFieldValue("by", "Ann");
        AnnotatedPluginDocument.DocumentNotes notes = primer.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();
        primer = project.addDocumentCopy(primer, ProgressListener.EMPTY);
        String primerUrn = primer.getURN().toString();
        LocalDatabaseExporterImporter.exportToFile(folderFile, project, ProgressListener.EMPTY, new ImportConfiguration());
        LocalDatabaseExporterImporter.exportDocumentList(listFile, List.of(primer), ProgressListener.EMPTY);
        Main.close();

        database = Main.start(temp.resolve("b").toFile());
        assertNull(DocumentNoteUtilities.getNoteType("checked"));
        List<AnnotatedPluginDocument> imported = new ArrayList<>();
        assertTrue(LocalDatabaseExporterImporter.importFile(folderFile, database, null, imported, new ImportProgressOptions(), ProgressListener.EMPTY));
        assertEquals(2, imported.size());
        project = database.getChildService("Project");
        assertEquals("on", project.getHiddenElement("settings", ProgressListener.EMPTY).getText());
        assertEquals("view", project.getFolderViewDocument().getName());
        AnnotatedPluginDocument probe = project.getChildService("Sub").retrieve("").get(0);
        assertEquals("GGCC", ((SequenceDocument) probe.getDocument()).getSequenceString());
        primer = project.retrieve("").get(0);
        assertNotEquals(primerUrn, primer.getURN().toString(), "URNs renewed");
        assertEquals(Set.of(probe.getURN()), primer.getReferencedDocuments(), "the reference follows the renewed URN");
        assertEquals("forward, checked", primer.getFieldValue(DocumentField.DESCRIPTION_FIELD));
        assertEquals("Ann", ((Note) primer.getDocumentNotes(false).getNote("checked")).getFieldValue("by"));
        assertNotNull(DocumentNoteUtilities.getNoteType("checked"));

        WritableDatabaseService kept = database.createChildFolder("Kept");
        assertTrue(LocalDatabaseExporterImporter.importFileWithOptions(listFile, kept, null, null, false, ProgressListener.EMPTY, true).isSuccess());
        List<AnnotatedPluginDocument> keptDocuments = kept.retrieve("");
        assertEquals(1, keptDocuments.size(), "the referenced document came only as a reference");
        assertEquals(primerUrn, keptDocuments.get(0).getURN().toString(), "URNs kept");
        Main.close();
    }

    @Test
    void aHandMadeFileImportsPlainOrGzipped(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.resolve("data").toFile());
        File plain = temp.resolve("plain.geneious").toFile();
        Files.writeString(plain.toPath(), String.format(MINIMAL_FILE, "7.0.0", "6.0"));
        File gzipped = temp.resolve("gzipped.geneious").toFile();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipped))) {
            out.write(String.format(MINIMAL_FILE, "7.0.0", "6.0").getBytes(StandardCharsets.UTF_8));
        }
        for (File file : List.of(plain, gzipped)) {
            assertTrue(importInto(file, database, ProgressListener.EMPTY).isSuccess(), file.getName());
        }
        List<AnnotatedPluginDocument> documents = database.getChildService("Hand made").retrieve("");
        assertEquals(2, documents.size());
        for (AnnotatedPluginDocument document : documents) {
            assertEquals("handmade", document.getName());
            assertEquals("ACGT", ((SequenceDocument) document.getDocument()).getSequenceString());
        }
        Main.close();
    }

    @Test
    void otherFilesAndFilesOfANewerVersionAreRefused(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.resolve("data").toFile());
        File text = temp.resolve("notes.geneious").toFile();
        Files.writeString(text.toPath(), "not a geneious file");
        ImportResult result = importInto(text, database, ProgressListener.EMPTY);
        assertFalse(result.isSuccess());
        assertEquals("notes.geneious is not a valid Geneious file", result.getFailureMessage());

        File newer = temp.resolve("newer.geneious").toFile();
        Files.writeString(newer.toPath(), String.format(MINIMAL_FILE, "99.0.0", "99.0"));
        result = importInto(newer, database, ProgressListener.EMPTY);
        assertFalse(result.isSuccess());
        assertTrue(result.getFailureMessage().contains("It can only be imported into Nordedex 99.0 or later"), result.getFailureMessage());

        File current = temp.resolve("current.geneious").toFile();
        Files.writeString(current.toPath(), String.format(MINIMAL_FILE, "7.0.0", "6.0"));
        assertFalse(importInto(current, database, new CancelableProgressListener(() -> true)).isSuccess(), "cancelled");
        assertTrue(database.getChildServices().isEmpty(), "nothing imported");
        Main.close();
    }
}
