package com.nordedex.geneious.publicapi.implementations;

import java.util.Locale;

/**
 * The expectation value of a similarity search hit, shown in document tables with a chosen number of
 * significant digits and sorted by its value.
 */
public final class EValue implements Comparable<EValue> {

    private final double value;
    private final int significantDigits;

    /**
     * @param value             the expectation value
     * @param significantDigits how many significant digits to show (at least 1)
     */
    public EValue(double value, int significantDigits) {
        this.value = value;
        this.significantDigits = significantDigits;
    }

    public int compareTo(EValue other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        // Only the value counts; two EValues that differ only in significant digits are equal,
        // matching compareTo and hashCode.
        return o instanceof EValue && Double.compare(value, ((EValue) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        if (value == 0) {
            // Zero is shown as "0" rather than "0.00e+00".
            return "0";
        }
        // Scientific notation with significantDigits - 1 decimals: 1.234e-5 with 3 digits shows as
        // "1.23e-05".
        return String.format(Locale.ROOT, "%." + (significantDigits - 1) + "e", value);
    }
}
