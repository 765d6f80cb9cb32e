package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Deals with keeping track of interrupts etc for a background thread which populates a MemoryDocumentList
 */
public class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList {
    private volatile Status status = Status.UNPOPULATED;
    private AtomicBoolean interruptRequested = new AtomicBoolean(false);
    private final Object statusLock = new Object();

    private static long nextListNumber = 1;

    private long listNumber;

    {
        // Each instance takes the next value from a counter shared by all instances. The number is
        // used only to pair the creation and finalisation log lines.
        listNumber = nextListNumber++;
        Logs.fine("creating memory list =" + listNumber);
    }

    public LiveMemoryDocumentList() {
    }

    /**
     * @return The current status of the list
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return The final status of the list, or null
     */
    public String getFinalStatus() {
        return null;
    }

    /**
     * @return Whether or not the final status should be appended to the search description.  Otherwise it will replace the search description.
     */
    public boolean getAppendFinalStatus() {
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        Logs.fine("finalising memory list =" + listNumber);
        super.finalize();
    }

    /**
     * Method should populate the list.  The implementation should guarantee that only one thread accesses this method at a time (synchronise).
     * The implementation should frequently check if interrupt() has been called by using the isInterruptRequested() method.
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     */
    public void populateList() throws DatabaseServiceException {
    }

    /**
     * @return Whether interrupt has been called
     */
    public boolean isInterruptRequested() {
        return interruptRequested.get();
    }

    /**
     * Mark the operation as interrupted.  Sets interruptRequested to true and the status to interrupted
     */
    public void interrupt() {
        // The first check avoids taking the lock once an interrupt is already recorded. The second
        // check, made under statusLock, lets only one caller set the flag and move the status to
        // INTERRUPTED.
        if (!interruptRequested.get()) {
            synchronized (statusLock) {
                if (!interruptRequested.get()) {
                    interruptRequested.set(true);
                    setStatus(Status.INTERRUPTED);
                }
            }
        }
    }

    public SimpleListenerManager completionListeners = new SimpleListenerManager();

    /**
     * Set the status of the search.  Fires the completion listeners when the status is set to POPULATED.
     *
     * @param status The status to set the list to
     */
    public void setStatus(Status status) {
        // The listeners are copied while statusLock is held and fired after it is released.
        // Completion listeners therefore never run while holding statusLock, and a listener added
        // during firing is not called in that round.
        SimpleListenerManager listeners = null;
        synchronized (statusLock) {
            this.status = status;
            if (status == Status.POPULATED) {
                listeners = new SimpleListenerManager(completionListeners);
            }
        }
        if (listeners != null) {
            listeners.fire();
        }
    }

}
