package com.nordedex.core.preferences;

import com.nordedex.core.prefs.PreferencesUtils;

/**
 * Names of preference keys shared between parts of the program.
 */
public final class PreferenceKeys {

    private PreferenceKeys() {
    }

    /**
     * The prefix of the per-document preference keys of the viewer shown at the given place of a document view
     * pane, so that viewers shown side by side keep their preferences apart.
     *
     * @param row    the row of the viewer, from 1
     * @param column the column of the viewer, from 1
     * @return the prefix to put in front of a viewer's own key
     */
    public static String getKeyPrefix(int row, int column) {
        // For example, row 2 and column 3 give "r2c3_".
        return PreferencesUtils.rowColumnKey(row, column) + "_";
    }
}
