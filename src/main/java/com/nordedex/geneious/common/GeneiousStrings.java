package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * The product's name and the names and version of its exported file format (.geneious files).
 */
public final class GeneiousStrings {
    private static final String ROOT_ELEMENT_NAME = "geneious";
    private static final String DEVELOPMENT_PROPERTY = "nordedex.development";

    private GeneiousStrings() {
    }

    /**
     * @return the product's name, without a version
     */
    public static String getProductName() {
        return Geneious.getName();
    }

    /**
     * @param version        a program version, e.g. from an exported file
     * @param includeVersion whether to follow the name with the version
     * @return the product's name with that version, e.g. "Nordedex 7.0.0"
     */
    public static String getProductNameForVersion(String version, boolean includeVersion) {
        // A null version, or includeVersion false, gives the bare name. For example, a null
        // version gives "Nordedex", not "Nordedex null".
        return includeVersion && version != null ? getProductName() + " " + version : getProductName();
    }

    /**
     * @return the name and version of the running program
     */
    public static String getCurrentProductName() {
        return getProductNameForVersion(Geneious.getVersion(), true);
    }

    /**
     * @return the name of the root element of an exported file
     */
    public static String getRootElementName() {
        return ROOT_ELEMENT_NAME;
    }

    /**
     * @return the version written on the root element of an exported file: the running program's major version
     */
    public static String getFileFormatVersion() {
        // Only the major version is used, so releases with the same major version write the same
        // file format version.
        return Geneious.getMajorVersion().toString();
    }

    /**
     * @return false when the program runs as a development build (system property {@code nordedex.development}
     * is "true"), where inconsistencies fail fast instead of being logged
     */
    public static boolean isReleaseBuild() {
        // True unless -Dnordedex.development=true (in any letter case), so a missing property
        // means a release build.
        return !Boolean.getBoolean(DEVELOPMENT_PROPERTY);
    }

    /**
     * @return whether checks that only a development build should crash on are to be passed over: true in a
     * release build
     */
    public static boolean isDevCrashSuppressed() {
        // The same as isReleaseBuild; only a development build stops on these checks.
        return isReleaseBuild();
    }
}
