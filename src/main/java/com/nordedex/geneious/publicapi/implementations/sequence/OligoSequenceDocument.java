/*
 * Adds a %GC column to a nucleotide sequence's displayed fields. The value is computed from the
 * residues each time the field is read and is never stored.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;

import java.util.ArrayList;
import java.util.List;

/**
 * A short nucleotide sequence (a primer or probe), shown with its G+C content.
 */
public class OligoSequenceDocument extends DefaultNucleotideSequence {

    public static final DocumentField PERCENT_GC_FIELD = DocumentField.createCustomField("%GC", "The percentage of bases that are G or C", "oligoPercentGC", Percentage.class);

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(PERCENT_GC_FIELD);
        return fields;
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if (PERCENT_GC_FIELD.getCode().equals(fieldCodeName)) {
            String residues = getSequenceString();
            int gc = 0;
            for (int i = 0; i < residues.length(); i++) {
                // Upper-casing counts lower-case residues too, and S is counted along with G and
                // C.
                char base = Character.toUpperCase(residues.charAt(i));
                if (base == 'G' || base == 'C' || base == 'S') {
                    gc++;
                }
            }
            // For example, "ggcaT" has G, G and C, giving 3 of 5, or 60.0%. An empty sequence
            // gives null rather than dividing by zero.
            return residues.isEmpty() ? null : new Percentage(100.0 * gc / residues.length());
        }
        return super.getFieldValue(fieldCodeName);
    }
}
