/*
 * Mirrors a database's folder hierarchy as a tree of service nodes. The constructor walks the
 * folder's child services recursively and wraps only the writable ones; refresh later brings the
 * children back in step with the folder's current child services. Structural changes are announced
 * first to the node's tree listeners and then to ServiceRegistry, and status changes first to the
 * plain listeners and then to the registry. The stored status is combined with the folder's own
 * shutdown state, so a folder that is shutting down reads as stopped whatever the field holds.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIManager;

/**
 * The service node of a folder of a {@link WritableDatabaseService} (the root of a database is a folder too). Its
 * children are the nodes of the folder's child folders; each node registers its unique ID with the
 * {@link ServiceNode.ServiceRegistry} while it is in the tree.
 */
public class DatabaseServiceNode implements ServiceNode {
    private final WritableDatabaseService folder;
    /**
     * Copy-on-write, so each loop over children or listeners works on a snapshot and is not
     * disturbed when a listener callback adds or removes entries.
     */
    private final List<ServiceNode> children = new CopyOnWriteArrayList<ServiceNode>();
    private final List<ServiceListener> listeners = new CopyOnWriteArrayList<ServiceListener>();
    /**
     * Tree listeners hear of children added and removed, while the plain listeners hear only of
     * status changes; removeListener drops a listener from both lists.
     */
    private final List<ServiceListener> treeListeners = new CopyOnWriteArrayList<ServiceListener>();
    private ServiceNode parent;
    /**
     * Starts as RUNNING, so calling start() on a new node fires no event.
     */
    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.RUNNING;

    /**
     * Creates the node of a folder and of its child folders, and registers them.
     */
    public DatabaseServiceNode(WritableDatabaseService folder) {
        this.folder = folder;
        // The ID is registered before the children are built, so a parent's ID is registered ahead
        // of every one of its descendants'.
        ServiceRegistry.registerName(getUniqueId(), true);
        for (GeneiousService child : folder.getChildServices()) {
            // Child services that are not writable database services get no node, here or in
            // refresh.
            if (child instanceof WritableDatabaseService) {
                addChild(new DatabaseServiceNode((WritableDatabaseService) child));
            }
        }
    }

    public GeneiousService getService() {
        return folder;
    }

    public void start() {
        setStatus(GeneiousService.ServiceStatus.RUNNING);
    }

    public boolean isRunning() {
        // Both must hold: a node left RUNNING still reports not running once its folder has begun
        // shutting down.
        return status == GeneiousService.ServiceStatus.RUNNING && !folder.hasShutdownOrStartedShuttingDown();
    }

    public void stop() {
        setStatus(GeneiousService.ServiceStatus.STOPPED);
    }

    private void setStatus(GeneiousService.ServiceStatus newStatus) {
        final GeneiousService.ServiceStatus oldStatus = status;
        status = newStatus;
        // Setting the same status again notifies no one, for example stop() on a node that is
        // already stopped.
        if (oldStatus != newStatus) {
            for (ServiceListener listener : listeners) {
                listener.serviceStatusChanged(this, oldStatus, newStatus);
            }
            ServiceRegistry.fireStatusChanged(this, oldStatus, newStatus);
        }
    }

    public String getName() {
        return folder.getName();
    }

    public String getDescription() {
        return folder.getDescription();
    }

    /**
     * @param includeRoot   whether the name of the database root starts the name
     * @param useSeparators whether the folder names are joined by " / " rather than "/"
     * @return the names of the folders from the root down to this one
     */
    public String getFullName(boolean includeRoot, boolean useSeparators) {
        final String path = folder.getFullPath();
        // For a node with a parent and includeRoot false, the first segment is cut:
        // "Local/Projects/Run1" becomes "Projects/Run1", or "Projects / Run1" with separators. A
        // path without '/' gives indexOf -1 and so stays whole, as does every parentless node's
        // path.
        final String name = includeRoot || parent == null ? path : path.substring(path.indexOf('/') + 1);
        return useSeparators ? name.replace("/", " / ") : name;
    }

    public String getHelpText() {
        return folder.getDescription();
    }

    public boolean isAvailable() {
        return isRunning();
    }

    public GeneiousService.ServiceStatus getStatus() {
        // Reports the stored status except while the folder is shutting down, when it is always
        // STOPPED.
        return folder.hasShutdownOrStartedShuttingDown() ? GeneiousService.ServiceStatus.STOPPED : status;
    }

    public void addChild(ServiceNode child) {
        // The parent link is set before any listener is told, so listeners already see the child
        // attached to this node.
        child.setParent(this);
        children.add(child);
        for (ServiceListener listener : treeListeners) {
            listener.serviceChildAdded(this, child);
        }
        ServiceRegistry.fireServiceAdded(this, child);
    }

    public List<ServiceNode> getChildren() {
        // A copy, so callers may change the returned list without touching the tree.
        return new ArrayList<ServiceNode>(children);
    }

    public List<ServiceNode> getChildrenAndListen(ServiceListener listener) {
        addTreeListener(listener);
        return getChildren();
    }

    public ServiceNode getParent() {
        return parent;
    }

    public void removeChild(ServiceNode child) {
        // Only a child that was actually held is unregistered and announced; removing an unknown
        // or already removed node does nothing.
        if (children.remove(child)) {
            ServiceRegistry.unregisterService(child);
            for (ServiceListener listener : treeListeners) {
                listener.serviceChildRemoved(this, child);
            }
            ServiceRegistry.fireServiceRemoved(this, child);
        }
    }

    public void setParent(ServiceNode parent) {
        this.parent = parent;
    }

    /**
     * Brings the child nodes in step with the folder's child folders, here and below.
     */
    public void refresh() {
        final List<GeneiousService> childFolders = folder.getChildServices();
        // Removals run over a copy of the children, then the remaining child folders are matched:
        // an existing node is refreshed recursively, and a new writable folder gets a new node
        // that builds its own subtree.
        for (ServiceNode child : getChildren()) {
            if (!childFolders.contains(child.getService())) {
                removeChild(child);
            }
        }
        for (GeneiousService childFolder : childFolders) {
            final ServiceNode child = findChild(childFolder);
            if (child != null) {
                child.refresh();
            } else if (childFolder instanceof WritableDatabaseService) {
                addChild(new DatabaseServiceNode((WritableDatabaseService) childFolder));
            }
        }
    }

    private ServiceNode findChild(GeneiousService service) {
        for (ServiceNode child : children) {
            // Children are matched by identity of their service, not by equals.
            if (child.getService() == service) {
                return child;
            }
        }
        return null;
    }

    public void shutdown() {
        // Child nodes are shut down before this node is stopped, so their status events come
        // first.
        for (ServiceNode child : getChildren()) {
            child.shutdown();
        }
        stop();
    }

    public void addListener(ServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServiceListener listener) {
        listeners.remove(listener);
        treeListeners.remove(listener);
    }

    public void addTreeListener(ServiceListener listener) {
        treeListeners.add(listener);
    }

    public Icons getIcons() {
        // A node without a parent shows the look and feel's hard-drive icon, any other the closed
        // tree-folder icon.
        return new Icons(UIManager.getIcon(parent == null ? "FileView.hardDriveIcon" : "Tree.closedIcon"), null);
    }

    public ServicePanel createServicePanel(ServicePanelContext context, ServiceSelectionController controller) {
        return createServicePanel(false, context, controller);
    }

    /**
     * @param includeSubfolders whether the panel lists the documents of the child folders too
     */
    public ServicePanel createServicePanel(boolean includeSubfolders, ServicePanelContext context, ServiceSelectionController controller) {
        return new FolderPanel(folder, includeSubfolders, controller);
    }

    public String getUniqueId() {
        return folder.getUniqueID();
    }

    public boolean isVisible() {
        return !folder.isHidden();
    }

    public boolean checkAvailable(boolean showErrors) {
        final boolean available = isAvailable();
        // The warning is logged only when the caller asks for errors; the result is the same
        // either way.
        if (!available && showErrors) {
            Logs.warning(getName() + " is not available");
        }
        return available;
    }

    public boolean isWritable() {
        return !folder.isReadOnly();
    }

    public String getToolTip() {
        return getFullName(true, true);
    }

    public ServiceNode findNode(GeneiousService service) {
        // Depth-first search by identity: this node first, then each child's subtree in list
        // order, the first match winning.
        if (folder == service) {
            return this;
        }
        for (ServiceNode child : children) {
            final ServiceNode found = child.findNode(service);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return null: a folder is selected in the folder tree, it has no action of its own
     */
    public GeneiousAction getAction() {
        return null;
    }

    public Color getColor() {
        try {
            // A failure to read the colour is logged and yields null instead of being thrown.
            return folder.getColor(true);
        } catch (DatabaseServiceException e) {
            Logs.warning("Could not read the colour of " + getUniqueId() + ": " + e.getMessage());
            return null;
        }
    }

    public int compareTo(ServiceNode other) {
        // Orders nodes by name ignoring case, so two folders whose names differ only in case
        // compare as equal.
        return getName().compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        return getName();
    }
}
