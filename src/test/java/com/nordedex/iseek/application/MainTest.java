package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** J1: the program starts on a data directory and closes cleanly; J8: what it saved is there at the next start. */
class MainTest {

    @Test
    void headlessStartCreatesTheDataDirectoryAndExitsCleanly(@TempDir Path temp) throws Exception {
        final File data = temp.resolve("data").toFile();
        final Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Dnordedex.data=" + data,
                Main.class.getName())
                .redirectErrorStream(true).redirectOutput(temp.resolve("out.txt").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not close");
        assertEquals(0, process.exitValue());
        assertTrue(new File(data, "LocalDocuments").isDirectory());
        assertTrue(new File(data, "user_preferences.xml").isFile());
    }

    @Test
    void aDocumentSavedIntoAFolderIsReadBackByASecondStart(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        final AnnotatedPluginDocument primer = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "forward primer", "ACGTTGCA"));
        primer.setFieldValue(DocumentField.DESCRIPTION_FIELD, "forward primer, checked");
        database.createChildFolder("Primers").addDocumentCopy(primer, ProgressListener.EMPTY);
        Main.close();

        database = Main.start(temp.toFile());
        final List<AnnotatedPluginDocument> primers = database.getChildService("Primers").retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        assertEquals(1, primers.size());
        assertEquals("primer", primers.get(0).getName());
        assertEquals("forward primer, checked", primers.get(0).getFieldValue(DocumentField.DESCRIPTION_FIELD));
        assertEquals(8, primers.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH));
        assertEquals("ACGTTGCA", ((SequenceDocument) primers.get(0).getDocument()).getSequenceString());
        Main.close();
    }
}
