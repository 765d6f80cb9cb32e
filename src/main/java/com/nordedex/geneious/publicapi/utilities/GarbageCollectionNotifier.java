package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.Cleaner;

/**
 * Runs an action once an object has been garbage collected.
 */
public final class GarbageCollectionNotifier {
    private static final Cleaner cleaner = Cleaner.create();

    private GarbageCollectionNotifier() {
    }

    /**
     * @param object the object to watch
     * @param action run on a background thread after the object has been collected. It must not refer to the object,
     *               or the object is never collected.
     */
    public static void add(Object object, Runnable action) {
        // The lambda captures only the action, not the object, so it doesn't keep the object
        // reachable.
        cleaner.register(object, () -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                Logs.warning("action after garbage collection failed: " + StringUtilities.formatStackTrace(e));
            }
        });
    }
}
