package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Recognises compressed files.
 */
public final class CompressionUtilities {

    private CompressionUtilities() {
    }

    /**
     * @return true if the file starts with the gzip magic number; false if it doesn't or can't be read
     */
    public static boolean hasGzipFileHeader(File file) {
        try (InputStream in = new FileInputStream(file)) {
            int first = in.read();
            int second = in.read();
            // gzip's magic number is stored low byte first, so the second byte forms the high
            // eight bits. A file shorter than two bytes gives false.
            return first >= 0 && second >= 0 && (first | (second << 8)) == GZIPInputStream.GZIP_MAGIC;
        } catch (IOException e) {
            Logs.fine("can't read the header of " + file + ": " + e.getMessage());
            return false;
        }
    }
}
