package com.nordedex.geneious.publicapi.utilities;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The program's log, on {@link java.util.logging}.
 */
public final class Logs {
    /**
     * All of the program's messages go to the "com.nordedex" logger, so its level and handlers
     * control them.
     */
    private static final Logger LOGGER = Logger.getLogger("com.nordedex");

    private Logs() {
    }

    public static void fine(String message) {
        LOGGER.fine(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warning(String message) {
        LOGGER.warning(message);
    }

    /**
     * @param details the values the message is about; a Throwable among them is logged with its stack trace
     */
    public static void warning(String message, Object[] details) {
        final LogRecord record = new LogRecord(Level.WARNING, message);
        // The parameters fill {0}-style placeholders when a formatter formats the message.
        record.setParameters(details);
        // details must not be null. With several Throwables, the last one is logged as the thrown
        // one.
        for (Object detail : details) {
            if (detail instanceof Throwable) {
                record.setThrown((Throwable) detail);
            }
        }
        LOGGER.log(record);
    }

    public static void severe(String message) {
        LOGGER.severe(message);
    }

    /**
     * @return the time to pass to {@link #duration} when the timed work is done
     */
    public static long start() {
        // Wall-clock time, so a clock change during the work shifts the measured duration.
        return System.currentTimeMillis();
    }

    /**
     * Logs how long some work took, if it took longer than the given threshold.
     *
     * @param startTime       what {@link #start()} returned before the work began
     * @param thresholdMillis the time below which nothing is logged
     * @param what            what the work was
     */
    public static void duration(long startTime, long thresholdMillis, String what) {
        final long took = System.currentTimeMillis() - startTime;
        // A duration equal to the threshold is not logged.
        if (took > thresholdMillis) {
            LOGGER.log(Level.INFO, "took " + took + " ms " + what);
        }
    }
}
