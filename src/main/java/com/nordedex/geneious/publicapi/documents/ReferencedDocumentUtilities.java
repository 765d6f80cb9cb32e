package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Finds the documents a document's XML refers to: the elements holding a {@link URN}
 * (see {@link URN#toXML(String)} and {@link URN#toXMLAsWeakReference(String)}).
 */
public final class ReferencedDocumentUtilities {

    private ReferencedDocumentUtilities() {
    }

    /**
     * @param documentUrn the URN (as text) of the document the XML belongs to; references to itself are left out.
     *                    May be null.
     * @param xml the document's XML, may be null
     * @param weak true for the weakly referenced documents, false for the strongly referenced ones
     * @return the URNs (as text) referred to, each once, in the order they first occur
     */
    public static List<String> getReferencedDocuments(String documentUrn, Element xml, boolean weak) {
        // A LinkedHashSet drops repeated URNs but keeps first-occurrence order, and the returned
        // list keeps that order.
        Set<String> result = new LinkedHashSet<String>();
        if (xml != null) {
            // getDescendants does not include the element itself, so the root is checked on its
            // own first.
            addIfReference(xml, documentUrn, weak, result);
            for (Iterator it = xml.getDescendants(new ElementFilter()); it.hasNext(); ) {
                addIfReference((Element) it.next(), documentUrn, weak, result);
            }
        }
        return new ArrayList<String>(result);
    }

    private static void addIfReference(Element element, String documentUrn, boolean weak, Set<String> result) {
        String type = element.getAttributeValue("class");
        if (type == null) {
            type = element.getAttributeValue(XMLSerializerImplementation.XCLASS_KEY);
        }
        String urnClassName = URN.class.getName();
        // Either the full URN class name or its compact form marks a reference, under either the
        // "class" or the "type" attribute.
        if (type == null || !(type.equals(urnClassName) || type.equals(XMLSerializerImplementation.getCompactName(urnClassName)))) {
            return;
        }
        // An element without the attribute, or with any value other than "true", counts as a
        // strong reference.
        if ("true".equals(element.getAttributeValue(URN.WEAK_REFERENCE_ATTRIBUTE)) != weak) {
            return;
        }
        String urn = element.getTextTrim();
        // Blank references and references to the document itself are left out.
        if (!urn.isEmpty() && !urn.equals(documentUrn)) {
            result.add(urn);
        }
    }
}
