package com.nordedex.utilities;

/**
 * Compares program versions, such as "6.0.3". See {@link VersionStringComparator} for the order.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * @return a negative number if version a is older than b, 0 if they are the same, positive if a is newer
     */
    public static int compare(String a, String b) {
        return VersionStringComparator.compare(a, b);
    }

    /**
     * Compares only the major version numbers, the first two numbers of each version, so that "6.0.3" and "6.0.5"
     * are the same and "6.1.0" is newer than both.
     *
     * @return a negative number if version a is older than b, 0 if they are the same, positive if a is newer
     */
    public static int compareIgnoringMinorVersionNumbers(String a, String b) {
        return compare(majorVersion(a), majorVersion(b));
    }

    private static String majorVersion(String version) {
        if (version == null) {
            return null;
        }
        int firstDot = version.indexOf('.');
        int secondDot = firstDot < 0 ? -1 : version.indexOf('.', firstDot + 1);
        return secondDot < 0 ? version : version.substring(0, secondDot);
    }
}
