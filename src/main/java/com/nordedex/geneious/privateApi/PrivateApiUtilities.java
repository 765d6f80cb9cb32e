package com.nordedex.geneious.privateApi;

import java.net.URL;
import java.security.CodeSource;

/**
 * Small utilities of the core that are not part of the public API.
 */
public final class PrivateApiUtilities {

    /** Completes a sentence asking the user to report a problem. */
    public static final String PLEASE_USE_SUPPORT_BUTTON = "please report this problem to Nordedex support";

    /** Characters that are not safe in file names, and the escape character itself. */
    private static final String UNSAFE_CHARACTERS = "_/\\:.%";

    private PrivateApiUtilities() {
    }

    /**
     * Makes a string safe to use as a file name: '_', '/', '\', ':', '.', '%' and control characters become
     * '_' followed by two hex digits of their code. {@link #fileNameDecode(String)} undoes it.
     */
    public static String fileNameEncode(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            // '_' itself is escaped too, so in the output every '_' starts an escape and decoding
            // is unambiguous.
            if (c < ' ' || UNSAFE_CHARACTERS.indexOf(c) >= 0) {
                // Every escaped character is below 128, so two hex digits always suffice. Example:
                // "a/b.txt" becomes "a_2Fb_2Etxt".
                result.append('_').append(String.format("%02X", (int)c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Undoes {@link #fileNameEncode(String)}: each '_' followed by two hex digits becomes the character of that code.
     */
    public static String fileNameDecode(String encoded) {
        StringBuilder result = new StringBuilder(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            // i + 2 < length makes sure both digits exist; a '_' without two hex digits after it
            // is kept as it is.
            if (c == '_' && i + 2 < encoded.length() && isHexDigit(encoded.charAt(i + 1)) && isHexDigit(encoded.charAt(i + 2))) {
                result.append((char)Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static boolean isHexDigit(char c) {
        // Character.digit also accepts non-ASCII digits; limiting to ASCII keeps only what the
        // encoder writes.
        return Character.digit(c, 16) >= 0 && c < 128;
    }

    /**
     * @return true if the program runs from its packaged jar, as users run it, rather than from compiled
     *         classes in a development build
     */
    public static boolean isRunningFromADistribution() {
        CodeSource codeSource = PrivateApiUtilities.class.getProtectionDomain().getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        // The code source or its location can be null; either counts as not running from a
        // distribution.
        return location != null && location.getPath().endsWith(".jar");
    }
}
