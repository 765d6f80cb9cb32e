package com.nordedex.geneious.publicapi.plugin;

/**
 * A view of selected documents, shown beside the document table.
 */
public abstract class DocumentViewer {
}
