package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The sequencing preferences: the default binning profile, whether advanced binning is used and
 * whether binning changes are recorded in document history.
 */
public class BinningSelectionOptions extends Options {

    /**
     * Keyed by identity: a profile is found only for the very OptionValue instances made in the
     * constructor.
     */
    private final Map<OptionValue, BinningOptions> profiles = new IdentityHashMap<>();
    private final RadioOption defaultProfile;
    private final BooleanOption advancedBinning;
    private final BooleanOption trackBinningHistory;
    private String defaultProfileLabel = "Profile:";

    /**
     * @param preferenceClass the class whose name keys the preferences the values are kept in
     */
    public BinningSelectionOptions(Class<?> preferenceClass) {
        super(preferenceClass);
        OptionValue[] values = new OptionValue[BinningOptions.PROFILES.size()];
        for (int i = 0; i < values.length; i++) {
            BinningOptions profile = BinningOptions.PROFILES.get(i);
            // The value names follow positions in PROFILES, so reordering PROFILES changes which
            // profile each name stands for.
            values[i] = new OptionValue("profile" + i, profile.toString());
            profiles.put(values[i], profile);
        }
        // The label is empty because getPanel shows defaultProfileLabel above the options instead.
        defaultProfile = addRadioOption("defaultProfile", "", values, values[0], Alignment.VERTICAL_ALIGN);
        boolean preferenceDefault = DatabaseServiceUtilities.getBinningPreferenceDefault();
        advancedBinning = addBooleanOption("advancedBinning", "Use advanced binning", preferenceDefault);
        trackBinningHistory = addBooleanOption("trackBinningHistory", "Record binning changes in document history", preferenceDefault);
    }

    /**
     * @param label shown above the choice of the default profile
     */
    public void setDefaultProfileLabel(String label) {
        // Read when getPanel builds the panel, so set it before then.
        defaultProfileLabel = label;
    }

    /**
     * @param enabled false to show the default profile without letting the user change it here
     */
    public void setProfileEditingEnabled(boolean enabled) {
        defaultProfile.setEnabled(enabled);
    }

    /**
     * @return the chosen default profile
     */
    public BinningOptions getBinningOptions() {
        return profiles.get(defaultProfile.getValue());
    }

    public boolean isAdvancedBinning() {
        return advancedBinning.getValue();
    }

    public boolean isTrackBinningHistory() {
        return trackBinningHistory.getValue();
    }

    @Override
    public JPanel getPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(defaultProfileLabel), BorderLayout.NORTH);
        panel.add(super.getPanel(), BorderLayout.CENTER);
        return panel;
    }
}
