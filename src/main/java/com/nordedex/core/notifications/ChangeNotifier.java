/*
 * Broadcasts a global change: notifyChanged first refreshes all document references and the common
 * change handler on the calling thread, then calls each registered listener on the Swing event
 * dispatch thread. Listeners are kept in one shared static list whose add and remove lock on the
 * list itself.
 */
package com.nordedex.core.notifications;

import com.nordedex.core.documents.DocumentReferences;
import com.nordedex.geneious.common.CommonChangeHandler;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * A class for globally notifying listeners of changes
 */
public class ChangeNotifier {

    private static final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    public static void addListener(SimpleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(SimpleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void notifyChanged() {
        DocumentReferences.refreshAll();
        CommonChangeHandler.onChange();

        // Listeners run after notifyChanged has returned, so a caller cannot assume they have seen
        // the change yet.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for(SimpleListener l : listeners) l.objectChanged();
            }
        });
    }
}
