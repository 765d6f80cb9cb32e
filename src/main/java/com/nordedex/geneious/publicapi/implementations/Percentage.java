package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Locale;

import org.jdom.Element;

/**
 * A percentage shown in document tables as, e.g., "42.5%", sorted by its value and stored as a field value.
 */
public final class Percentage implements Comparable<Percentage>, XMLSerializable.OldVersionCompatible {

    /**
     * In percent units, not a fraction: 42.5 means 42.5%.
     */
    private double value;

    /**
     * Creates 0%, to be read by {@link #fromXML(Element)}.
     */
    public Percentage() {
    }

    /**
     * @param value the percentage, e.g. 42.5 for 42.5%
     */
    public Percentage(double value) {
        this.value = value;
    }

    public int compareTo(Percentage other) {
        return Double.compare(value, other.value);
    }

    public Element toXML() {
        // Double.toString gives text that Double.parseDouble reads back as exactly the same value.
        return new Element("XMLSerialisableRootElement").setText(Double.toString(value));
    }

    public void fromXML(Element element) throws XMLSerializationException {
        try {
            // getTextTrim allows whitespace around the number.
            value = Double.parseDouble(element.getTextTrim());
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad percentage: " + element.getText(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare makes NaN equal to itself and 0.0 differ from -0.0, consistent with
        // compareTo and hashCode.
        return o instanceof Percentage && Double.compare(value, ((Percentage) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        // One decimal, rounded: 42.46 shows as "42.5%"; Locale.ROOT always gives "." as the
        // separator.
        return String.format(Locale.ROOT, "%.1f%%", value);
    }
}
