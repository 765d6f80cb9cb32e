package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

/**
 * Records errors that are not shown to the user, for diagnosing problems later.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    /**
     * Logged at severe level only; nothing is shown to the user.
     */
    public static void logError(String message) {
        Logs.severe(message);
    }
}
