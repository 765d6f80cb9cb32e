/*
 * Stand-in for the JAM library's SimpleListener (org.virion.jam), which no registry serves.
 * Only what this program calls.
 */
package org.virion.jam.util;

/**
 * A listener told that an object changed.
 */
public interface SimpleListener {

    public void objectChanged();
}
