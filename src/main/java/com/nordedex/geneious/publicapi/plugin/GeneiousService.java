package com.nordedex.geneious.publicapi.plugin;

/**
 * A service of the program that the user sees as a node of the service tree, such as a database or one of its
 * folders.
 */
public abstract class GeneiousService {

    /**
     * The state of a service as its node shows it.
     */
    public enum ServiceStatus {
        /**
         * A node shows only one of these two states, so code that switches over them needs no
         * other case.
         */
        RUNNING,
        STOPPED
    }

    /**
     * @return the ID that finds this service again (e.g. after a restart); unique among all services. A database
     * folder's ID starts with the ID of the folder holding it.
     */
    public abstract String getUniqueID();

    /**
     * @return the name shown to the user
     */
    public abstract String getName();

    /**
     * @return a short description shown to the user
     */
    public abstract String getDescription();

    /**
     * @return true once the service has shut down or started to; it must then no longer be used, and failures it
     * reports need not be shown
     */
    public abstract boolean hasShutdownOrStartedShuttingDown();
}
