package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The service registry and finding a service by name. */
class ServiceLocatorTest {

    @Test
    void folderIsFoundByItsUniqueIdAndReadyFiresWhenTheLastServiceUnregisters(@TempDir Path temp) throws Exception {
        final WritableDatabaseService database = Main.start(temp.toFile());
        final WritableDatabaseService primers = database.createChildFolder("Projects").createChildFolder("Primers");
        // Refreshed so the new folders are in the service tree before they are looked up.
        ServiceLocator.getCurrentService().refresh();

        // The unique ID is the path of folder names from the root.
        assertEquals("LocalDocuments/Projects/Primers", primers.getUniqueID());
        assertSame(primers, ServiceLocator.findCurrentServiceByName("LocalDocuments/Projects/Primers").getService());
        assertSame(database, ServiceLocator.findCurrentServiceByName("LocalDocuments").getService());
        // An unknown name gives null.
        assertNull(ServiceLocator.findCurrentServiceByName("LocalDocuments/Projects/Probes"));
        assertTrue(ServiceNode.ServiceRegistry.getRegisteredNames().contains("LocalDocuments/Projects/Primers"));

        final int[] ready = new int[1];
        final ActionListener listener = e -> ready[0]++;
        ServiceNode.ServiceRegistry.addReadyListener(listener);
        // Adding the listener alone must not fire it.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, ready[0]);
        Main.close();
        // Closing unregisters every service; ready fires once, after the last one goes.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, ready[0]);
        assertTrue(ServiceNode.ServiceRegistry.getRegisteredNames().isEmpty());
    }
}
