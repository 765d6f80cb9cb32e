package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A folder-view document that shows the results of a sequence search of its folder. It keeps the format
 * version it was written with when written for an older version.
 */
public interface SequenceSearchFolderViewDocument extends PluginDocument {
}
