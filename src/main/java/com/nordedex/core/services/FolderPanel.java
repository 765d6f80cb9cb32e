/*
 * Lists a writable folder's documents in a Swing table and lets them be copied, cut, dragged,
 * pasted and dropped through a DocumentTransferHandler. reload fetches the folder's documents and
 * replaces the contents of the shared FolderDocumentList, which the table model reads row by row.
 * Every add, remove or change event on that list, and every reload, schedules a full table
 * refresh. Exported selections carry the FolderDocumentList as their source, and its removeAll
 * deletes documents from the folder before it drops them from the list. Imports transfer a
 * selection into the folder and then reload.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocumentListener;
import com.nordedex.core.documents.DocumentExportSource;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import jebl.util.ProgressListener;

/**
 * The service panel of a folder: a table of the folder's documents, which documents are copied, cut and dragged from
 * and pasted and dropped into through the {@link DocumentTransferHandler}.
 */
public class FolderPanel extends ServicePanel {
    /**
     * The table model's getColumnName and getValueAt index this array, so its order is the column
     * order.
     */
    private static final DocumentField[] COLUMNS = {DocumentField.NAME_FIELD, DocumentField.DESCRIPTION_FIELD, DocumentField.CREATED_FIELD};

    private final WritableDatabaseService folder;
    private final boolean includeSubfolders;
    private final FolderDocumentList documents;
    private final DocumentTable table;

    /**
     * @param folder            the folder whose documents are listed
     * @param includeSubfolders whether the documents of the child folders are listed too
     * @param controller        the controller of the window the panel is shown in
     */
    public FolderPanel(WritableDatabaseService folder, boolean includeSubfolders, ServiceSelectionController controller) {
        this.folder = folder;
        this.includeSubfolders = includeSubfolders;
        documents = new FolderDocumentList(folder);
        table = new DocumentTable();
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        setExportableComponent(table);
        // Whether clear and addDocuments in reload fire these events depends on
        // MemoryDocumentList, so reload also refreshes the table itself.
        documents.addDocumentListener(new AnnotatedDocumentListener() {
            public void documentAdded(AnnotatedPluginDocument document) {
                tableChanged();
            }

            public void documentRemoved(AnnotatedPluginDocument document) {
                tableChanged();
            }

            public void documentChanged(AnnotatedPluginDocument document, boolean descriptionOrSequenceCouldHaveChanged) {
                tableChanged();
            }
        });
        // Fills the table when the panel is built, so it never starts empty for a folder that has
        // documents.
        reload();
    }

    public void reload() {
        final List<AnnotatedPluginDocument> contents;
        try {
            // With subfolders, a basic query with empty text and the includeSubfolders option set
            // is used. Without them, a browse query lists only this folder's own documents.
            contents = folder.retrieve(includeSubfolders
                    ? SearchQuery.SearchQueryFactory.createBasicQuery("", Collections.<String, Object>singletonMap("includeSubfolders", Boolean.TRUE))
                    : Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Could not list the documents of " + folder.getName(), e);
            // The list has not been cleared yet at this point, so a failed retrieval leaves the
            // old rows on screen.
            return;
        }
        documents.clear();
        documents.addDocuments(contents);
        tableChanged();
    }

    private void tableChanged() {
        // Queued with invokeLater so the model's listeners are told on the event dispatch thread,
        // whichever thread the change came from.
        SwingUtilities.invokeLater(() -> ((AbstractTableModel) table.getModel()).fireTableDataChanged());
    }

    public JTable getTable() {
        return table;
    }

    /**
     * The documents of a folder, as the source of documents cut from it: removing documents from the list removes them
     * from the folder.
     */
    private static class FolderDocumentList extends MemoryDocumentList {
        private final WritableDatabaseService folder;

        FolderDocumentList(WritableDatabaseService folder) {
            this.folder = folder;
        }

        @Override
        public boolean removeAll(Collection c) {
            // The copy is passed to both the folder and the list, so both remove the same
            // documents.
            final List<AnnotatedPluginDocument> removed = new ArrayList<AnnotatedPluginDocument>((Collection<AnnotatedPluginDocument>) c);
            try {
                folder.removeDocuments(removed, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.reportError("Could not remove the documents moved from " + folder.getName(), e);
                // If the folder refuses the removal, the list is left alone, so it still matches
                // the folder.
                return false;
            }
            // The list is changed only after the folder has removed the documents.
            return super.removeAll(removed);
        }
    }

    private class DocumentTable extends JTable implements DocumentExportSource, DocumentImporter {

        DocumentTable() {
            super(new AbstractTableModel() {
                public int getRowCount() {
                    return documents.size();
                }

                public int getColumnCount() {
                    return COLUMNS.length;
                }

                @Override
                public String getColumnName(int column) {
                    return COLUMNS[column].getName();
                }

                public Object getValueAt(int row, int column) {
                    // The refresh is queued, so the table can paint with an old row count after
                    // the list has shrunk. A row past the end shows null instead of failing.
                    return row < documents.size() ? documents.getDocument(row).getFieldValue(COLUMNS[column]) : null;
                }
            });
            setTransferHandler(new DocumentTransferHandler());
            // Dragging is turned off in a headless environment.
            setDragEnabled(!GraphicsEnvironment.isHeadless());
            putClientProperty(DocumentTransferHandler.TABLE_IS_LOCAL, Boolean.TRUE);
        }

        public Image getDragImage() {
            final int count = getSelectedRowCount();
            // One selected row shows that document's name. Three rows show "3 documents", and no
            // selection shows "0 documents".
            return DocumentTransferHandler.getDragImage(count == 1 ? documents.getDocument(getSelectedRow()).getName() : count + " documents",
                    null, getFont());
        }

        public DocumentListSelection exportDocuments() {
            final List<AnnotatedPluginDocument> selected = new ArrayList<AnnotatedPluginDocument>();
            for (int row : getSelectedRows()) {
                selected.add(documents.getDocument(row));
            }
            // The FolderDocumentList is passed as the source list, so removals made through this
            // selection go through its removeAll and reach the folder.
            return new DocumentListSelection(documents, selected, getUniqueIdentifier(), this);
        }

        public void importDocuments(DocumentListSelection selection, DuplicateNamePolicy duplicateNamePolicy) {
            // reload is handed over as the callback, so the table shows the folder's new contents
            // once the transfer ends.
            selection.transferDocuments(folder, duplicateNamePolicy, FolderPanel.this::reload);
        }

        public String getUniqueIdentifier() {
            // The folder's unique ID, which exportDocuments also puts on each selection it builds.
            return folder.getUniqueID();
        }
    }
}
