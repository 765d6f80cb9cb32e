package com.nordedex.geneious.common.privateapi;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import javax.swing.SwingUtilities;

/**
 * Checks made by the core's document implementation around loading and saving documents.
 */
public final class PrivateApiDocumentUtilities {

    private PrivateApiDocumentUtilities() {
    }

    /**
     * Warns when a document's contents are loaded on the event dispatch thread, where loading from a
     * database can freeze the interface.
     */
    public static void checkAccess() {
        // Only warns; the load goes ahead on whatever thread made it.
        if (SwingUtilities.isEventDispatchThread()) {
            Logs.warning("A document's contents were loaded on the event dispatch thread, which can freeze the interface");
        }
    }

    /**
     * Decides whether a save is to be absorbed by the active link being propagated: while an operation
     * is re-run to propagate changes ({@link PropagationState}), the documents it saves only carry
     * content over to the linked descendants, which are saved afterwards, so they are not written.
     *
     * @param document           the document being saved
     * @param linkSaveBehaviour  how the save treats the document's active links
     * @param updateModifiedDate whether the save would update the document's modified date
     * @return true if the save is complete without writing the document
     */
    public static boolean saveActiveLinkOnly(AnnotatedDocumentImplementation document,
                                             AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkSaveBehaviour, boolean updateModifiedDate) {
        // Only the current thread's propagation state decides; outside a propagation every save is
        // written as usual.
        if (!PropagationState.isPropagating()) {
            return false;
        }
        Logs.fine("Not saving " + document.getName() + " while an active link is propagated");
        // True tells the caller the save is complete, so the document is not written.
        return true;
    }
}
