package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceLocator;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An agent that, while enabled and started, runs its query against its database every interval and copies the
 * documents it has not seen before into its storage folder (the folder {@link AgentRegistry} keeps it in). The
 * documents it has seen are saved with it, so a restarted agent copies only what is new.
 */
public class QueryAgent extends ServiceListener.ServiceListenerAdapter implements Agent {
    /**
     * Seconds between checks; 600 is ten minutes.
     */
    private static final int DEFAULT_INTERVAL = 600;
    /** Runs the checks of all agents, one at a time. */
    private static final ScheduledExecutorService CHECKS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // One thread for all agents, so no two checks ever run at once. As a daemon it doesn't
        // keep the program from exiting.
        Thread thread = new Thread(runnable, "Agents");
        thread.setDaemon(true);
        return thread;
    });

    private Query query;
    private WritableDatabaseService database;
    private WritableDatabaseService storage;
    private int interval = DEFAULT_INTERVAL;
    private boolean enabled = true;
    private String description = "";
    /**
     * Insertion order is kept, so toXML writes the URNs in the order they were first copied.
     */
    private final Set<URN> seen = new LinkedHashSet<URN>();
    private boolean started;
    private boolean shutDown;
    private boolean databaseAvailable = true;
    private String lastCheck;
    private ScheduledFuture<?> checks;

    public synchronized void start() {
        // Once shut down, start does nothing: shutdown can't be undone.
        if (!shutDown) {
            started = true;
            schedule();
        }
    }

    public synchronized void stop() {
        started = false;
        schedule();
    }

    public synchronized void shutdown() {
        shutDown = true;
        stop();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        schedule();
    }

    /**
     * Runs the query now, if the agent is running, and the next time an interval later.
     */
    public synchronized void refresh() {
        schedule();
    }

    /**
     * Cancels the checks and, if the agent is running, schedules them anew from now.
     */
    private void schedule() {
        if (checks != null) {
            // A check already running is let finish; it stops at its next document once isRunning
            // is false.
            checks.cancel(false);
            checks = null;
        }
        if (isRunning()) {
            // The first check runs at once. Each later one starts an interval after the previous
            // one ended, so a slow check never overlaps itself.
            checks = CHECKS.scheduleWithFixedDelay(this::check, 0, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs the query and copies the documents not seen before into the storage folder; saves the agent when it
     * copied any or the outcome changed.
     */
    private void check() {
        final WritableDatabaseService searched;
        final WritableDatabaseService destination;
        final Query search;
        // The fields are copied under the lock, and the query and copies run without it, so the
        // slow database calls don't block the setters or getStatus.
        synchronized (this) {
            if (!isRunning() || !databaseAvailable || storage == null) {
                return;
            }
            searched = database;
            destination = storage;
            search = query;
        }
        int copied = 0;
        String outcome;
        try {
            List<AnnotatedPluginDocument> found = searched.retrieve(search, ProgressListener.EMPTY);
            for (AnnotatedPluginDocument document : found) {
                synchronized (this) {
                    // Checked per document, so stopping or disabling takes effect mid-run.
                    // Documents copied so far stay seen.
                    if (!isRunning()) {
                        break;
                    }
                    if (seen.contains(document.getURN())) {
                        continue;
                    }
                }
                // A URN is marked seen only after its copy succeeds. A failed copy ends the loop
                // with the failure as the outcome, and that document is tried again at the next
                // check.
                destination.addDocumentCopy(document, ProgressListener.EMPTY);
                synchronized (this) {
                    seen.add(document.getURN());
                }
                copied++;
            }
            // For example "1 new document found" or "3 new documents found".
            outcome = copied + " new document" + (copied == 1 ? "" : "s") + " found";
        } catch (DatabaseServiceException e) {
            outcome = "Failed: " + e.getUserMessage();
        }
        boolean changed;
        synchronized (this) {
            // An unchanged outcome with nothing copied, such as "0 new documents found" twice in a
            // row, doesn't save the agent.
            changed = copied > 0 || !outcome.equals(lastCheck);
            lastCheck = outcome;
        }
        if (changed) {
            // Called after the lock is released.
            AgentRegistry.notifyAgentChanged(this);
        }
    }

    /**
     * @return true if the agent is started and enabled, so it checks every interval
     */
    public synchronized boolean isRunning() {
        return started && enabled && !shutDown;
    }

    public synchronized boolean isActive() {
        return enabled;
    }

    public synchronized String getDescription() {
        return description;
    }

    public synchronized int getInterval() {
        return interval;
    }

    /**
     * The first matching state wins: shut down, then disabled, then stopped, then unavailable.
     */
    public synchronized String getStatus() {
        if (shutDown) {
            return "Shut down";
        } else if (!enabled) {
            return "Disabled";
        } else if (!started) {
            return "Stopped";
        } else if (!databaseAvailable) {
            return database.getName() + " is not available";
        }
        return lastCheck == null ? "Checking" : lastCheck;
    }

    public synchronized WritableDatabaseService getDatabase() {
        return database;
    }

    /**
     * @return the description, or when it is empty a description of the query
     */
    public synchronized String getAgentName() {
        return description.isEmpty() ? String.valueOf(query) : description;
    }

    /**
     * Sets the interval between checks; a running agent checks now and then every new interval.
     */
    public synchronized void setInterval(int seconds) {
        interval = seconds;
        schedule();
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    public synchronized void setQuery(Query query) {
        this.query = query;
    }

    public synchronized void setDatabase(WritableDatabaseService database) {
        this.database = database;
        // A newly set database counts as available until a status change says otherwise.
        databaseAvailable = true;
    }

    public synchronized void setStorage(WritableDatabaseService storage) {
        this.storage = storage;
    }

    public synchronized WritableDatabaseService getStorage() {
        return storage;
    }

    // ---- its database coming and going

    @Override
    public synchronized void serviceStatusChanged(ServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        // Compared by identity: only events for the exact service instance held count.
        if (node.getService() == database) {
            databaseAvailable = newStatus == GeneiousService.ServiceStatus.RUNNING;
        }
    }

    /**
     * Takes up a folder added with the unique ID of the agent's database (or holding it) as its database.
     */
    @Override
    public synchronized void serviceChildAdded(ServiceNode parent, ServiceNode child) {
        // Matching by unique ID replaces the held instance with the re-added one, so later status
        // events, which compare by identity, match it again.
        for (ServiceNode node : ServiceNode.ServiceRegistry.getServiceTree(child, true)) {
            if (node.getUniqueId().equals(database.getUniqueID()) && node.getService() instanceof WritableDatabaseService) {
                database = (WritableDatabaseService) node.getService();
                databaseAvailable = true;
            }
        }
    }

    @Override
    public synchronized void serviceChildRemoved(ServiceNode parent, ServiceNode child) {
        // Removing the database or any node holding it marks it unavailable. The field is kept, so
        // a later folder with the same ID is taken up again.
        if (child.findNode(database) != null) {
            databaseAvailable = false;
        }
    }

    // ---- XML

    public synchronized Element toXML() {
        Element root = new Element("queryAgent");
        root.addContent(new Element("description").setText(description));
        // Stored by unique ID; fromXML finds the service again by this ID.
        root.addContent(new Element("database").setText(database.getUniqueID()));
        root.addContent(new Element("interval").setText(Integer.toString(interval)));
        root.addContent(new Element("enabled").setText(Boolean.toString(enabled)));
        root.addContent(XMLSerializer.classToXML("query", query));
        Element seenElement = new Element("seen");
        for (URN urn : seen) {
            seenElement.addContent(new Element("urn").setText(urn.toString()));
        }
        root.addContent(seenElement);
        return root;
    }

    /**
     * @throws XMLSerializationException also when the agent's database is not among the program's services
     */
    public synchronized void fromXML(Element element) throws XMLSerializationException {
        description = element.getChildTextTrim("description");
        try {
            // A missing interval element gives null here, which also throws NumberFormatException.
            interval = Integer.parseInt(element.getChildTextTrim("interval"));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("The agent's interval can't be read", e);
        }
        // Missing or unrecognised text reads as false, so the agent loads disabled.
        enabled = Boolean.parseBoolean(element.getChildTextTrim("enabled"));
        query = XMLSerializer.classFromXML(element.getChild("query"), Query.class);
        // The saved URNs replace the seen set; they are not merged with it.
        seen.clear();
        for (Object urn : element.getChild("seen").getChildren("urn")) {
            try {
                seen.add(new URN(((Element) urn).getTextTrim()));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        String databaseId = element.getChildTextTrim("database");
        ServiceNode node = ServiceLocator.findCurrentServiceByName(databaseId);
        if (node == null || !(node.getService() instanceof WritableDatabaseService)) {
            throw new XMLSerializationException("The agent's database " + databaseId + " is not available");
        }
        database = (WritableDatabaseService) node.getService();
    }
}
