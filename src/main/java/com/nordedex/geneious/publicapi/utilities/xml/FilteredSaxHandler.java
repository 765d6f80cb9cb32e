package com.nordedex.geneious.publicapi.utilities.xml;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.UncheckedJDOMFactory;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A {@link SAXHandler} that hands each element matching one of its path patterns to an {@link ElementHandler} as soon
 * as the element has been read, detached from its parent, so that a large document never has to be held whole.
 * <p>
 * A path pattern is a list of element names separated by "/", in which "*" matches any name. It matches the end of an
 * element's path, so "root/*" matches every child of an element named root and "folder" every element named folder.
 * Within an element that matches, no further element is matched: it is handed on whole.
 */
public class FilteredSaxHandler extends SAXHandler {
    private final List<String[]> patterns = new ArrayList<>();
    private final ElementHandler handler;
    private final long totalSize;
    private final List<String> path = new ArrayList<>();
    /**
     * Path size of the element being handed on, or -1 when none is open. While it is set, no
     * deeper element is matched.
     */
    private int matchedDepth = -1;
    private int handedOnCount = 0;

    /**
     * Receives the matching elements.
     */
    public interface ElementHandler {
        /**
         * @param element a matching element, complete and detached from its parent
         */
        void handleElement(Element element);
    }

    /**
     * @param pathPatterns the patterns of the elements to hand on
     * @param handler      receives the matching elements
     * @param totalSize    the size of the input, or -1 if not known; reported in the log
     */
    public FilteredSaxHandler(List<String> pathPatterns, ElementHandler handler, long totalSize) {
        super(new UncheckedJDOMFactory()); // the parser has already checked the names and text
        for (String pattern : pathPatterns) {
            patterns.add(pattern.split("/"));
        }
        this.handler = handler;
        this.totalSize = totalSize;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(namespaceURI, localName, qName, attributes);
        path.add(qName);
        // The check is skipped inside a matching element, so that element is handed on whole, with
        // any nested matches inside it.
        if (matchedDepth < 0 && matchesAnyPattern()) {
            matchedDepth = path.size();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Taken before super.endElement, which moves the current element back to the parent.
        Element element = getCurrentElement();
        super.endElement(namespaceURI, localName, qName);
        if (path.size() == matchedDepth) {
            matchedDepth = -1;
            // Detaching drops the element from the tree being built, so that tree only has to hold
            // the match being read. The built document ends up without it.
            element.detach();
            handedOnCount++;
            handler.handleElement(element);
        }
        // The path is popped only after the depth check, because matchedDepth counts the element
        // itself.
        path.remove(path.size() - 1);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        Logs.fine("handed on " + handedOnCount + " elements of an input of " + totalSize + " bytes");
    }

    private boolean matchesAnyPattern() {
        for (String[] pattern : patterns) {
            if (matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String[] pattern) {
        int pathStart = path.size() - pattern.length;
        if (pathStart < 0) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path.get(pathStart + i))) {
                return false;
            }
        }
        return true;
    }
}
