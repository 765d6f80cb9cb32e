package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts describing a list of sequences, known without loading the sequences.
 */
public final class SequenceListSummary {

    /**
     * A list of sequences that knows its summary.
     */
    public interface Provider {
        SequenceListSummary getSummary();
    }

    private int numberOfAnnotations = 0;
    private final Map<String, Integer> numberOfAnnotationsByType = new HashMap<String, Integer>();

    SequenceListSummary() {
    }

    /**
     * Counts the annotations of one more sequence.
     */
    void add(SequenceDocument sequence) {
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            numberOfAnnotations++;
            // merge stores 1 for a type's first annotation and adds 1 on each later one, so the
            // per-type counts always sum to numberOfAnnotations.
            numberOfAnnotationsByType.merge(annotation.getType(), 1, Integer::sum);
        }
    }

    public int getNumberOfAnnotations() {
        return numberOfAnnotations;
    }

    public int getNumberOfAnnotationsOfType(String type) {
        // A type with no annotations counts as 0, not null.
        return numberOfAnnotationsByType.getOrDefault(type, 0);
    }
}
