package com.nordedex.plugins.nextgenBiologics;

/**
 * A comparison of antibody annotator results.
 */
public class AntibodyComparisonDocument extends AntibodyResultsDocument {

    /**
     * The description of comparison results, distinct from annotation results.
     */
    public String getDescription() {
        return "Biologics Comparison Results";
    }
}
