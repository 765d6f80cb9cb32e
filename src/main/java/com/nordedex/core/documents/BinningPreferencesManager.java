/*
 * Keeps the sequencing/binning preferences and pushes their changes out to documents. When the
 * class loads, the stored binning options become the current options, and a listener is registered
 * for later edits. On each edit, the listener stores two flags in the user preferences node and
 * asks for a restart if either flag changed. Only if the binning options themselves differ does
 * it, on the Swing event thread, copy them to the current options. It then offers to re-bin
 * existing sequence and alignment documents, which are saved in batches.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.BinningFields;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.BinningSelectionOptions;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Manages the binning/sequencing preferences and reacts to changes by applying updated preferences to documents when user wishes
 */
public class BinningPreferencesManager {
    /**
     * The options this creates have profile editing disabled, and the tab they appear under is
     * named "Sequencing".
     */
    private static PluginPreferences<BinningSelectionOptions> binningPreferences = new PluginPreferences<BinningSelectionOptions>() {
        protected BinningSelectionOptions createBinningOptions() {
            BinningSelectionOptions binningOptions = new BinningSelectionOptions(BinningFields.class);
            binningOptions.setDefaultProfileLabel("Default Profile:");
            binningOptions.setProfileEditingEnabled(false);
            return binningOptions;
        }

        public String getTabName() {
            return "Sequencing";
        }

        @Override
        protected Options createOptions() {
            return createBinningOptions();
        }
    };

    static {
        // This runs once, when the class loads, so documents see the stored options before any
        // change event fires.
        BinningOptions.setCurrent(binningPreferences.getActiveOptions().getBinningOptions());

        binningPreferences.addActiveOptionsChangedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean useTrackHistory = binningPreferences.getActiveOptions().isTrackBinningHistory();
                boolean useAdvancedBinning = binningPreferences.getActiveOptions().isAdvancedBinning();
                Preferences geneiousPrefs = Preferences.userNodeForPackage(Geneious.class);
                // The stored values are read before they are overwritten below, so the restart
                // message appears only when a flag actually changes. When a key is absent,
                // DatabaseServiceUtilities supplies the default.
                if (geneiousPrefs.getBoolean("advancedBinning", DatabaseServiceUtilities.getBinningPreferenceDefault()) != useAdvancedBinning || geneiousPrefs.getBoolean("trackBinningHistory", DatabaseServiceUtilities.getBinningPreferenceDefault()) != useTrackHistory) {
                    Dialogs.showMessageDialog("You need to restart " + Geneious.getName() + " for your changes to take effect.");
                }
                geneiousPrefs.putBoolean("advancedBinning", useAdvancedBinning);
                geneiousPrefs.putBoolean("trackBinningHistory", useTrackHistory);

                // Returning here means a change to only the two flags never brings up the apply
                // dialog.
                if (!BinningOptions.getCurrent().isDifferentFrom(binningPreferences.getActiveOptions().getBinningOptions())) {
                    return;
                }

                // The copy and the apply dialog are deferred to the Swing event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Copy the new binning options to the option used by documents
                        BinningOptions.setCurrent(binningPreferences.getActiveOptions().getBinningOptions());
                        applyBinningToDocuments();
                    }
                });
            }
        });
    }

    public static PluginPreferences<BinningSelectionOptions> getBinningPreferences() {
        return binningPreferences;
    }

    private static void applyBinningToDocuments() {
        // Shared by both callbacks: the per-document callback fills it and the completion callback
        // saves whatever is left.
        final List<AnnotatedPluginDocument> toSave = new ArrayList<AnnotatedPluginDocument>();
        ServiceDocumentActions.showApplyDialog( "Apply binning preferences", "Applying binning preferences", "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?",
                doc -> {
                    // Only documents whose class is, or extends, a nucleotide graph sequence or a
                    // sequence alignment are re-binned. Other documents are neither changed nor
                    // saved.
                    if(!isSequenceDocumentClass(doc.getDocumentClass())) {
                        return;
                    }
                    doc.updateBinning();
                    toSave.add(doc);
                    // With 250 matching documents, saves happen at 100 and 200 with no progress
                    // reporting, and the final 50 are saved by the completion callback below.
                    if(toSave.size() == 100) {
                        AnnotatedDocumentImplementation.saveCollection(toSave, true, ProgressListener.EMPTY);
                        toSave.clear();
                    }
                },
                progress -> {
                    // This runs after every service has been traversed, and its saving is reported
                    // through the progress slot reserved for it.
                    if(toSave.size() > 0) {
                        AnnotatedDocumentImplementation.saveCollection(toSave, true, progress);
                        toSave.clear();
                    }
                });

    }

    private static boolean isSequenceDocumentClass(Class<? extends PluginDocument> documentClass) {
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }

}
