package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;

/**
 * Supports copying a selected region of a sequence document to the clipboard or dragging it, within
 * this program, and follows which documents the program has put on the clipboard.
 */
public final class RegionSelectionSupport {

    /** The flavour of a {@link RegionSelection} transferred within this program. */
    public static final DataFlavor REGION_SELECTION_FLAVOR = createRegionSelectionFlavor();

    private RegionSelectionSupport() {
    }

    /**
     * A region selected in a sequence document.
     */
    public static class RegionSelection {
        public final AnnotatedPluginDocument document;
        public final SequenceSelection selection;

        public RegionSelection(AnnotatedPluginDocument document, SequenceSelection selection) {
            this.document = document;
            this.selection = selection;
        }
    }

    /**
     * Notice that documents of the local database were put on the clipboard.
     *
     * @param documentUrns the documents' URNs
     */
    public static void documentsCopiedToClipboard(String[] documentUrns) {
        // Only logs; nothing else here follows what is on the clipboard.
        Logs.fine("Documents copied to the clipboard: " + Arrays.toString(documentUrns));
    }

    /**
     * Notice that documents this program put on the clipboard were replaced there by other contents.
     *
     * @param documentUrns the documents' URNs
     */
    public static void documentsLostClipboardOwnership(String[] documentUrns) {
        Logs.fine("Documents no longer on the clipboard: " + Arrays.toString(documentUrns));
    }

    private static DataFlavor createRegionSelectionFlavor() {
        // javaJVMLocalObjectMimeType passes the object itself, so this flavour works only within
        // this JVM, never with other programs.
        String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + RegionSelection.class.getName() + "\"";
        try {
            // The class's own loader is passed so the class named in the MIME type resolves.
            return new DataFlavor(mimeType, "Sequence region", RegionSelection.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // RegionSelection is a nested class of this one, so this is not expected; it would
            // fail the initialisation of RegionSelectionSupport.
            throw new IllegalStateException("Can't create the region selection flavour", e);
        }
    }
}
