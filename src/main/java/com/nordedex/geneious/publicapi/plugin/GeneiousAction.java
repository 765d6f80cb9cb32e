package com.nordedex.geneious.publicapi.plugin;

import javax.swing.AbstractAction;

/**
 * A Swing action of the program.
 */
public abstract class GeneiousAction extends AbstractAction {
}
