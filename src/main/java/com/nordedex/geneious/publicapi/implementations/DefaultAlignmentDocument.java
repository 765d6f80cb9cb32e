/*
 * Keeps an alignment's name, sequence list, contig flag, reference index, free-end-gap flag,
 * consensus annotations, circular length and query-centric flag as field values, read and written
 * through the inherited field-value methods. Mate pairs live in a separate sorted map that toXML
 * writes as a "mates" element and fromXML reads back. The constructor taking on-disk data records
 * that data, and addSequence or fromXML later drops it, so getSequenceType and
 * getAlignmentDataForSequencesNotInMemory then work from the in-memory list. getFieldValue is
 * overridden so the sequence count field is computed from the list rather than stored.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * An alignment or contig whose sequences, settings, consensus annotations and tracks are kept as field values
 * and stored as XML. The sequences of an alignment built by {@link SequenceListOnDisk.Builder} stay on disk
 * until it is changed.
 */
public class DefaultAlignmentDocument extends AbstractPluginDocument
        implements SequenceAlignmentDocument, SequenceTrack.Holder, XMLSerializable.OldVersionCompatible {

    private static final String NAME = "name";
    private static final String SEQUENCES = "sequences";
    private static final String CONTIG = "contig";
    private static final String REFERENCE_SEQUENCE_INDEX = "referenceSequenceIndex";
    private static final String FREE_END_GAPS = "freeEndGaps";
    private static final String CONSENSUS_ANNOTATIONS = "consensusAnnotations";
    private static final String CIRCULAR_LENGTH = "circularLength";
    private static final String QUERY_CENTRIC = "queryCentric";

    /** Sequence index to {mate index, expected distance}. */
    private final Map<Integer, int[]> mates = new TreeMap<Integer, int[]>();
    /**
     * Non-null only between the on-disk constructor and the first addSequence or fromXML; while
     * set, getSequenceType takes the alphabet from it instead of from the first sequence.
     */
    private SequenceListOnDisk.AlignmentData onDisk;

    /**
     * Creates an alignment of no sequences; also used to read one from XML.
     */
    public DefaultAlignmentDocument() {
        setName("Alignment");
        // An empty list is stored so getSequences, which wraps the stored list, works on a new
        // alignment.
        setFieldValue(SEQUENCES, new ArrayList<SequenceDocument>());
    }

    /**
     * @param data sequences kept on disk, with their reference sequence, circular length and mates
     */
    public DefaultAlignmentDocument(SequenceListOnDisk.AlignmentData data) {
        setName("Alignment");
        onDisk = data;
        setFieldValue(SEQUENCES, data.getSequences());
        setContigReferenceSequenceIndex(data.getReferenceSequenceIndex());
        setCircularLength(data.getCircularLength());
        // Only indexes with a non-negative mate index get an entry; each index's entry comes from
        // its own lookup, so the pairing is as symmetric as the data is.
        if (data.getPairedReads() != null) {
            for (int i = 0; i < data.getSequences().size(); i++) {
                int mate = data.getPairedReads().getMateIndex(i);
                if (mate >= 0) {
                    mates.put(i, new int[]{mate, data.getPairedReads().getExpectedDistance(i)});
                }
            }
        }
    }

    /**
     * @return the sequences kept on disk, or null if the sequences are kept in memory
     */
    public SequenceListOnDisk.AlignmentData getAlignmentDataForSequencesNotInMemory() {
        return onDisk;
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    public void setName(String name) {
        setFieldValue(NAME, name);
    }

    /**
     * @return what the alignment is and how many sequences it has
     */
    public String getDescription() {
        // For example, a contig of 3 sequences gives "Contig of 3 sequences".
        return (isContig() ? "Contig of " : "Alignment of ") + getNumberOfSequences() + " sequences";
    }

    @SuppressWarnings("unchecked")
    public List<SequenceDocument> getSequences() {
        // Read-only view; the only change to the sequences here is addSequence, which stores a new
        // list.
        return Collections.unmodifiableList((List<SequenceDocument>) getFieldValue(SEQUENCES));
    }

    public int getNumberOfSequences() {
        return getSequences().size();
    }

    public SequenceDocument getSequence(int index) {
        return getSequences().get(index);
    }

    /**
     * Adds a sequence (gaps included) at the end; an alignment kept on disk is read into memory first.
     */
    public void addSequence(SequenceDocument sequence) {
        // Copies into a new list rather than adding to the stored one, so a list stored by the
        // on-disk constructor is left unchanged.
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>(getSequences());
        sequences.add(sequence);
        setFieldValue(SEQUENCES, sequences);
        // From here on the alignment is in memory: getAlignmentDataForSequencesNotInMemory returns
        // null and getSequenceType looks at the first sequence.
        onDisk = null;
    }

    public SequenceType getSequenceType() {
        if (onDisk != null) {
            // A nucleotide alphabet maps to NUCLEOTIDE; any other alphabet maps to AMINO_ACID.
            return onDisk.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        }
        List<SequenceDocument> sequences = getSequences();
        if (sequences.isEmpty()) {
            // An empty in-memory alignment has no type.
            return null;
        }
        // Only the first sequence is checked; an amino acid sequence gives AMINO_ACID, anything
        // else NUCLEOTIDE.
        return sequences.get(0) instanceof AminoAcidSequenceDocument ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public boolean isContig() {
        // A value that was never set reads as false.
        return Boolean.TRUE.equals(getFieldValue(CONTIG));
    }

    public void setContig(boolean contig) {
        setFieldValue(CONTIG, contig);
    }

    public int getContigReferenceSequenceIndex() {
        Integer index = (Integer) getFieldValue(REFERENCE_SEQUENCE_INDEX);
        // A value that was never set reads as -1, meaning no reference sequence.
        return index == null ? -1 : index;
    }

    /**
     * @param index the index of the contig's reference sequence, or -1 for none
     */
    public void setContigReferenceSequenceIndex(int index) {
        setFieldValue(REFERENCE_SEQUENCE_INDEX, index);
    }

    public boolean isFreeEndGapAlignment() {
        return Boolean.TRUE.equals(getFieldValue(FREE_END_GAPS));
    }

    public void setFreeEndGapAlignment(boolean freeEndGaps) {
        setFieldValue(FREE_END_GAPS, freeEndGaps);
    }

    @SuppressWarnings("unchecked")
    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        List<SequenceAnnotation> annotations = (List<SequenceAnnotation>) getFieldValue(CONSENSUS_ANNOTATIONS);
        // Never set gives an empty immutable list.
        return annotations == null ? Collections.<SequenceAnnotation>emptyList() : Collections.unmodifiableList(annotations);
    }

    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        // Copied, so later changes to the caller's list do not alter the stored annotations.
        setFieldValue(CONSENSUS_ANNOTATIONS, new ArrayList<SequenceAnnotation>(annotations));
    }

    public int getCircularLength() {
        Integer length = (Integer) getFieldValue(CIRCULAR_LENGTH);
        // Never set reads as 0, meaning linear.
        return length == null ? 0 : length;
    }

    /**
     * @param circularLength the length of the circular sequence the alignment wraps around, or 0 if linear
     */
    public void setCircularLength(int circularLength) {
        setFieldValue(CIRCULAR_LENGTH, circularLength);
    }

    /**
     * @return true if the alignment is of hits against one query sequence, shown relative to the query
     */
    public boolean isQueryCentricAlignment() {
        return Boolean.TRUE.equals(getFieldValue(QUERY_CENTRIC));
    }

    public void setQueryCentricAlignment(boolean queryCentric) {
        setFieldValue(QUERY_CENTRIC, queryCentric);
    }

    /**
     * Pairs two sequences as each other's mate.
     *
     * @param expectedDistance the expected distance between the two
     */
    public void setMates(int index, int mateIndex, int expectedDistance) {
        // Both directions are written: setMates(2, 5, 300) stores 2 as {5, 300} and 5 as {2, 300}.
        mates.put(index, new int[]{mateIndex, expectedDistance});
        mates.put(mateIndex, new int[]{index, expectedDistance});
    }

    public int getMateIndex(int index) {
        int[] mate = mates.get(index);
        // -1 for a sequence with no mate; getMateExpectedDistance also returns -1 in that case.
        return mate == null ? -1 : mate[0];
    }

    public int getMateExpectedDistance(int index) {
        int[] mate = mates.get(index);
        return mate == null ? -1 : mate[1];
    }

    public SequenceTrack.Manager getTrackManager() {
        return SequenceTrack.getOrCreateTrackManager(this);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.singletonList(DocumentField.SEQUENCE_COUNT);
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if (DocumentField.SEQUENCE_COUNT.getCode().equals(fieldCodeName)) {
            // Computed from the list on each read and never stored; every other code falls through
            // to the stored values.
            return getNumberOfSequences();
        }
        return super.getFieldValue(fieldCodeName);
    }

    public String toHTML() {
        // The name is escaped, and a null name shows as "null"; the description is built only from
        // fixed text and a number.
        return "<h2>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(getName())) + "</h2><p>" + getDescription() + "</p>";
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        Element matesElement = new Element("mates");
        // Entries come out in ascending index order because the map is a TreeMap; 2 as {5, 300}
        // becomes a "mate" element with index="2", mate="5" and distance="300".
        for (Map.Entry<Integer, int[]> mate : mates.entrySet()) {
            matesElement.addContent(new Element("mate").setAttribute("index", mate.getKey().toString())
                    .setAttribute("mate", Integer.toString(mate.getValue()[0])).setAttribute("distance", Integer.toString(mate.getValue()[1])));
        }
        return element.addContent(matesElement);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // A document read from XML keeps its sequences in memory, so the on-disk reference is
        // dropped.
        onDisk = null;
        // Cleared so that reading into a reused object does not keep pairs from before.
        mates.clear();
        Element matesElement = element.getChild("mates");
        // XML with no "mates" element leaves the alignment with no pairs.
        if (matesElement != null) {
            try {
                for (Object mate : matesElement.getChildren("mate")) {
                    Element mateElement = (Element) mate;
                    mates.put(Integer.parseInt(mateElement.getAttributeValue("index")), new int[]{
                            Integer.parseInt(mateElement.getAttributeValue("mate")), Integer.parseInt(mateElement.getAttributeValue("distance"))});
                }
            } catch (NumberFormatException e) {
                // A missing attribute also lands here, since Integer.parseInt(null) throws
                // NumberFormatException.
                throw new XMLSerializationException("Bad mates in alignment " + getName(), e);
            }
        }
        // XML without sequences gets an empty list so getSequences and the sequence count do not
        // fail.
        if (getFieldValue(SEQUENCES) == null) {
            setFieldValue(SEQUENCES, new ArrayList<SequenceDocument>());
        }
    }
}
