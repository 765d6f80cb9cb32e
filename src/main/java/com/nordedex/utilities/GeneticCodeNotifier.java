package com.nordedex.utilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Tells listeners when the genetic codes available to the program change.
 */
public final class GeneticCodeNotifier {
    /**
     * One manager for the whole program, shared by every caller of addListener.
     */
    private static final SimpleListenerManager listeners = new SimpleListenerManager();

    private GeneticCodeNotifier() {
    }

    /**
     * @param listener told each time the genetic codes change
     */
    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }
}
