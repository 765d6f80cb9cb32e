/*
 * Callback contract for changes in the service tree: status transitions, child services added or
 * removed, moves and removals, each reported with the ServiceNode involved.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Used for listening to changes to services.
 */
public interface ServiceListener {

    void serviceStatusChanged(ServiceNode serviceNode, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    void serviceChildAdded(ServiceNode parent, ServiceNode child);

    void serviceChildRemoved(ServiceNode parent, ServiceNode child);

    void serviceMoved(ServiceNode parent, ServiceNode child);

    void serviceRemoved(ServiceNode child);

    /**
     * Empty implementations of every callback, so a subclass overrides only the events it cares
     * about.
     */
    public static abstract class ServiceListenerAdapter implements ServiceListener {

        public void serviceStatusChanged(ServiceNode serviceNode, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        }


        public void serviceChildAdded(ServiceNode parent, ServiceNode child) {
        }


        public void serviceChildRemoved(ServiceNode parent, ServiceNode child) {
        }


        public void serviceMoved(ServiceNode parent, ServiceNode child) {
        }


        public void serviceRemoved(ServiceNode child) {
        }
    }
}
