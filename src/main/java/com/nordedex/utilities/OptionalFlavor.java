package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;
import java.util.Locale;

/**
 * A data flavor that only some platforms use: the "text/uri-list" under which the file managers of X11 desktops
 * (Linux and other Unix systems) drop files, instead of {@link DataFlavor#javaFileListFlavor}.
 */
public final class OptionalFlavor {
    /**
     * The flavor, or null where files are dropped as {@link DataFlavor#javaFileListFlavor} (Windows, macOS).
     */
    public static final DataFlavor FLAVOR = createFlavor();

    private OptionalFlavor() {
    }

    private static DataFlavor createFlavor() {
        // Locale.ROOT keeps the comparison independent of the user's locale. A missing or unknown
        // OS name counts as X11.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows") || os.startsWith("mac")) {
            return null;
        }
        try {
            // With class=java.lang.String the drop arrives as one string of URIs, one per line.
            return new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e); // java.lang.String is always there
        }
    }
}
