package com.nordedex.geneious.common;

/**
 * Facts about the application shown to the user.
 */
public final class ApplicationInfo {

    private ApplicationInfo() {
    }

    /**
     * Gives the same text as GeneiousStrings.getProductName, without a version.
     */
    public static String getApplicationName() {
        return GeneiousStrings.getProductName();
    }
}
