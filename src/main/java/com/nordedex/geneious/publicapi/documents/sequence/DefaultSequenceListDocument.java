package com.nordedex.geneious.publicapi.documents.sequence;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * A list of nucleotide and/or amino acid sequences, kept as field values and stored as XML. The sequences of a
 * list of one alphabet may be paired reads.
 */
public class DefaultSequenceListDocument extends AbstractPluginDocument
        implements SequenceListDocument, PairedReads, XMLSerializable.OldVersionCompatible {

    /**
     * These codes are used both to store and to read the name and the two lists.
     */
    private static final String NAME = "name";
    private static final String NUCLEOTIDES = "nucleotideSequences";
    private static final String AMINO_ACIDS = "aminoAcidSequences";

    private PairedReads.Manager pairedReads;

    /**
     * Creates an empty list, to be read from XML.
     */
    public DefaultSequenceListDocument() {
    }

    /**
     * @param nucleotideSequences the nucleotide sequences of the list (kept as given, not copied)
     * @param aminoAcidSequences  the amino acid sequences of the list (kept as given, not copied)
     * @return a list named "Sequence list" holding both
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        DefaultSequenceListDocument document = new DefaultSequenceListDocument();
        document.setName("Sequence list");
        document.setFieldValue(NUCLEOTIDES, nucleotideSequences);
        document.setFieldValue(AMINO_ACIDS, aminoAcidSequences);
        return document;
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    public void setName(String name) {
        setFieldValue(NAME, name);
    }

    /**
     * @return how many sequences of each alphabet the list holds
     */
    public String getDescription() {
        // For example, "3 nucleotide and 0 amino acid sequences"; an unset list counts as 0.
        return getNucleotideSequences().size() + " nucleotide and " + getAminoAcidSequences().size() + " amino acid sequences";
    }

    @SuppressWarnings("unchecked")
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        List<NucleotideSequenceDocument> sequences = (List<NucleotideSequenceDocument>) getFieldValue(NUCLEOTIDES);
        // An unset list reads as an empty list that can't be added to, so callers never get null.
        return sequences == null ? Collections.<NucleotideSequenceDocument>emptyList() : sequences;
    }

    @SuppressWarnings("unchecked")
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        List<AminoAcidSequenceDocument> sequences = (List<AminoAcidSequenceDocument>) getFieldValue(AMINO_ACIDS);
        return sequences == null ? Collections.<AminoAcidSequenceDocument>emptyList() : sequences;
    }

    /**
     * Returns null when the list has no paired reads.
     */
    public PairedReads.Manager getImmutablePairedReadManager() {
        return pairedReads;
    }

    /**
     * @param pairedReads which sequences of the list (of its one alphabet) are mates of which, or null for none
     */
    public void setPairedReadsManager(PairedReads.Manager pairedReads) {
        this.pairedReads = pairedReads;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, DocumentField.PROTEIN_SEQUENCE_COUNT);
    }

    /**
     * The two counts are worked out from the lists each time. Every other code is read from the
     * stored field values, including the name and both lists.
     */
    @Override
    public Object getFieldValue(String fieldCodeName) {
        if (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(fieldCodeName)) {
            return getNucleotideSequences().size();
        }
        if (DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(fieldCodeName)) {
            return getAminoAcidSequences().size();
        }
        return super.getFieldValue(fieldCodeName);
    }

    public String toHTML() {
        // The name is escaped because it may hold markup, and a null name shows as "null". The
        // description holds only counts and fixed words.
        return "<h2>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(getName())) + "</h2><p>" + getDescription() + "</p>";
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Paired reads are written only when set. fromXML reads a missing "pairedReads" child back
        // as null.
        if (pairedReads != null) {
            element.addContent(pairedReads.toXML());
        }
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        Element pairedReadsElement = element.getChild("pairedReads");
        try {
            pairedReads = pairedReadsElement == null ? null : PairedReads.Manager.fromXML(pairedReadsElement);
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad paired reads in sequence list " + getName(), e);
        }
    }
}
