package com.nordedex.geneious.publicapi.databaseservice;

import java.util.List;

/**
 * Queries joined together: a document matches if it matches all of them ({@link Operator#AND}) or any of them
 * ({@link Operator#OR}).
 */
public interface CompoundSearchQuery extends Query {

    enum Operator {
        AND, OR
    }

    /**
     * A child may itself be a compound query, so AND and OR can be nested.
     */
    List<? extends Query> getChildren();

    Operator getOperator();
}
