/*
 * Stand-in for the JAM library's StatusProvider (org.virion.jam), which no registry serves.
 * The program only holds one and hands it out; nothing calls a member of it.
 */
package org.virion.jam.panels;

/**
 * Something that supplies status items to the GUI around it.
 */
public interface StatusProvider {

    /**
     * A plain status provider to hold when there is nothing to report yet.
     */
    public static class Helper implements StatusProvider {
    }
}
