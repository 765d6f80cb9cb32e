package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * The residues of a sequence as a CharSequence that can be stored as a field value. The serializer writes it
 * under the short type name "SequenceCharSequence" and reads it back with {@link #fromXml(Element)}.
 */
public final class SequenceCharSequence implements CharSequence, XMLSerializable.OldVersionCompatible {

    /**
     * Shared by all users, so it must not be read into.
     */
    public static final SequenceCharSequence EMPTY = new SequenceCharSequence("");

    private String residues;

    private SequenceCharSequence(String residues) {
        this.residues = residues;
    }

    /**
     * @param element XML written by {@link #toXML()}
     * @return the residues it holds
     * @throws XMLSerializationException if the element holds no residues
     */
    public static SequenceCharSequence fromXml(Element element) throws XMLSerializationException {
        // The empty string is replaced by fromXML.
        SequenceCharSequence sequence = new SequenceCharSequence("");
        sequence.fromXML(element);
        return sequence;
    }

    public int length() {
        return residues.length();
    }

    public char charAt(int index) {
        return residues.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        // Ranges are 0-based, with end exclusive, as CharSequence requires.
        return residues.substring(start, end);
    }

    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(new Element("residues").setText(residues));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        Element residuesElement = element.getChild("residues");
        if (residuesElement == null) {
            throw new XMLSerializationException("SequenceCharSequence has no residues element");
        }
        // Only a missing element fails. An empty one reads as zero residues.
        residues = residuesElement.getText();
    }

    @Override
    public String toString() {
        return residues;
    }
}
