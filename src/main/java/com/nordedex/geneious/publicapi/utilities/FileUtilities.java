package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File operations used throughout the program.
 */
public final class FileUtilities {
    /**
     * These are the characters Windows refuses in file names. Control characters are handled
     * separately below.
     */
    private static final String ILLEGAL_FILE_NAME_CHARACTERS = "\\/:*?\"<>|";
    private static final int OPEN_ATTEMPTS = 5;
    private static final int OPEN_RETRY_DELAY_MILLIS = 200;

    private FileUtilities() {
    }

    /**
     * Creates a new empty file in the temporary directory.
     *
     * @param prefix       the start of the file's name
     * @param suffix       the end of the file's name, such as ".xml"
     * @param deleteOnExit true to delete the file when the program exits
     * @return the new file
     * @throws IOException if the file can't be created
     */
    public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
        // The file is made in the directory java.io.tmpdir names, with a random part between
        // prefix and suffix.
        File file = Files.createTempFile(prefix, suffix).toFile();
        if (deleteOnExit) {
            file.deleteOnExit();
        }
        return file;
    }

    /**
     * Creates a new empty file with exactly the given name, in a new directory of its own in the temporary directory,
     * for example a file to be dropped in another program under a name the user recognises.
     *
     * @param fileName     the file's name; must be a legal file name
     * @param deleteOnExit true to delete the file (and its directory) when the program exits
     * @return the new file
     * @throws IOException if the file can't be created
     */
    public static File createTempFile(String fileName, boolean deleteOnExit) throws IOException {
        // A fresh directory per call lets the exact name be used without clashing with another
        // file.
        File directory = Files.createTempDirectory("nordedex").toFile();
        File file = new File(directory, fileName);
        if (deleteOnExit) {
            directory.deleteOnExit(); // registered first, so it is deleted after the file
            file.deleteOnExit();
        }
        if (!file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }
        return file;
    }

    public static boolean exists(File file) {
        return file.exists();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Turns a name into one that every file system accepts as a file name.
     *
     * @param name        the name wanted
     * @param replacement what each character that a file name can't hold is replaced with
     * @return the name with illegal characters replaced, trailing dots and spaces removed; never empty
     */
    public static String getLegalFileName(String name, String replacement) {
        StringBuilder legal = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below space are control characters and are replaced like the listed ones.
            // The replacement may be longer than one character.
            if (c < ' ' || ILLEGAL_FILE_NAME_CHARACTERS.indexOf(c) >= 0) {
                legal.append(replacement);
            } else {
                legal.append(c);
            }
        }
        int end = legal.length();
        // Windows drops trailing dots and spaces from names. Example: "a:b. " with "_" first
        // becomes "a_b. ", then "a_b".
        while (end > 0 && (legal.charAt(end - 1) == '.' || legal.charAt(end - 1) == ' ')) {
            end--;
        }
        legal.setLength(end);
        // trim also removes leading spaces.
        String result = legal.toString().trim();
        // An empty name, or one of only dots and spaces, becomes the replacement itself: "..."
        // with "_" gives "_".
        return result.isEmpty() ? replacement : result;
    }

    /**
     * Opens a file for reading, trying again a few times if it can't be opened at first, as happens when another
     * program (a virus scanner, a backup) holds the file for a moment.
     *
     * @throws FileNotFoundException if the file still can't be opened after the last attempt
     */
    public static FileInputStream newFileInputStreamWithRetry(File file) throws FileNotFoundException {
        for (int attempt = 1; ; attempt++) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A missing file won't appear by waiting, so only an existing file is retried.
                // After 5 attempts, with 4 waits of 200 ms (800 ms in all), the last error is
                // thrown.
                if (attempt == OPEN_ATTEMPTS || !file.exists()) {
                    throw e;
                }
                Logs.fine("retrying to open " + file + ": " + e.getMessage());
                ThreadUtilities.sleep(OPEN_RETRY_DELAY_MILLIS);
            }
        }
    }
}
