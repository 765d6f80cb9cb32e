/*
 * Moves documents through Swing drag and drop and the clipboard. Components that are
 * DocumentExportSource supply the Transferable and drag image. exportToClipboard marks the
 * selection as a clipboard copy and registers local document URNs, and exportDone then records
 * whether the paste should move or alias. importData hands a DocumentListSelection to a
 * DocumentImporter, choosing how to handle duplicate names, and passes other flavors to a static
 * clipboard-import action. getDragImage renders a label into an image scaled for high-DPI screens.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.RegionSelectionSupport;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import org.virion.jam.framework.AbstractFrame;

public class DocumentTransferHandler extends TransferHandler {
    /**
     * Name of the hidden folder in the local database that getHiddenFolder returns.
     */
    private static final String HIDDEN_FOLDER_NAME =
            "copyAndPasteTemporaryReferenceDocuments";


    @Override
    protected Transferable createTransferable(JComponent c) {
        // Components that cannot export documents produce no Transferable, so nothing is exported.
        if(c instanceof DocumentExportSource) {
            return ((DocumentExportSource)c).exportDocuments();
        }

        return null;
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // The drag image is set before the drag starts so that the drag uses it.
        if(comp instanceof DocumentExportSource)
        {
            DocumentExportSource source = (DocumentExportSource)comp;
            setDragImage(source.getDragImage());
        }
        super.exportAsDrag(comp, e, action);
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip,
                                  int action) throws IllegalStateException {
        int actions = getSourceActions(comp);
        // The requested action is reduced to those the component supports. For example, a MOVE
        // from a component offering only COPY becomes NONE, which ends in exportDone with no data.
        action &= actions;

        if (action != NONE) {
            Transferable t = createTransferable(comp);
            if (t != null) {
                try {
                    DocumentListSelection docs = (DocumentListSelection)t.getTransferData(DocumentListSelection.ANNOTATED_DOCUMENT_LIST_FLAVOR);
                    // An empty selection leaves the clipboard unchanged and exportDone is not
                    // called.
                    if (docs.isEmpty()) {
                        return;
                    }
                    // a clipboard copy rather than a drag and drop
                    docs.setDragNDrop(false);
                    if(docs.isLocalDocuments()) {
                        RegionSelectionSupport.documentsCopiedToClipboard(docs.getDocumentUrns());
                    }

                    // The selection is passed as the clipboard owner, so it is told when another
                    // copy replaces it.
                    clip.setContents(t, docs);
                } catch (UnsupportedFlavorException e) {
                    // If the document list cannot be read, the Transferable is still placed on the
                    // clipboard, with no owner.
                    clip.setContents(t, null);
                } catch (IOException e) {
                    clip.setContents(t, null);
                }
                exportDone(comp, t, action);
                return;
            }
        }

        exportDone(comp, null, NONE);
    }

    @Override
    public int getSourceActions(JComponent c) {
        Logs.fine("Drag component: "  + c);
        // Any non-null TABLE_IS_LOCAL client property allows copy, move and link; every other
        // component allows copy only.
        if(c.getClientProperty(TABLE_IS_LOCAL) != null) {
            return COPY_OR_MOVE | LINK;
        }
        return COPY;
    }

    @Override
    public boolean importData(JComponent c, Transferable t) {

        if(t == null) {
            return false;
        } else if(c instanceof DocumentImporter) {
            if(t.isDataFlavorSupported(DocumentListSelection.ANNOTATED_DOCUMENT_LIST_FLAVOR)) {
                DocumentListSelection documents = null;
                try {
                    documents = (DocumentListSelection)t.getTransferData(DocumentListSelection.ANNOTATED_DOCUMENT_LIST_FLAVOR);
                }
                catch(UnsupportedFlavorException e) {
                    ErrorUtilities.handleException(e);
                    return false;
                } catch(IOException e) {
                    ErrorUtilities.handleException(e);
                    return false;
                }
                DocumentImporter importer = (DocumentImporter)c;
                DocumentImporter.DuplicateNamePolicy importConflictPolicy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;
                // When the source and the target have the same unique identifier, pasted documents
                // get unique names instead of prompting to replace.
                if (documents.getSourceUniqueIdentifier().equals(importer.getUniqueIdentifier())) {
                    importConflictPolicy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
                }
                importer.importDocuments(documents, importConflictPolicy);
                return true;
            } else {
                // Other flavors go to the clipboard-import action, but this path still returns
                // false.
                importFromClipboardAction.run();
            }
        }
        return false;
    }

    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        // Null data means nothing was exported, so there is nothing to record.
        if (data == null) {
            return;
        }
        DocumentListSelection documents = null;
        try {
            documents = (DocumentListSelection)data.getTransferData(DocumentListSelection.ANNOTATED_DOCUMENT_LIST_FLAVOR);
            // Only clipboard copies record the action. For example, a MOVE sets moving to true and
            // aliases to false.
            if (!documents.isDragNDrop()) {
                documents.setMovingAndPasteAsAliases((action & MOVE) != 0, (action & LINK) != 0);
            }
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        Logs.fine("can import: " + c);

        // Import is accepted if any offered flavor is string, file list, the optional flavor when
        // it exists, or the document list flavor. The document list flavor is matched by identity,
        // not equals.
        for (DataFlavor flavor : flavors) {
            if (DataFlavor.stringFlavor.equals(flavor)) {
                return true;
            }
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return true;
            }
            if (com.nordedex.utilities.OptionalFlavor.FLAVOR != null && com.nordedex.utilities.OptionalFlavor.FLAVOR.equals(flavor)) {
                return true;
            }
            if (flavor == DocumentListSelection.ANNOTATED_DOCUMENT_LIST_FLAVOR) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static, so one action is shared by every handler instance. It is replaced by each call to
     * the setter.
     */
    private static Runnable importFromClipboardAction = null;

    public static void setImportFromClipboardAction(Runnable action) {
        importFromClipboardAction = action;
    }

    /**
     * Forwards the URNs of documents whose clipboard copy has been replaced.
     */
    public static void documentLostOwnershipOfClipboard(String[] documentUrns) {
        RegionSelectionSupport.documentsLostClipboardOwnership(documentUrns);
    }
    
    static WritableDatabaseService getHiddenFolder(WritableDatabaseService localDatabase) throws DatabaseServiceException {
        return localDatabase.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }


    /**
     * Client property key. When a component has any value for it, getSourceActions allows move and
     * link as well as copy.
     */
    public static final String TABLE_IS_LOCAL = "tableIsLocal";

    /**
     * @param text may be null.
     */
    public static Image getDragImage(String text, Icon icon, Font font) {
        // With null text only the icon is drawn. With text, the label is opaque and uses the list
        // selection colours, with a 3-pixel side border in the background colour.
        JLabel label = new JLabel();
        label.setIcon(icon);
        label.setText(text);
        label.setFont(font);

        // text is drawn in the list selection colours
        if(text != null) {
            label.setOpaque(true);
            label.setBorder(new MatteBorder(0, 3, 0, 3, UIManager.getDefaults().getColor("List.selectionBackground")));
            label.setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
            label.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
        }

        // The label is sized to its preferred size plus 2 pixels of width so that it paints with a
        // size.
        label.setSize(new Dimension(label.getPreferredSize().width + 2, label.getPreferredSize().height));

        // The padding is in unscaled units and the translate applies it as a top-left offset. For
        // example, at scale 2 a 100x20 label gives a 232x48 image.
        int extraWidth = 16;
        int extraHeight = 4;
        double scale = 1;
        AbstractFrame frame = GuiUtilities.getMainFrame();
        // Without a main frame the scale stays 1. The frame's graphics are disposed once the scale
        // has been read.
        if (frame != null) {
            Graphics2D frameGraphics = (Graphics2D) frame.getGraphics();
            scale = SystemUtilities.getHighDPIScale(frameGraphics);
            if (frameGraphics != null) {
                frameGraphics.dispose();
            }
        }
        BufferedImage im = new BufferedImage((int) (scale * (label.getPreferredSize().width + extraWidth)), (int) (scale * (label.getPreferredSize().height + extraHeight)), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = im.createGraphics();
        g2d.scale(scale, scale);
        g2d.translate(extraWidth, extraHeight);

        label.paint(g2d);
        g2d.dispose();

        return im;
    }
}
