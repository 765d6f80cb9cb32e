package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

import org.virion.jam.util.SimpleListener;

/**
 * Common services for filtering a collection of documents
 */
public interface DocumentFilter {

    /**
     * Narrows the collection to documents matching the query; clearFilter removes that restriction
     * again.
     */
    public void filterBy(SearchQuery query);

    public void clearFilter();

    public int getFilteredDocumentCount();

    public int getTotalDocumentCount();

    public void addCountChangeListener(SimpleListener listener);

    public void removeCountChangeListener(SimpleListener listener);
}
