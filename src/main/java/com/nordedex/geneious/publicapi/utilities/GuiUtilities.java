package com.nordedex.geneious.publicapi.utilities;

import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.UIManager;

import org.virion.jam.framework.AbstractFrame;

/**
 * Access to the program's main window and shared GUI settings.
 */
public final class GuiUtilities {
    /**
     * The flavor under which dragged or copied documents are handed on as a {@code List} of
     * {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}s.
     */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(List.class, "Document List");

    /**
     * Volatile, because it is set once at start-up and may be read from any thread.
     */
    private static volatile AbstractFrame mainFrame;

    private GuiUtilities() {
    }

    /**
     * @return the program's main window, or null if there is none (before start-up, or when headless)
     */
    public static AbstractFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Called at start-up once the main window exists.
     */
    public static void setMainFrame(AbstractFrame frame) {
        mainFrame = frame;
    }

    public static Font getStandardDialogFont() {
        // The font comes from the current look and feel; this is null if the look and feel has no
        // such Font.
        return UIManager.getFont("OptionPane.messageFont");
    }
}
