package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * List of String that uses a temporary file on the disk if enough strings are added. Once all strings are added
 * finishAdding() should be called after which no more Strings may be added. This allows the temp file to be
 * accessed so the strings may be fetched.
 *
 */
public class DiskBackedStringList extends AbstractList<Object> {
    /**
     * Non-null only while the strings are held in memory. It is set to null once they move to the
     * temp file, and isInMemory and getString depend on that.
     */
    private List<String> strings = new ArrayList<String>();
    private File tempFile;

    private GeneiousObjectOutputStream writer;
    private GeneiousObjectInputStream reader;
    /**
     * Rough size of 20 bytes plus the length of each string. For example, 50,000 five-character
     * strings estimate 1,250,000, and the list spills to disk once the total passes 1,000,000.
     */
    private int bytesEstimate = 0;
    private int count = 0;
    private boolean finishedAdding = false;
    /**
     * Starts above every valid index, so the first disk read always opens a fresh reader.
     */
    private int readIndex = Integer.MAX_VALUE;


    /**
     * Adds a string to the list.
     * @param s the String to add.
     * @throws IllegalStateException If {@link #finishAdding()} has already been called.
     * @throws java.io.IOException If there is an error writing to disk if more then 1 meg of data is being stored.
     */
    public void addString(String s) throws IOException {
        if (finishedAdding) {
            throw new IllegalStateException("Already finished writing");
        }
        if(strings != null) {
            strings.add(s);
            bytesEstimate += s.length() + 20;
            // The spill writes every string held so far, including s, so s is not written a second
            // time. count still goes up only once.
            if (bytesEstimate > 1000000) {
                tempFile = FileUtilities.createTempFile("StringListOnDisk", "", true);
                writer = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 10);
                for (String string : strings) {
                    writer.writeUTF(string);
                }
                strings = null;
            }
        }
        else {
            writer.writeUTF(s);
        }
        count++;
    }

    /**
     * Indicates that all strings have been added. 
     * @throws IOException if the temp file could not be closed for some reason.
     */
    public void finishAdding() throws IOException{
        // Only the first call does anything. Closing the writer flushes buffered output, so the
        // temp file holds every string before reads begin.
        if (!finishedAdding) {
            finishedAdding = true;
            if(writer != null) {
                writer.close();
            }
        }
    }

    boolean isInMemory() {
        return strings != null;
    }

    /**
     * Gets the string at the given index.
     * @param i the index of the String to get.
     * @return The String at position i
     * @throws IllegalStateException If {@link #finishAdding()} has not yet been called.
     */
    public String getString(int i) {
        // The bounds check comes first, so a bad index throws IndexOutOfBoundsException even
        // before finishAdding has been called.
        if (i < 0 || i >= size()) {
            throw new IndexOutOfBoundsException("index="+i+" but expected in range 0->" + size());
        }
        if (!finishedAdding) {
            throw new IllegalStateException("setFinishedAdding not called yet");
        }
        if(strings != null) {
            return strings.get(i);
        }
        try {
            // Forward reads continue from the current position. Going back reopens the file and
            // skips from the start, so reading index i costs i reads.
            if(i < readIndex) { //If reading out of order we need to go back to the start.
                if(reader != null) {
                    reader.close();
                }
                reader = null;
                reader = GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(tempFile)));
                readIndex = 0;
            }
            while(i > readIndex) {
                reader.readUTF();
                readIndex++;
            }
            String toReturn = reader.readUTF();
            readIndex++;
            // Once the last string is read, the reader is closed. Any later call then has i <
            // readIndex and reopens the file.
            if(readIndex == size()) { //We have got to the last one so we can close the reader.
                reader.close();
                reader = null;
            }
            return toReturn;
        } catch (IOException e) {
            // Wrapped as unchecked because List.get cannot throw IOException.
            throw new RuntimeException("Error reading index " + i + " of " + size() + " from file size=" + tempFile.length() + ": " + e.getMessage(), e);
        }
    }

    public int size() {
        return count;
    }

    /**
     * Lets iteration from AbstractList work. Adding through the List interface is not supported;
     * only addString adds.
     */
    public Object get(int index) {
        return getString(index);
    }
}
