package com.nordedex.iseek.application;

import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentUtilitiesImplementation;
import com.nordedex.core.lifecycle.AppLifecycle;
import com.nordedex.core.services.DatabaseServiceNode;
import com.nordedex.core.services.ServiceLocator;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.task.TaskExecutor;
import com.nordedex.core.task.TaskRunner;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.standard.agents.Agent;
import com.nordedex.iseek.standard.agents.AgentRegistry;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

/**
 * The start of the program. The data directory is the one the setting {@code -Dnordedex.data=DIR} names, else
 * "Nordedex" in the user's home directory. Without a display (java.awt.headless) the program starts and closes again.
 */
public final class Main {
    private static LocalDatabase localDatabase;
    private static ServiceNode databaseNode;
    private static boolean lifecycleListened = false;

    private Main() {
    }

    public static void main(String[] args) {
        final String dataDirectory = System.getProperty("nordedex.data");
        start(dataDirectory != null ? new File(dataDirectory) : null);
        // Added after start has added its own shutdown listener. The process exits once the
        // service registry reports ready.
        AppLifecycle.addReadyListener(() -> System.exit(0));
        // Without a display no window is shown. Unregistering at once makes the registry ready,
        // which leads to the shutdown and the exit above.
        if (Geneious.isHeadless()) {
            closeServices();
        } else {
            SwingUtilities.invokeLater(() -> new MainFrame(databaseNode).setVisible(true));
        }
    }

    /**
     * Sets the program going: its data directory, the implementations behind the public facades, the local database
     * as the database root, the lifecycle and the agents.
     *
     * @param dataDirectory the data directory, or null for the default one
     * @return the local database
     * @throws IllegalStateException if the program has started and not been closed
     */
    public static synchronized WritableDatabaseService start(File dataDirectory) {
        // A second start before close would register a second local database over the first.
        if (localDatabase != null) {
            throw new IllegalStateException("The program has already started on " + DataLocations.getDataDirectory());
        }
        if (dataDirectory != null) {
            DataLocations.setDataDirectory(dataDirectory);
        }
        // before anything reads a preference: they are kept in the data directory
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferences.Factory.class.getName());

        XMLSerializerImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        WritableDatabaseUtilitiesImplementation.setImplementation();
        NoteTypeStorage.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();

        // The implementations above are set before the database is built.
        final LocalDatabase database = new LocalDatabase(new File(DataLocations.getLocalDatabaseDataPrefix()));
        DatabaseServiceUtilities.registerLocalDatabase(database);
        databaseNode = new DatabaseServiceNode(database);
        ServiceLocator.setCurrentService(databaseNode);
        // Marked initialised only after the database node is the current service.
        ServiceNode.ServiceRegistry.setInitialized(true);
        // Set last, so an exception above leaves localDatabase null and start may be called again.
        localDatabase = database;

        // The shutdown listener is added on the first start only. Later starts rely on the one
        // already added.
        if (!lifecycleListened) {
            lifecycleListened = true;
            AppLifecycle.addReadyListener(Main::shutdown);
        } else {
            // a restart: drop the agents of the closed databases, load those of the open ones
            AgentRegistry.reset();
            // and the displayable fields: read again from the local database just opened
            DisplayableFieldsManager.reset();
        }
        // The lifecycle is marked initialised before any agent is started.
        AppLifecycle.markInitialized();
        for (Agent agent : AgentRegistry.getAgents()) {
            agent.start();
        }
        return database;
    }

    /**
     * Closes the program: unregisters its services, and shuts down what {@link #start} set going.
     */
    public static void close() {
        closeServices();
        shutdown();
    }

    /**
     * Unregisters the program's services. The service registry is then ready, which makes {@link AppLifecycle}
     * request the close; its ready listeners shut the program down.
     */
    static synchronized void closeServices() {
        // Null before the first start and after a shutdown, so calling this then does nothing.
        if (databaseNode != null) {
            ServiceNode.ServiceRegistry.unregisterService(databaseNode);
        }
    }

    private static synchronized void shutdown() {
        // the registry's ready event of an earlier close may come after a restart, when the database is registered again
        if (localDatabase == null || ServiceNode.ServiceRegistry.getRegisteredNames().contains(databaseNode.getUniqueId())) {
            return;
        }
        // the background work given before the close (saving the displayable fields...) still writes to the database
        final CountDownLatch backgroundWorkDone = new CountDownLatch(1);
        // Blocks until this marker task has run through Utils.execute.
        Utils.execute(backgroundWorkDone::countDown);
        try {
            backgroundWorkDone.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The shutdown still goes on, with the interrupt
            // flag set again.
            Thread.currentThread().interrupt();
        }
        AgentRegistry.shutdown();
        TaskRunner.shutdownGroups();
        TaskExecutor.shutdownGroups();
        NoteTypeStorage.getNoteTypeStorage().shutdown();
        // The root is removed before the database it points to is shut down.
        PluginUtilities.removeWritableDatabaseServiceRoot(localDatabase);
        localDatabase.shutdown();
        // Clearing both fields lets start run again and makes closeServices and shutdown do
        // nothing until then.
        localDatabase = null;
        databaseNode = null;
    }
}
