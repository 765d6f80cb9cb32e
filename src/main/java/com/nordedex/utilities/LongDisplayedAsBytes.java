package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * A number of bytes, such as the size of a document, shown as "12.3 KB" but ordered as the number it is.
 */
public class LongDisplayedAsBytes implements XMLSerializable.OldVersionCompatible, Comparable<LongDisplayedAsBytes> {
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private long value;

    /**
     * Zero bytes, for reading from XML.
     */
    public LongDisplayedAsBytes() {
        this(0);
    }

    public LongDisplayedAsBytes(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    /**
     * @return the size in the largest unit in which it is at least 1, such as "512 bytes" or "1.5 MB"
     */
    @Override
    public String toString() {
        double size = value;
        int unit = 0;
        // Divides by 1024 for each unit and stops at TB: 1536 gives "1.5 KB", and 2^50 gives
        // "1024.0 TB". abs scales negative values the same way.
        while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Bytes are shown as the exact whole number. String.format uses the default locale, so the
        // decimal separator may be a comma.
        return unit == 0 ? value + " " + UNITS[0] : String.format("%.1f %s", size, UNITS[unit]);
    }

    @Override
    public int compareTo(LongDisplayedAsBytes other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongDisplayedAsBytes && ((LongDisplayedAsBytes) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public Element toXML() {
        return new Element("bytes").setText(Long.toString(value));
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            // getTextTrim accepts whitespace around the number, such as pretty-printed XML adds.
            value = Long.parseLong(element.getTextTrim());
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Not a number of bytes: " + element.getText(), e);
        }
    }
}
