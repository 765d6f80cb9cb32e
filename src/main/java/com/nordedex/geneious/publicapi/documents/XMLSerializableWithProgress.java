package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An XMLSerializable whose writing may take long enough to report progress. Implementations must also have a
 * constructor taking an Element and a ProgressListener.
 */
public interface XMLSerializableWithProgress extends XMLSerializable {

    /**
     * @param progressListener reports progress and cancellation
     * @return this object as XML
     */
    Element toXML(ProgressListener progressListener);
}
