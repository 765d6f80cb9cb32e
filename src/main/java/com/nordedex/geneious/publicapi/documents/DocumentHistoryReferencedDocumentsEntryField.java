/*
 * A document-history field that records which documents an entry refers to, as a list of URN and
 * revision-number pairs. The list is filled either from live documents or by reading the XML that
 * toXML writes. toXML writes one "entry" child per pair, holding a "revision" text element and a
 * weak-reference "urn" element, and stores the field name as an attribute on the root. The XML
 * constructor reads that attribute back before fromXML parses the entries.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.VersionedUrn;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DocumentHistoryReferencedDocumentsEntryField extends DocumentHistoryEntryFieldImplementation {
    /**
     * Pairs keep the order of the documents or XML entries they came from.
     */
    private List<UrnWithRevisionNumber> references = new ArrayList<UrnWithRevisionNumber>();

    private static final String nameAttribute = "name";
    private static final String revisionElement = "revision";
    private static final String urnElement = "urn";

    DocumentHistoryReferencedDocumentsEntryField(String fieldName, List<AnnotatedPluginDocument> documents) {
        super("com.nordedex.referencedDocuments", fieldName, "");
        for(AnnotatedPluginDocument doc : documents) {
            references.add(new VersionedUrn(doc.getURN(), doc.getRevisionNumber()));
        }
    }

    @Override
    public String getFieldValue() {
        return DocumentHistoryEntryImplementation.getStringRepresentation(references);
    }

    public DocumentHistoryReferencedDocumentsEntryField(Element element) throws XMLSerializationException {
        super("com.nordedex.referencedDocuments", element.getAttributeValue(nameAttribute), "");
        // fromXML only appends, so it relies on the list starting empty here.
        fromXML(element);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        for(Object obj : element.getChildren()) {
            Element entryElement = (Element)obj;
            String revisionString = entryElement.getChildText(revisionElement);
            Element urnElement = entryElement.getChild(DocumentHistoryReferencedDocumentsEntryField.urnElement);
            // Both children are checked before any parsing, and the first faulty entry aborts the
            // read, but entries already read stay in the list.
            if(revisionString == null) {
                throw new XMLSerializationException("Missing revision element");
            }
            if(urnElement == null) {
                throw new XMLSerializationException("Missing urn element");
            }
            try {
                // For example "12" gives 12, while "1.5" or an empty text fails and is rethrown as
                // an XMLSerializationException that quotes the text.
                int revision = Integer.parseInt(revisionString);
                URN urn = URN.fromXML(urnElement);
                references.add(new VersionedUrn(urn, revision));
            } catch (NumberFormatException e) {
                throw new XMLSerializationException("Revision was not an integer: " + revisionString);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("XML contained invalid URN: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.setAttribute(nameAttribute, getFieldName());
        for (UrnWithRevisionNumber urnWithRevision : references) {
            Element entry = new Element("entry");
            entry.addContent(new Element(revisionElement).setText(urnWithRevision.getRevisionNumber() + ""));
            entry.addContent(urnWithRevision.getUrn().toXMLAsWeakReference(urnElement));
            rootElement.addContent(entry);
        }
        return rootElement;
    }

    List<UrnWithRevisionNumber> getReferences() {
        // Returns the live list, not a copy, so callers see and can change this field's
        // references.
        return references;
    }
}
