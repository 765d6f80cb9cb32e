package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.parentdescendantviewer.viewers.options.DisplayOptions;

import java.awt.Component;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import jebl.util.ProgressListener;

/**
 * Shows, as a tree, the operations that made a document's descendants (or its parents) and the
 * documents they produced (or started from), as recorded in the documents' operation records.
 */
public class ParentOrDescendantSubViewer {

    private final AnnotatedPluginDocument document;
    private final boolean descendants;
    private final DisplayOptions displayOptions;
    private boolean interactive = true;

    /**
     * @param document          the document whose relatives are shown
     * @param descendants       true to show the document's descendants, false its parents
     * @param displayOptions    which relatives are shown
     * @param selectionListener not used: nothing is told of the documents the user selects
     * @param openListener      not used: nothing is told of the documents the user double-clicks
     */
    public ParentOrDescendantSubViewer(AnnotatedPluginDocument document, boolean descendants, DisplayOptions displayOptions,
                                       @Nullable Consumer<AnnotatedPluginDocument> selectionListener,
                                       @Nullable Consumer<AnnotatedPluginDocument> openListener) {
        this.document = document;
        this.descendants = descendants;
        this.displayOptions = displayOptions;
    }

    /**
     * @param interactive false to show the tree for reading only: nothing can be selected
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Loads the operation records and documents and builds the tree.
     *
     * @throws DocumentOperationException.Canceled if the progress listener was canceled
     * @throws DocumentOperationException          if a record could not be loaded
     */
    public Component createComponent(ProgressListener progress) throws DocumentOperationException {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(document.getName());
        // The document itself counts as visited, so a cycle leading back to it isn't expanded
        // again.
        Set<URN> visited = new HashSet<>();
        visited.add(document.getURN());
        addRelatives(root, document, visited, progress);
        progress.setProgress(1.0);

        JTree tree = new JTree(root);
        // Expanding a row adds rows below it. getRowCount is read on every pass, so the whole tree
        // ends up expanded.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        if (!interactive) {
            // A JTree given no selection model uses an empty one, so no row can be selected.
            tree.setSelectionModel(null);
            tree.setFocusable(false);
        }
        return tree;
    }

    private void addRelatives(DefaultMutableTreeNode node, AnnotatedPluginDocument of, Set<URN> visited, ProgressListener progress)
            throws DocumentOperationException {
        // Checked at every level of the recursion, so a cancel stops deep trees too.
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // A document has at most one parent record: none gives an empty list.
        List<URN> recordUrns = descendants ? of.getDescendantOperationRecords() :
                of.getParentOperationRecord() == null ? Collections.emptyList() : Collections.singletonList(of.getParentOperationRecord());
        for (AnnotatedPluginDocument recordDocument : DocumentUtilities.getDocumentsByURN(recordUrns, false)) {
            // Records that couldn't be found come back as null and are left out.
            if (recordDocument == null) {
                continue;
            }
            OperationRecordDocument record = (OperationRecordDocument)recordDocument.getDocument();
            List<URN> relatives;
            if (descendants) {
                relatives = displayOptions.isActiveLinksOnly() ? record.getActiveOutputDocuments() : record.getOutputDocuments();
            } else if (displayOptions.isActiveLinksOnly() && !record.getActiveOutputDocuments().contains(of.getURN())) {
                continue;
            } else {
                relatives = record.getInputDocuments();
            }
            // Records without relatives are left out, so no record node is empty.
            if (relatives.isEmpty()) {
                continue;
            }
            DefaultMutableTreeNode recordNode = new DefaultMutableTreeNode(recordDocument.getName());
            node.add(recordNode);
            for (AnnotatedPluginDocument relative : DocumentUtilities.getDocumentsByURN(relatives, false)) {
                // Relatives that couldn't be found come back as null and are left out.
                if (relative == null) {
                    continue;
                }
                DefaultMutableTreeNode relativeNode = new DefaultMutableTreeNode(relative.getName());
                recordNode.add(relativeNode);
                // add returns false for a URN already visited. A document reached twice is listed
                // both times but expanded only once, which ends the recursion on cycles.
                if (displayOptions.isAllGenerations() && visited.add(relative.getURN())) {
                    addRelatives(relativeNode, relative, visited, progress);
                }
            }
        }
    }
}
