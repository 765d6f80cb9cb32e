package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Reports errors to the log and shows them to the user. Dialogs are shown only when the program is not
 * headless; every error is logged either way.
 */
public final class ErrorUtilities {
    private static final Logger LOGGER = Logger.getLogger(ErrorUtilities.class.getName());

    /** A leading exception class name, e.g. "java.io.IOException: ", that {@code toString()} puts before a message. */
    private static final Pattern EXCEPTION_PREFIX = Pattern.compile("^(?:[a-zA-Z_$][\\w$]*\\.)+[\\w$]*(?:Exception|Error)(?::\\s*|$)");

    /** Advice appended to messages about too little free memory. */
    public static final String LOW_MEMORY_HELP = "To free memory, close documents and other programs you are not using, "
            + "or start the program with a larger maximum memory (the java option -Xmx).";

    /** Advice appended to messages about running out of memory. */
    public static final String OUT_OF_MEMORY_ADVICE = "The program ran out of memory. " + LOW_MEMORY_HELP + " Then try again.";

    private ErrorUtilities() {
    }

    /**
     * Logs an error and tells the user.
     *
     * @param e the error
     */
    public static void reportError(Throwable e) {
        handleException(e);
    }

    /**
     * Logs an error and tells the user what failed and why.
     *
     * @param message what failed
     * @param e       the error
     */
    public static void reportError(String message, Throwable e) {
        showErrorDialog(message, e);
    }

    /**
     * Logs an error that stopped an action and tells the user.
     *
     * @param e the error
     */
    public static void handleException(Throwable e) {
        showErrorDialog("The action failed.", e);
    }

    /**
     * Logs an error and tells the user what failed and why.
     *
     * @param message what failed
     * @param e       the error
     */
    public static void showError(String message, Throwable e) {
        showErrorDialog(message, e);
    }

    /**
     * Logs an error and tells the user what failed and why.
     *
     * @param message what failed
     * @param e       the error
     */
    public static void showErrorDialog(String message, Throwable e) {
        showErrorDialog(message, e, null, null, Dialogs.DialogIcon.ERROR, false);
    }

    /**
     * Logs an error and tells the user in a dialog.
     *
     * @param message        what failed (may be HTML)
     * @param e              the error
     * @param title          the dialog's title, or null for "Error"
     * @param details        more information to show below the error's own message, or null
     * @param icon           the dialog's icon
     * @param showStackTrace whether to show the error's stack trace too
     */
    public static void showErrorDialog(String message, Throwable e, String title, String details, Dialogs.DialogIcon icon, boolean showStackTrace) {
        // Logged before the headless check, so the error is logged even when no dialog can be
        // shown.
        LOGGER.log(Level.SEVERE, message, e);
        if (Geneious.isHeadless()) {
            return;
        }
        // Class-name prefixes are stripped so the user sees only the message text.
        String reason = e == null ? null : simplifyMessage(e.getMessage());
        boolean html = message != null && message.trim().toLowerCase().startsWith("<html>");
        // The closing html tag is removed so the appended parts land inside the document; it is
        // added back at the end.
        StringBuilder text = new StringBuilder(html ? message.replaceAll("(?i)</html>\\s*$", "") : String.valueOf(message));
        String separator = html ? "<br><br>" : "\n\n";
        // The cause is shown only if it reads as meant for the user and not as a trace.
        if (reason != null && !reason.isEmpty() && isUserReadableMessage(reason)) {
            text.append(separator).append(reason);
        }
        if (details != null && !details.isEmpty()) {
            text.append(separator).append(details);
        }
        if (showStackTrace && e != null) {
            // In HTML, the trace's line breaks become br tags, or it would show on one line.
            text.append(separator).append(html ? getErrorDetails(e).replace("\n", "<br>") : getErrorDetails(e));
        }
        if (html) {
            text.append("</html>");
        }
        Dialogs.showMessageDialog(text.toString(), title != null ? title : "Error", null, icon);
    }

    /**
     * @param e an error
     * @return the innermost cause of the error (the error itself if it has no cause)
     */
    public static Throwable getRootCause(Throwable e) {
        Throwable cause = e;
        // Stops at an error that is its own cause, which would otherwise loop forever.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * @param e an error
     * @return the error's stack trace, with those of its causes
     */
    public static String getErrorDetails(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * @param message an error's message
     * @return whether the message reads as meant for the user rather than as a programmer's trace
     */
    public static boolean isUserReadableMessage(String message) {
        // The text "null" counts as empty, as string concatenation gives it for a null message.
        if (message == null || message.trim().isEmpty() || message.equals("null")) {
            return false;
        }
        // Tab-"at " lines and ".java:" positions are the marks of a stack trace.
        return !EXCEPTION_PREFIX.matcher(message).find() && !message.contains("\tat ") && !message.contains(".java:");
    }

    /**
     * @param message an error's message, e.g. "java.lang.RuntimeException: java.io.IOException: disk full"
     * @return the message without the exception class names that wrapping put before it, e.g. "disk full"
     */
    public static String simplifyMessage(String message) {
        if (message == null) {
            return null;
        }
        String simplified = message.trim();
        String previous;
        do {
            previous = simplified;
            // Repeated until nothing changes. For example, "java.lang.RuntimeException:
            // java.io.IOException: disk full" takes two passes to become "disk full".
            simplified = EXCEPTION_PREFIX.matcher(simplified).replaceFirst("").trim();
        } while (!simplified.equals(previous));
        // If stripping leaves nothing, the original message is returned untrimmed.
        return simplified.isEmpty() ? message : simplified;
    }
}
