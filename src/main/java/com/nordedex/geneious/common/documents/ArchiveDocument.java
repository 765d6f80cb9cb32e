package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document that holds other documents packed within itself. The documents it references are kept with it
 * and are not loaded alongside it.
 */
public interface ArchiveDocument extends PluginDocument {
}
