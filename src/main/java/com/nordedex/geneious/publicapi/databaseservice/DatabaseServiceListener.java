package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Told of changes to a folder of a {@link WritableDatabaseService}; added with
 * {@link WritableDatabaseService#addDatabaseServiceListener(DatabaseServiceListener)}.
 */
public abstract class DatabaseServiceListener {

    /**
     * Called after hidden elements of the folder were added, updated or removed (by this program or another).
     */
    public abstract void hiddenElementsChanged();
}
