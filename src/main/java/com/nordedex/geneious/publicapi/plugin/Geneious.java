package com.nordedex.geneious.publicapi.plugin;

/**
 * Facts about the running program: its name, its version and how it runs.
 */
public final class Geneious {
    private static final String NAME = "Nordedex";
    private static final String VERSION = "7.0.0";

    private Geneious() {
    }

    /**
     * The versions of the document formats, oldest first. The last one is the current version; documents
     * and XML are written for a version and say which versions can read them.
     */
    public enum MajorVersion {
        Version6_0("6.0"),
        Version7_0("7.0");

        private final String version;

        MajorVersion(String version) {
            this.version = version;
        }

        /**
         * @param version a version string such as "6.0" or "6.0.3"
         * @return the major version with the same first two numbers, or null if the version isn't one of these
         */
        public static MajorVersion forVersion(String version) {
            if (version == null) {
                return null;
            }
            // The dot is escaped because split takes a regular expression, and a bare "." would
            // match every character. Trimming first lets " 6.0 " match. Example: "6.0.3" splits
            // into "6", "0", "3" and looks up "6.0".
            String[] parts = version.trim().split("\\.");
            // Text such as "6" or "" has fewer than two parts and matches no version.
            if (parts.length < 2) {
                return null;
            }
            String majorMinor = parts[0] + "." + parts[1];
            for (MajorVersion majorVersion : values()) {
                if (majorVersion.version.equals(majorMinor)) {
                    return majorVersion;
                }
            }
            return null;
        }

        /**
         * @return the newest of the given versions
         */
        public static MajorVersion max(MajorVersion... versions) {
            // At least one version must be given: an empty call throws
            // ArrayIndexOutOfBoundsException. Versions are compared in declaration order, so the
            // constants must stay oldest first.
            MajorVersion max = versions[0];
            for (MajorVersion version : versions) {
                if (version.compareTo(max) > 0) {
                    max = version;
                }
            }
            return max;
        }

        /**
         * @return the oldest of the given versions
         */
        public static MajorVersion min(MajorVersion... versions) {
            // As in max, at least one version must be given, and the result depends on the
            // constants being declared oldest first.
            MajorVersion min = versions[0];
            for (MajorVersion version : versions) {
                if (version.compareTo(min) < 0) {
                    min = version;
                }
            }
            return min;
        }

        /**
         * @return the version string, e.g. "6.0"
         */
        @Override
        public String toString() {
            return version;
        }
    }

    /**
     * @return the version of the running program, the newest {@link MajorVersion}
     */
    public static MajorVersion getMajorVersion() {
        // This takes the last constant declared, so appending a newer version changes the running
        // version.
        MajorVersion[] versions = MajorVersion.values();
        return versions[versions.length - 1];
    }

    /**
     * @return the full version string of the running program, e.g. "7.0.0"
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * @return the program's name as shown to the user
     */
    public static String getName() {
        return NAME;
    }

    /**
     * @return true when the program runs without a display (system property {@code java.awt.headless} is "true");
     * dialogs then answer with their default choice and show nothing
     */
    public static boolean isHeadless() {
        // Any other value counts as having a display, and so does the property being unset.
        return "true".equals(System.getProperty("java.awt.headless"));
    }

    /**
     * @return true when the program runs from the command line, that is without its main window (headless)
     */
    public static boolean isCommandLine() {
        return isHeadless();
    }

    /**
     * @return true when the program runs as a server for other users. This program has no server mode: it runs on
     * the user's own computer, so this is always false.
     */
    public static boolean isServer() {
        return false;
    }
}
