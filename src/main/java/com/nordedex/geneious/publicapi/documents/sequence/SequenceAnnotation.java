package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * An annotation on a sequence: a name, a type, the intervals it covers and its qualifiers.
 * <p>
 * Annotations a user adds to a child document that is actively linked to its parent carry the hidden qualifier
 * {@value #ADDED_TO_CHILD} with the child's URN, so that they survive the child being regenerated. Deleting an
 * annotation that regenerating brings back is recorded the same way: a copy of it, carrying the hidden qualifier
 * {@value #DELETED_FROM_CHILD} with the child's URN, is added to the child.
 */
public class SequenceAnnotation implements XMLSerializable.OldVersionCompatible {

    /**
     * Hidden because the name starts with "." (see SequenceAnnotationQualifier.isHidden). Its
     * value is the child's URN as a string.
     */
    private static final String ADDED_TO_CHILD = ".addedToActivelyLinkedChild";
    private static final String DELETED_FROM_CHILD = ".deletedFromActivelyLinkedChild";

    /**
     * Defaults of "" keep name and type non-null for the equals calls in
     * applyHiddenAnnotationsForDeletingFromActivelyLinkedChild.
     */
    private String name = "";
    private String type = "";
    /**
     * Not final because setIntervals replaces the list. A view returned earlier by getIntervals
     * keeps showing the old list.
     */
    private List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
    private final List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

    /**
     * Creates an empty annotation, to be read by {@link #fromXML(Element)}.
     */
    public SequenceAnnotation() {
    }

    public SequenceAnnotation(String name, String type, SequenceAnnotationInterval... intervals) {
        this.name = name;
        this.type = type;
        this.intervals.addAll(Arrays.asList(intervals));
    }

    /**
     * Shares the interval and qualifier objects, which are immutable. The lists themselves are
     * new.
     */
    public SequenceAnnotation(SequenceAnnotation other) {
        this.name = other.name;
        this.type = other.type;
        this.intervals.addAll(other.intervals);
        this.qualifiers.addAll(other.qualifiers);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return Collections.unmodifiableList(intervals);
    }

    public void setIntervals(List<SequenceAnnotationInterval> intervals) {
        // Copied, so later changes to the caller's list don't reach this annotation.
        this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }

    public void addQualifier(SequenceAnnotationQualifier qualifier) {
        qualifiers.add(qualifier);
    }

    /**
     * @param childUrn the URN of an actively linked child document
     * @return true if this annotation was added by a user to that child (including records of deletions)
     */
    public boolean isAddedToActivelyLinkedChild(URN childUrn) {
        // Deletion records count too, so they are carried over with the user's own additions.
        return hasQualifier(ADDED_TO_CHILD, childUrn) || hasQualifier(DELETED_FROM_CHILD, childUrn);
    }

    private boolean hasQualifier(String qualifierName, URN urn) {
        // Compared with urn.toString(), the form the qualifier value is stored in.
        String value = urn.toString();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equals(qualifierName) && qualifier.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes from <code>annotations</code> those that a user deleted from an actively linked child and that
     * regenerating the child brought back.
     *
     * @param childUrn            the URN of the child
     * @param restoredAnnotations annotations carried over from the child's previous version, among them the
     *                            records of deletions
     * @param annotations         all annotations of the regenerated child
     * @return <code>annotations</code> without the ones a restored record says were deleted
     */
    public static List<SequenceAnnotation> applyHiddenAnnotationsForDeletingFromActivelyLinkedChild(
            URN childUrn, List<SequenceAnnotation> restoredAnnotations, List<SequenceAnnotation> annotations) {
        // Works on a copy, so the caller's list is left unchanged.
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(annotations);
        for (SequenceAnnotation record : restoredAnnotations) {
            if (record.hasQualifier(DELETED_FROM_CHILD, childUrn)) {
                // A match needs the same name, type and intervals, in order and including
                // direction. Qualifiers are not compared. The record itself and other deletion
                // records are kept, so the records survive regenerating again. One record removes
                // every match, not just one.
                result.removeIf(annotation -> annotation != record && !annotation.hasQualifier(DELETED_FROM_CHILD, childUrn)
                        && annotation.name.equals(record.name) && annotation.type.equals(record.type)
                        && annotation.intervals.equals(record.intervals));
            }
        }
        return result;
    }

    public Element toXML() {
        Element element = new Element("annotation");
        element.setAttribute("name", name);
        element.setAttribute("type", type);
        for (SequenceAnnotationInterval interval : intervals) {
            element.addContent(new Element("interval")
                    .setAttribute("min", Integer.toString(interval.getMinimumIndex()))
                    .setAttribute("max", Integer.toString(interval.getMaximumIndex()))
                    .setAttribute("direction", interval.getDirection().name()));
        }
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            element.addContent(new Element("qualifier").setAttribute("name", qualifier.getName()).setAttribute("value", qualifier.getValue()));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // A missing attribute reads as "", as the constructor defaults do.
        name = element.getAttributeValue("name", "");
        type = element.getAttributeValue("type", "");
        // Cleared so that reading into a used instance replaces its contents rather than appending
        // to them.
        intervals.clear();
        qualifiers.clear();
        // A missing or non-numeric index, or an unknown direction name, ends up as a
        // RuntimeException here. It is rethrown as XMLSerializationException.
        try {
            for (Object child : element.getChildren("interval")) {
                Element interval = (Element) child;
                intervals.add(new SequenceAnnotationInterval(Integer.parseInt(interval.getAttributeValue("min")),
                        Integer.parseInt(interval.getAttributeValue("max")),
                        SequenceAnnotationInterval.Direction.valueOf(interval.getAttributeValue("direction"))));
            }
        } catch (RuntimeException e) {
            throw new XMLSerializationException("Bad interval in annotation " + name + ": " + e.getMessage(), e);
        }
        for (Object child : element.getChildren("qualifier")) {
            Element qualifier = (Element) child;
            qualifiers.add(new SequenceAnnotationQualifier(qualifier.getAttributeValue("name", ""), qualifier.getAttributeValue("value")));
        }
    }

    @Override
    public String toString() {
        // Gives e.g. CDS "lacZ" [3->10], with the qualifiers added only if there are any.
        return type + " \"" + name + "\" " + intervals + (qualifiers.isEmpty() ? "" : " " + qualifiers);
    }
}
