package com.nordedex.geneious.publicapi.utilities;

import java.text.NumberFormat;
import java.util.Locale;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for building text shown to the user or written to the log.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * @return the text with its first character in upper case
     */
    public static String capitalize(String text) {
        // Null stays null and an empty string stays empty; only the first character changes, and
        // the rest is left as it is.
        return StringUtils.capitalize(text);
    }

    /**
     * @return the number with thousands separated by commas, such as "12,345"
     */
    public static String commaFormat(int number) {
        // Locale.US is fixed so the separator is always a comma, whatever the user's locale:
        // 1234567 gives "1,234,567" and -5000 gives "-5,000".
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /**
     * @return the element and its content as indented XML text
     */
    public static String formatElement(Element element) {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    /**
     * @return the throwable's class, message and stack trace, including its causes
     */
    public static String formatStackTrace(Throwable throwable) {
        return Throwables.getStackTraceAsString(throwable);
    }

    /**
     * @return the string forms of the items, with the separator between each two of them
     */
    public static String join(String separator, Iterable<?> items) {
        // Guava's Joiner throws NullPointerException if any item is null; no items gives an empty
        // string.
        return Joiner.on(separator).join(items);
    }
}
