/*
 * Works on any SequenceDocument through its interfaces. It tells nucleotide sequences from amino
 * acid ones, builds an editable DefaultSequenceDocument copy, and gathers annotations from a
 * sequence and its annotation tracks. createSequenceCopyEditable relies on getSequenceType to pick
 * the class of the copy, so it fails for any other kind of sequence. Both annotation methods ask
 * SequenceTrack.getTrackManager for tracks and fall back to the sequence's own annotations when it
 * returns null.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public final class SequenceUtilities {

    private SequenceUtilities() {
    }

    /**
     * @param sequence any sequence document, such as an {@link com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence}
     * @return an editable copy: a {@link DefaultSequenceDocument} of the same alphabet holding the name, description,
     * residues, topology, and copies of the annotations and annotation tracks
     */
    public static DefaultSequenceDocument createSequenceCopyEditable(SequenceDocument sequence) {
        DefaultSequenceDocument copy;
        // For a document of neither kind, getSequenceType throws IllegalArgumentException before
        // anything is built.
        if (getSequenceType(sequence) == SequenceType.NUCLEOTIDE) {
            copy = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence());
        } else {
            copy = new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence());
        }
        // The constructors take only name, description and residues, so topology has to be set
        // separately.
        copy.setCircular(sequence.isCircular());
        List<SequenceAnnotation> annotations = new ArrayList<>();
        // Each annotation goes through the SequenceAnnotation constructor that takes another, so
        // the copy holds new annotation objects rather than the original's.
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            annotations.add(new SequenceAnnotation(annotation));
        }
        copy.setAnnotations(annotations);
        // A null manager means there are no tracks, and the copy keeps only the sequence's own
        // annotations.
        SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(sequence);
        if (tracks != null) {
            for (SequenceTrack track : tracks.getTracks()) {
                // The track's settings are copied without its annotations, which are then read in
                // full and set on the copy. ProgressListener.EMPTY means no progress is reported
                // to the caller.
                SequenceTrack trackCopy = track.createCopyWithoutAnnotations();
                trackCopy.setAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY));
                copy.getTrackManager().addTrack(trackCopy);
            }
        }
        return copy;
    }

    /**
     * @return the sequence's own annotations followed by the annotations in its annotation tracks
     */
    public static List<SequenceAnnotation> getSequenceAndTrackAnnotations(SequenceDocument sequence) {
        // A new list is made so that appending track annotations leaves the list the sequence
        // returned unchanged. For example, 3 own annotations plus tracks holding 2 and 1 give 6,
        // with the own ones first and then each track's in track order.
        List<SequenceAnnotation> annotations = new ArrayList<>(sequence.getSequenceAnnotations());
        SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(sequence);
        if (tracks != null) {
            for (SequenceTrack track : tracks.getTracks()) {
                annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
            }
        }
        return annotations;
    }

    /**
     * @return {@link SequenceType#NUCLEOTIDE} or {@link SequenceType#AMINO_ACID}
     * @throws IllegalArgumentException if the sequence is neither a nucleotide nor an amino acid sequence
     */
    public static SequenceType getSequenceType(SequenceDocument sequence) {
        // Nucleotide is tested first, so a document implementing both interfaces counts as
        // nucleotide.
        if (sequence instanceof NucleotideSequenceDocument) {
            return SequenceType.NUCLEOTIDE;
        }
        if (sequence instanceof AminoAcidSequenceDocument) {
            return SequenceType.AMINO_ACID;
        }
        throw new IllegalArgumentException("Not a nucleotide or amino acid sequence: " + sequence.getClass().getName());
    }
}
