package com.nordedex.geneious.publicapi.documents;

/**
 * A document's URN together with one of its revision numbers.
 */
public abstract class UrnWithRevisionNumber {

    /**
     * @return the URN of the document
     */
    public abstract URN getUrn();

    /**
     * @return the revision number of the document
     */
    public abstract int getRevisionNumber();
}
