package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable name and value pair describing an annotation or a track. Qualifiers whose name starts with "."
 * are hidden: they are kept with the annotation but not shown or searched.
 */
public final class SequenceAnnotationQualifier {

    private final String name;
    private final String value;

    public SequenceAnnotationQualifier(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isHidden() {
        // This is the only rule that hides a qualifier. Names must start with ".", as the hidden
        // annotation qualifiers do.
        return name.startsWith(".");
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both name and value are equal. hashCode below uses both.
        return o instanceof SequenceAnnotationQualifier && name.equals(((SequenceAnnotationQualifier) o).name)
                && value.equals(((SequenceAnnotationQualifier) o).value);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
