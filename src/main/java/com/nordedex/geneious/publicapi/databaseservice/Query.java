package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.Collections;
import java.util.Map;

/**
 * A search of a database: text ({@link BasicSearchQuery}), a field condition ({@link AdvancedSearchQueryTerm}) or
 * queries joined by AND/OR ({@link CompoundSearchQuery}). Queries are made by {@link Factory} and written to XML.
 */
public interface Query extends XMLSerializable {

    /**
     * @param optionCode the code of an extended option, e.g. "includeSubfolders"
     * @return the value the query was made with for that option, or null if none
     */
    Object getExtendedOptionValue(String optionCode);

    /**
     * @return true if the query asks for all documents (the user browses a folder) rather than searching
     */
    boolean isBrowse();

    /**
     * Makes queries, through the implementation set at start-up.
     */
    final class Factory {
        /**
         * Null until setImplementation is called. Volatile, so an implementation set at start-up
         * on one thread is seen by queries made on any other thread.
         */
        private static volatile Implementation implementation;

        private Factory() {
        }

        /**
         * What makes the queries.
         */
        public interface Implementation {

            Query createAndQuery(Query[] queries, Map<String, Object> extendedOptions);

            Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions);

            BasicSearchQuery createQuery(String query, Map<String, Object> extendedOptions);

            BasicSearchQuery createBrowseQuery();

            Query createAliasQuery(boolean searchSubfolders);

            Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions);
        }

        public static void setImplementation(Implementation implementation) {
            Factory.implementation = implementation;
        }

        private static Implementation getImplementation() {
            // Read once into a local, so the null check and the call use the same implementation
            // even if it is replaced meanwhile.
            Implementation current = implementation;
            if (current == null) {
                // Fails at once with the start-up call to make, before any query is attempted.
                throw new IllegalStateException("Query.Factory has no implementation: QueryFactoryImplementation.setImplementation() must be called at start-up");
            }
            return current;
        }

        /**
         * @return a query for all documents of a folder
         */
        public static BasicSearchQuery createBrowseQuery() {
            return getImplementation().createBrowseQuery();
        }

        /**
         * @param query text to search for in the documents' fields; empty text matches every document
         */
        public static BasicSearchQuery createQuery(String query) {
            // No extended options, so "includeSubfolders" and the like are unset for this query.
            return getImplementation().createQuery(query, Collections.<String, Object>emptyMap());
        }

        /**
         * @return a query for documents whose value of the field meets the condition for the values
         */
        public static Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return getImplementation().createFieldQuery(field, condition, values, extendedOptions);
        }

        /**
         * @return a query for documents that match all of the queries
         */
        public static Query createAndQuery(Query[] queries, Map<String, Object> extendedOptions) {
            return getImplementation().createAndQuery(queries, extendedOptions);
        }

        /**
         * @return a query for documents that match any of the queries
         */
        public static Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions) {
            return getImplementation().createOrQuery(queries, extendedOptions);
        }
    }
}
