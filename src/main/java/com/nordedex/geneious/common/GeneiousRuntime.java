package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * How the program runs: its version, whether it tolerates bad data and whether it runs as a lightweight
 * runtime (documents without proxies or managed displayable fields).
 */
public final class GeneiousRuntime {
    private static final String LIGHTWEIGHT_PROPERTY = "nordedex.lightweight";

    private GeneiousRuntime() {
    }

    /**
     * @return the running program's version, written on saved documents
     */
    public static String getVersion() {
        return Geneious.getVersion();
    }

    /**
     * @return whether bad data is passed over (logged) rather than thrown on: true in a release build
     */
    public static boolean isLenient() {
        // The same switch as GeneiousStrings.isReleaseBuild: the nordedex.development property
        // decides it.
        return GeneiousStrings.isReleaseBuild();
    }

    /**
     * @return whether the program runs lightweight (system property {@code nordedex.lightweight} is "true"):
     * plugin documents are created plainly rather than as proxies, and displayable fields are not managed
     */
    public static boolean isLightweight() {
        // True only for -Dnordedex.lightweight=true (in any letter case); an absent property or
        // any other value gives false.
        return Boolean.getBoolean(LIGHTWEIGHT_PROPERTY);
    }
}
