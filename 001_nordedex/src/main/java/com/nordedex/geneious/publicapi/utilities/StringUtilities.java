package com.nordedex.geneious.publicapi.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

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
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * @return the number with thousands separated by commas, such as "12,345"
     */
    public static String commaFormat(int number) {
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
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            throwable.printStackTrace(writer);
        }
        return text.toString();
    }

    /**
     * @return the string forms of the items, with the separator between each two of them
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder joined = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            joined.append(iterator.next());
            if (iterator.hasNext()) {
                joined.append(separator);
            }
        }
        return joined.toString();
    }
}
