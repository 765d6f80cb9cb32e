/*
 * Checks that DocumentLoader, when it loads a document that stores another document's URN in a
 * field, also loads the referenced document at the revision saved after the reference was made.
 * The first run of the program writes both documents, edits and saves the referenced one, and then
 * closes. The second run loads the citing document and deletes the referenced document's stored
 * XML files before reading them, so the read succeeds only if the loader already holds that
 * content.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** Loading documents loads what they reference alongside. */
class DocumentLoaderTest {

    @Test
    void loadingADocumentLoadsTheNewerRevisionOfADocumentItReferences(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        AnnotatedPluginDocument referenced = database.createChildFolder("Refs").addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("probe", "", "GGCC")), ProgressListener.EMPTY);
        DefaultNucleotideSequence citing = new DefaultNucleotideSequence("primer", "", "ACGT");
        // The URN stored in the "source" field is what makes primer reference probe.
        citing.setFieldValue("source", referenced.getURN());
        database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(citing), ProgressListener.EMPTY);
        referenced.setFieldValue(DocumentField.DESCRIPTION_FIELD, "edited");
        // Saved after primer was stored, so probe now has a later revision than the one primer was
        // written against.
        referenced.saveDocument();
        // Closing and restarting drops everything in memory, so the later load has to come from
        // disk.
        Main.close();

        database = Main.start(temp.toFile());
        try (DocumentLoader loader = new DocumentLoader()) {
            // A true result means the load succeeded; the try-with-resources closes the loader
            // only after the reads below.
            assertTrue(loader.loadDocuments(database.retrieve("primer"), false));
            try (Stream<Path> files = Files.walk(temp)) { // the referenced document's contents are gone from disk
                // Only files in the Refs folder that end in .plugin.xml are deleted.
                files.filter(file -> file.getParent().endsWith("Refs") && file.toString().endsWith(".plugin.xml")).map(Path::toFile).forEach(File::delete);
            }
            List<AnnotatedPluginDocument> references = database.getChildService("Refs").retrieve("");
            // Still GGCC after the files are gone, which shows the loader read probe's content
            // before the deletion.
            assertEquals("GGCC", ((SequenceDocument) references.get(0).getDocument()).getSequenceString());
        }
        Main.close();
    }
}
