package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

import org.jdom.Element;

/**
 * A list of sequences some of which are paired reads: each of a pair has the other as its mate, expected at a
 * given distance.
 */
public interface PairedReads {

    /**
     * @return the pairs of the list, or null if it has none
     */
    Manager getImmutablePairedReadManager();

    /**
     * An unchangeable record of which sequence of a list is the mate of which.
     */
    final class Manager {
        /**
         * Indexed by sequence index, the same as expectedDistances. An index outside the arrays
         * throws ArrayIndexOutOfBoundsException.
         */
        private final int[] mates;
        private final int[] expectedDistances;

        /**
         * @param mates             for each sequence, the index of its mate or -1
         * @param expectedDistances for each sequence, the expected distance to its mate or -1
         */
        public Manager(int[] mates, int[] expectedDistances) {
            this.mates = mates;
            this.expectedDistances = expectedDistances;
        }

        public int getMateIndex(int index) {
            return mates[index];
        }

        public int getExpectedDistance(int index) {
            return expectedDistances[index];
        }

        /**
         * Each array is written as comma-separated text, e.g. "1, -1, 0".
         */
        Element toXML() {
            Element element = new Element("pairedReads");
            element.addContent(new Element("mates").setText(join(mates)));
            element.addContent(new Element("distances").setText(join(expectedDistances)));
            return element;
        }

        /**
         * @param element XML written by {@link #toXML()}
         * @return the pairs it holds
         * @throws NumberFormatException if the XML is corrupt
         */
        static Manager fromXML(Element element) {
            // A missing child reads as an empty array.
            return new Manager(split(element.getChildText("mates")), split(element.getChildText("distances")));
        }

        private static String join(int[] values) {
            // Arrays.toString gives "[1, -1, 0]". Dropping the brackets leaves "1, -1, 0", and an
            // empty array gives "".
            String text = Arrays.toString(values);
            return text.substring(1, text.length() - 1);
        }

        private static int[] split(String text) {
            // Blank or null text gives an empty array. Each piece is trimmed before parsing, so
            // "1, -1, 0" reads back as {1, -1, 0}.
            return text == null || text.isBlank() ? new int[0] : Arrays.stream(text.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        }
    }
}
