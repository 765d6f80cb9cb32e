package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An unchangeable list of sequences kept in a temporary file, for lists too large to keep in memory. The
 * sequences are read from the file when asked for (and kept while memory allows), or all at once by
 * {@link #cacheSequencesInMemory(ProgressListener)}. Built by a {@link Builder}.
 */
public final class SequenceListOnDisk<T extends SequenceDocument> extends AbstractList<T> implements SequenceListSummary.Provider {

    /**
     * Holds the sequences as strings written by a GeneiousObjectOutputStream, one XML string per
     * sequence, in the order added.
     */
    private final File file;
    /**
     * Fixed when the list is built, so size() never touches the file.
     */
    private final int size;
    private final SequenceListSummary summary;
    /**
     * Once set, the sequences are never read from the file again, and it is never cleared.
     */
    private List<T> cached;
    /**
     * Held softly, so the garbage collector may drop it when memory is short. The next get then
     * reads the whole file again.
     */
    private SoftReference<List<T>> recentlyRead = new SoftReference<List<T>>(null);

    private SequenceListOnDisk(File file, int size, SequenceListSummary summary, List<T> cached) {
        this.file = file;
        this.size = size;
        this.summary = summary;
        this.cached = cached;
    }

    @Override
    public T get(int index) {
        // Getting any one element loads every sequence when none are held.
        return sequences().get(index);
    }

    @Override
    public int size() {
        return size;
    }

    public SequenceListSummary getSummary() {
        return summary;
    }

    /**
     * Reads all the sequences and keeps them in memory from now on.
     *
     * @param progressListener reports progress and can cancel
     * @throws DocumentOperationException if the sequences can't be read or reading was canceled
     */
    public synchronized void cacheSequencesInMemory(ProgressListener progressListener) throws DocumentOperationException {
        // Reuses a list still held softly rather than reading the file again.
        if (cached == null) {
            List<T> read = recentlyRead.get();
            cached = read != null ? read : read(progressListener);
        }
        // Progress is set to 1 even when nothing had to be read.
        progressListener.setProgress(1.0);
    }

    /**
     * Synchronized with cacheSequencesInMemory, so the two never update cached and recentlyRead at
     * the same time.
     */
    private synchronized List<T> sequences() {
        if (cached != null) {
            return cached;
        }
        List<T> sequences = recentlyRead.get();
        if (sequences == null) {
            try {
                sequences = read(ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                // List.get can't throw checked exceptions, so a failed read reaches callers of get
                // as IllegalStateException.
                throw new IllegalStateException(e.getMessage(), e);
            }
            recentlyRead = new SoftReference<List<T>>(sequences);
        }
        return sequences;
    }

    @SuppressWarnings("unchecked")
    private List<T> read(ProgressListener progressListener) throws DocumentOperationException {
        // Reads exactly size strings, the count the builder wrote.
        List<T> sequences = new ArrayList<T>(size);
        SAXBuilder builder = new SAXBuilder();
        // Must read the format GeneiousObjectOutputStream writes. The file is closed on every
        // exit, cancel included.
        try (GeneiousObjectInputStream in = GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(file)))) {
            for (int i = 0; i < size; i++) {
                // A true return from setProgress is taken as a request to cancel.
                if (progressListener.setProgress(i, size)) {
                    // Canceled is not among the caught types, so it propagates unwrapped.
                    throw new DocumentOperationException.Canceled();
                }
                Element element = builder.build(new StringReader(in.readUTF())).getRootElement();
                // Unchecked: the elements are whatever the builder serialized, cast to T.
                sequences.add((T) XMLSerializer.classFromXML(element, SequenceDocument.class));
            }
        } catch (IOException | JDOMException | XMLSerializationException e) {
            throw new DocumentOperationException("Failed to read sequences kept on disk in " + file + ": " + e.getMessage(), e);
        }
        // Unmodifiable because the same list is handed to every caller.
        return Collections.unmodifiableList(sequences);
    }

    /**
     * The sequences of an alignment kept on disk, with what the alignment says about them.
     */
    public static final class AlignmentData {
        private final SequenceListOnDisk<SequenceDocument> sequences;
        private final SequenceDocument.Alphabet alphabet;
        private final int referenceSequenceIndex;
        private final int circularLength;
        private final PairedReads.Manager pairedReads;

        private AlignmentData(SequenceListOnDisk<SequenceDocument> sequences, SequenceDocument.Alphabet alphabet, int referenceSequenceIndex, int circularLength, PairedReads.Manager pairedReads) {
            this.sequences = sequences;
            this.alphabet = alphabet;
            this.referenceSequenceIndex = referenceSequenceIndex;
            this.circularLength = circularLength;
            this.pairedReads = pairedReads;
        }

        public SequenceListOnDisk<SequenceDocument> getSequences() {
            return sequences;
        }

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        /**
         * @return the index of the contig's reference sequence, or -1 if it has none
         */
        public int getReferenceSequenceIndex() {
            return referenceSequenceIndex;
        }

        /**
         * @return the length of the circular sequence the alignment wraps around, or 0 if it is linear
         */
        public int getCircularLength() {
            return circularLength;
        }

        /**
         * @return which sequences are mates of which
         */
        public PairedReads.Manager getPairedReads() {
            return pairedReads;
        }
    }

    /**
     * Writes sequences, one at a time, to a new list on disk, then makes a sequence list or an alignment of it.
     */
    public static final class Builder {
        private final boolean keepInMemory;
        private final SequenceDocument.Alphabet alphabet;
        private final File file;
        private final GeneiousObjectOutputStream out;
        private final XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
        private final List<SequenceDocument> inMemory = new ArrayList<SequenceDocument>();
        private final SequenceListSummary summary = new SequenceListSummary();
        /**
         * Holds one {mate index, distance} pair per sequence added, so mates.size() is the index
         * the next sequence gets.
         */
        private final List<int[]> mates = new ArrayList<int[]>();
        /**
         * Stays -1 when the contig has no reference sequence.
         */
        private int referenceSequenceIndex = -1;
        /**
         * Stays 0 for a linear alignment.
         */
        private int circularLength = 0;

        /**
         * @param keepInMemory true to keep the sequences in memory as well, false to read them back from disk
         *                     when asked for
         * @param alphabet     the alphabet of all the sequences
         * @param alignment    true to build an alignment ({@link #toAlignmentDocument}), false a sequence list
         *                     ({@link #toSequenceListDocument})
         * @throws DocumentOperationException if the temporary file can't be created
         */
        public Builder(boolean keepInMemory, SequenceDocument.Alphabet alphabet, boolean alignment) throws DocumentOperationException {
            this.keepInMemory = keepInMemory;
            this.alphabet = alphabet;
            try {
                file = FileUtilities.createTempFile("SequenceListOnDisk", ".seq", true);
                // Remembers the last 32 short strings written, so that repeated names and types in
                // the XML are written once.
                out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 32);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to create a file for sequences: " + e.getMessage(), e);
            }
        }

        public void addSequence(SequenceDocument sequence, ProgressListener progressListener) throws DocumentOperationException {
            // -1 and -1 mean no mate and no expected distance.
            add(sequence, -1, -1, progressListener);
        }

        /**
         * Adds a pair of reads, each the other's mate.
         *
         * @param distance     the expected distance from the sequence to its mate
         * @param mateDistance the expected distance from the mate to the sequence
         */
        public void addSequenceWithMate(SequenceDocument sequence, SequenceDocument mate, int distance, int mateDistance, ProgressListener progressListener) throws DocumentOperationException {
            // With two sequences already added, the sequence gets index 2 with mate 3, and the
            // mate gets index 3 with mate 2.
            int index = mates.size();
            add(sequence, index + 1, distance, progressListener);
            add(mate, index, mateDistance, progressListener);
        }

        /**
         * Adds the reference sequence of the contig being built.
         */
        public void addAlignmentReferenceSequence(SequenceDocument sequence, ProgressListener progressListener) throws DocumentOperationException {
            // Records the index the sequence is about to get.
            referenceSequenceIndex = mates.size();
            addSequence(sequence, progressListener);
        }

        /**
         * @param circularLength the length of the circular sequence the alignment wraps around
         */
        public void setCircularAlignmentLength(int circularLength) {
            this.circularLength = circularLength;
        }

        private void add(SequenceDocument sequence, int mateIndex, int distance, ProgressListener progressListener) throws DocumentOperationException {
            // Checked before writing, so a canceled call adds nothing.
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            try {
                // When writing fails, none of the steps below run. The sequence is then not
                // counted in size, summary or mates.
                out.writeUTF(outputter.outputString(XMLSerializer.classToXML("sequence", sequence)));
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write sequence " + sequence.getName() + ": " + e.getMessage(), e);
            }
            if (keepInMemory) {
                inMemory.add(sequence);
            }
            summary.add(sequence);
            // Must run once per written sequence. mates.size() becomes the size of the list on
            // disk.
            mates.add(new int[]{mateIndex, distance});
        }

        private SequenceListOnDisk<SequenceDocument> finish() throws DocumentOperationException {
            try {
                // Closing flushes the buffered writes. The file is only complete for reading after
                // this.
                out.close();
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write sequences: " + e.getMessage(), e);
            }
            // With keepInMemory, the list starts cached and never reads the file.
            return new SequenceListOnDisk<SequenceDocument>(file, mates.size(), summary, keepInMemory ? Collections.unmodifiableList(inMemory) : null);
        }

        private PairedReads.Manager pairedReads() {
            int[] mateIndexes = new int[mates.size()];
            int[] distances = new int[mates.size()];
            boolean any = false;
            for (int i = 0; i < mateIndexes.length; i++) {
                mateIndexes[i] = mates.get(i)[0];
                distances[i] = mates.get(i)[1];
                // With no sequence having a mate, no manager is made and null is returned.
                any |= mateIndexes[i] >= 0;
            }
            return any ? new PairedReads.Manager(mateIndexes, distances) : null;
        }

        /**
         * @param progressListener reports progress
         * @return a sequence list document of the sequences added
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DefaultSequenceListDocument toSequenceListDocument(ProgressListener progressListener) throws DocumentOperationException {
            // A raw type, so the same list can be passed as either nucleotide or amino acid
            // sequences. Only the builder's alphabet decides which. The elements are not checked.
            List sequences = finish();
            DefaultSequenceListDocument document = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? DefaultSequenceListDocument.forBothSequenceTypes(sequences, Collections.<AminoAcidSequenceDocument>emptyList())
                    : DefaultSequenceListDocument.forBothSequenceTypes(Collections.<NucleotideSequenceDocument>emptyList(), sequences);
            document.setPairedReadsManager(pairedReads());
            progressListener.setProgress(1.0);
            return document;
        }

        /**
         * @param progressListener reports progress
         * @return an alignment of the sequences added, which stay on disk
         */
        public DefaultAlignmentDocument toAlignmentDocument(ProgressListener progressListener) throws DocumentOperationException {
            DefaultAlignmentDocument document = new DefaultAlignmentDocument(new AlignmentData(finish(), alphabet, referenceSequenceIndex, circularLength, pairedReads()));
            progressListener.setProgress(1.0);
            return document;
        }
    }
}
