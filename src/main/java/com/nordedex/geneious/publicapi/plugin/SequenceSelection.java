package com.nordedex.geneious.publicapi.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jebl.evolution.sequences.SequenceType;

/**
 * A selection of residues in the sequences of a document, made of intervals.
 */
public final class SequenceSelection {
    private final List<SelectionInterval> intervals;

    public SequenceSelection(SelectionInterval[] intervals) {
        // The array is cloned and the list made unmodifiable, so neither later changes to the
        // caller's array nor callers of getIntervals can change the selection. A null array throws
        // NullPointerException.
        this.intervals = Collections.unmodifiableList(Arrays.asList(intervals.clone()));
    }

    public List<SelectionInterval> getIntervals() {
        return intervals;
    }

    /**
     * The kind of document that holds the selected sequence.
     */
    public enum SequenceDocumentType {
        /** a document that is a single sequence */
        Sequence,
        /** a sequence within an alignment */
        Alignment
    }

    /**
     * Which sequence of a document a selection interval lies in.
     */
    public static final class SequenceIndex {
        private final int index;
        private final SequenceType sequenceType;
        private final SequenceDocumentType documentType;

        /**
         * @param index        the index of the sequence within its document (0 for a single sequence)
         * @param sequenceType nucleotide or amino acid
         * @param documentType the kind of document holding the sequence
         */
        public SequenceIndex(int index, SequenceType sequenceType, SequenceDocumentType documentType) {
            this.index = index;
            this.sequenceType = sequenceType;
            this.documentType = documentType;
        }

        public int getIndex() {
            return index;
        }

        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public SequenceDocumentType getDocumentType() {
            return documentType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SequenceIndex)) {
                return false;
            }
            SequenceIndex other = (SequenceIndex) o;
            // All three fields count, so index 0 of an alignment differs from a single sequence.
            return index == other.index && Objects.equals(sequenceType, other.sequenceType) && documentType == other.documentType;
        }

        @Override
        public int hashCode() {
            // The hash covers the same fields as equals, as hashing requires.
            return Objects.hash(index, sequenceType, documentType);
        }
    }

    /**
     * The residues from {@code from} (inclusive) to {@code to} (exclusive), counted from 0, of one sequence.
     */
    public static final class SelectionInterval {
        private final SequenceIndex sequenceIndex;
        private final int from;
        private final int to;

        /**
         * from and to are not checked. Example: from 2 and to 5 select residues 2, 3 and 4, which
         * is to - from = 3 residues.
         */
        public SelectionInterval(SequenceIndex sequenceIndex, int from, int to) {
            this.sequenceIndex = sequenceIndex;
            this.from = from;
            this.to = to;
        }

        public SequenceIndex getSequenceIndex() {
            return sequenceIndex;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectionInterval)) {
                return false;
            }
            SelectionInterval other = (SelectionInterval) o;
            // The sequence index must not be null, or equals throws NullPointerException.
            return from == other.from && to == other.to && sequenceIndex.equals(other.sequenceIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequenceIndex, from, to);
        }
    }
}
