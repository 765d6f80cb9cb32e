/*
 * Connects the core search-query builders to the public Query.Factory. setImplementation installs
 * an instance, and each factory call then forwards its arguments unchanged to
 * SearchQuery.SearchQueryFactory. createFieldQuery wraps the public DocumentField in a core Field,
 * and createAliasQuery maps to the document-type query.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Map;

public class QueryFactoryImplementation implements Query.Factory.Implementation {
   public static void setImplementation() {
      Query.Factory.setImplementation(new QueryFactoryImplementation());
   }

   public Query createAndQuery(Query[] queries, Map<String, Object> extendedOptions) {
      return SearchQuery.SearchQueryFactory.createAndQuery(queries, extendedOptions);
   }

   public Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions) {
      return SearchQuery.SearchQueryFactory.createOrQuery(queries, extendedOptions);
   }

   public BasicSearchQuery createQuery(String query, Map<String, Object> extendedOptions) {
      return SearchQuery.SearchQueryFactory.createBasicQuery(query, extendedOptions);
   }

   public BasicSearchQuery createBrowseQuery() {
      return SearchQuery.SearchQueryFactory.createBrowseQuery();
   }

   public Query createAliasQuery(boolean searchSubfolders) {
      // The searchSubfolders flag passes straight through to the document-type query.
      return SearchQuery.SearchQueryFactory.createDocumentTypeQuery(searchSubfolders);
   }

   public Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
      // A new core Field wraps the DocumentField on every call, and the condition, values and
      // options are passed on unchanged.
      return SearchQuery.SearchQueryFactory.createFieldQueryWithOptions(new Field(field), condition, values, extendedOptions);
   }
}
