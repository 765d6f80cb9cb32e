package com.nordedex.geneious.common;

/**
 * Facts about the application shown to the user.
 */
public final class ApplicationInfo {

    private ApplicationInfo() {
    }

    /**
     * @return the application's name
     */
    public static String getApplicationName() {
        return GeneiousStrings.getProductName();
    }
}
