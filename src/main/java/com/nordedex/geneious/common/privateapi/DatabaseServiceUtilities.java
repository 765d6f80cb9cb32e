package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Hands out the databases the program works with: the local database, which is also the primary
 * database (the default place to keep documents and shared settings), and every database root known
 * to {@link PluginUtilities}; and answers questions about them.
 */
public final class DatabaseServiceUtilities {

    /** Advanced binning and binning history are off until the user turns them on. */
    private static final boolean BINNING_PREFERENCE_DEFAULT = false;

    /**
     * Volatile so the database registered at start-up is seen by every thread; null until then.
     */
    private static volatile WritableDatabaseService localDatabase;

    private DatabaseServiceUtilities() {
    }

    /**
     * Registers the program's local database, at start-up: it becomes the local and primary database and
     * a database root, and the root listeners of {@link PluginUtilities} are told of it.
     */
    public static void registerLocalDatabase(WritableDatabaseService database) {
        // Set before the root is added, so root listeners told of it already find it as the local
        // database.
        localDatabase = database;
        PluginUtilities.addWritableDatabaseServiceRoot(database);
    }

    /**
     * @throws IllegalStateException if no local database has been registered
     */
    public static WritableDatabaseService getLocalDatabase() {
        // Read once, so the null check and the return see the same value.
        WritableDatabaseService database = localDatabase;
        if (database == null) {
            throw new IllegalStateException("No local database has been registered (DatabaseServiceUtilities.registerLocalDatabase)");
        }
        return database;
    }

    /**
     * @return the primary database, or null if none has been registered yet
     */
    @Nullable
    public static WritableDatabaseService getPrimaryDatabase() {
        // Unlike getLocalDatabase, answers null rather than throwing before registration.
        return localDatabase;
    }

    /**
     * @return the root that settings shared by all databases (note types, for instance) are kept in
     * @throws IllegalStateException if no local database has been registered
     */
    public static WritableDatabaseService getDefaultWritableRoot() {
        return getLocalDatabase();
    }

    /**
     * @return every database root
     */
    public static List<DatabaseService> getDatabaseServices() {
        // A new list on each call; changing it leaves the roots untouched.
        return new ArrayList<DatabaseService>(PluginUtilities.getWritableDatabaseServiceRoots());
    }

    /**
     * @return the database roots that can be written to
     */
    public static List<WritableDatabaseService> getWritableDatabaseRoots() {
        List<WritableDatabaseService> roots = new ArrayList<WritableDatabaseService>();
        for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
            // Read-only roots are left out here but are still listed by getDatabaseServices.
            if (!root.isReadOnly()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /**
     * @return true if the root can't keep shared settings of its own (it is read-only); the default
     *         writable root keeps them instead
     */
    public static boolean isExcludedService(WritableDatabaseService root) {
        return root.isReadOnly();
    }

    /**
     * @return true if documents can be moved out of this root into another root: a local root can, its
     *         documents being files on this computer
     */
    public static boolean supportsCrossRootMoves(WritableDatabaseService root) {
        return root.isLocal();
    }

    /**
     * @return true if documents can be moved into this root from another root: a writable local root can
     */
    public static boolean acceptsCrossRootMoves(GeneiousService root) {
        // The instanceof check comes first, so a root that is no WritableDatabaseService answers
        // false before any cast.
        return root instanceof WritableDatabaseService && ((WritableDatabaseService)root).isLocal()
                && !((WritableDatabaseService)root).isReadOnly();
    }

    /**
     * @return the default of the preferences turning advanced binning and binning history on
     */
    public static boolean getBinningPreferenceDefault() {
        return BINNING_PREFERENCE_DEFAULT;
    }

    /**
     * Notice that documents start or stop being exported to a file (for a drag or copy out of the program).
     * Nothing in this program works differently during an export, so the notice needs no answer.
     */
    public static void setExporting(boolean isExporting) {
    }
}
