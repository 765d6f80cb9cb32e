package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A query for documents holding a text in any of their searchable fields, or (when {@link #isBrowse()}) for all
 * documents.
 */
public interface BasicSearchQuery extends Query {

    /**
     * @return the text searched for; empty matches every document
     */
    String getSearchText();
}
