package com.nordedex.geneious.common;

import com.nordedex.core.documents.DisplayableFieldsManager;

/**
 * Brings up to date what the common document code caches, when something the whole program depends on
 * changed (see {@code ChangeNotifier.notifyChanged()}).
 */
public final class CommonChangeHandler {

    private CommonChangeHandler() {
    }

    /**
     * Drops the displayable fields worked out per document class (from the classes themselves and from
     * {@link DocumentClassFields}), so they are read again from the database and worked out afresh.
     */
    public static void onChange() {
        // Only the cached displayable fields are dropped here; anything else cached stays as it
        // is.
        DisplayableFieldsManager.reset();
    }
}
