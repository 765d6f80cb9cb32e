package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jebl.util.ProgressListener;

/**
 * An input stream that reports to a {@link ProgressListener} how much of its input has been read, and stops with a
 * {@link ProgressInterruptedIOException} once the listener is cancelled.
 */
public class ProgressInputStream extends FilterInputStream {
    private final ProgressListener progressListener;
    private final long totalSize;
    private long bytesRead = 0;

    /**
     * Thrown by a read once the progress listener has been cancelled.
     */
    public static class ProgressInterruptedIOException extends InterruptedIOException {
        public ProgressInterruptedIOException() {
            super("Cancelled");
        }
    }

    /**
     * @param progressListener told of the progress
     * @param in               the stream to read
     * @param totalSize        the number of bytes the stream holds, or -1 if not known
     */
    public ProgressInputStream(ProgressListener progressListener, InputStream in, long totalSize) {
        super(in);
        this.progressListener = progressListener;
        this.totalSize = totalSize;
        // Zero counts as unknown, so an empty file shows indeterminate progress.
        if (totalSize <= 0) {
            progressListener.setIndeterminateProgress();
        }
    }

    /**
     * Reads a file, whose length is the total size.
     */
    public ProgressInputStream(ProgressListener progressListener, File file) throws FileNotFoundException {
        this(progressListener, new FileInputStream(file), file.length());
    }

    @Override
    public int read() throws IOException {
        // Checked before reading, so once the listener is cancelled no further read is started.
        checkCanceled();
        int b = super.read();
        // The -1 returned at end of input is not counted.
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        checkCanceled();
        int count = super.read(buffer, offset, length);
        // -1 at the end, or 0 for a zero-length request, leaves the count and the listener alone.
        if (count > 0) {
            advance(count);
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        checkCanceled();
        long skipped = super.skip(n);
        // skip may return 0; progress is still reported, so cancellation is still noticed.
        advance(skipped);
        return skipped;
    }

    private void advance(long count) throws ProgressInterruptedIOException {
        bytesRead += count;
        // Progress is capped at totalSize for a stream longer than stated. setProgress's result is
        // taken as the cancelled state. With no size, only isCanceled is asked.
        boolean canceled = totalSize > 0 ? progressListener.setProgress(Math.min(bytesRead, totalSize), totalSize) : progressListener.isCanceled();
        if (canceled) {
            throw new ProgressInterruptedIOException();
        }
    }

    private void checkCanceled() throws ProgressInterruptedIOException {
        if (progressListener.isCanceled()) {
            throw new ProgressInterruptedIOException();
        }
    }
}
