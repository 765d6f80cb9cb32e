package com.nordedex.utilities;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Extracts the text of an HTML page, for example to index it for searching.
 */
public final class HtmlTextExtractor {

    private HtmlTextExtractor() {
    }

    /**
     * @param html an HTML page or fragment
     * @return its text, without tags, with entities decoded, and with a line break after each block (paragraph,
     * row, list item...)
     */
    public static String extractText(String html) {
        // Half the HTML's length is a guess at the text's length, since tags take up part of the
        // HTML.
        StringBuilder text = new StringBuilder(html.length() / 2);
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            @Override
            public void handleText(char[] data, int pos) {
                // Adds a space between runs of text unless the text already ends in whitespace, so
                // words from adjacent elements don't run together.
                if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.append(' ');
                }
                text.append(data);
            }

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                // Block tags such as p, tr and li end the line both where they start and where
                // they end.
                if (tag.breaksFlow()) {
                    endLine();
                }
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos) {
                if (tag.breaksFlow()) {
                    endLine();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                if (tag.breaksFlow()) {
                    endLine();
                }
            }

            private void endLine() {
                // Allows no line break at the start and never two in a row, so empty blocks add no
                // blank lines.
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        };
        try {
            // true makes the parser ignore any charset declaration, since the string is already
            // decoded.
            new ParserDelegator().parse(new StringReader(html), callback, true);
        } catch (IOException e) {
            throw new IllegalStateException("Reading from a string failed", e); // a StringReader doesn't fail
        }
        // trim removes the break left after the last block.
        return text.toString().trim();
    }
}
