package com.nordedex.geneious.publicapi.implementations.sequence;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A sequence document that keeps its name, description, residues, topology, annotations and annotation tracks as
 * field values, stored as XML. Subclasses say whether the residues are nucleotides or amino acids; each has a
 * public empty constructor for reading from XML.
 */
public abstract class DefaultSequenceDocument extends AbstractPluginDocument
        implements EditableSequenceDocument, SequenceTrack.Holder, XMLSerializable.OldVersionCompatible {

    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String RESIDUES = "residues";
    private static final String CIRCULAR = "circular";
    private static final String ANNOTATIONS = "annotations";

    protected DefaultSequenceDocument() {
    }

    /**
     * @param name        the name of the sequence
     * @param description a description of the sequence, or null
     * @param residues    the residues
     */
    protected DefaultSequenceDocument(String name, String description, CharSequence residues) {
        setFieldValue(NAME, name);
        setFieldValue(DESCRIPTION, description);
        // The residues are stored as a String rather than the given CharSequence. Later changes to
        // a StringBuilder argument don't reach the document, and the cast in getSequenceString
        // holds.
        setFieldValue(RESIDUES, residues.toString());
    }

    public String getName() {
        return (String) getFieldValue(NAME);
    }

    public String getDescription() {
        return (String) getFieldValue(DESCRIPTION);
    }

    public String getSequenceString() {
        String residues = (String) getFieldValue(RESIDUES);
        // A document made by the empty constructor has no residues until it is read, and reads as
        // an empty sequence of length 0.
        return residues == null ? "" : residues;
    }

    public CharSequence getCharSequence() {
        return getSequenceString();
    }

    public int getSequenceLength() {
        return getSequenceString().length();
    }

    @SuppressWarnings("unchecked")
    public List<SequenceAnnotation> getSequenceAnnotations() {
        List<SequenceAnnotation> annotations = (List<SequenceAnnotation>) getFieldValue(ANNOTATIONS);
        return annotations == null ? Collections.<SequenceAnnotation>emptyList() : Collections.unmodifiableList(annotations);
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        // The list is copied but the annotations in it are not. A null list throws
        // NullPointerException.
        setFieldValue(ANNOTATIONS, new ArrayList<SequenceAnnotation>(annotations));
    }

    public boolean isCircular() {
        // A missing value, as in an unread document, counts as linear.
        return Boolean.TRUE.equals(getFieldValue(CIRCULAR));
    }

    public void setCircular(boolean circular) {
        setFieldValue(CIRCULAR, circular);
    }

    public SequenceTrack.Manager getTrackManager() {
        // The first call makes an empty manager and stores it, so this never returns null.
        return SequenceTrack.getOrCreateTrackManager(this);
    }

    /**
     * @return the sequence length and topology
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.TOPOLOGY_FIELD);
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        // Length and topology are worked out from the stored values rather than stored, so they
        // always agree with the residues and the circular flag.
        if (DocumentField.SEQUENCE_LENGTH.getCode().equals(fieldCodeName)) {
            return getSequenceLength();
        }
        if (DocumentField.TOPOLOGY_FIELD.getCode().equals(fieldCodeName)) {
            return isCircular() ? "circular" : "linear";
        }
        return super.getFieldValue(fieldCodeName);
    }

    public String toHTML() {
        String description = getDescription();
        // String.valueOf turns a null name into the text "null" rather than passing null to
        // escape. Escaping keeps markup in names and descriptions from being read as HTML.
        return "<h2>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(getName())) + "</h2>"
                + (description == null || description.isEmpty() ? "" : "<p>" + HtmlEscapers.htmlEscaper().escape(description) + "</p>")
                + "<p>" + getSequenceLength() + " residues, " + getFieldValue(DocumentField.TOPOLOGY_FIELD.getCode()) + "</p>";
    }

    /**
     * @return the codes of the field values that make up the sequence, other than annotations and tracks
     */
    List<String> getContentFieldCodes() {
        // Annotations and tracks are left out because copyWithoutXmlCloning copies them rather
        // than sharing them.
        return Arrays.asList(NAME, DESCRIPTION, RESIDUES, CIRCULAR);
    }

    /**
     * @return a copy of this document as a plain {@link DefaultNucleotideSequence} or {@link DefaultAminoAcidSequence},
     * after its type, sharing its unchangeable values and holding copies of its annotations and tracks
     */
    DefaultSequenceDocument copyWithoutXmlCloning() {
        // Anything that isn't a nucleotide sequence becomes an amino acid sequence. Subclass types
        // such as OligoSequenceDocument are not kept.
        DefaultSequenceDocument copy = this instanceof NucleotideSequenceDocument ? new DefaultNucleotideSequence() : new DefaultAminoAcidSequence();
        for (String code : getContentFieldCodes()) {
            // super.getFieldValue reads the stored value, skipping the computed length and
            // topology and any subclass override. These values are Strings and a Boolean, so both
            // documents can hold the same objects.
            copy.setFieldValue(code, super.getFieldValue(code));
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : getSequenceAnnotations()) {
            // Each annotation is copied so that editing one document's annotations doesn't change
            // the other's.
            annotations.add(new SequenceAnnotation(annotation));
        }
        copy.setAnnotations(annotations);
        // Read directly rather than through getTrackManager, so a document without tracks doesn't
        // get an empty manager stored on it.
        SequenceTrack.Manager tracks = (SequenceTrack.Manager) super.getFieldValue(SequenceTrack.TRACKS);
        if (tracks != null) {
            copy.setFieldValue(SequenceTrack.TRACKS, tracks.copy());
        }
        return copy;
    }
}
