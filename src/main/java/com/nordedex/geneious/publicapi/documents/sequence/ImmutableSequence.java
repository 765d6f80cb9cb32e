/*
 * Read-only view of a sequence: every SequenceDocument getter is forwarded to one wrapped
 * DefaultSequenceDocument, and no setter is offered. Two private subclasses decide which sequence
 * interface the object carries, Nucleotide or AminoAcid. immutableSequenceFromXML reads the
 * "alphabet" attribute, builds the matching subclass around an empty default sequence, and then
 * fills it through fromXML. toXML writes that attribute and nests the content's own XML, so the
 * attribute name and the nested child element must stay in step between the two paths.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A sequence that can't be changed. The serializer writes it under the short type name "ImmutableSequence" and
 * reads it back with {@link #immutableSequenceFromXML(Element)}; a document wrapping one keeps an editable copy.
 */
public abstract class ImmutableSequence implements SequenceDocument, SequenceTrack.Holder, XMLSerializable.OldVersionCompatible {

    private static final String ALPHABET = "alphabet";

    /**
     * The only state; it is filled in place by fromXML and read by every getter below.
     */
    private final DefaultSequenceDocument content;

    /**
     * Private, so only the two nested subclasses can exist, which lets toXML treat anything that
     * is not Nucleotide as PROTEIN.
     */
    private ImmutableSequence(DefaultSequenceDocument content) {
        this.content = content;
    }

    /**
     * @param element XML written by {@link #toXML()}
     * @return the sequence it holds, a {@link NucleotideSequenceDocument} or an {@link AminoAcidSequenceDocument}
     * @throws XMLSerializationException if the XML can't be read
     */
    public static ImmutableSequence immutableSequenceFromXML(Element element) throws XMLSerializationException {
        String alphabet = element.getAttributeValue(ALPHABET);
        ImmutableSequence sequence;
        // Comparing from the constant side means a missing attribute (null) matches neither branch
        // and ends in the exception below.
        if (Alphabet.NUCLEOTIDE.name().equals(alphabet)) {
            sequence = new Nucleotide(new DefaultNucleotideSequence());
        } else if (Alphabet.PROTEIN.name().equals(alphabet)) {
            sequence = new AminoAcid(new DefaultAminoAcidSequence());
        } else {
            throw new XMLSerializationException("ImmutableSequence has an unknown alphabet: " + alphabet);
        }
        // Until this call the content is an empty default sequence; if it throws, the half-built
        // object is never returned.
        sequence.fromXML(element);
        return sequence;
    }

    public Element toXML() {
        // Left under the generic root name so that the serializer renames it and adds the "type"
        // attribute.
        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute(ALPHABET, (this instanceof Nucleotide ? Alphabet.NUCLEOTIDE : Alphabet.PROTEIN).name());
        element.addContent(content.toXML());
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Only a child named "document" is read; without one this fails instead of keeping the
        // empty content.
        Element contentElement = element.getChild("document");
        if (contentElement == null) {
            throw new XMLSerializationException("ImmutableSequence has no sequence");
        }
        content.fromXML(contentElement);
    }

    public List<DocumentField> getDisplayableFields() {
        return content.getDisplayableFields();
    }

    public Object getFieldValue(String fieldCodeName) {
        return content.getFieldValue(fieldCodeName);
    }

    public String getName() {
        return content.getName();
    }

    public URN getURN() {
        return content.getURN();
    }

    public Date getCreationDate() {
        return content.getCreationDate();
    }

    public String getDescription() {
        return content.getDescription();
    }

    public String toHTML() {
        return content.toHTML();
    }

    public String getSequenceString() {
        return content.getSequenceString();
    }

    public CharSequence getCharSequence() {
        return content.getCharSequence();
    }

    public int getSequenceLength() {
        return content.getSequenceLength();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return content.getSequenceAnnotations();
    }

    public boolean isCircular() {
        return content.isCircular();
    }

    /**
     * @return the tracks the sequence was stored with, so that an editable copy keeps them
     */
    public SequenceTrack.Manager getTrackManager() {
        // Passed through unchanged, so a copy built from this keeps the same tracks.
        return content.getTrackManager();
    }

    /**
     * Implementing the nucleotide interface is what makes toXML write NUCLEOTIDE for this
     * subclass.
     */
    private static final class Nucleotide extends ImmutableSequence implements NucleotideSequenceDocument {
        Nucleotide(DefaultSequenceDocument content) {
            super(content);
        }
    }

    /**
     * Gets PROTEIN in toXML by falling through the Nucleotide check.
     */
    private static final class AminoAcid extends ImmutableSequence implements AminoAcidSequenceDocument {
        AminoAcid(DefaultSequenceDocument content) {
            super(content);
        }
    }
}
