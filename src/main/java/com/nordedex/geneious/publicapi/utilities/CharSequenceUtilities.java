package com.nordedex.geneious.publicapi.utilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Operations on {@link CharSequence}s, such as the residues of a sequence, that don't need them to be Strings.
 */
public final class CharSequenceUtilities {

    private CharSequenceUtilities() {
    }

    /**
     * @return the characters of the sequence in upper case, with the same length
     */
    public static CharSequence asUpperCase(CharSequence sequence) {
        char[] chars = new char[sequence.length()];
        for (int i = 0; i < chars.length; i++) {
            // Each character is converted on its own, so the length stays the same.
            // String.toUpperCase can lengthen text, as "ß" becomes "SS".
            chars[i] = Character.toUpperCase(sequence.charAt(i));
        }
        return new String(chars);
    }

    public static CharSequence reverse(CharSequence sequence) {
        // StringBuilder.reverse keeps surrogate pairs in order.
        return new StringBuilder(sequence).reverse().toString();
    }

    /**
     * @param times how many copies of the sequence follow each other
     * @return the sequence repeated, for example to let a region of a circular sequence run past its end
     */
    public static CharSequence repeatedCharSequence(CharSequence sequence, int times) {
        // A times of 0 gives an empty sequence; a negative count throws IllegalArgumentException.
        return sequence.toString().repeat(times);
    }

    /**
     * @return true if both sequences have the same characters, ignoring case
     */
    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }
}
