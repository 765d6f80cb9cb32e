/*
 * Stand-in for the JAM library's SimpleListenerManager (org.virion.jam), which no registry serves.
 * Only what this program calls.
 */
package org.virion.jam.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of {@link SimpleListener}s and tells each of them when {@link #fire()} is called.
 */
public class SimpleListenerManager {
    private final List<SimpleListener> listeners;

    public SimpleListenerManager() {
        listeners = new ArrayList<SimpleListener>();
    }

    /**
     * @param copy the manager whose listeners this one starts with
     */
    public SimpleListenerManager(SimpleListenerManager copy) {
        synchronized (copy) {
            listeners = new ArrayList<SimpleListener>(copy.listeners);
        }
    }

    public synchronized void add(SimpleListener listener) {
        listeners.add(listener);
    }

    public synchronized void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls {@link SimpleListener#objectChanged()} on a copy of the listeners, so that a listener may remove itself.
     */
    public void fire() {
        final List<SimpleListener> copy;
        synchronized (this) {
            copy = new ArrayList<SimpleListener>(listeners);
        }
        for (SimpleListener listener : copy) {
            listener.objectChanged();
        }
    }
}
