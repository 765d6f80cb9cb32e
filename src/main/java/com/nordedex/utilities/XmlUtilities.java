package com.nordedex.utilities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public final class XmlUtilities {

    private XmlUtilities() {
    }

    /**
     * Measures the text of an element without holding it, for elements too large to turn into a String.
     *
     * @param element   the element to measure
     * @param outputter writes the element as text
     * @param progress  checked for cancellation while measuring
     * @param inBytes   true to count the bytes of the text in UTF-8, false to count its characters
     * @return the size of the element's text, or -1 if the progress was cancelled
     */
    public static long getXmlStringSize(Element element, XMLOutputter outputter, ProgressListener progress, boolean inBytes) {
        CountingWriter counter = new CountingWriter(progress, inBytes);
        try {
            outputter.output(element, counter);
        } catch (CancelledException e) {
            return -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e); // the counting writer doesn't fail otherwise
        }
        return counter.size;
    }

    private static class CancelledException extends IOException {
    }

    private static class CountingWriter extends Writer {
        private final ProgressListener progress;
        private final boolean inBytes;
        private long size = 0;

        CountingWriter(ProgressListener progress, boolean inBytes) {
            this.progress = progress;
            this.inBytes = inBytes;
        }

        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            // Cancellation is checked once per write call, so it takes effect between the chunks
            // the outputter writes.
            if (progress.isCanceled()) {
                throw new CancelledException();
            }
            // Counting characters counts UTF-16 units, so a surrogate pair counts as 2.
            if (!inBytes) {
                size += length;
                return;
            }
            // UTF-8 lengths: below 0x80 one byte, below 0x800 two, otherwise three. For example,
            // 'é' (0xE9) counts as 2.
            for (int i = offset; i < offset + length; i++) {
                char c = chars[i];
                if (c < 0x80) {
                    size += 1;
                } else if (c < 0x800) {
                    size += 2;
                } else if (Character.isSurrogate(c)) {
                    size += 2; // a surrogate pair is 4 bytes
                } else {
                    size += 3;
                }
            }
        }

        /**
         * The text is never kept, only counted, so there is nothing to flush or release.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
