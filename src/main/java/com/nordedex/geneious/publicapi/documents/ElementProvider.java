package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Supplies an XML element, possibly loading it from disk or elsewhere when asked.
 */
public interface ElementProvider {

    /**
     * @param listener reports progress and cancellation while the element is obtained
     * @throws IOException if the element can't be obtained
     */
    Element getElement(ProgressListener listener) throws IOException;
}
