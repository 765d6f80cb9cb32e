package com.nordedex.utilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The user preferences file in the data directory, and the preferences read from it. {@link FilePreferences} presents
 * them as {@link java.util.prefs.Preferences}.
 */
public final class UserPreferences {
    private static final String FILE_NAME = "user_preferences.xml";
    private static final String ROOT_ELEMENT = "preferences";
    private static final String NODE_ELEMENT = "node";
    private static final String ENTRY_ELEMENT = "entry";

    /**
     * Null until the first read. All access goes through the lock on UserPreferences.class.
     */
    private static PreferenceNode root;
    /** The file {@link #root} was read from: the user preferences file of the data directory at the time. */
    private static File rootFile;
    /**
     * True when root holds changes that are not yet in rootFile.
     */
    private static boolean modified = false;

    private UserPreferences() {
    }

    /**
     * One node of the preferences: its values and its child nodes.
     */
    static final class PreferenceNode {
        final Map<String, String> values = new TreeMap<>();
        final Map<String, PreferenceNode> children = new TreeMap<>();
    }

    /**
     * Resolved again on each call, so it follows the data directory if that changes.
     */
    public static File getUserPreferencesFile() {
        return new File(DataLocations.getDataDirectory(), FILE_NAME);
    }

    /**
     * Writes the default preferences to the file. The program's defaults are the values its code asks for when a key
     * is not set, so the default preferences hold no values. Call {@link #reload()} to read them.
     *
     * @param file the user preferences file
     * @throws IOException if the file can't be written
     */
    public static void resetFromDefaults(File file) throws IOException {
        // An empty node writes only the root element.
        write(new PreferenceNode(), file);
    }

    /**
     * @param isModified true if the preferences held differ from the file, so that the next flush writes them
     */
    public static synchronized void setModified(boolean isModified) {
        modified = isModified;
    }

    /**
     * Reads the preferences again from the file, dropping those held that were not written.
     *
     * @throws IOException                       if the file can't be read
     * @throws InvalidPreferencesFormatException if the file doesn't hold preferences
     */
    public static synchronized void reload() throws IOException, InvalidPreferencesFormatException {
        File file = getUserPreferencesFile();
        root = read(file);
        // Set only after a successful read, so a failed read leaves the previous root and file in
        // place.
        rootFile = file;
    }

    /**
     * @param absolutePath the path of a node, such as "/com/nordedex"
     * @param create       true to create the node (and its parents) if it doesn't exist
     * @return the node, or null if it doesn't exist and create is false
     * @throws BackingStoreException if the preferences file can't be read
     */
    static synchronized PreferenceNode getNode(String absolutePath, boolean create) throws BackingStoreException {
        if (root == null || !rootFile.equals(getUserPreferencesFile())) { // not read yet, or the data directory changed
            try {
                reload();
            } catch (IOException | InvalidPreferencesFormatException e) {
                throw new BackingStoreException(e);
            }
        }
        PreferenceNode node = root;
        // Empty parts, from the leading slash, are skipped: "/com/nordedex" walks com and then
        // nordedex, and "/" returns root.
        for (String name : absolutePath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            PreferenceNode child = node.children.get(name);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = new PreferenceNode();
                node.children.put(name, child);
                // A created node marks the file as changed, so it is written even if it never gets
                // values.
                modified = true;
            }
            node = child;
        }
        return node;
    }

    /**
     * Writes the preferences to the file if they have changed since they were read or last written.
     */
    static synchronized void save() throws IOException {
        // With nothing read there is nothing to write. modified is cleared only after a successful
        // write, so a failed write is tried again next time.
        if (modified && root != null) {
            // Goes to the file root was read from, not necessarily the current data directory's
            // file.
            write(root, rootFile);
            modified = false;
        }
    }

    private static PreferenceNode read(File file) throws IOException, InvalidPreferencesFormatException {
        PreferenceNode node = new PreferenceNode();
        // A missing file, as on the first run, means no preferences rather than an error.
        if (!file.exists()) {
            return node;
        }
        try {
            Document document = new SAXBuilder().build(file);
            readNode(document.getRootElement(), node);
        } catch (JDOMException e) {
            throw new InvalidPreferencesFormatException(e);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void readNode(Element element, PreferenceNode node) {
        for (Element entry : (List<Element>) element.getChildren(ENTRY_ELEMENT)) {
            // A later entry with the same key replaces an earlier one.
            node.values.put(entry.getAttributeValue("key"), entry.getAttributeValue("value"));
        }
        for (Element childElement : (List<Element>) element.getChildren(NODE_ELEMENT)) {
            PreferenceNode child = new PreferenceNode();
            readNode(childElement, child);
            // A later node with the same name replaces an earlier one.
            node.children.put(childElement.getAttributeValue("name"), child);
        }
    }

    /**
     * TreeMap keeps values and children in key order, so the same preferences always write the
     * same file.
     */
    private static Element nodeToXml(Element element, PreferenceNode node) {
        for (Map.Entry<String, String> value : node.values.entrySet()) {
            element.addContent(new Element(ENTRY_ELEMENT).setAttribute("key", value.getKey()).setAttribute("value", value.getValue()));
        }
        for (Map.Entry<String, PreferenceNode> child : node.children.entrySet()) {
            element.addContent(nodeToXml(new Element(NODE_ELEMENT).setAttribute("name", child.getKey()), child.getValue()));
        }
        return element;
    }

    /**
     * Writes to a file beside the target and then moves it over the target, so that a failure never leaves half a file.
     */
    private static void write(PreferenceNode node, File file) throws IOException {
        // Placed beside the target, so the move stays on one file system, which ATOMIC_MOVE needs.
        File temporary = new File(file.getPath() + ".new");
        // The stream is closed before the move, so the whole content is written first.
        try (OutputStream out = Files.newOutputStream(temporary.toPath())) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(nodeToXml(new Element(ROOT_ELEMENT), node)), out);
        }
        // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException where the move can't
        // be atomic, rather than copying. A failure leaves the ".new" file behind.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
