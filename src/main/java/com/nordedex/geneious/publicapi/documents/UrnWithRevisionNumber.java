package com.nordedex.geneious.publicapi.documents;

/**
 * A document's URN together with one of its revision numbers.
 */
public abstract class UrnWithRevisionNumber {

    public abstract URN getUrn();

    public abstract int getRevisionNumber();
}
