/*
 * Drives copy, cut and paste between two folder tables in a started program, then checks what each
 * folder holds. copyAndPaste selects every row of the source table, exports them to a private
 * clipboard and imports them into the target, all on the event thread. The folder contents and
 * table rows change after the import returns, so await polls until they match. The test first
 * copies into the same folder, then moves both resulting documents into the other folder.
 */
package com.nordedex.core.documents;

import com.nordedex.core.services.FolderPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.StartedProgram;
import org.junit.jupiter.api.Test;

import java.awt.datatransfer.Clipboard;
import java.util.List;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import static com.nordedex.core.documents.DocumentListSelectionTest.add;
import static com.nordedex.core.documents.DocumentListSelectionTest.names;
import static org.junit.jupiter.api.Assertions.*;

/** Copy, cut and paste between the main window's folder tables, through the transfer handler and a clipboard. */
class DocumentTransferHandlerTest extends StartedProgram {

    /**
     * The whole exchange runs in one invokeAndWait, so the selection, export and import all see
     * the table in one state on the event thread. If importData returns false, the test fails at
     * once.
     */
    private static void copyAndPaste(JTable from, int action, JTable to, Clipboard clipboard) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            from.selectAll();
            from.getTransferHandler().exportToClipboard(from, clipboard, action);
            assertTrue(to.getTransferHandler().importData(to, clipboard.getContents(null)));
        });
    }

    /** Waits for the transfer to end: the folder holds the expected documents and its table lists them. */
    private static void await(WritableDatabaseService folder, JTable table, List<String> expected) throws Exception {
        // Polls up to 300 times at 100 ms, about thirty seconds, until the folder names and the
        // table row count both match. On timeout it falls through to the assertion below instead
        // of failing here.
        for (int i = 0; i < 300 && !(names(folder).equals(expected) && table.getRowCount() == expected.size()); i++) {
            Thread.sleep(100);
        }
        // Runs pending event-thread work so the table is settled before the check, though only the
        // folder names are asserted.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(expected, names(folder));
    }

    @Test
    void copyPastedIntoItsFolderGetsAUniqueNameAndCutPastedElsewhereLeavesTheSource() throws Exception {
        WritableDatabaseService a = database.createChildFolder("A");
        WritableDatabaseService b = database.createChildFolder("B");
        add(a, "X");
        add(b, "Y");
        JTable tableA = new FolderPanel(a, false, null).getTable();
        JTable tableB = new FolderPanel(b, false, null).getTable();
        Clipboard clipboard = new Clipboard("test");

        // Pasting a copy into its own folder gives the new document the name "X Copy", beside "X".
        copyAndPaste(tableA, TransferHandler.COPY, tableA, clipboard);
        await(a, tableA, List.of("X", "X Copy"));
        // MOVE takes both rows selected in A, so A ends up empty and B gains both documents beside
        // Y.
        copyAndPaste(tableA, TransferHandler.MOVE, tableB, clipboard);
        await(a, tableA, List.of());
        assertEquals(List.of("X", "X Copy", "Y"), names(b));
    }
}
