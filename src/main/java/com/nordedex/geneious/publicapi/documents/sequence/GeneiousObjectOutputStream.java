package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes strings of any length, to be read back by {@link GeneiousObjectInputStream}. Short strings that repeat
 * (annotation types, qualifier names) are written once and then referred to: the stream remembers the last
 * few short strings it wrote.
 */
public class GeneiousObjectOutputStream implements Closeable {

    /** Strings at most this long are remembered for reuse. */
    static final int MAXIMUM_REMEMBERED_LENGTH = 256;
    /**
     * Written as one byte, which reads as 0xFF. Remembered indexes are 0 to 126, so they never
     * clash with it.
     */
    static final int NEW_STRING = -1;

    /**
     * Wrapped so the length can go out as a 4-byte int.
     */
    private final DataOutputStream out;
    /**
     * Slots of recently written short strings. The reader must fill its slots in the same order.
     */
    private final String[] recent;
    /**
     * Counts remembered strings. It picks the next slot to overwrite.
     */
    private int written = 0;

    /**
     * @param out             where to write
     * @param rememberedCount how many recently written short strings to remember (1 to 127)
     * @throws IOException if the header can't be written
     */
    public GeneiousObjectOutputStream(OutputStream out, int rememberedCount) throws IOException {
        // Keep rememberedCount between 1 and 127. A count of 0 fails with ArithmeticException the
        // first time a short string is remembered.
        this.out = new DataOutputStream(out);
        this.recent = new String[rememberedCount];
        // The header tells the reader how many slots to keep.
        this.out.writeByte(rememberedCount);
    }

    /**
     * @param s the string to write; its length is not limited
     * @throws IOException if writing fails
     */
    public void writeUTF(String s) throws IOException {
        // A repeat is written as just its slot index.
        for (int i = 0; i < recent.length; i++) {
            if (s.equals(recent[i])) {
                out.writeByte(i);
                return;
            }
        }
        // The length prefix counts UTF-8 bytes, not chars. Being an int, it avoids the 65535-byte
        // limit of DataOutputStream.writeUTF.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(NEW_STRING);
        out.writeInt(bytes.length);
        out.write(bytes);
        // Counts chars, not bytes.
        if (s.length() <= MAXIMUM_REMEMBERED_LENGTH) {
            // The oldest slot is overwritten first. With 32 slots, the 33rd remembered string goes
            // into slot 0.
            recent[written++ % recent.length] = s;
        }
    }

    public void close() throws IOException {
        // Also closes the stream passed to the constructor.
        out.close();
    }
}
