package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A query for documents whose value of a field meets a condition for some values.
 */
public interface AdvancedSearchQueryTerm extends Query {

    /**
     * DocumentField.ALL here stands for any field of the document.
     */
    DocumentField getField();

    Condition getCondition();

    /**
     * @return the values the condition compares the field's value with
     */
    Object[] getValues();
}
