/*
 * Shows a tree of service nodes, rooted at the local database node, on the left, and the selected
 * node's service panel on the right. Each change of tree selection builds a new panel. Import,
 * export and clipboard paste run on their own threads and hand a refresh back to the event thread.
 * A refresh re-reads the root node, rebuilds the tree and keeps the selection if its path still
 * reaches the root. The controller field tells the rest of the program which node is selected.
 * Closing the window unregisters the program's services through Main.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentExportSource;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.services.FolderPanel;
import com.nordedex.core.services.ServiceLocator;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelContext;
import com.nordedex.core.services.ServiceSelectionController;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.virion.jam.framework.AbstractFrame;

/**
 * The program's main window: the folder tree of the local database and the selected folder's documents.
 */
public class MainFrame extends AbstractFrame {
    /**
     * Used both as the file dialogs' filter and as the suffix of the suggested export name.
     */
    private static final String EXTENSION = ".geneious";

    private final ServiceNode rootNode;
    private final FolderTree tree;
    private final JSplitPane split;
    /**
     * The panel now on the right; null until the first selection. Refresh and export only act on
     * it when it is a FolderPanel.
     */
    private ServicePanel servicePanel;

    /**
     * @param rootNode the node of the local database
     */
    public MainFrame(ServiceNode rootNode) {
        super(GeneiousStrings.getProductName());
        this.rootNode = rootNode;
        tree = new FolderTree();
        // The empty label holds the right side until the selection at the end of the constructor
        // puts a service panel there.
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JLabel());
        split.setDividerLocation(250);
        getContentPane().add(split, BorderLayout.CENTER);

        final JMenu fileMenu = new JMenu("File");
        fileMenu.add("Import...").addActionListener(e -> importFile());
        fileMenu.add("Export...").addActionListener(e -> exportFile());
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        // The window does not close by itself; the listener below decides what closing does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
                // Unregistering the database node makes the registry ready, and the lifecycle's
                // ready listeners added in Main then shut the program down.
                Main.closeServices();
            }
        });
        // The controller is a field initializer, so it already exists here: initializers run after
        // the super call and before this body.
        ServiceLocator.setDefaultProvider(controller);
        GuiUtilities.setMainFrame(this);
        // Paste of content that is not documents goes to importFromClipboard, which imports the
        // files on the clipboard.
        DocumentTransferHandler.setImportFromClipboardAction(this::importFromClipboard);
        setSize(900, 600);
        // Selecting the root row fires the selection listener, which builds the first service
        // panel.
        tree.setSelectionRow(0);
    }

    private WritableDatabaseService getSelectedFolder() {
        // The cast assumes the selected node's service is writable; with nothing selected the
        // controller returns the root.
        return (WritableDatabaseService) controller.getSelectedService().getService();
    }

    private void showSelectedFolder() {
        final ServiceNode node = controller.getSelectedService();
        servicePanel = node.createServicePanel(new ServicePanelContext(), controller);
        // The divider position is saved and set again, so that putting in the new panel does not
        // move it.
        final int divider = split.getDividerLocation();
        split.setRightComponent(servicePanel);
        split.setDividerLocation(divider);
    }

    /**
     * Shows the folders and documents as they are now in the database.
     */
    private void refresh() {
        // The node is refreshed before the tree is told, because the tree model reads children
        // straight from the nodes.
        rootNode.refresh();
        tree.treeChanged();
        if (servicePanel instanceof FolderPanel) {
            ((FolderPanel) servicePanel).reload();
        }
    }

    private void importFile() {
        final File file = LocalDatabaseExporterImporter.showFileDialog("Import Documents", null, null, EXTENSION, "Geneious files", "Import");
        // A null file means the dialog was cancelled.
        if (file == null) {
            return;
        }
        // The folder is read on the event thread before the worker starts, so a later change of
        // selection does not redirect the import.
        final WritableDatabaseService folder = getSelectedFolder();
        new Thread(() -> {
            LocalDatabaseExporterImporter.importWithProgress(file, folder, new ImportProgressOptions().setShowResults(true), true);
            // The import runs off the event thread, but the refresh touches Swing components and
            // so goes back onto it.
            SwingUtilities.invokeLater(this::refresh);
        }, "Import " + file.getName()).start();
    }

    /**
     * Pastes what is not documents: the files on the clipboard are imported into the selected folder.
     */
    private void importFromClipboard() {
        final List<File> files;
        try {
            // The cast is unchecked; javaFileListFlavor yields a list of files. getData throws
            // IllegalStateException when the clipboard is unavailable.
            files = (List<File>) getToolkit().getSystemClipboard().getData(DataFlavor.javaFileListFlavor);
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            Dialogs.showMessageDialog("Only documents and files can be pasted into a folder.");
            return;
        }
        final WritableDatabaseService folder = getSelectedFolder();
        new Thread(() -> {
            // The files are imported one after another, with a single refresh once all are done.
            for (File file : files) {
                LocalDatabaseExporterImporter.importWithProgress(file, folder, new ImportProgressOptions().setShowResults(true), true);
            }
            SwingUtilities.invokeLater(this::refresh);
        }, "Import from the clipboard").start();
    }

    private void exportFile() {
        final WritableDatabaseService folder = getSelectedFolder();
        final List<AnnotatedPluginDocument> selected = new ArrayList<AnnotatedPluginDocument>();
        // Only a folder panel can supply selected documents; with none selected the whole folder
        // is exported.
        if (servicePanel instanceof FolderPanel) {
            final FolderPanel panel = (FolderPanel) servicePanel;
            final DocumentListSelection selection = ((DocumentExportSource) panel.getTable()).exportDocuments();
            selected.addAll(selection.getDocuments());
        }
        // For example, a folder "Primers" with nothing selected gives the title "Export Primers"
        // and the name "Primers.geneious".
        final File file = LocalDatabaseExporterImporter.showFileDialog("Export " + (selected.isEmpty() ? folder.getName() : "Documents"), null,
                (selected.isEmpty() ? folder.getName() : "documents") + EXTENSION, EXTENSION, "Geneious files", "Export");
        if (file == null) {
            return;
        }
        new Thread(() -> {
            try {
                if (selected.isEmpty()) {
                    LocalDatabaseExporterImporter.exportFolder(file, folder);
                } else {
                    final ProgressFrame progress = new ProgressFrame("Exporting documents", "Exporting " + selected.size() + " documents");
                    LocalDatabaseExporterImporter.exportDocumentList(file, selected, progress);
                    // Reached only when the export succeeds; a failure goes to the error dialog
                    // instead.
                    progress.setComplete();
                }
            } catch (DatabaseServiceException | IOException e) {
                ErrorUtilities.showErrorDialog("Export failed: " + e.getMessage(), e);
            }
        }, "Export " + file.getName()).start();
    }

    /**
     * Selects folders of the folder tree for the program's code.
     */
    private final ServiceSelectionController controller = new ServiceSelectionController() {
        @Override
        public ServicePanel getSelectedServicePanel() {
            return servicePanel;
        }

        @Override
        public ServiceNode getSelectedService() {
            final TreePath path = tree.getSelectionPath();
            // With no selection the root is reported as selected.
            return path == null ? rootNode : (ServiceNode) path.getLastPathComponent();
        }

        @Override
        public void setSelectedServices(List<ServiceNode> services, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
            // Only the first node is selected. The path is null when that node's ancestors do not
            // lead to this frame's root.
            final TreePath path = services.isEmpty() ? null : pathTo(services.get(0));
            if (path != null) {
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
            // The runnable runs after a successful selection, or after a failed one when the
            // caller asks for that.
            if (runAfterServiceSelected != null && (path != null || runRunnableIfCouldntSelectService)) {
                runAfterServiceSelected.run();
            }
        }
    };

    private TreePath pathTo(ServiceNode node) {
        final List<Object> path = new ArrayList<Object>();
        // Walks up through the parents, inserting each at the front: a node B under A under the
        // root gives [root, A, B].
        for (ServiceNode n = node; n != null; n = n.getParent()) {
            path.add(0, n);
        }
        // The top ancestor is compared by identity with the root; a node from another tree gives
        // null.
        return path.get(0) == rootNode ? new TreePath(path.toArray()) : null;
    }

    /**
     * The tree of the database's folders. Documents dropped on a folder are copied (or moved) into it.
     */
    private class FolderTree extends JTree implements DocumentImporter {
        /**
         * The model keeps its own listener list, which treeChanged uses to announce changes.
         */
        private final List<TreeModelListener> modelListeners = new ArrayList<TreeModelListener>();
        /**
         * The action of the last transfer: a drop action, or NONE for a paste. It is set in
         * importData and read in importDocuments.
         */
        private int dropAction = TransferHandler.NONE;

        FolderTree() {
            // The model keeps nothing of its own: every call asks the nodes, so after a node
            // refresh only an event is needed.
            setModel(new TreeModel() {
                public Object getRoot() {
                    return rootNode;
                }

                public Object getChild(Object parent, int index) {
                    return ((ServiceNode) parent).getChildren().get(index);
                }

                public int getChildCount(Object parent) {
                    return ((ServiceNode) parent).getChildren().size();
                }

                public boolean isLeaf(Object node) {
                    // A folder with no subfolders is drawn as a leaf.
                    return getChildCount(node) == 0;
                }

                // Rows are not editable, so edits are ignored.
                public void valueForPathChanged(TreePath path, Object newValue) {
                }

                public int getIndexOfChild(Object parent, Object child) {
                    return ((ServiceNode) parent).getChildren().indexOf(child);
                }

                public void addTreeModelListener(TreeModelListener listener) {
                    modelListeners.add(listener);
                }

                public void removeTreeModelListener(TreeModelListener listener) {
                    modelListeners.remove(listener);
                }
            });
            setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                    setIcon(((ServiceNode) value).getIcons().getIcon16());
                    return this;
                }
            });
            setTransferHandler(new DocumentTransferHandler() {
                @Override
                public boolean importData(TransferSupport support) {
                    // Recorded before the transfer goes on, so that importDocuments can tell a
                    // drop from a paste.
                    dropAction = support.isDrop() ? support.getDropAction() : NONE;
                    return super.importData(support);
                }
            });
            // Drops land on a row, not between rows, so the drop path ends at the target folder.
            setDropMode(DropMode.ON);
            addTreeSelectionListener(e -> showSelectedFolder());
        }

        void treeChanged() {
            final TreePath selected = getSelectionPath();
            final TreeModelEvent event = new TreeModelEvent(this, new Object[]{rootNode});
            // The listeners are notified from a copy, so a listener that adds or removes itself
            // does not disturb the loop.
            for (TreeModelListener listener : new ArrayList<TreeModelListener>(modelListeners)) {
                listener.treeStructureChanged(event);
            }
            // The old selection is set again if its path still reaches the root; otherwise the
            // root is selected.
            setSelectionPath(selected != null && pathTo((ServiceNode) selected.getLastPathComponent()) != null ? selected : new TreePath(rootNode));
        }

        /**
         * @return the folder documents are dropped on, or the selected one when they are pasted
         */
        private ServiceNode getTargetNode() {
            final JTree.DropLocation drop = getDropLocation();
            // During a drop the drop location names the folder; for a paste there is no path, and
            // the selected folder is used.
            return drop != null && drop.getPath() != null ? (ServiceNode) drop.getPath().getLastPathComponent() : controller.getSelectedService();
        }

        public void importDocuments(DocumentListSelection selection, DuplicateNamePolicy duplicateNamePolicy) {
            if (dropAction != TransferHandler.NONE) {
                // dropped: moved (unless onto its own folder) or linked as the drag's action says; a paste is as it was cut or copied
                selection.setMovingAndPasteAsAliases(dropAction == TransferHandler.MOVE && !selection.getSourceUniqueIdentifier().equals(getUniqueIdentifier()),
                        dropAction == TransferHandler.LINK);
            }
            // The target is read again here, and the refresh after the transfer is handed to the
            // event thread.
            selection.transferDocuments((WritableDatabaseService) getTargetNode().getService(), duplicateNamePolicy,
                    () -> SwingUtilities.invokeLater(MainFrame.this::refresh));
        }

        public String getUniqueIdentifier() {
            // The identifier is the target folder's, so it changes with the drop location and the
            // selection.
            return getTargetNode().getUniqueId();
        }
    }
}
