/*
 * Starts and closes the application in a temporary data directory to check when the init, close
 * and ready listeners fire, and on which thread. It also checks that ChangeNotifier reaches only
 * listeners that are still registered. Lifecycle events and change notices are both delivered on
 * the event thread, so flushEventQueue drains that queue before each check.
 */
package com.nordedex.core.lifecycle;

import com.nordedex.core.notifications.ChangeNotifier;
import com.nordedex.iseek.application.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.virion.jam.util.SimpleListener;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The application's lifecycle and change notices. */
class AppLifecycleTest {

    @Test
    void initCloseAndReadyFireOnceEachInOrderOnTheEventThread(@TempDir Path temp) throws Exception {
        // A copy-on-write list, because the listeners add to it on the event thread while the test
        // thread reads it.
        final List<String> events = new CopyOnWriteArrayList<String>();
        AppLifecycle.addInitListener(() -> events.add("init " + SwingUtilities.isEventDispatchThread()));
        AppLifecycle.addCloseListener(() -> events.add("close " + SwingUtilities.isEventDispatchThread()));
        AppLifecycle.addReadyListener(() -> events.add("ready " + SwingUtilities.isEventDispatchThread()));
        Main.start(temp.toFile());
        flushEventQueue();
        // After the first start, only init has fired; close and ready come later.
        assertEquals(List.of("init true"), events);
        Main.close();
        flushEventQueue();
        // After a second start and close, the list holds one event of each kind, with ready last,
        // after close.
        Main.start(temp.toFile());
        Main.close();
        flushEventQueue();
        assertEquals(List.of("init true", "close true", "ready true"), events);
    }

    @Test
    void changeNotifierReachesLiveListeners(@TempDir Path temp) throws Exception {
        Main.start(temp.toFile());
        final int[] calls = new int[1];
        final SimpleListener listener = () -> calls[0]++;
        ChangeNotifier.addListener(listener);
        ChangeNotifier.notifyChanged();
        flushEventQueue();
        // The notice reaches the listener once, after the event queue is drained.
        assertEquals(1, calls[0]);
        ChangeNotifier.removeListener(listener);
        ChangeNotifier.notifyChanged();
        flushEventQueue();
        // After removal the count stays at 1.
        assertEquals(1, calls[0]);
        Main.close();
    }

    /** Waits for the events posted so far, and those they post in turn. */
    private static void flushEventQueue() throws Exception {
        // Five rounds, so events posted by earlier events are also run, up to five levels deep.
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
