/*
 * Stand-in for the JAM library's AbstractFrame (org.virion.jam), which no registry serves: a plain JFrame.
 */
package org.virion.jam.framework;

import javax.swing.JFrame;

/**
 * The base class of the program's windows.
 */
public abstract class AbstractFrame extends JFrame {

    protected AbstractFrame(String title) {
        super(title);
    }
}
