package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/**
 * Where the runtime configuration is kept by default: a directory in the user's home directory.
 */
public final class DefaultLocationForPersistency {

    private static final String DIRECTORY_NAME = ".nordedex_config";

    private DefaultLocationForPersistency() {
    }

    /**
     * @param userHome the user's home directory
     * @return the configuration directory under it, created if it did not exist
     * @throws IOException if the directory could not be created
     */
    public static File getConfigurationDirectory(String userHome) throws IOException {
        File directory = locationUnder(userHome);
        // mkdirs also creates missing parent directories. A plain file with this name fails both
        // tests and ends in the IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create the configuration directory " + directory);
        }
        return directory;
    }

    /**
     * @return the configuration directory under the user's home directory, whether or not it exists
     */
    static File locationUnder(String userHome) {
        // Nothing is checked or created here, so the path can be worked out without touching the
        // disk.
        return new File(userHome, DIRECTORY_NAME);
    }
}
