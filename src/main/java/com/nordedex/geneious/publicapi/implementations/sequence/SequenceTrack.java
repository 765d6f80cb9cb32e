package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A named set of annotations kept apart from a sequence's own annotations (e.g. the results of one analysis),
 * with qualifiers describing the whole track. A document's tracks are kept by its {@link Manager}.
 */
public final class SequenceTrack {

    /** The code of the field value a document keeps its track manager in. */
    static final String TRACKS = "tracks";

    /**
     * A document that keeps annotation tracks.
     */
    public interface Holder {
        /**
         * @return the document's track manager (never null)
         */
        Manager getTrackManager();
    }

    /**
     * The tracks of one document, stored with it.
     */
    public static final class Manager implements XMLSerializable {
        private final List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();

        public List<SequenceTrack> getTracks() {
            // Returns a snapshot, so callers can loop over it while tracks are added or removed.
            return Collections.unmodifiableList(new ArrayList<SequenceTrack>(tracks));
        }

        public void addTrack(SequenceTrack track) {
            // Duplicates and tracks with the same name are allowed; getTrack returns the first of
            // a name.
            tracks.add(track);
        }

        public void removeTrack(SequenceTrack track) {
            // SequenceTrack doesn't override equals, so this removes only this very object.
            tracks.remove(track);
        }

        public Element toXML() {
            Element element = new Element("tracks");
            for (SequenceTrack track : tracks) {
                Element trackElement = new Element("track").setAttribute("name", track.name);
                for (SequenceAnnotationQualifier qualifier : track.qualifiers) {
                    trackElement.addContent(new Element("qualifier").setAttribute("name", qualifier.getName()).setAttribute("value", qualifier.getValue()));
                }
                for (SequenceAnnotation annotation : track.annotations) {
                    trackElement.addContent(annotation.toXML());
                }
                element.addContent(trackElement);
            }
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Cleared first, so reading into a used manager replaces its tracks rather than adding
            // to them.
            tracks.clear();
            for (Object trackObject : element.getChildren("track")) {
                Element trackElement = (Element) trackObject;
                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                for (Object qualifier : trackElement.getChildren("qualifier")) {
                    // A qualifier without a name gets an empty name; one without a value gets a
                    // null value.
                    qualifiers.add(new SequenceAnnotationQualifier(((Element) qualifier).getAttributeValue("name", ""), ((Element) qualifier).getAttributeValue("value")));
                }
                // A missing track name becomes "", so track.name.equals in getTrack never meets
                // null for tracks read here.
                SequenceTrack track = new SequenceTrack(trackElement.getAttributeValue("name", ""), qualifiers);
                for (Object annotationElement : trackElement.getChildren("annotation")) {
                    SequenceAnnotation annotation = new SequenceAnnotation();
                    annotation.fromXML((Element) annotationElement);
                    // Added straight to the list rather than through setAnnotations, to avoid
                    // copying freshly read annotations a second time.
                    track.annotations.add(annotation);
                }
                tracks.add(track);
            }
        }

        /**
         * @return a copy holding copies of the tracks and their annotations
         */
        Manager copy() {
            Manager copy = new Manager();
            for (SequenceTrack track : tracks) {
                SequenceTrack trackCopy = track.createCopyWithoutAnnotations();
                // setAnnotations copies each annotation, so the two managers share no annotation
                // objects.
                trackCopy.setAnnotations(track.annotations);
                copy.addTrack(trackCopy);
            }
            return copy;
        }
    }

    private final String name;
    private final List<SequenceAnnotationQualifier> qualifiers;
    /**
     * Not final because setAnnotations replaces the list rather than changing it.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    public SequenceTrack(String name, List<SequenceAnnotationQualifier> qualifiers) {
        this.name = name;
        // The list is copied, so later changes to the caller's list don't reach the track; the
        // qualifier objects themselves are shared.
        this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers);
    }

    /**
     * @param sequence a sequence document
     * @return its track manager, or null if it has no tracks
     */
    public static Manager getTrackManager(SequenceDocument sequence) {
        return getTrackManager(sequence, true);
    }

    /**
     * @param document a document that keeps its tracks as a field value
     * @return the document's track manager, made (empty) the first time it is asked for
     */
    public static Manager getOrCreateTrackManager(AbstractPluginDocument document) {
        // Locking on the document makes the check and the store one step. Two threads asking at
        // once get the same manager, not one each.
        synchronized (document) {
            Manager manager = (Manager) document.getFieldValue(TRACKS);
            if (manager == null) {
                manager = new Manager();
                document.setFieldValue(TRACKS, manager);
            }
            return manager;
        }
    }

    /**
     * @param sequence       a sequence document
     * @param nullIfNoTracks true to get null when the sequence has no tracks, false to always get the manager
     * @return the sequence's track manager
     * @throws IllegalArgumentException if a manager is required and the sequence's class keeps no tracks
     */
    public static Manager getTrackManager(SequenceDocument sequence, boolean nullIfNoTracks) {
        return managerOf(sequence, nullIfNoTracks);
    }

    /**
     * @param alignment an alignment document
     * @return the track manager of its consensus, or null if it has no tracks
     */
    public static Manager getTrackManager(SequenceAlignmentDocument alignment) {
        // Uses the alignment's own tracks if the alignment is a Holder; otherwise the result is
        // null.
        return managerOf(alignment, true);
    }

    private static Manager managerOf(Object document, boolean nullIfNoTracks) {
        // Asking a DefaultSequenceDocument for its manager stores an empty one on it if it had
        // none.
        Manager manager = document instanceof Holder ? ((Holder) document).getTrackManager() : null;
        if (nullIfNoTracks) {
            // An empty manager counts as having no tracks.
            return manager == null || manager.tracks.isEmpty() ? null : manager;
        }
        if (manager == null) {
            // Reached for a document that isn't a Holder, or a Holder that gave null.
            throw new IllegalArgumentException(document.getClass().getName() + " keeps no annotation tracks");
        }
        return manager;
    }

    /**
     * @param sequence  a sequence document
     * @param trackName the name of a track
     * @return the sequence's track of that name, or null if it has none
     */
    public static SequenceTrack getTrack(SequenceDocument sequence, String trackName) {
        Manager manager = getTrackManager(sequence, true);
        if (manager != null) {
            for (SequenceTrack track : manager.tracks) {
                // A null trackName matches nothing.
                if (track.name.equals(trackName)) {
                    return track;
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        // qualifiers is never changed after the constructor, so this view always shows the same
        // qualifiers.
        return Collections.unmodifiableList(qualifiers);
    }

    /**
     * @param progressListener reports progress of reading the annotations
     * @return the annotations in the track
     */
    public List<SequenceAnnotation> getSequenceAnnotations(ProgressListener progressListener) {
        // The annotations are already in memory, so progress is reported as done at once. A null
        // listener throws NullPointerException.
        progressListener.setProgress(1.0);
        return Collections.unmodifiableList(annotations);
    }

    /**
     * @param annotations the annotations the track now holds (copies are kept)
     */
    public void setAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> copies = new ArrayList<SequenceAnnotation>(annotations.size());
        for (SequenceAnnotation annotation : annotations) {
            copies.add(new SequenceAnnotation(annotation));
        }
        // The list is replaced, not changed in place, so lists returned earlier by
        // getSequenceAnnotations keep showing the old annotations.
        this.annotations = copies;
    }

    /**
     * @return a track of the same name and qualifiers holding no annotations
     */
    public SequenceTrack createCopyWithoutAnnotations() {
        // The constructor copies the qualifier list, but the qualifier objects are shared with
        // this track.
        return new SequenceTrack(name, qualifiers);
    }
}
