package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A journal article: its title, authors, journal and abstract, kept as field values.
 */
public interface JournalArticleDocument extends PluginDocument {
}
