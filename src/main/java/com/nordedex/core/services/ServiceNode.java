/*
 * Defines a tree of service nodes and a static registry that tracks their unique ids and
 * broadcasts tree events. Nodes register their id through registerName, and unregisterService
 * walks a subtree depth-first, removing each id with children before their parent. Ready listeners
 * fire on a later invocation once setInitialized(true) has been called and the set of registered
 * names is empty, whichever of the two happens last. Service listeners receive child-added,
 * child-removed and status-changed events through the fire methods, each of which iterates a
 * snapshot of the listener list. All registry state is static and shared by every node.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public interface ServiceNode extends Comparable<ServiceNode> {
   public static class ServiceRegistry {
      /**
       * Ready listeners, guarded by the class lock that the synchronized static methods hold,
       * unlike serviceListeners, which uses its own monitor.
       */
      private static List<ActionListener> actionListeners = new ArrayList();
      /**
       * Service event listeners, guarded by synchronizing on the list itself, so adding and firing
       * do not contend with the class lock.
       */
      private static final List<ServiceListener> serviceListeners = new ArrayList();

      public static void addServiceListener(ServiceListener serviceListener) {
         synchronized(serviceListeners) {
            serviceListeners.add(serviceListener);
         }
      }

      public static void removeServiceListener(ServiceListener serviceListener) {
         synchronized(serviceListeners) {
            serviceListeners.remove(serviceListener);
         }
      }

      /**
       * Ids of currently registered services, kept in insertion order so getRegisteredNames
       * returns them in registration order.
       */
      private static Set<String> registeredNames = new LinkedHashSet();

      public static synchronized Set<String> getRegisteredNames() {
         // Returns a copy, so callers can iterate without holding the class lock and cannot change
         // the registry.
         return new LinkedHashSet(registeredNames);
      }

      public static synchronized void registerName(String name, boolean register) {
         if (register) {
            // A duplicate id fails with a RuntimeException and leaves the set unchanged.
            if (!registeredNames.add(name)) {
               throw new RuntimeException("You cannot have two services of the same name. Service name=\"" + name + '"');
            }
         } else if (!registeredNames.remove(name)) {
            // Removing an id that is not registered does nothing and does not trigger a ready
            // check.
            return;
         }

         // After a successful add the set is non-empty, so only a removal that empties the set can
         // fire the ready listeners here.
         fireReadyIfInitialized();
      }

      public static synchronized void unregisterService(ServiceNode node) {
         // Recurses into the children first, so the node's own id is removed last.
         Iterator iterator = node.getChildren().iterator();

         while(iterator.hasNext()) {
            ServiceNode child = (ServiceNode)iterator.next();
            unregisterService(child);
         }

         registerName(node.getUniqueId(), false);
      }

      // Notifies the ready listeners once initialization is complete and no names remain registered.
      private static synchronized void fireReadyIfInitialized() {
         if (initialized) {
            if (registeredNames.isEmpty()) {
               // Copies the listeners under the lock, so the deferred run iterates a stable list
               // even if listeners are added or removed in the meantime.
               final ArrayList listeners = new ArrayList(actionListeners);
               Utils.invokeLater(new Runnable() {
                  public void run() {
                     Iterator iterator = listeners.iterator();

                     while(iterator.hasNext()) {
                        ActionListener listener = (ActionListener)iterator.next();
                        // Listeners receive a null event, so they cannot rely on the event
                        // argument.
                        listener.actionPerformed(null);
                     }

                  }
               });
            }

         }
      }

      /**
       * Public and volatile so it can be read without the lock; writes go through setInitialized
       * so that the ready check runs.
       */
      public static volatile boolean initialized = false;

      public static synchronized void setInitialized(boolean isInitialized) {
         initialized = isInitialized;
         Logs.fine("initialization completion: " + isInitialized);
         // Setting the flag to false never fires, because fireReadyIfInitialized checks the flag
         // first.
         fireReadyIfInitialized();
      }

      public static synchronized void addReadyListener(final ActionListener listener) {
         actionListeners.add(listener);
         // A listener added after the registry is already ready is notified on its own on a later
         // invocation, and it stays registered for later ready events.
         if (initialized) {
            if (registeredNames.isEmpty()) {
               Utils.invokeLater(new Runnable() {
                  public void run() {
                     listener.actionPerformed(null);
                  }
               });
            }
         }
      }

      public static synchronized void removeReadyListener(ActionListener listener) {
         actionListeners.remove(listener);
      }

      public static void fireServiceAdded(ServiceNode parent, ServiceNode child) {
         // Each fire method iterates a snapshot, so a listener can add or remove listeners during
         // dispatch without a ConcurrentModificationException; the listeners run on the calling
         // thread.
         Iterator iterator = copyListeners().iterator();

         while(iterator.hasNext()) {
            ServiceListener serviceListener = (ServiceListener)iterator.next();
            serviceListener.serviceChildAdded(parent, child);
         }

      }

      public static void fireServiceRemoved(ServiceNode parent, ServiceNode child) {
         Iterator iterator = copyListeners().iterator();

         while(iterator.hasNext()) {
            ServiceListener serviceListener = (ServiceListener)iterator.next();
            serviceListener.serviceChildRemoved(parent, child);
         }

      }

      public static void fireStatusChanged(ServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
         Iterator iterator = copyListeners().iterator();

         while(iterator.hasNext()) {
            ServiceListener serviceListener = (ServiceListener)iterator.next();
            serviceListener.serviceStatusChanged(node, oldStatus, newStatus);
         }

      }

      private static List<ServiceListener> copyListeners() {
         Utils.checkThread();
         synchronized(serviceListeners) {
            return new ArrayList(serviceListeners);
         }
      }

      /**
       * Collects the subtree in pre-order: for root A with children B (which has child C) and D,
       * includeNode true gives [A, B, C, D] and false gives [B, C, D].
       */
      public static List<ServiceNode> getServiceTree(ServiceNode node, boolean includeNode) {
         List list = new ArrayList();
         if (includeNode) {
            list.add(node);
         }

         collectChildren(list, node);
         return list;
      }

      private static void collectChildren(List<ServiceNode> list, ServiceNode node) {
         Iterator iterator = node.getChildren().iterator();

         while(iterator.hasNext()) {
            ServiceNode child = (ServiceNode)iterator.next();
            // Each child is appended before its own children are visited, which produces the
            // pre-order.
            list.add(child);
            collectChildren(list, child);
         }

      }
   }

   GeneiousService getService();

   void start();

   boolean isRunning();

   void stop();

   String getName();

   String getDescription();

   String getFullName(boolean includeRoot, boolean useSeparators);

   String getHelpText();

   boolean isAvailable();

   GeneiousService.ServiceStatus getStatus();

   void addChild(ServiceNode child);

   List<ServiceNode> getChildren();

   List<ServiceNode> getChildrenAndListen(ServiceListener listener);

   ServiceNode getParent();

   void removeChild(ServiceNode child);

   void setParent(ServiceNode parent);

   void refresh();

   void shutdown();

   void addListener(ServiceListener listener);

   void removeListener(ServiceListener listener);

   void addTreeListener(ServiceListener listener);

   Icons getIcons();

   ServicePanel createServicePanel(ServicePanelContext context, ServiceSelectionController controller);

   ServicePanel createServicePanel(boolean includeSubfolders, ServicePanelContext context, ServiceSelectionController controller);

   String getUniqueId();

   boolean isVisible();

   boolean checkAvailable(boolean showErrors);

   boolean isWritable();

   String getToolTip();

   ServiceNode findNode(GeneiousService service);

   GeneiousAction getAction();

   Color getColor();

   default boolean isInDeletedItems() {
      // Only a writable database service can report deleted items; any other service, or a null
      // service, yields false.
      if (getService() instanceof WritableDatabaseService service) {
         return service.isDeletedItemsRootOrChildFolder();
      }
      return false;
   }
}
