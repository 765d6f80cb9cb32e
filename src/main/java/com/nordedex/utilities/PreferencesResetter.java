package com.nordedex.utilities;

import com.nordedex.core.prefs.PreferencesUtils;

import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Resets preferences to their defaults by removing what has been set.
 */
public class PreferencesResetter {
    /**
     * The sign-in details kept by the options of the cloud client: restoring the defaults doesn't sign the user out.
     */
    private static final PersistentPreferencesStore persistentStore = new PersistentPreferencesStore(
            Map.of("com/nordedex/" + PreferencesUtils.AUTH_OPTIONS_NODE, Set.of()));

    private final boolean clearValues;
    private final boolean removeChildren;

    /**
     * @param clearValues    true to remove the values of the node reset
     * @param removeChildren true to remove the child nodes of the node reset, with everything in them
     */
    public PreferencesResetter(boolean clearValues, boolean removeChildren) {
        this.clearValues = clearValues;
        this.removeChildren = removeChildren;
    }

    /**
     * @return the nodes that survive a reset of all preferences, which the caller saves before and restores after it
     */
    public static PersistentPreferencesStore getPersistentStore() {
        // The same store for every caller; its map comes from Map.of and can't be changed.
        return persistentStore;
    }

    /**
     * @param node the node to reset
     * @throws BackingStoreException if the preferences can't be read or changed
     */
    public void reset(Preferences node) throws BackingStoreException {
        if (clearValues) {
            // clear removes only this node's values. Child nodes keep theirs unless removeChildren
            // is set.
            node.clear();
        }
        if (removeChildren) {
            // childrenNames returns an array taken before the loop, so removing children doesn't
            // disturb it.
            for (String childName : node.childrenNames()) {
                // removeNode also removes every node below the child.
                node.node(childName).removeNode();
            }
        }
    }
}
