package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A PluginDocument that offers text to be searched beyond its fields and HTML.
 */
public interface AdditionalSearchContent {

    /**
     * @return the extra text to index for the document
     */
    List<Result> getSearchContent();

    /**
     * A piece of searchable text and the field it belongs to.
     */
    final class Result {
        /** The field the text is found under, or null for "any field". */
        public final DocumentField searchField;
        /**
         * Result is immutable: both fields are final and set only by the constructor, which checks
         * neither.
         */
        public final String text;

        public Result(DocumentField searchField, String text) {
            this.searchField = searchField;
            this.text = text;
        }
    }
}
