package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An ElementProvider for an element already held in memory.
 */
public class InMemoryElementProvider implements ElementProvider {
    private final Element element;

    public InMemoryElementProvider(Element element) {
        this.element = element;
    }

    /**
     * Returns the same element every call, ignores the listener and never throws IOException.
     */
    public Element getElement(ProgressListener listener) {
        return element;
    }
}
