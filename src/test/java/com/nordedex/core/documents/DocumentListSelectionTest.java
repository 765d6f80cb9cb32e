/*
 * Checks DocumentListSelection both as the carrier of a copy or a move between folders of the
 * started program's database and as a transferable offered to other programs. transfer hands a
 * selection to transferDocuments with a duplicate-name policy, then waits on a latch that the
 * completion callback opens, so folder contents are listed only after the transfer has finished.
 * names lists a folder through a browse query and sorts the names, so the assertions do not depend
 * on retrieval order. The flavour checks read each flavour from selections of one document, of two
 * documents, and of a sequence region.
 */
package com.nordedex.core.documents;

import com.nordedex.core.services.FolderPanel;
import com.nordedex.geneious.common.privateapi.RegionSelectionSupport;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.StartedProgram;
import com.nordedex.utilities.Utils;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.swing.SwingUtilities;

import static com.nordedex.core.documents.DocumentImporter.DuplicateNamePolicy.*;
import static org.junit.jupiter.api.Assertions.*;

/** Documents copied and moved into a folder as the duplicate-name policy says; the flavours handed to other programs. */
class DocumentListSelectionTest extends StartedProgram {

    /**
     * Stores a copy of a new four-base nucleotide document in the folder and returns the stored
     * copy, not the document built here.
     */
    static AnnotatedPluginDocument add(WritableDatabaseService folder, String name) throws Exception {
        return folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", "ACGT")), ProgressListener.EMPTY);
    }

    static List<String> names(WritableDatabaseService folder) throws Exception {
        return folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).stream().map(AnnotatedPluginDocument::getName).sorted().collect(Collectors.toList());
    }

    private static void transfer(DocumentListSelection selection, WritableDatabaseService to, DocumentImporter.DuplicateNamePolicy policy) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // done::countDown runs when the transfer finishes; the wait is capped at 30 seconds.
        selection.transferDocuments(to, policy, done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    void copiesIntoAFolderGetUniqueNames() throws Exception {
        WritableDatabaseService from = database.createChildFolder("From");
        WritableDatabaseService to = database.createChildFolder("To");
        AnnotatedPluginDocument x = add(from, "X");
        add(to, "X");
        // The source folder's unique ID tells the selection where its documents come from.
        transfer(new DocumentListSelection(List.of(x), from.getUniqueID(), null), to, giveUniqueName);
        transfer(new DocumentListSelection(List.of(x), from.getUniqueID(), null), to, giveUniqueName);
        // The first copy is named "X Copy"; the second becomes "X Copy 2" because that name is
        // already taken. The source keeps its original because these were copies.
        assertEquals(List.of("X", "X Copy", "X Copy 2"), names(to));
        assertEquals(List.of("X"), names(from));
    }

    @Test
    void noActionAndKeepBothKeepTheNameAndAMoveLeavesNoneInTheSource() throws Exception {
        WritableDatabaseService from = database.createChildFolder("Moved from");
        WritableDatabaseService copiedTo = database.createChildFolder("Copied to");
        WritableDatabaseService movedTo = database.createChildFolder("Moved to");
        AnnotatedPluginDocument x = add(from, "X");
        add(copiedTo, "X");
        add(movedTo, "X");
        // noAction keeps the incoming name, so the folder ends with two documents named X.
        transfer(new DocumentListSelection(List.of(x), from.getUniqueID(), null), copiedTo, noAction);
        assertEquals(List.of("X", "X"), names(copiedTo));

        // A folder panel over the source supplies a table whose export gives the same selection a
        // user's cut would.
        FolderPanel source = new FolderPanel(from, false, null);
        // Selection changes run on the Swing event thread; invokeAndWait makes sure every row is
        // selected before the export.
        SwingUtilities.invokeAndWait(source.getTable()::selectAll);
        DocumentListSelection cut = ((DocumentExportSource) source.getTable()).exportDocuments();
        // Marks the selection as a move, so the source loses its documents once the transfer is
        // done.
        cut.setMoving(true);
        transfer(cut, movedTo, promptAndReplace); // headless, the question answers "Keep Both"
        assertEquals(List.of("X", "X"), names(movedTo));
        assertEquals(List.of(), names(from));
    }

    @Test
    void flavoursForOtherPrograms() throws Exception {
        WritableDatabaseService folder = database.createChildFolder("Flavours");
        AnnotatedPluginDocument x = add(folder, "X");
        AnnotatedPluginDocument y = add(folder, "Y");
        // Written to the user's preference store through java.util.prefs, so it outlasts the run;
        // the file-list check below relies on it being on.
        Preferences.userNodeForPackage(UserEditablePreferences.class).node("UserEditablePreferences").putBoolean("DragDropExport.geneiousFormat", true);

        DocumentListSelection one = new DocumentListSelection(List.of(x), folder.getUniqueID(), null);
        assertEquals(List.of(x), one.getTransferData(GuiUtilities.DOCUMENT_LIST_FLAVOR));
        // For a single sequence document, the string flavour gives its residues.
        assertEquals("ACGT", one.getTransferData(DataFlavor.stringFlavor));
        List<?> files = (List<?>) one.getTransferData(DataFlavor.javaFileListFlavor);
        assertEquals(1, files.size());
        // The file-list flavour writes the document to a non-empty file with the extension checked
        // here.
        assertTrue(((File) files.get(0)).getName().endsWith(".geneious") && ((File) files.get(0)).length() > 0);

        DocumentListSelection two = new DocumentListSelection(List.of(x, y), folder.getUniqueID(), null);
        // With two documents there is no single sequence, so the string flavour is not offered.
        assertFalse(two.isDataFlavorSupported(DataFlavor.stringFlavor));
        // A region over x made from an empty interval array.
        RegionSelectionSupport.RegionSelection region = new RegionSelectionSupport.RegionSelection(x, new SequenceSelection(new SequenceSelection.SelectionInterval[0]));
        // As the asserts below show, this selection hands out the region itself but offers neither
        // the string flavour nor the sequence-document flavour.
        DocumentListSelection regionOnly = new DocumentListSelection(List.of(x, y), folder.getUniqueID(), null, region, null, false, true);
        assertSame(region, regionOnly.getTransferData(RegionSelectionSupport.REGION_SELECTION_FLAVOR));
        assertFalse(regionOnly.isDataFlavorSupported(DataFlavor.stringFlavor) || regionOnly.isDataFlavorSupported(Utils.SEQUENCE_DOCUMENT_FLAVOR));
        // Losing clipboard ownership of an empty selection, with null arguments, must not throw.
        new DocumentListSelection(new ArrayList<>(), folder.getUniqueID(), null).lostOwnership(null, null); // a copy abandoned as too large
    }
}
