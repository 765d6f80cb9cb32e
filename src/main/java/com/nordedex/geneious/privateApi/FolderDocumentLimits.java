package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.components.Dialogs;

/**
 * The number of documents a folder holds comfortably; beyond it the folder becomes slow to show and search.
 */
public final class FolderDocumentLimits {

    private static final int RECOMMENDED_MAXIMUM = 10000;

    private FolderDocumentLimits() {
    }

    /**
     * Asks the user whether to go on when a folder would receive more documents than it holds comfortably.
     *
     * @param numberOfDocuments the number of documents about to be put into the folder
     * @return true to go on: the number is within the limit, or the user chose to continue
     */
    public static boolean continueCancelIfNumberOfDocumentsOverFolderLimit(int numberOfDocuments) {
        // Inclusive: 10000 documents go ahead without asking, 10001 ask. In headless mode the
        // dialog answers Continue, its first button, so the put goes on.
        if (numberOfDocuments <= RECOMMENDED_MAXIMUM) {
            return true;
        }
        return Dialogs.showContinueCancelDialog("<html>You are about to put " + numberOfDocuments + " documents into one folder.<br><br>" +
                "Folders with more than " + RECOMMENDED_MAXIMUM + " documents become slow to show and search; " +
                "consider spreading the documents over several folders.</html>", "Many Documents", null, Dialogs.DialogIcon.WARNING);
    }
}
