package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;

/**
 * The runtime configuration of this run of the program: the persistency that keeps its settings, and
 * the files naming the environment variables to set (or to append to) before the program starts next.
 * The files lie beside the persistency's file, or in the default configuration directory.
 */
final class RuntimeConfiguration {

    private static final String ENV_VARS_TO_SET_FILE = "envVarsToSet.txt";
    private static final String ENV_VARS_TO_APPEND_FILE = "envVarsToAppend.txt";

    /** The persistency in use, or null before one is set. */
    static volatile Persistency persistency;

    private RuntimeConfiguration() {
    }

    static File getEnvVarsToSetFile() {
        return new File(configurationDirectory(), ENV_VARS_TO_SET_FILE);
    }

    static File getEnvVarsToAppendFile() {
        return new File(configurationDirectory(), ENV_VARS_TO_APPEND_FILE);
    }

    private static File configurationDirectory() {
        // The volatile field is read once, so the type test and the cast see the same object.
        Persistency current = persistency;
        if (current instanceof XmlPersistency) {
            return ((XmlPersistency)current).getDirectory();
        }
        // Any other persistency, or none yet, falls back to the default directory, which may not
        // exist yet.
        return DefaultLocationForPersistency.locationUnder(System.getProperty("user.home"));
    }
}
