package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A nucleotide sequence read by a sequencing machine, with the chromatogram traces of its four nucleotides and
 * a quality value for each residue, either of which may be missing. Both are kept as field values of
 * comma-separated numbers.
 */
public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements NucleotideGraphSequenceDocument {

    private static final String QUALITIES = "qualities";
    private static final String CHROMATOGRAM = "chromatogram";

    /**
     * Creates an empty sequence, to be read from XML.
     */
    public DefaultNucleotideGraphSequence() {
    }

    /**
     * @param name          the name of the sequence
     * @param description   a description of the sequence, or null
     * @param residues      the nucleotides
     * @param chromatograms the trace values of A, C, G and T (in that order), or null if there are none
     * @param qualities     a quality value for each residue, or null if there are none
     */
    public DefaultNucleotideGraphSequence(String name, String description, CharSequence residues, int[][] chromatograms, int[] qualities) {
        super(name, description, residues);
        if (qualities != null) {
            // Stored only when given; without it, getSequenceQualities returns null.
            setFieldValue(QUALITIES, joined(qualities));
        }
        if (chromatograms != null) {
            // chromatograms needs at least four rows; trace i is stored as "chromatogram" + i, so
            // A is 0, C is 1, G is 2 and T is 3.
            for (int i = 0; i < 4; i++) {
                setFieldValue(CHROMATOGRAM + i, joined(chromatograms[i]));
            }
        }
    }

    private static String joined(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int value : values) {
            // A comma goes before every value but the first: {30, 40} gives "30,40", and an empty
            // array gives "".
            text.append(text.length() == 0 ? "" : ",").append(value);
        }
        return text.toString();
    }

    public boolean hasChromatogramValues(int nucleotide) {
        String values = (String) getFieldValue(CHROMATOGRAM + nucleotide);
        // An empty string, as from an empty trace array, counts as no values.
        return values != null && !values.isEmpty();
    }

    public int[] getSequenceQualities() {
        String values = (String) getFieldValue(QUALITIES);
        // An empty string, as from an empty quality array, also means no qualities.
        if (values == null || values.isEmpty()) {
            return null;
        }
        String[] parts = values.split(",");
        int[] qualities = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The text is parsed again on every call, giving a new array each time.
            qualities[i] = Integer.parseInt(parts[i]);
        }
        return qualities;
    }

    @Override
    List<String> getContentFieldCodes() {
        // Extends the parent's list with the quality field and the four trace fields.
        List<String> codes = new ArrayList<String>(super.getContentFieldCodes());
        codes.add(QUALITIES);
        for (int i = 0; i < 4; i++) {
            codes.add(CHROMATOGRAM + i);
        }
        return codes;
    }
}
