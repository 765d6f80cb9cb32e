package com.nordedex.geneious.publicapi.utilities;

/**
 * Settings of the utilities that other packages of the program read.
 */
public final class UtilitiesAccessor {
    private static final long MINIMUM_RESERVE_MB = 20;

    private UtilitiesAccessor() {
    }

    /**
     * @return the memory in MB kept in reserve: when less than this is available, documents are not loaded, so that
     * the program can still work. It is a twentieth of the maximum heap, but at least 20 MB.
     */
    public static long getAvailableMemoryTooLowThreshold() {
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // For example, a 4096 MB heap gives 204 MB, and a 256 MB heap gives 12, which is raised to
        // the 20 MB minimum.
        return Math.max(MINIMUM_RESERVE_MB, maxMemoryMb / 20);
    }
}
