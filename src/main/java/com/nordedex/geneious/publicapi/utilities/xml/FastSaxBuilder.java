package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * A non-validating {@link SAXBuilder} for large files: it reads its input in large blocks and reuses its parser
 * without reconfiguring it. Subclasses usually override {@link #createContentHandler()} to return a
 * {@link FilteredSaxHandler}, which hands the top-level elements on as they are read.
 */
public class FastSaxBuilder extends SAXBuilder {
    private static final int MINIMUM_BUFFER_SIZE = 8 * 1024;
    private static final int MAXIMUM_BUFFER_SIZE = 1024 * 1024;

    public FastSaxBuilder() {
        // false: no DTD or schema validation.
        super(false);
        // The parser is kept between builds rather than made anew for each.
        setReuseParser(true);
        setFastReconfigure(true);
    }

    /**
     * @param in        the XML to read
     * @param totalSize the number of bytes to read, or -1 if not known; sets the size of the read buffer
     * @return the document read; what the content handler removed from it is missing
     */
    public Document build(InputStream in, long totalSize) throws JDOMException, IOException {
        return build(new InputSource(new BufferedInputStream(in, bufferSize(totalSize))));
    }

    /**
     * @param reader    the XML to read
     * @param totalSize the number of characters (or bytes) to read, or -1 if not known; sets the size of the read buffer
     * @return the document read; what the content handler removed from it is missing
     */
    public Document build(Reader reader, long totalSize) throws JDOMException, IOException {
        return build(new InputSource(new BufferedReader(reader, bufferSize(totalSize))));
    }

    private static int bufferSize(long totalSize) {
        // Zero and -1 (unknown) both take the smallest buffer.
        if (totalSize <= 0) {
            return MINIMUM_BUFFER_SIZE;
        }
        // A sixteenth of the input, held between 8 KB and 1 MB: 1 MB of input gives 64 KB, 100 KB
        // gives the 8 KB minimum and 100 MB the 1 MB maximum. The cap keeps the cast to int exact.
        return (int) Math.max(MINIMUM_BUFFER_SIZE, Math.min(MAXIMUM_BUFFER_SIZE, totalSize / 16));
    }
}
