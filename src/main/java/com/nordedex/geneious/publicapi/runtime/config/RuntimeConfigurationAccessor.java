/*
 * Static bridge to runtime configuration: it returns the env-var files and the shared Persistency
 * held in RuntimeConfiguration's static field, and builds an XmlPersistency over a given
 * configuration directory.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class RuntimeConfigurationAccessor {

    public static String getReservedPluginName() {
        return "GeneiousCore";
    }

    public static File getEnvVarsToSetFile() {
        return RuntimeConfiguration.getEnvVarsToSetFile();
    }

    public static File getEnvVarsToAppendFile() {
        return RuntimeConfiguration.getEnvVarsToAppendFile();
    }

    /**
     * Returns whatever RuntimeConfiguration.persistency holds now, which may be null;
     * setPersistency replaces it for every caller.
     */
    @Nullable
    public static Persistency getPersistency() {
        return RuntimeConfiguration.persistency;
    }

    public static void setPersistency(Persistency persistency) {
        RuntimeConfiguration.persistency = persistency;
    }

    public static File getConfigurationDirectoryAndEnsureItExists(String userHomeLoc) throws IOException {
        return DefaultLocationForPersistency.getConfigurationDirectory(userHomeLoc);
    }

    public static Persistency createNewDefaultPersistency(File configurationDirectory) throws IOException {
        return new XmlPersistency(configurationDirectory);
    }

}
