package com.nordedex.geneious.publicapi.plugin;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The preferences of a part of the program: an {@link Options} that the user edits, created once and restored from
 * the user's preferences. Listeners hear whenever one of its values changes.
 *
 * @param <T> the type of the options
 */
public abstract class PluginPreferences<T extends Options> {
    private final SimpleListenerManager activeOptionsChangedListeners = new SimpleListenerManager();
    private T activeOptions;

    /**
     * @return new options holding the default values; {@link #getActiveOptions()} calls this once
     */
    protected abstract Options createOptions();

    /**
     * @return the options in use, created by {@link #createOptions()} and restored from preferences the first time
     */
    @SuppressWarnings("unchecked")
    public synchronized T getActiveOptions() {
        // On the first call the options are made, restored and hooked to the listeners. The method
        // is synchronized, so createOptions runs once and every caller gets the same instance.
        if (activeOptions == null) {
            T options = (T) createOptions();
            // The options are restored before the listener is added, so restoring tells no
            // active-options listener.
            options.restorePreferences();
            options.addChangeListener(activeOptionsChangedListeners::fire);
            activeOptions = options;
        }
        return activeOptions;
    }

    /**
     * Tells the listener whenever a value of the active options changes.
     */
    public void addActiveOptionsChangedListener(SimpleListener listener) {
        activeOptionsChangedListeners.add(listener);
    }
}
