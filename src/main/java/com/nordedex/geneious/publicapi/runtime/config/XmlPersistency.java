/*
 * Keeps name/value settings in an insertion-ordered map and mirrors them to an XML file in the
 * given directory. The constructor reads any existing file once. After that, get only reads the
 * map, while put changes the map and then writes the whole map back out. The whole map goes to a
 * temporary file, which then replaces the real one in a single move. Both accessors synchronize on
 * the instance, so a write never overlaps a read or another write.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A {@link Persistency} kept in an XML file in the configuration directory: a {@code value}
 * element, with a {@code name} attribute, per setting. The file is rewritten on every change.
 */
public class XmlPersistency implements Persistency {

    private static final String FILE_NAME = "runtimeConfiguration.xml";
    private static final String ROOT_ELEMENT = "runtimeConfiguration";
    private static final String VALUE_ELEMENT = "value";
    private static final String NAME_ATTRIBUTE = "name";

    private final File directory;
    private final File file;
    /**
     * Insertion order decides the order of elements in the file; putting a name that is already
     * present keeps its place.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * @param configurationDirectory the directory holding the file; the settings already in it are read
     * @throws IOException if the file exists but can't be read
     */
    public XmlPersistency(File configurationDirectory) throws IOException {
        directory = configurationDirectory;
        file = new File(configurationDirectory, FILE_NAME);
        // With no file yet the map stays empty, and the first put creates the file.
        if (!file.exists()) {
            return;
        }
        try {
            Element root = new SAXBuilder().build(file).getRootElement();
            for (Object child : root.getChildren(VALUE_ELEMENT)) {
                Element value = (Element)child;
                // If a name appears twice in the file, the later element's text overwrites the
                // earlier one.
                values.put(value.getAttributeValue(NAME_ATTRIBUTE), value.getText());
            }
        } catch (JDOMException e) {
            // Parse errors are wrapped so callers deal with IOException alone; read failures from
            // build already are IOExceptions.
            throw new IOException("Could not read the runtime configuration " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    @Nullable
    public synchronized String get(String name) {
        return values.get(name);
    }

    @Override
    public synchronized void put(String name, @Nullable String value) throws IOException {
        // A null value removes the setting, so get then returns null just as for a name never set.
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
        Element root = new Element(ROOT_ELEMENT);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            root.addContent(new Element(VALUE_ELEMENT).setAttribute(NAME_ATTRIBUTE, entry.getKey()).setText(entry.getValue()));
        }
        // Writing beside the real file leaves the old file whole if the write fails, and keeping
        // both in one directory lets the move be atomic.
        File temporary = new File(directory, FILE_NAME + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        }
        // ATOMIC_MOVE makes readers see either the old file or the new one; a file system that
        // can't do this makes Files.move throw.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    File getDirectory() {
        return directory;
    }
}
