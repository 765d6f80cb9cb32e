package com.nordedex.geneious.publicapi.utilities;

import java.io.Closeable;
import java.io.IOException;

public final class GeneralUtilities {

    private GeneralUtilities() {
    }

    /**
     * Closes something if it is not null, for use in finally blocks where a failure to close can only be logged.
     */
    public static void attemptClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is caught; a RuntimeException from close still reaches the caller.
            closeable.close();
        } catch (IOException e) {
            Logs.fine("failed to close " + closeable + ": " + e.getMessage());
        }
    }
}
