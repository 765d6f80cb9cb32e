package com.nordedex.geneious.common;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAccessor;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Derives the field values that the program keeps on a document from its plugin document, and checks plugin
 * documents for values that do not fit their fields.
 */
public final class DocumentFieldUtilities {

    /** The document's stored size, in bytes ({@link LongDisplayedAsBytes}). */
    public static final DocumentField SIZE_FIELD = CommonDocumentFields.SIZE_IN_BYTES;

    /** A hidden field: the memory a document's sequences take when loaded, in bytes ({@link LongDisplayedAsBytes}). */
    public static final DocumentField IN_MEMORY_SIZE_FIELD = CommonDocumentFields.DOCUMENT_SIZE_IN_MEMORY;

    /** The number of sequences a document holds, as its plugin document gives it. */
    public static final DocumentField SEQUENCE_COUNT_FIELD = DocumentField.SEQUENCE_COUNT;

    /** Memory taken by one residue of a loaded sequence (a Java char). */
    private static final int BYTES_PER_RESIDUE = 2;

    private DocumentFieldUtilities() {
    }

    /**
     * The values of the fields {@link DocumentClassFields#getFields} names for the document's class.
     *
     * @param annotatedDocument the document the values will be stored on
     * @param document          its plugin document, from which the values are derived
     * @param maxStringLength   the most characters of residues to keep
     * @param documentXml       the plugin document's XML, from which the stored size is measured; null if not
     *                          available (the size is then left as it is)
     * @param progress          progress of measuring the XML
     * @return the fields and their values
     */
    public static List<DocumentFieldAndValue> getStorableFieldValues(AnnotatedDocumentImplementation annotatedDocument, PluginDocument document,
                                                                     int maxStringLength, Element documentXml, ProgressListener progress) {
        List<DocumentFieldAndValue> values = new ArrayList<DocumentFieldAndValue>();
        // With no XML, no size value is returned, so the size already stored is left as it is.
        if (documentXml != null) {
            // The size is the length of the XML as XMLOutputter writes it.
            long size = XmlUtilities.getXmlStringSize(documentXml, new XMLOutputter(), progress, false);
            values.add(new DocumentFieldAndValue(SIZE_FIELD, new LongDisplayedAsBytes(size)));
        }
        if (document instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            // maxStringLength must not be negative, or subSequence throws. For example, 1,000
            // residues with a maximum of 50 keeps the first 50, and 30 residues keep all 30.
            CharSequence residues = sequence.getCharSequence();
            values.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, sequence.getSequenceLength()));
            values.add(new DocumentFieldAndValue(DocumentField.FIRST_SEQUENCE_RESIDUES,
                    residues.subSequence(0, Math.min(residues.length(), maxStringLength)).toString()));
        }
        return values;
    }

    /**
     * @param document a plugin document
     * @return the hidden values the program keeps for it: for documents of sequences, the memory they take
     */
    public static List<DocumentFieldAndValue> getHiddenFieldValues(PluginDocument document) {
        // Counted as a long so that large lists and alignments cannot overflow an int.
        long residues;
        // The SequenceDocument check comes first, so a class that is both a sequence and a list is
        // counted by its own length.
        if (document instanceof SequenceDocument) {
            residues = ((SequenceDocument) document).getSequenceLength();
        } else if (document instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) document;
            // Both parts are counted. For example, 300 nucleotide residues plus 200 amino acid
            // residues make 500 residues, which is 1,000 bytes.
            residues = countResidues(list.getNucleotideSequences()) + countResidues(list.getAminoAcidSequences());
        } else if (document instanceof SequenceAlignmentDocument) {
            residues = countResidues(((SequenceAlignmentDocument) document).getSequences());
        } else {
            // Documents without sequences get no hidden value at all, rather than a size of zero.
            return Collections.emptyList();
        }
        return Collections.singletonList(new DocumentFieldAndValue(IN_MEMORY_SIZE_FIELD, new LongDisplayedAsBytes(residues * BYTES_PER_RESIDUE)));
    }

    private static long countResidues(List<? extends SequenceDocument> sequences) {
        long count = 0;
        for (SequenceDocument sequence : sequences) {
            count += sequence.getSequenceLength();
        }
        return count;
    }

    /**
     * @return whether the user may edit values of the field
     */
    public static boolean isUserEditable(DocumentField field) {
        // A missing never-editable value counts as not set, so the field's own editable flag
        // decides.
        return field.isEditable() && !Boolean.TRUE.equals(DocumentFieldAccessor.getIsNeverEditableFieldValue(field));
    }

    /**
     * Logs that a plugin document gave a value that does not fit one of its fields.
     */
    public static void reportInvalidFieldValue(Object value, DocumentField field, PluginDocument document) {
        // value must not be null, because its class is named in the message.
        Logs.warning("Document \"" + document.getName() + "\" (" + document.getClass().getName() + ") gave a value of "
                + value.getClass().getName() + " for field \"" + field.getName() + "\" (" + field.getCode()
                + "), which holds " + field.getValueType().getName());
    }

    /**
     * @param document a plugin document
     * @return what is wrong with it, or null if it is valid: a missing name, field values of the wrong type,
     * a sequence whose length or annotations do not fit its residues, or an alignment of unequal sequences
     */
    public static String validateDocument(PluginDocument document) {
        // A missing name is reported before any other problem.
        if (document.getName() == null) {
            return "The document has no name";
        }
        List<DocumentField> fields = document.getDisplayableFields();
        if (fields != null) {
            for (DocumentField field : fields) {
                Object value = document.getFieldValue(field.getCode());
                // Null values are allowed, and so are values of a subtype of the field's type.
                if (value != null && !field.getValueType().isInstance(value)) {
                    return "Field \"" + field.getName() + "\" holds " + field.getValueType().getName()
                            + " but the document gave a " + value.getClass().getName();
                }
            }
        }
        if (document instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            int length = sequence.getSequenceLength();
            if (sequence.getCharSequence().length() != length) {
                return "The sequence length is " + length + " but the sequence has " + sequence.getCharSequence().length() + " residues";
            }
            // Annotations on circular sequences are not checked for bounds.
            if (!sequence.isCircular()) {
                for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        // Indices run from 1 to the length, inclusive. For a length of 100, an
                        // interval of 0–10 or 95–101 fails.
                        if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > length) {
                            return "Annotation \"" + annotation.getName() + "\" lies outside the sequence (1-" + length + ")";
                        }
                    }
                }
            }
        }
        // Not an else-if, so a document that is both a sequence and an alignment gets both checks.
        if (document instanceof SequenceAlignmentDocument) {
            List<SequenceDocument> sequences = ((SequenceAlignmentDocument) document).getSequences();
            for (SequenceDocument sequence : sequences) {
                // Each length is compared with the first sequence's length; an empty alignment
                // passes.
                if (sequence.getSequenceLength() != sequences.get(0).getSequenceLength()) {
                    return "The sequences of the alignment differ in length";
                }
            }
        }
        return null;
    }
}
