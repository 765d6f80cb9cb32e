package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;

/**
 * Warns before changing a document whose format a newer version of the program extended.
 */
public final class FutureVersionWarning {

    /** When true, edits go ahead without asking (set by tests). */
    public static volatile boolean suppressed = false;

    private FutureVersionWarning() {
    }

    /**
     * Asks the user whether to go ahead; headless, it goes ahead.
     *
     * @param action what the user is about to do, e.g. "continue saving changes"
     * @return true to go ahead
     */
    public static boolean confirmEdit(String action) {
        if (suppressed) {
            return true;
        }
        // action is placed after "If you", so it must read as a verb phrase, e.g. "continue saving
        // changes".
        String message = "This document was changed in a newer version of " + GeneiousStrings.getProductName()
                + " than the one you are using. If you " + action + ", information that only the newer version"
                + " understands may be lost.";
        // Cancelling the dialog returns false, and the caller must then not make the edit.
        return Dialogs.showContinueCancelDialog(message, "Document From a Newer Version", null, Dialogs.DialogIcon.WARNING);
    }
}
