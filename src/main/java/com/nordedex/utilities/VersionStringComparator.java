package com.nordedex.utilities;

import java.math.BigInteger;

/**
 * Orders version strings such as "6.0.3", "2024.1" or "R10.2beta". The strings are compared part by part: runs of
 * digits as numbers, other runs as text, ignoring the dots between them. Missing numbers count as 0, so "6.0" is
 * "6.0.0" and comes before "6.0.1"; a version going on with text is a pre-release, so "6.0beta" comes before "6.0".
 * A null version comes before every other.
 */
public final class VersionStringComparator {

    private VersionStringComparator() {
    }

    /**
     * @return a negative number if version a is older than b, 0 if they are the same, positive if a is newer
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal. Otherwise null is older.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (true) {
            i = skipSeparators(a, i);
            j = skipSeparators(b, j);
            // Once either version runs out, only what is left of the other decides. The finished
            // one ranks 0. For example, "6.0" against "6.0.1": b is left at "1", which ranks 1, so
            // a is older.
            if (i == a.length() || j == b.length()) {
                return Integer.compare(remainderRank(a, i), remainderRank(b, j));
            }
            int endA = endOfPart(a, i);
            int endB = endOfPart(b, j);
            String partA = a.substring(i, endA);
            String partB = b.substring(j, endB);
            // A part is never empty: skipSeparators stops at a letter or digit, and endOfPart
            // takes at least that character.
            boolean numberA = Character.isDigit(partA.charAt(0));
            boolean numberB = Character.isDigit(partB.charAt(0));
            int result;
            if (numberA && numberB) {
                // BigInteger compares numbers of any length without overflow, and leading zeros
                // don't count, so "010" equals "10".
                result = compareNumbers(partA, partB);
            } else if (numberA != numberB) {
                result = numberA ? 1 : -1; // "6.0.1" is newer than "6.0beta"
            } else {
                // Case is ignored, so "Beta" and "beta" are the same.
                result = partA.compareToIgnoreCase(partB);
            }
            if (result != 0) {
                return result;
            }
            i = endA;
            j = endB;
        }
    }

    /**
     * @return for what is left of a version once the other has run out: 0 if nothing or only zeros ("6.0" is
     * "6.0.0"), -1 if it goes on with text, after zeros or not (a pre-release such as "6.0beta" or "6.0.0beta" is older
     * than "6.0"), 1 otherwise
     */
    private static int remainderRank(String version, int index) {
        // After skipSeparators the index is at the end or at a letter or digit, so a non-digit
        // here is a letter.
        if (index < version.length() && !Character.isDigit(version.charAt(index))) {
            return -1;
        }
        // The first letter or nonzero digit decides. "6.0.0beta" ranks -1, but "6.0.1beta" reaches
        // the 1 first and ranks 1.
        for (int k = index; k < version.length(); k++) {
            char c = version.charAt(k);
            if (Character.isLetter(c)) {
                return -1;
            }
            if (Character.isDigit(c) && c != '0') {
                return 1;
            }
        }
        return 0;
    }

    private static int skipSeparators(String version, int index) {
        while (index < version.length() && !Character.isLetterOrDigit(version.charAt(index))) {
            index++;
        }
        return index;
    }

    private static int endOfPart(String version, int start) {
        boolean digits = Character.isDigit(version.charAt(start));
        int end = start + 1;
        // A part ends at a separator or where digits switch to letters or back: "10beta2" splits
        // into "10", "beta" and "2".
        while (end < version.length() && Character.isLetterOrDigit(version.charAt(end))
                && Character.isDigit(version.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String a, String b) {
        return new BigInteger(a).compareTo(new BigInteger(b));
    }
}
