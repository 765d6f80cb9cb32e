package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The preference nodes that survive restoring the default preferences, and for each the keys in it that don't.
 */
public class PersistentPreferencesStore {
    private final Map<String, Set<String>> transientKeysByPath;

    /**
     * @param transientKeysByPath for the path of each persistent node below the user root, the keys of that node that
     *                            are reset all the same
     */
    PersistentPreferencesStore(Map<String, Set<String>> transientKeysByPath) {
        this.transientKeysByPath = transientKeysByPath;
    }

    /**
     * @return the persistent nodes that exist
     * @throws BackingStoreException if the preferences can't be read
     */
    public Preferences[] getNodes() throws BackingStoreException {
        Preferences root = Preferences.userRoot();
        List<Preferences> nodes = new ArrayList<>();
        for (String path : transientKeysByPath.keySet()) {
            // Only nodes that already exist are returned, because root.node(path) would create a
            // missing one.
            if (root.nodeExists(path)) {
                nodes.add(root.node(path));
            }
        }
        return nodes.toArray(new Preferences[0]);
    }

    /**
     * @param node one of the {@link #getNodes() persistent nodes}
     * @return the keys of the node that are reset with the other preferences
     */
    public Collection<String> getTransientKeys(Preferences node) {
        // substring(1) drops the leading "/", because the map's paths are relative to the user
        // root, so "/com/x" looks up "com/x".
        Set<String> keys = transientKeysByPath.get(node.absolutePath().substring(1));
        // A node without an entry has no transient keys.
        return keys == null ? Set.of() : keys;
    }
}
