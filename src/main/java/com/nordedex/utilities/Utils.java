package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Helpers shared by the program's internals.
 */
public final class Utils {
    /**
     * The flavor under which a single sequence is dragged or copied, as a {@link SequenceDocument}.
     */
    public static final DataFlavor SEQUENCE_DOCUMENT_FLAVOR = new DataFlavor(SequenceDocument.class, "Sequence Document");

    /**
     * A long, so the warning limit is multiplied in long arithmetic: 3000 MB is 3,145,728,000
     * bytes, which would overflow an int.
     */
    private static final long MEGABYTE = 1024 * 1024;

    /**
     * Runs background work one task at a time, in the order given.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Utils background work");
        thread.setDaemon(true);
        return thread;
    });

    private Utils() {
    }

    /**
     * Asks the user whether to go on with an operation on much data. The size above which the user is asked is the
     * user-editable setting "LargeOperation.warningSizeMB".
     *
     * @param totalSize the number of bytes the operation handles; Long.MAX_VALUE if not known
     * @param operation what the operation does, such as "copy these documents"
     * @return true if the operation is to be abandoned
     */
    public static boolean abortLargeOperation(long totalSize, String operation) {
        long warningSizeMb = UserEditablePreferences.getIntSettingIfNotPresent("LargeOperation.warningSizeMB", 500);
        // A size equal to the limit is not asked about. Long.MAX_VALUE (unknown size) is always
        // above any int setting times MEGABYTE, so an unknown size always asks.
        if (totalSize <= warningSizeMb * MEGABYTE) {
            return false;
        }
        String size = totalSize == Long.MAX_VALUE ? "an unknown amount of memory" : new LongDisplayedAsBytes(totalSize).toString();
        String message = "These documents take up " + size + ", so it may take a long time or run out of memory to "
                + operation + ".\n\nDo you want to continue?";
        // Choosing continue means not abandoning, hence the negation.
        return !Dialogs.showContinueCancelDialog(message, "Large Operation", null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Logs a warning if called on the Swing event thread: the calling method does work that may take long and would
     * leave the user interface frozen meanwhile.
     */
    public static void checkThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            // skip(1) steps over checkThread's own frame, so the first frame left is the method
            // that called it.
            String caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                    .map(frame -> frame.getClassName() + "." + frame.getMethodName()).orElse("unknown"));
            Logs.warning(caller + " should not be called on the Swing event thread");
        }
    }

    /**
     * Runs the task on a background thread, after the tasks given before it.
     */
    public static void execute(Runnable task) {
        backgroundExecutor.execute(() -> {
            // RuntimeExceptions are logged with their stack trace, and later tasks still run.
            // Errors are not caught here.
            try {
                task.run();
            } catch (RuntimeException e) {
                Logs.severe("Background task failed: " + StringUtilities.formatStackTrace(e));
            }
        });
    }

    /**
     * @param values the values to order
     * @return the positions of the values in the list, in the order of the values: the first is the position of the
     * smallest value. Equal values keep their order.
     */
    public static List<Integer> getSortOrder(List<Integer> values) {
        List<Integer> positions = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            positions.add(i);
        }
        // List.sort is stable, so equal values keep their positions in order. For example, values
        // [30, 10, 20] give [1, 2, 0]. A null value throws when compared.
        positions.sort(Comparator.comparing(values::get));
        return positions;
    }

    /**
     * Runs the task later on the Swing event thread.
     */
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * @return true if changes to documents are recorded in their history: the user-editable setting
     * "DocumentHistory.enabled", on unless turned off
     */
    public static boolean isDocumentHistoryEnabled() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("DocumentHistory.enabled", true);
    }
}
