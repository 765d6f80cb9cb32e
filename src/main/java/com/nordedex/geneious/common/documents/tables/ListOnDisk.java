package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.AbstractList;

/**
 * A list whose elements are kept in a file on disk rather than in memory. It writes itself to XML (as a
 * reference to its data), so it is never written element by element like other lists.
 *
 * @param <E> the type of the elements
 */
public abstract class ListOnDisk<E> extends AbstractList<E> implements XMLSerializable {
}
