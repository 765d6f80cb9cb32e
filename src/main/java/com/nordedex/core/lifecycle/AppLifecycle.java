package com.nordedex.core.lifecycle;

import com.nordedex.core.services.ServiceNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * This class contains code for managing the application's lifecycle (startup, termination).
 * <p/>
 * You may register listeners to be notified when the application has been initialized, when a close has been requested, or when both have happened.
 * <p/>
 * Listeners are notified on the event dispatch thread.
 */
public class AppLifecycle {

    private AppLifecycle() {

    }

    private static SimpleListenerManager initListeners = new SimpleListenerManager();
    private static SimpleListenerManager readyListeners = new SimpleListenerManager();
    private static SimpleListenerManager closeListeners = new SimpleListenerManager();
    private static boolean closeRequested = false;
    private static boolean initialized = false;
    /**
     * Registered with the service registry in the static block below. Its ready event is what
     * triggers requestClose.
     */
    private static ActionListener closeAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            AppLifecycle.requestClose();
        }
    };

    static {
        // request a close when the service registry fires this event
        ServiceNode.ServiceRegistry.addReadyListener(closeAction);
    }

    /**
     * Adds a listener that will be called when the application has been initialized by a call to
     * {@link #markInitialized()}. Notification of the event will be delivered on the event dispatch thread.  If the application has already been initialized when you install this listener then it will be posted immediately.
     *
     * @param listener listener to add.
     */
    public static synchronized void addInitListener(final SimpleListener listener) {
        // initialized is set, under this lock, before initListeners is cleared. So a listener
        // added afterwards is posted directly and never added to a cleared manager.
        if (initialized) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            initListeners.add(listener);
        }
    }

    /**
     * Adds a listener that will be called once the application has been initialized and a close has been requested.
     * Events are delivered on the event dispatch thread.  If both have already happened then the listener will be posted immediately.
     *
     * @param listener listener to add.
     */
    public static synchronized void addReadyListener(final SimpleListener listener) {
        if (initialized && closeRequested) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            readyListeners.add(listener);
        }
    }

    /**
     * Adds a listener that will be called when someone has requested the application to close.  If close has already been requested then the listener will be posted immediately.
     *
     * @param listener listener to add
     */
    public static synchronized void addCloseListener(final SimpleListener listener) {
        if (closeRequested) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.objectChanged();
                }
            });
        } else {
            closeListeners.add(listener);
        }
    }

    /**
     * Marks the application as initialized and notifies the init listeners (only the first time it is called).
     */
    public static synchronized void markInitialized() {
        // Only the first call has any effect. The init listeners are posted before checkReady, so
        // they run before the ready listeners.
        if (!initialized) {
            initialized = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initListeners.fire();
                    // Later adds cannot reach this manager, because initialized is already true.
                    initListeners = null; // free the listeners here.
                }
            });
            checkReady();
        }
    }

    /**
     * Marks that the application has been requested to close and notifies the close listeners (only the first time it is called).
     */
    private static synchronized void requestClose() {
        if (!closeRequested) {
            closeRequested = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    closeListeners.fire();
                    closeListeners = null; // give up our listeners here and allow gc
                }
            });
            // Each of markInitialized and requestClose calls this once. Only the second of the two
            // finds both flags set, so the ready listeners fire exactly once.
            checkReady();
        }
    }



    /**
     * Callers hold the class lock, so the two flags are read consistently.
     */
    private static synchronized void checkReady() {
        // if we're initialized and there has been a close request then we're ready to close.
        if (initialized && closeRequested) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    readyListeners.fire();
                    readyListeners = null;  // release the listeners here and allow gc
                }
            });
        }
    }
}
