package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * The program's {@link Preferences}, kept in the user preferences file of the data directory (see
 * {@link UserPreferences}) rather than where Java keeps them by default. The start installs them by setting the system
 * property {@code java.util.prefs.PreferencesFactory} to {@link Factory} before anything asks for preferences.
 */
public final class FilePreferences {

    private FilePreferences() {
    }

    /**
     * Hands out the program's preferences. The program keeps a single tree of preferences, the user's, which also
     * serves as the system tree.
     */
    public static class Factory implements PreferencesFactory {
        /**
         * Created on the first request and guarded by the lock on Factory.class.
         */
        private static Node root;

        @Override
        public Preferences userRoot() {
            synchronized (Factory.class) {
                if (root == null) {
                    root = new Node(null, "");
                    // Registered once, together with the root, so changes that were never flushed
                    // are written when the JVM exits normally.
                    Runtime.getRuntime().addShutdownHook(new Thread(FilePreferences::saveOnExit, "Save preferences"));
                }
                return root;
            }
        }

        @Override
        public Preferences systemRoot() {
            // The system tree is the same tree, so system and user preferences share their values.
            return userRoot();
        }
    }

    /**
     * Writes the preferences to the user preferences file if they have changed.
     *
     * @param node any node of the preferences
     * @throws BackingStoreException if they can't be written
     */
    public static void sync(Preferences node) throws BackingStoreException {
        // All of our nodes share one file, so saving writes every change, whichever node was
        // passed. Other implementations sync themselves.
        if (node instanceof Node) {
            try {
                UserPreferences.save();
            } catch (IOException e) {
                throw new BackingStoreException(e);
            }
        } else {
            node.sync();
        }
    }

    /**
     * Reports a failed check while preferences were being imported. The values imported before it are kept.
     */
    public static void handleImportError(AssertionError error) {
        Logs.warning("Importing preferences stopped at a failed check: " + StringUtilities.formatStackTrace(error));
    }

    /**
     * Runs in a shutdown hook, so a failure can only be logged.
     */
    private static void saveOnExit() {
        try {
            UserPreferences.save();
        } catch (IOException e) {
            Logs.warning("Could not save the preferences: " + e.getMessage());
        }
    }

    /**
     * A node of the preferences, whose values are held by {@link UserPreferences} under the node's path.
     */
    private static class Node extends AbstractPreferences {

        Node(Node parent, String name) {
            super(parent, name);
        }

        private UserPreferences.PreferenceNode data(boolean create) throws BackingStoreException {
            return UserPreferences.getNode(absolutePath(), create);
        }

        /**
         * For the methods that can't throw BackingStoreException: a file that can't be read holds no values.
         */
        private UserPreferences.PreferenceNode dataOrNull(boolean create) {
            try {
                return data(create);
            } catch (BackingStoreException e) {
                Logs.warning("Could not read the preferences: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void putSpi(String key, String value) {
            // Uses the same lock as the synchronized static methods of UserPreferences, so the
            // lookup and the map change happen together.
            synchronized (UserPreferences.class) {
                UserPreferences.PreferenceNode data = dataOrNull(true);
                // put returns the old value, so the file is marked as changed only when the value
                // really differs. Setting the same value again causes no write.
                if (data != null && !value.equals(data.values.put(key, value))) {
                    UserPreferences.setModified(true);
                }
            }
        }

        @Override
        protected String getSpi(String key) {
            synchronized (UserPreferences.class) {
                UserPreferences.PreferenceNode data = dataOrNull(false);
                return data == null ? null : data.values.get(key);
            }
        }

        @Override
        protected void removeSpi(String key) {
            synchronized (UserPreferences.class) {
                UserPreferences.PreferenceNode data = dataOrNull(false);
                if (data != null && data.values.remove(key) != null) {
                    UserPreferences.setModified(true);
                }
            }
        }

        @Override
        protected void removeNodeSpi() throws BackingStoreException {
            synchronized (UserPreferences.class) {
                // The node is removed by dropping its entry from the parent's children.
                UserPreferences.PreferenceNode parentData = ((Node) parent()).data(false);
                if (parentData != null && parentData.children.remove(name()) != null) {
                    UserPreferences.setModified(true);
                }
            }
        }

        @Override
        protected String[] keysSpi() throws BackingStoreException {
            synchronized (UserPreferences.class) {
                UserPreferences.PreferenceNode data = data(false);
                return data == null ? new String[0] : data.values.keySet().toArray(new String[0]);
            }
        }

        @Override
        protected String[] childrenNamesSpi() throws BackingStoreException {
            synchronized (UserPreferences.class) {
                UserPreferences.PreferenceNode data = data(false);
                return data == null ? new String[0] : data.children.keySet().toArray(new String[0]);
            }
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            Node child = new Node(this, name);
            synchronized (UserPreferences.class) {
                // newNode tells AbstractPreferences whether the node was just created. It must be
                // read before the next line creates the node's data.
                child.newNode = child.dataOrNull(false) == null;
                // Creating the data marks the file as modified, so a new child is written at the
                // next flush even if it holds no values.
                child.dataOrNull(true);
            }
            return child;
        }

        @Override
        protected void syncSpi() throws BackingStoreException {
            // Only writes; values are not read back from the file.
            flushSpi();
        }

        @Override
        protected void flushSpi() throws BackingStoreException {
            FilePreferences.sync(this);
        }
    }
}
