/*
 * Carries annotations and qualifiers from an original sequence document onto an edited copy,
 * moving their intervals across one contiguous insertion, deletion or substitution.
 * copyHiddenAnnotations walks the original's annotations. Those with ".hidden_Parent" qualifiers
 * have their missing qualifiers merged onto a matching annotation on the new sequence.
 * "invisible_Parent" annotations, and annotations added to an actively linked child, are copied
 * with translated intervals. Track annotations are then handled track by track in the same way.
 * Translation compares the upper-cased residues from both ends to locate the edit and throws
 * HiddenAnnotationCopyFailureException when the edit is ambiguous, multiple or reorders interval
 * ends.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies "invisible_Parent" annotations, annotations added to actively linked children and ".hidden_Parent"
 * qualifiers from an original sequence document to a modified one, translating the annotation intervals
 * across a single edit of the sequence.
 */
class HiddenAnnotationCopier {

    /**
     * Documents that are not sequences are left untouched. A failure on a main annotation aborts
     * everything as a DocumentOperationException, while failures on track annotations are only
     * logged. The new document is saved once at the end, and only if some step reported a change.
     */
    static void copyHiddenAnnotations(AnnotatedPluginDocument originalDocument, AnnotatedPluginDocument newDocument)
            throws DocumentOperationException {
        if (!SequenceDocument.class.isAssignableFrom(originalDocument.getDocumentClass())) {
            return;
        }

        SequenceDocument originalSequence = (SequenceDocument) originalDocument.getDocument();
        SequenceDocument newSequence = (SequenceDocument) newDocument.getDocument();
        boolean modified = false;

        List<SequenceAnnotation> restoredAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : originalSequence.getSequenceAnnotations()) {
            try {
                // An annotation carrying hidden qualifiers is not copied itself; only its
                // qualifiers are merged onto its counterpart in the new sequence.
                if (!getHiddenQualifiers(annotation).isEmpty()) {
                    boolean changed = copyQualifiers(originalSequence, newSequence, annotation);
                    if (changed) {
                        modified = true;
                    }
                } else {
                    SequenceAnnotation copy = copyIfPropagated(
                            originalSequence, originalDocument.getURN(), newSequence, annotation
                    );
                    if (copy != null) {
                        restoredAnnotations.add(copy);
                    }
                }
            } catch (HiddenAnnotationCopyFailureException e) {
                Logs.info("Failed to copy propagation annotations/qualifiers: " + e.getMessage());
                throw new DocumentOperationException(
                        "Failed to copy some annotations/qualifiers from " + originalDocument.getName()
                                + " to " + newDocument.getName() + ": " + e.getMessage(), e
                );
            }
        }
        if (!restoredAnnotations.isEmpty()) {
            // Restored copies are appended after the new sequence's own annotations. The combined
            // list goes through applyHiddenAnnotationsForDeletingFromActivelyLinkedChild, and the
            // list it returns replaces the annotations. The cast requires the new sequence to
            // support editable annotations.
            List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(newSequence.getSequenceAnnotations());
            allAnnotations.addAll(restoredAnnotations);

            allAnnotations = SequenceAnnotation.applyHiddenAnnotationsForDeletingFromActivelyLinkedChild(originalDocument.getURN(), restoredAnnotations, allAnnotations);
            ((SequenceDocumentWithEditableAnnotations) newSequence).setAnnotations(allAnnotations);

            modified = true;
        }

        // The restored main annotations are passed along so that every track is run through the
        // same hidden-annotation processing for them.
        boolean trackAnnotationsModified = copyTrackAnnotations(newSequence, originalDocument.getURN(), originalSequence, restoredAnnotations);
        if (trackAnnotationsModified) {
            modified = true;
        }

        if (modified) {
            newDocument.saveDocument();
        }
    }

    /**
     * Copies the specified {@link SequenceAnnotation} from <code>originalSequence</code> to <code>newSequence</code>
     * if it is an invisible_Parent annotation or was added to an actively linked child of the document with the given URN.
     *
     * @param originalSequence The sequence to copy the annotation from
     * @param newSequence      The sequence to copy the annotation to
     * @param urn              The URN of the original document
     * @param annotation       The annotation to copy
     * @return The copied annotation, or null if the annotation isn't propagated
     */
    private static SequenceAnnotation copyIfPropagated(SequenceDocument originalSequence, URN urn, SequenceDocument newSequence, SequenceAnnotation annotation) throws HiddenAnnotationCopyFailureException {
        // Either condition is enough; every other annotation is skipped and yields null.
        if (annotation.getType().equals("invisible_Parent") || annotation.isAddedToActivelyLinkedChild(urn)) {
            return copyAnnotation(originalSequence, newSequence, annotation);
        }
        return null;
    }

    private static boolean copyTrackAnnotations(SequenceDocument newSequence, URN urn, SequenceDocument originalSequence, List<SequenceAnnotation> annotations) {
        SequenceTrack.Manager originalTm = SequenceTrack.getTrackManager(originalSequence, true);
        // With no track manager on the original and no restored main annotations, the tracks are
        // left alone.
        if(originalTm == null && annotations.isEmpty()) {
            return false;
        }
        SequenceTrack.Manager newTm = SequenceTrack.getTrackManager(newSequence, false);
        // Names from both sequences are merged in a LinkedHashSet, so each track is visited once,
        // with the original's tracks first.
        Set<String> trackNames = new LinkedHashSet<String>(getTrackNames(originalTm));
        trackNames.addAll(getTrackNames(newTm));
        boolean modified = false;
        for (String trackName : trackNames) {
            SequenceTrack originalTrack = SequenceTrack.getTrack(originalSequence, trackName);
            // A track that exists only on the new sequence contributes no copies, but it is still
            // rewritten when restored main annotations exist.
            List<? extends SequenceAnnotation> originalTrackAnnotations = originalTrack != null ? originalTrack.getSequenceAnnotations(ProgressListener.EMPTY) : Collections.<SequenceAnnotation>emptyList();

            List<SequenceAnnotation> copied = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation trackAnnotation : originalTrackAnnotations) {
                try {
                    SequenceAnnotation copy = copyIfPropagated(originalSequence, urn, newSequence, trackAnnotation);
                    if (copy != null) {
                        copied.add(copy);
                    }
                } catch (HiddenAnnotationCopyFailureException e) {
                    //Log and skip this annotation
                    Logs.warning("Failed to copy hidden or active child track annotations: " + e.getMessage());
                }
            }
            // A track is skipped only when nothing was copied for it and there are no restored
            // main annotations.
            if (copied.isEmpty() && annotations.isEmpty()) {
                continue;
            }
            SequenceTrack newTrack = SequenceTrack.getTrack(newSequence, trackName);
            // A track present only on the original is recreated on the new sequence as an empty
            // copy. Since the name came from one of the two managers, both tracks being absent is
            // treated as an inconsistent state.
            if(newTrack == null) {
                if(originalTrack == null) {
                    throw new IllegalStateException("Both tracks can't be null");
                }
                newTrack = originalTrack.createCopyWithoutAnnotations();
                newTm.addTrack(newTrack);
            }
            List<SequenceAnnotation> annotationsInNewTrack = new ArrayList<SequenceAnnotation>(newTrack.getSequenceAnnotations(ProgressListener.EMPTY));
            annotationsInNewTrack.addAll(copied);
            annotationsInNewTrack = SequenceAnnotation.applyHiddenAnnotationsForDeletingFromActivelyLinkedChild(urn, annotations, annotationsInNewTrack);
            // A track left with no annotations is removed rather than kept empty.
            if (annotationsInNewTrack.isEmpty()) {
                SequenceTrack.getTrackManager(newSequence, false).removeTrack(newTrack);
            } else {
                newTrack.setAnnotations(annotationsInNewTrack);
            }
            // Any track that reaches this point counts as a change, even if its annotations end up
            // the same.
            modified = true;
        }
        return modified;
    }

    private static Set<String> getTrackNames(SequenceTrack.Manager tm) {
        // Names keep the manager's track order; a null manager yields no names.
        return tm == null ? Collections.<String>emptySet() : tm.getTracks().stream().map(SequenceTrack::getName).collect(Collectors.toCollection(LinkedHashSet::new));
    }


    /**
     * Copies an annotation from two different documents and performs the relevant translations of the coordinates
     *
     * @param originalDocument the original document to copy from
     * @param newDocument      the new document to copy to
     * @param original         the annotation to copy
     * @return the copied annotation
     * @throws HiddenAnnotationCopyFailureException If intervals cannot be transformed for the annotation.
     */
    private static SequenceAnnotation copyAnnotation(SequenceDocument originalDocument,
                                                     SequenceDocument newDocument, SequenceAnnotation original) throws HiddenAnnotationCopyFailureException {
        // The intervals are translated before the copy is built, so a failure produces no partial
        // annotation; the copy differs from the original only in its intervals.
        List<SequenceAnnotationInterval> intervals = translateIntervals(
                originalDocument, newDocument, original.getIntervals()
        );
        SequenceAnnotation newAnnotation = new SequenceAnnotation(original);
        newAnnotation.setIntervals(intervals);
        return newAnnotation;
    }

    private static boolean copyQualifiers(SequenceDocument originalDocument, SequenceDocument newDocument,
                                          SequenceAnnotation original) throws HiddenAnnotationCopyFailureException {
        boolean newQualifiersAdded = false;
        // This is an index into the new sequence's annotation list; it throws when there is no
        // counterpart or several ambiguous ones.
        int match = findMatchingAnnotation(originalDocument, newDocument, original);
        List<SequenceAnnotation> annotations = newDocument.getSequenceAnnotations();
        SequenceAnnotation noteAnnotation = annotations.get(match);
        // The counterpart's hidden qualifiers are collected once, so duplicate values within the
        // original's own hidden qualifiers are not checked against each other.
        Set<SequenceAnnotationQualifier> existingQualifiers = getHiddenQualifiers(noteAnnotation);
        for (SequenceAnnotationQualifier qualifier : getHiddenQualifiers(original)) {
            boolean unique = true;
            for (SequenceAnnotationQualifier existingQualifier : existingQualifiers) {
                // Qualifiers are compared by value only, so a hidden qualifier whose value the
                // counterpart already carries is not added again.
                if (existingQualifier.getValue().equals(qualifier.getValue())) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                // The annotation is changed in place inside the list fetched above, and that whole
                // list is written back to the new document.
                noteAnnotation.addQualifier(qualifier);
                ((SequenceDocumentWithEditableAnnotations) newDocument).setAnnotations(annotations);
                newQualifiersAdded = true;
            }
        }
        return newQualifiersAdded;
    }

    static Set<SequenceAnnotationQualifier> getHiddenQualifiers(SequenceAnnotation original) {
        Set<SequenceAnnotationQualifier> hiddenQualifiers = new HashSet<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier qualifier : original.getQualifiers()) {
            // Only an exact match on the qualifier name counts.
            if (qualifier.getName().equals(".hidden_Parent")) {
                hiddenQualifiers.add(qualifier);
            }
        }
        return hiddenQualifiers;
    }


    static List<SequenceAnnotationInterval> translateIntervals(SequenceDocument originalDocument,
                                                               SequenceDocument newDocument,
                                                               List<SequenceAnnotationInterval> intervals) throws HiddenAnnotationCopyFailureException {
        // Translation is refused when one sequence is circular and the other is not.
        if (newDocument.isCircular() != originalDocument.isCircular()) {
            throw new HiddenAnnotationCopyFailureException(
                    "The sequence " + originalDocument.getName() + " was" +
                            (originalDocument.isCircular() ? "" : "n't") +
                            " circular, but the new sequence " + newDocument.getName() + " was" + (newDocument.isCircular() ? "" : "n't")
            );
        }
        if (intervals.isEmpty()) {
            throw new HiddenAnnotationCopyFailureException(
                    "A invisible_Parent annotation on the original document " + originalDocument.getName() + " had no intervals"
            );
        }
        List<SequenceAnnotationInterval> newIntervals = shiftIntervals(originalDocument, newDocument, intervals);
        // The interval end positions must keep the same relative order, as compared through
        // Utils.getSortOrder. A different order means the shift moved intervals past one another.
        if (!sameIntervalEnds(intervals, newIntervals)) {
            Logs.warning("The intervals found in the new document didn't have the same order. Old=" + intervals + "\n" +
                    "New=" + newIntervals);
            throw new HiddenAnnotationCopyFailureException(
                    "Some annotation intervals had a different order on the new sequence."
            );
        }
        return newIntervals;
    }

    private static List<SequenceAnnotationInterval> shiftIntervals(SequenceDocument originalSequence, SequenceDocument newSequence, List<SequenceAnnotationInterval> intervals) throws HiddenAnnotationCopyFailureException {

        // Positive for an insertion, negative for a deletion and zero for a substitution.
        int deltaLength = newSequence.getSequenceLength() - originalSequence.getSequenceLength();
        // Upper-casing both sequences stops case-only changes from counting as edits.
        CharSequence newCharSequence = CharSequenceUtilities.asUpperCase(newSequence.getCharSequence());
        CharSequence oldCharSequence = CharSequenceUtilities.asUpperCase(originalSequence.getCharSequence());

        // indexOfDifference gives the 0-based first differing index, or -1 when the sequences are
        // equal. Adding one makes from 1-based, so 0 means no change. Example: old ACGTT and new
        // ACGGTT first differ at index 3, so from = 4.
        int from = StringUtils.indexOfDifference(
                newCharSequence,
                oldCharSequence
        ) + 1;
        if (from == 0) {
            return intervals; //There is no change
        }
        // This is the same comparison from the far ends: the new length minus the common suffix
        // length, plus one. In the example, the reversed strings TTGGCA and TTGCA differ at index
        // 3, so to = 6 - 3 + 1 = 4.
        int to = newCharSequence.length() - StringUtils.indexOfDifference(
                CharSequenceUtilities.reverse(newCharSequence),
                CharSequenceUtilities.reverse(oldCharSequence)
        ) + 1;

        // With equal lengths the edit is a substitution, so positions keep their values once the
        // unchanged regions pass the check; the bounds are converted to 0-based.
        if (deltaLength == 0) {
            //Check that it's not at the last base and verify that we really did just perform some kind of substitution
            verifyUnchangedRegions(newCharSequence, oldCharSequence, from - 1, to - 1);
            return intervals;
        }
        //Actual change regions vs change in length
        int modificationSize = to - from;
        int deltaLengthAbs = Math.abs(deltaLength);
        final boolean testForUnintentionalMultipleAffectedRegions = (modificationSize <= deltaLengthAbs);
        final boolean deletion = deltaLength < 0;
        final boolean insertion = deltaLength > 0;

        // A differing span wider than the length change means more residues differ than were
        // inserted or deleted.
        if (Math.abs(modificationSize) > deltaLengthAbs) {
            throw new HiddenAnnotationCopyFailureException("Ambiguous or multiple edits can't be propagated reliably");
        }
        final SequenceAnnotationInterval changeRegion;
        // When the span equals the length change, from..to-1 is exactly the changed residues.
        if (modificationSize == deltaLengthAbs) {
            changeRegion = new SequenceAnnotationInterval(from, to - 1);
        } else {
            // Otherwise the edit sits somewhere in a repeat, and the region is placed at the lower
            // bound with the length of the change. In the example this gives [4,4], the extra G.
            int start = Math.min(from, to);
            int diff = deltaLengthAbs;
            int initialChange = modificationSize;

            changeRegion = new SequenceAnnotationInterval(start, start + diff - 1);

            // On a linear sequence, a region reaching past the end of the old sequence cannot be
            // placed.
            if (oldCharSequence.length() < changeRegion.getMaximumIndex() && !originalSequence.isCircular()) {
                throw new HiddenAnnotationCopyFailureException("Change could not be identified accurately");
            }
            if (initialChange != 0) {
                // This is how many residues' position is uncertain. Example: an insertion with
                // diff 3 and initialChange 1 gives 2.
                int imprecisionSize = diff - initialChange;
                final SequenceAnnotationInterval imprecisionRegion;
                // For a deletion the imprecision region runs past the change end by
                // |initialChange|. For an insertion it runs imprecisionSize residues back from the
                // change start, so [s, s+2] gives [s-2, s].
                if (deletion) {
                    imprecisionRegion = new SequenceAnnotationInterval(
                            changeRegion.getFrom(), changeRegion.getTo() + Math.abs(initialChange));
                } else {
                    imprecisionRegion = new SequenceAnnotationInterval(changeRegion.getFrom() - imprecisionSize,
                            changeRegion.getFrom());
                }
                //The reported change region is only trusted if every interval that intersects the imprecision
                //region contains it without starting or ending at the same point
                for (SequenceAnnotationInterval interval : intervals) {
                    if (interval.intersectsWith(imprecisionRegion)) {
                        if (!interval.contains(imprecisionRegion) || imprecisionRegion.getMinimumIndex() == interval.getMinimumIndex() || imprecisionRegion.getMaximumIndex() == interval.getMaximumIndex()) {
                            logAmbiguousChange(originalSequence, newSequence, interval, changeRegion, imprecisionRegion, deletion, oldCharSequence, newCharSequence, diff, imprecisionSize);
                            throw new HiddenAnnotationCopyFailureException("Change could not be positioned accurately");
                        }
                    }
                }
            }
        }

        if (testForUnintentionalMultipleAffectedRegions) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval annotationInterval : intervals) {
                // An interval counts as after the change when the change ends before the interval
                // starts. For an insertion it also counts when the change starts before the
                // interval does. A between-bases interval ending where the change ends counts as
                // well. Example: an insertion at [4,4] leaves [4,10] in place but moves [5,10] to
                // [6,11].
                boolean afterChange = !(changeRegion.getMaximumIndex() >= annotationInterval.getMinimumIndex()
                        && (changeRegion.getMinimumIndex() >= annotationInterval.getMinimumIndex() || !insertion) &&
                        //A between-bases interval ending where the change ends is shifted as well
                        !(annotationInterval.isBetweenBases() && changeRegion.getMaximumIndex() == annotationInterval.getMaximumIndex()));
                if (afterChange) { //If entire hidden interval comes after region
                    // Both ends move by the length change, which is negative for a deletion.
                    newIntervals.add(annotationInterval.offsetBy(deltaLength));
                } else if (insertion) {
                    // The length argument is -1 for linear sequences, so the containment test
                    // wraps only on circular ones. A spanning interval grows at its end, so [2,10]
                    // with one residue inserted at 4 becomes [2,11].
                    if (annotationInterval.containsOnPotentiallyCircularSequence(changeRegion.getMinimumIndex(),
                            originalSequence.isCircular() ? originalSequence.getSequenceLength() : -1)) { //If annotation spans a point of insertion
                        SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(
                                annotationInterval.getMinimumIndex(), annotationInterval.getMaximumIndex() + deltaLength, annotationInterval.getDirection());
                        newIntervals.add(newInterval);
                    } else {//Interval lies before the insertion, so keep it the same
                        newIntervals.add(annotationInterval);
                    }
                } else if (deletion) { //will be split into 2 or will overlap with changed region
                    SequenceAnnotationInterval newInterval;
                    // A deletion inside the interval shortens its end by the deletion length, so
                    // [2,10] minus [4,5] becomes [2,8].
                    if (annotationInterval.contains(changeRegion)) { //the deletion happens entirely within the
                        // annotation
                        newInterval = new SequenceAnnotationInterval(annotationInterval.getMinimumIndex(),
                                annotationInterval.getMaximumIndex() - changeRegion.getLength(),
                                annotationInterval.getDirection());
                    } else if (annotationInterval.contains(changeRegion.getMaximumIndex())) { //a deletion includes
                        // annotation start
                        int delta = annotationInterval.getMinimumIndex() - changeRegion.getMinimumIndex();
                        // The start moves to the deletion start and the end shrinks by the
                        // deletion length. Example: [5,10] with [3,6] deleted gives delta 2 and
                        // [3,6], where the old residues 7..10 now sit.
                        newInterval = new SequenceAnnotationInterval(annotationInterval.getMinimumIndex() - delta,
                                annotationInterval.getMaximumIndex() - changeRegion.getLength(),
                                annotationInterval.getDirection());
                    } else if (annotationInterval.contains(changeRegion.getMinimumIndex())) { //a deletion includes
                        // annotation end
                        newInterval = new SequenceAnnotationInterval(annotationInterval.getMinimumIndex(),
                                changeRegion.getMinimumIndex(), annotationInterval.getDirection());
                    } else if (annotationInterval.getMaximumIndex() >= changeRegion.getMinimumIndex()) {
                        // Reaching here with the interval inside the deleted region means the
                        // whole interval would vanish.
                        if (changeRegion.contains(annotationInterval)) {
                            throw new HiddenAnnotationCopyFailureException("These changes would completely remove" +
                                    " the child sequence and cannot be propagated");
                        } else {
                            Logs.warning("Propagation: Intervals were positioned in an unexpected way." +
                                    "\nAnno Interval: " + annotationInterval + "" +
                                    "\nEdit Interval: " + changeRegion);
                            throw new HiddenAnnotationCopyFailureException("Edit cannot be propagated");
                        }
                    } else {
                        // An interval that ends before the deletion keeps its position.
                        newInterval = annotationInterval;
                    }
                    newIntervals.add(newInterval);
                } else {//No length change, so keep it the same
                    newIntervals.add(annotationInterval);
                }
            }
            return newIntervals;
        } else {
            throw new HiddenAnnotationCopyFailureException("Multiple discontinuous edits or ambiguous edits cannot " +
                    "be propagated");
        }
    }

    private static void logAmbiguousChange(SequenceDocument originalSequence, SequenceDocument newSequence, SequenceAnnotationInterval interval, SequenceAnnotationInterval changeRegion, SequenceAnnotationInterval imprecisionRegion, boolean deletion, CharSequence oldCharSequence, CharSequence newCharSequence, int modificationSize, int imprecisionSize) {
        int buffer = 5;
        // The logged window is the union of the interval and the imprecision region widened by
        // five residues on each side. It is clamped to position 1 and to the length of the old
        // sequence for deletions, or the new one otherwise.
        int truncatedFrom = Math.max(1, Math.min(interval.getMinimumIndex(), imprecisionRegion.getMinimumIndex()) - buffer);
        int truncatedTo = Math.min(Math.max(interval.getMaximumIndex(), imprecisionRegion.getMaximumIndex()) + buffer, (deletion ? oldCharSequence : newCharSequence).length());
        SequenceAnnotationInterval truncatedIntervalToLog = new SequenceAnnotationInterval(truncatedFrom, truncatedTo);
        final CharSequence regionToLog = getSequenceRegion(deletion ? originalSequence : newSequence, truncatedIntervalToLog);
        final CharSequence imprecisionSequence = imprecisionRegion.getResidues(newSequence.getCharSequence(), imprecisionRegion.getLength(), true, false, false);
        final CharSequence altSequence = new SequenceAnnotationInterval(changeRegion.getMaximumIndex() - imprecisionSize, changeRegion.getMaximumIndex()).getResidues(newCharSequence, changeRegion.getLength(), true, true, false);
        Logs.warning(String.format("There's a change here that we can't position accurately. \nHidden Interval we're trying to adjust: %s\nRegion where we expect %s, but possibly with ambiguities: %s\nLength of region " +
                        "we _expected_ something to change: %s\nProbably there's a repetition at the start and end: %s...%s\nSequence spanning %s\n%s\n", interval,
                deletion ? "a deletion" : "an insertion/modification", imprecisionRegion, modificationSize,
                imprecisionSequence, altSequence, truncatedIntervalToLog,
                regionToLog));
    }

    /**
     * Bounds are 0-based: the prefix ends before the first difference and the suffix is the common
     * tail. A substitution is also rejected when both flanks are three residues or fewer. For
     * example, an 8-residue sequence differing only at 0-based 3..4 has 3-residue flanks on each
     * side and is rejected.
     */
    private static void verifyUnchangedRegions(CharSequence newCharSequence, CharSequence oldCharSequence, int from, int to) throws HiddenAnnotationCopyFailureException {
        CharSequence newPrefix = newCharSequence.subSequence(0, from);
        CharSequence oldPrefix = oldCharSequence.subSequence(0, from);
        CharSequence newSuffix = newCharSequence.subSequence(to, newCharSequence.length());
        CharSequence oldSuffix = oldCharSequence.subSequence(to, oldCharSequence.length());
        if (!newPrefix.equals(oldPrefix)
                || !newSuffix.equals(oldSuffix)
                || newPrefix.length() <= 3 && newSuffix.length() <= 3) {
            throw new HiddenAnnotationCopyFailureException("The child sequence deviates from the parent sequence in " +
                    "unexpected ways");
        }
    }

    private static CharSequence getSequenceRegion(SequenceDocument sequence, SequenceAnnotationInterval interval) {
        CharSequence seqSeq = sequence.getCharSequence();
        if (sequence.isCircular()) {
            // The residues of a circular sequence are doubled so intervals that wrap past the end
            // can still be read.
            seqSeq = CharSequenceUtilities.repeatedCharSequence(seqSeq, 2); //cater for annotations that wrap
        }
        // 1-based inclusive positions become 0-based and are clamped to the residues; a range
        // entirely outside them yields an empty sequence.
        final int from = interval.getMinimumIndex() - 1;
        final int to = interval.getMaximumIndex() - 1;

        final int annoFrom;
        final int annoTo;

        annoFrom = Math.max(0, from);
        annoTo = Math.min(seqSeq.length() - 1, to);
        if (annoFrom < seqSeq.length() && annoTo >= 0) {
            return seqSeq.subSequence(annoFrom, annoTo + 1);
        }
        return SequenceCharSequence.EMPTY;
    }

    private static boolean sameIntervalEnds(List<SequenceAnnotationInterval> old, List<SequenceAnnotationInterval> altered) {
        List<Integer> originalCuts = old.stream().map(SequenceAnnotationInterval::getTo).collect(Collectors.toList());
        List<Integer> newCuts = altered.stream().map(SequenceAnnotationInterval::getTo).collect(Collectors.toList());
        return Utils.getSortOrder(originalCuts).equals(Utils.getSortOrder(newCuts));
    }

    /**
     * Candidates are found by equal name or an identical interval list, and a single candidate is
     * accepted without checking residues. With several, the first whose intervals match in count
     * and cover the same residues pairwise, ignoring case, wins.
     */
    static Integer findMatchingAnnotation(SequenceDocument originalSequence, SequenceDocument newSequence, SequenceAnnotation original) throws HiddenAnnotationCopyFailureException {
        List<SequenceAnnotation> newAnnotations = newSequence.getSequenceAnnotations();
        List<Integer> matchingAnnotationIndexes = findAnnotationIndices(original, newAnnotations);
        if (matchingAnnotationIndexes.isEmpty()) {
            Logs.warning("Couldn't find matching annotations. Original: " + original);
            throw new HiddenAnnotationCopyFailureException("Couldn't find matching annotations on " + newSequence.getName() + " for \"" + original.getName() + "\"");
        } else if (matchingAnnotationIndexes.size() == 1) {
            return matchingAnnotationIndexes.get(0);
        } else {
            //look for annotations with the same underlying sequences
            Integer bestMatchingAnnotationIndex = null;
            for (Integer matchingAnnotationIndex : matchingAnnotationIndexes) {
                SequenceAnnotation newMatchingAnnotation = newAnnotations.get(matchingAnnotationIndex);
                List<SequenceAnnotationInterval> newMatchingIntervals = newMatchingAnnotation.getIntervals();
                // Intervals are compared pairwise by position in the list, so candidates with a
                // different interval count are skipped.
                if (newMatchingIntervals.size() != original.getIntervals().size()) {
                    continue;
                }
                boolean allMatch = true;
                for (int i = 0; i < newMatchingIntervals.size(); i++) {
                    SequenceAnnotationInterval newInterval = newMatchingIntervals.get(i);
                    SequenceAnnotationInterval oldInterval = original.getIntervals().get(i);


                    if (!CharSequenceUtilities.equalsIgnoreCase(getSequenceRegion(newSequence, newInterval), getSequenceRegion(originalSequence, oldInterval))) {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch) {
                    bestMatchingAnnotationIndex = matchingAnnotationIndex;
                    break;
                }
            }
            if (bestMatchingAnnotationIndex == null) {
                throw new HiddenAnnotationCopyFailureException("Annotations similar to " + original.getName() + " were found on " + newSequence.getName() + ", but none covered the same sequence");
            }
            return bestMatchingAnnotationIndex;
        }
    }

    private static List<Integer> findAnnotationIndices(SequenceAnnotation original, List<SequenceAnnotation> possibleAnnotations) {
        List<Integer> matchingAnnotationIndexes = new ArrayList<Integer>();
        for (int i = 0; i < possibleAnnotations.size(); i++) {
            SequenceAnnotation annotation = possibleAnnotations.get(i);
            // Matching on either name or intervals lets an annotation whose name differs still
            // match when its intervals are identical.
            if (original.getName().equals(annotation.getName()) || original.getIntervals().equals(annotation.getIntervals())) {
                matchingAnnotationIndexes.add(i);
            }
        }
        return matchingAnnotationIndexes;
    }


    /**
     * This is a checked exception: copyHiddenAnnotations turns it into a
     * DocumentOperationException, while the track loop logs it and skips the annotation.
     */
    static class HiddenAnnotationCopyFailureException extends Exception {

        public HiddenAnnotationCopyFailureException(String message) {
            super(message);
        }
    }
}
