package com.nordedex.plugins.nextgenBiologics;

/**
 * The results of annotating antibody sequences (their chains and regions).
 */
public class AntibodyAnnotatorDocument extends AntibodyResultsDocument {

    /**
     * The description of annotation results, distinct from comparison results.
     */
    public String getDescription() {
        return "Biologics Annotator Results";
    }
}
