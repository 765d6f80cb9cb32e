package com.nordedex.geneious.publicapi.documents;

/**
 * A PluginDocument that only summarises a document held elsewhere (e.g. a search result from a remote database);
 * the full document is retrieved when needed.
 */
public interface SummaryDocument extends PluginDocument {
}
