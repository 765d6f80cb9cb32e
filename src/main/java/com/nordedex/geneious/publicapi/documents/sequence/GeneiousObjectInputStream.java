package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the strings written by {@link GeneiousObjectOutputStream}.
 */
public class GeneiousObjectInputStream implements Closeable {

    private final DataInputStream in;
    private final String[] recent;
    private int read = 0;

    private GeneiousObjectInputStream(DataInputStream in, int rememberedCount) {
        this.in = in;
        this.recent = new String[rememberedCount];
    }

    /**
     * @param in a stream written by {@link GeneiousObjectOutputStream}
     * @return a reader of its strings
     * @throws IOException if the stream's header can't be read
     */
    public static GeneiousObjectInputStream newInstance(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The header byte is the number of strings to remember, and it must match the writer's.
        return new GeneiousObjectInputStream(data, data.readByte());
    }

    /**
     * @return the next string
     * @throws IOException if reading fails
     */
    public String readUTF() throws IOException {
        // Any tag other than NEW_STRING is the slot of a string already read, from 0 to the
        // remembered count minus one.
        int tag = in.readByte();
        if (tag != GeneiousObjectOutputStream.NEW_STRING) {
            return recent[tag];
        }
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        // Only strings within the writer's length limit are remembered, so both sides fill the
        // same slots in the same order.
        if (s.length() <= GeneiousObjectOutputStream.MAXIMUM_REMEMBERED_LENGTH) {
            // Slots are reused in turn: with 4 slots, the fifth remembered string replaces the
            // first.
            recent[read++ % recent.length] = s;
        }
        return s;
    }

    public void close() throws IOException {
        in.close();
    }
}
