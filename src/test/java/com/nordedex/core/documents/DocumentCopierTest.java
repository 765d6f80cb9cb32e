/*
 * Copies a folder tree between folders of a freshly started local database and checks what
 * arrives: documents in every subfolder, the subfolder colour, and the folder-view document, which
 * is copied as a new document and is not among the returned copies. A second copy into the already
 * copied folder adds only the document that is new since then. The second test stores a remembered
 * answer of Skip for lossy documents, so an antibody document listed before the folder view is
 * left out while the view still arrives. Each test closes the program in finally, and the second
 * also removes the stored answer there.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;
import com.nordedex.plugins.nextgenBiologics.AntibodyAnnotatorDocument;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import static com.nordedex.core.documents.DocumentListSelectionTest.add;
import static com.nordedex.core.documents.DocumentListSelectionTest.names;
import static org.junit.jupiter.api.Assertions.*;

/** A folder tree copied between folders with its colours and folder-view documents. */
class DocumentCopierTest {

    @Test
    void copiesAFolderTreeWithColoursAndFolderViewsSkippingNamesTheDestinationHolds(@TempDir File dataDirectory) throws Exception {
        WritableDatabaseService database = Main.start(dataDirectory);
        try {
            WritableDatabaseService source = database.createChildFolder("Source");
            WritableDatabaseService child = source.createChildFolder("Child");
            child.setColor(Color.RED);
            add(source, "S1");
            add(child, "S2");
            AnnotatedPluginDocument view = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("view", "", "A"));
            source.setFolderViewDocument(view, ProgressListener.EMPTY);
            WritableDatabaseService destination = database.createChildFolder("Destination");

            // The returned list holds documents from every level of the tree; it is sorted before
            // comparing because its order isn't asserted.
            List<AnnotatedPluginDocument> copies = destination.copyDocumentsFrom(source, true, false, ProgressListener.EMPTY);
            assertEquals(List.of("S1", "S2"), copies.stream().map(AnnotatedPluginDocument::getName).sorted().collect(Collectors.toList()));
            WritableDatabaseService copiedSource = destination.getChildService("Source");
            assertEquals(List.of("S1"), names(copiedSource));
            assertEquals(List.of("S2"), names(copiedSource.getChildService("Child")));
            assertEquals(Color.RED, copiedSource.getChildService("Child").getColor(false));
            assertEquals("view", copiedSource.getFolderViewDocument().getName());
            // The folder view in the copy is a new document with its own URN, not the original.
            assertNotEquals(view.getURN(), copiedSource.getFolderViewDocument().getURN());
            // The hidden folder used for folder-view documents during the copy is left empty
            // afterwards.
            assertEquals(List.of(), names(database.getHiddenFolder("temporaryHiddenFolderForFolderViewDocuments", true)));

            add(child, "S3");
            // Copying the tree again into its own copy returns only S3; S2 is already there and
            // isn't added a second time.
            copies = DocumentCopier.copyDocumentsBetweenServices(source, copiedSource, false, true, ProgressListener.EMPTY);
            assertEquals(List.of("S3"), copies.stream().map(AnnotatedPluginDocument::getName).collect(Collectors.toList()));
            assertEquals(List.of("S2", "S3"), names(copiedSource.getChildService("Child")));
        } finally {
            Main.close();
        }
    }

    @Test
    void skippedBiologicsDocumentsListedBeforeAFolderViewLeaveTheViewInPlace(@TempDir File dataDirectory) throws Exception {
        WritableDatabaseService database = Main.start(dataDirectory);
        Preferences dialogs = Preferences.userNodeForPackage(Dialogs.class).node("dialogs");
        try {
            // Stores Skip as the remembered answer for lossy documents, so the copy goes on
            // without asking; it is removed in finally so later tests don't inherit it.
            dialogs.put("remembered.lossy_documents", "Skip");
            WritableDatabaseService source = database.createChildFolder("Source");
            AntibodyAnnotatorDocument antibodies = new AntibodyAnnotatorDocument();
            antibodies.setFieldValue("name", "antibodies");
            // The antibody document is added before S1 and the folder view, so it is met first
            // during the copy.
            source.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(antibodies), ProgressListener.EMPTY);
            add(source, "S1");
            source.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("view", "", "A")), ProgressListener.EMPTY);
            WritableDatabaseService destination = database.createChildFolder("Destination");

            List<AnnotatedPluginDocument> copies = destination.copyDocumentsFrom(source, true, false, ProgressListener.EMPTY);
            // Only S1 is copied; the antibody document is skipped.
            assertEquals(List.of("S1"), copies.stream().map(AnnotatedPluginDocument::getName).collect(Collectors.toList()));
            WritableDatabaseService copiedSource = destination.getChildService("Source");
            assertEquals(List.of("S1"), names(copiedSource));
            // Skipping an earlier document doesn't stop the folder view from being set on the
            // copied folder.
            assertEquals("view", copiedSource.getFolderViewDocument().getName());
        } finally {
            dialogs.remove("remembered.lossy_documents");
            Main.close();
        }
    }
}
