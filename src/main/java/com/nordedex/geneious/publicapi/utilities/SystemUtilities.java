package com.nordedex.geneious.publicapi.utilities;

import java.awt.Graphics2D;

/**
 * The state of the running system: time, memory and screen.
 */
public final class SystemUtilities {
    /**
     * 1,048,576 bytes. The product is computed in int, and it fits well within int.
     */
    private static final long MEGABYTE = 1024 * 1024;

    private SystemUtilities() {
    }

    public static long milliTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return the number of bytes the program may still allocate: the maximum heap less what is in use
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is what has been reserved less what of it is free. The heap may still grow up
        // to maxMemory, so that growth counts as available.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * @param collectGarbageFirst true to run the garbage collector first, so that only memory that is really in use
     *                            is counted
     * @return the number of bytes of heap in use
     */
    public static long getUsedMemory(boolean collectGarbageFirst) {
        if (collectGarbageFirst) {
            // System.gc is only a request, so the figure may still include garbage.
            System.gc();
        }
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * @param megabytes an amount of memory in MB
     * @return true if less than that much memory is available
     */
    public static boolean isAvailableMemoryLessThan(long megabytes) {
        // For example, 20 MB is compared with 20,971,520 bytes.
        return getAvailableMemory() < megabytes * MEGABYTE;
    }

    /**
     * @return true if the available memory has fallen below the reserve kept for the program to go on working
     * @see UtilitiesAccessor#getAvailableMemoryTooLowThreshold()
     */
    public static boolean isAvailableMemoryTooLow() {
        return isAvailableMemoryLessThan(UtilitiesAccessor.getAvailableMemoryTooLowThreshold());
    }

    /**
     * @param graphics the graphics of a window, or null if it is not shown
     * @return the scale from user space to device pixels: 2 on a "retina" screen, 1 on a plain one
     */
    public static double getHighDPIScale(Graphics2D graphics) {
        if (graphics == null) {
            return 1;
        }
        // The scale of the screen's default transform: 2.0 where one user-space unit is two device
        // pixels, 1.0 otherwise.
        return graphics.getDeviceConfiguration().getDefaultTransform().getScaleX();
    }
}
