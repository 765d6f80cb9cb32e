package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * A list of ints kept as an int array, for field values that hold many numbers. Its string form, the numbers
 * separated by commas, is how documents store it and is read back by {@link #fromString(String)}. It is deliberately
 * not a {@link java.util.List}, which documents store element by element.
 */
public final class IntList implements XMLSerializable.OldVersionCompatible {
    private int[] values;

    /**
     * An empty list, for reading from XML.
     */
    public IntList() {
        this(new int[0]);
    }

    private IntList(int[] values) {
        this.values = values;
    }

    /**
     * @param text what {@link #toString()} returned: numbers separated by commas
     * @throws NumberFormatException if the text is not such a list
     */
    public static IntList fromString(String text) {
        String trimmed = text.trim();
        // Blank text gives the empty list, which is what toString returns for no numbers.
        if (trimmed.isEmpty()) {
            return new IntList();
        }
        // Example: " 1, -2,3 " gives [1, -2, 3]. A trailing comma is dropped by split, but an
        // empty middle part, as in "1,,2", throws NumberFormatException.
        String[] parts = trimmed.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return new IntList(values);
    }

    @Override
    public String toString() {
        // The capacity allows about four characters per number, such as "12,"; it only sizes the
        // buffer.
        StringBuilder text = new StringBuilder(values.length * 4);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        return text.toString();
    }

    @Override
    public Element toXML() {
        return new Element("IntList").setText(toString());
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            // The array is replaced, not filled, and stays unchanged if the text doesn't parse.
            values = fromString(element.getText()).values;
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Not a list of integers: " + element.getText(), e);
        }
    }
}
