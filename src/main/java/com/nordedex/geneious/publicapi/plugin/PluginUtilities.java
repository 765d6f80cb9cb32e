package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ImportConfiguration;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.ProgressListener;

/**
 * What plugins offer and share: the document operations and file exporters found on the class path (through
 * {@link ServiceLoader}), export in the program's own format, and the roots of the writable databases with
 * listeners told when one is added or removed.
 */
public final class PluginUtilities {
    /**
     * Copy-on-write lists let the getter and the listener loops work on a snapshot, so a listener
     * may add or remove roots or listeners while it is being told.
     */
    private static final CopyOnWriteArrayList<WritableDatabaseService> writableDatabaseServiceRoots = new CopyOnWriteArrayList<WritableDatabaseService>();
    private static final List<WritableDatabaseServicesListener> rootListeners = new CopyOnWriteArrayList<WritableDatabaseServicesListener>();

    private PluginUtilities() {
    }

    /**
     * Told when a writable database root is added or removed.
     */
    public interface WritableDatabaseServicesListener {

        void serviceAdded(WritableDatabaseService service);

        void serviceRemoved(WritableDatabaseService service);
    }

    /**
     * @return the operation whose {@link DocumentOperation#getUniqueId()} is {@code id}, or null if no plugin offers one
     */
    public static DocumentOperation getDocumentOperation(String id) {
        // ServiceLoader makes new instances on each call, so the operation returned is not shared
        // with other callers.
        for (DocumentOperation operation : ServiceLoader.load(DocumentOperation.class)) {
            if (operation.getUniqueId().equals(id)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * @param id the class name of the exporter
     * @return the exporter of that class, or null if no plugin offers one
     */
    public static DocumentFileExporter getDocumentFileExporter(String id) {
        for (DocumentFileExporter exporter : ServiceLoader.load(DocumentFileExporter.class)) {
            // The exporter's exact class name must match, so a subclass is not found by its
            // parent's name.
            if (exporter.getClass().getName().equals(id)) {
                return exporter;
            }
        }
        return null;
    }

    /**
     * Writes the documents, with the documents they reference and their note types, to a file in the program's own
     * format (a .geneious zip file).
     *
     * @param compress true to compress the file's entries, false to store them
     * @throws IOException if the file can't be written
     */
    public static void exportDocumentsInGeneiousFormat(File file, boolean compress, AnnotatedPluginDocument... documents) throws IOException {
        ImportConfiguration configuration = new ImportConfiguration();
        configuration.setSaveDocuments(compress);
        // No progress is reported to the caller.
        LocalDatabaseExporterImporter.exportDocuments(file, null, Arrays.asList(documents), ProgressListener.EMPTY, configuration);
    }

    /**
     * Makes a database root known (at start-up, the local database) and tells the root listeners.
     */
    public static void addWritableDatabaseServiceRoot(WritableDatabaseService root) {
        // addIfAbsent means adding a known root again tells no listener.
        if (writableDatabaseServiceRoots.addIfAbsent(root)) {
            for (WritableDatabaseServicesListener listener : rootListeners) {
                listener.serviceAdded(root);
            }
        }
    }

    /**
     * Forgets a database root (when it shuts down) and tells the root listeners.
     */
    public static void removeWritableDatabaseServiceRoot(WritableDatabaseService root) {
        // Removing a root that isn't known tells no listener.
        if (writableDatabaseServiceRoots.remove(root)) {
            for (WritableDatabaseServicesListener listener : rootListeners) {
                listener.serviceRemoved(root);
            }
        }
    }

    /**
     * @return the known writable database roots, in the order they were added
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        // A copy is returned, so changing it leaves the known roots unchanged.
        return new ArrayList<WritableDatabaseService>(writableDatabaseServiceRoots);
    }

    public static void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        // A new listener is not told about roots added before it. Adding the same listener twice
        // makes it hear each change twice.
        rootListeners.add(listener);
    }

    public static void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        rootListeners.remove(listener);
    }
}
