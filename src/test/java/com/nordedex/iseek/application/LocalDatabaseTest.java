/*
 * Starts the program on a temporary directory and builds a nested folder with a colour, two copies
 * of a document, a saved edit, extra XML, a removed document and a hidden folder. It then closes,
 * starts again on the same directory, and checks that each of these is read back. Finally it
 * removes the top folder and checks that the nested folder and its documents are gone. Each
 * Main.start is paired with a Main.close before the next start.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** What the local database keeps, folders, documents, their edits and hidden data, survives a restart. */
class LocalDatabaseTest {

    /**
     * Wraps a nucleotide sequence with an empty description; nothing is stored until
     * addDocumentCopy is called.
     */
    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", residues));
    }

    @Test
    void savedEditsHiddenDataAndRemovalsSurviveARestart(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        // The names hold a colon, a slash, a dot and "..", yet the ID is the names joined with "/"
        // as given. The restart later finds the folder again by these same names.
        WritableDatabaseService folder = database.createChildFolder("Runs: 1/2.").createChildFolder("..");
        assertEquals("LocalDocuments/Runs: 1/2./..", folder.getUniqueID());
        folder.setColor(Color.ORANGE);
        AnnotatedPluginDocument kept = folder.addDocumentCopy(sequence("kept", "ACGT"), ProgressListener.EMPTY);
        assertSame(kept, folder.retrieve("").get(0));
        assertNotEquals(kept.getURN(), folder.addDocumentCopy(kept, ProgressListener.EMPTY).getURN());
        kept.setFieldValue(DocumentField.DESCRIPTION_FIELD, "edited");
        // The description edit must be saved to be found after the restart.
        kept.saveDocument();
        ((AnnotatedDocumentImplementation) kept).setAdditionalXml("settings", false, new Element("settings").setText("on"));
        AnnotatedPluginDocument removed = folder.addDocumentCopy(sequence("removed", "GG"), ProgressListener.EMPTY);
        // The removal goes through the root database although the document lies in a child folder.
        database.removeDocument(removed, ProgressListener.EMPTY);
        assertTrue(removed.isDeletedFromWritableDatabaseService());

        WritableDatabaseService hiddenFolder = folder.getHiddenFolder("settings", true);
        AtomicInteger changes = new AtomicInteger();
        hiddenFolder.addDatabaseServiceListener(new DatabaseServiceListener() {
            @Override
            public void hiddenElementsChanged() {
                changes.incrementAndGet();
            }
        });
        hiddenFolder.addHiddenElement("a", new Element("a"), ProgressListener.EMPTY);
        hiddenFolder.addHiddenElement("b/c", new Element("b"), ProgressListener.EMPTY);
        hiddenFolder.removeHiddenElement("a");
        hiddenFolder.removeHiddenElement("none");
        // Two adds and one real removal make 3 events; removing the absent "none" fires none.
        assertEquals(3, changes.get());
        assertSame(hiddenFolder, folder.getHiddenFolder("settings", false));
        // A hidden folder is not listed among child services.
        assertTrue(folder.getChildServices().isEmpty());
        Main.close();

        database = Main.start(temp.toFile());
        folder = database.getChildService("Runs: 1/2.").getChildService("..");
        assertEquals(Color.ORANGE, folder.getColor(false));
        List<AnnotatedPluginDocument> documents = folder.retrieve("kept");
        assertEquals(2, documents.size());
        assertSame(folder, database.getDocumentLocation(kept.getURN()));
        // The URN picks the original out of the two documents that share the name "kept".
        AnnotatedPluginDocument reread = documents.stream().filter(d -> d.getURN().equals(kept.getURN())).findFirst().orElseThrow();
        assertNotSame(kept, reread);
        assertEquals("edited", reread.getFieldValue(DocumentField.DESCRIPTION_FIELD));
        assertEquals("on", ((AnnotatedDocumentImplementation) reread).getAdditionalXml("settings", false).getText());
        assertEquals(Collections.singletonList("settings"), folder.getHiddenFolderNames());
        hiddenFolder = folder.getHiddenFolder("settings", false);
        assertTrue(hiddenFolder.isHiddenPerUser());
        assertEquals(List.of("b/c"), hiddenFolder.getHiddenElementNames());
        // Removing the top folder also takes the nested folder, its location index and its
        // documents.
        database.removeChildFolder("Runs: 1/2.");
        assertTrue(folder.isDeleted());
        assertNull(database.getDocumentLocation(kept.getURN()));
        assertNull(DocumentUtilities.getDocumentByURN(reread.getURN()), "a document of a removed folder is no longer found");
        assertTrue(reread.isDeletedFromWritableDatabaseService());
        Main.close();
    }
}
