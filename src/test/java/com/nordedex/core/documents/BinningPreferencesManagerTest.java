/*
 * Checks that switching the active sequencing profile re-bins the sequence documents of the local
 * database, in a child folder as well as at the top, and saves them. The test adds two reads and
 * an alignment, switches the profile by reading options XML, and waits for the Swing thread to run
 * the listener. Saving goes on after that, so savedBins reads the documents from disk through a
 * separate LocalDatabase and is polled until the bins match or thirty seconds pass. The binning
 * flags are also expected in the user preferences.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.BinningFields;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.LocalDatabase;
import com.nordedex.iseek.application.StartedProgram;
import com.nordedex.utilities.DataLocations;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** A changed sequencing preference is applied to the sequence documents of every database, and saved. */
class BinningPreferencesManagerTest extends StartedProgram {
    private static void add(WritableDatabaseService folder, PluginDocument pluginDocument) throws Exception {
        folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), ProgressListener.EMPTY);
    }

    /** @return a read of ten bases, the given number of them of high quality */
    private static DefaultNucleotideGraphSequence read(String name, int highQualityBases) {
        // Quality 40 for the first highQualityBases bases and 10 for the rest, so read("read", 7)
        // has 70% high-quality bases.
        int[] qualities = new int[10];
        for (int i = 0; i < qualities.length; i++) {
            qualities[i] = i < highQualityBases ? 40 : 10;
        }
        return new DefaultNucleotideGraphSequence(name, null, "ACGTACGTAC", null, qualities);
    }

    /** @return the bins of the documents as saved, read from disk, by name */
    private static Map<String, Object> savedBins() {
        Map<String, Object> bins = new HashMap<>();
        // A separate LocalDatabase over the data directory reads what was written to disk, not the
        // documents held in memory.
        LocalDatabase onDisk = new LocalDatabase(new File(DataLocations.getLocalDatabaseDataPrefix()));
        for (WritableDatabaseService folder : new WritableDatabaseService[]{onDisk, onDisk.getChildService("reads")}) {
            for (AnnotatedPluginDocument document : folder.retrieve("")) {
                // Keyed by name, so a later document with the same name would replace an earlier
                // one; the names added here all differ.
                bins.put(document.getName(), document.getFieldValue(BinningFields.BIN));
            }
        }
        return bins;
    }

    @Test
    void changedProfileRebinsAndSavesTheSequenceDocuments() throws Exception {
        add(database, read("read", 7));
        add(database.createChildFolder("reads"), read("read in a folder", 9));
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument();
        alignment.addSequence(read("first", 10));
        alignment.addSequence(read("second", 7));
        alignment.setName("alignment");
        add(database, alignment);

        // the Standard profile (High from 80%, Medium from 50% high-quality bases) becomes the Strict one (95%, 80%)
        BinningPreferencesManager.getBinningPreferences().getActiveOptions()
                .valuesFromXML(new Element("options").addContent(new Element("defaultProfile").setText("profile1")));
        SwingUtilities.invokeAndWait(() -> { }); // the listener applies the profile on the Swing thread

        // Under the 95% and 80% limits, "read" at 70% falls to Low and "read in a folder" at 90%
        // is Medium; the alignment, whose sequences have 100% and 70% high-quality bases, is
        // expected Medium.
        Map<String, Object> expected = Map.of("read", "Low", "read in a folder", "Medium", "alignment", "Medium");
        long deadline = System.currentTimeMillis() + 30000;
        Map<String, Object> bins = savedBins();
        // Retries every 100 ms until the saved bins match or the deadline passes; the assertion
        // then reports the last bins read.
        while (!bins.equals(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            bins = savedBins();
        }
        assertEquals(expected, bins);
        // Any value under "advancedBinning" will do; the test only checks that the key was
        // written.
        assertNotNull(Preferences.userNodeForPackage(Geneious.class).get("advancedBinning", null),
                "the binning flags are kept in the preferences");
    }
}
