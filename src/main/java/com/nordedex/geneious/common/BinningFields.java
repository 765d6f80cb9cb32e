package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * The binning of sequences with quality values into High, Medium and Low bins. Its class also names the
 * preferences node the sequencing (binning) preferences are kept in.
 */
public final class BinningFields {

    /** The bin of a sequence or alignment with quality values: High, Medium or Low. */
    public static final DocumentField BIN = DocumentField.createStringField("Bin", "How many of the bases of the sequences are of high quality: High, Medium or Low", "bin");

    /**
     * Not instantiable; the class holds the bin field and names the preferences node for binning.
     */
    private BinningFields() {
    }
}
