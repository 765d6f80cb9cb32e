package com.nordedex.utilities;

import java.io.File;

/**
 * Where the program keeps its data. The start sets the data directory (from {@code -Dnordedex.data=DIR}); until then,
 * or if it isn't set, it is "Nordedex" in the user's home directory.
 */
public final class DataLocations {
    private static final String DEFAULT_DIRECTORY_NAME = "Nordedex";
    private static final String LOCAL_DATABASE_DIRECTORY_NAME = "LocalDocuments";

    /**
     * Volatile so a directory set on one thread is seen on others without locking.
     */
    private static volatile File dataDirectory;

    private DataLocations() {
    }

    /**
     * @param directory the directory the program keeps its data in; created when first asked for if it doesn't exist
     */
    public static void setDataDirectory(File directory) {
        dataDirectory = directory.getAbsoluteFile();
    }

    /**
     * @return the data directory, which exists
     * @throws IllegalStateException if it doesn't exist and can't be created
     */
    public static File getDataDirectory() {
        File directory = dataDirectory;
        if (directory == null) {
            directory = new File(System.getProperty("user.home"), DEFAULT_DIRECTORY_NAME);
            // The default is kept, so later changes to user.home don't move it.
            dataDirectory = directory;
        }
        // isDirectory is checked again after a failed mkdirs, since another thread or process may
        // have made the directory in between. Only then does this fail.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Cannot create the data directory " + directory);
        }
        return directory;
    }

    /**
     * @return the path, ending with a separator, under which the local database keeps its documents' files:
     * the directory "LocalDocuments" in the data directory
     */
    public static String getLocalDatabaseDataPrefix() {
        // For example DIR/LocalDocuments/. Only the data directory is made here; LocalDocuments
        // itself is not created.
        return new File(getDataDirectory(), LOCAL_DATABASE_DIRECTORY_NAME).getPath() + File.separator;
    }
}
