package com.nordedex.geneious.publicapi.plugin;

import javax.swing.AbstractAction;

/**
 * A Swing action of the program, named by its {@link GeneiousActionOptions}.
 */
public abstract class GeneiousAction extends AbstractAction {

    protected GeneiousAction(GeneiousActionOptions options) {
        super(options.getName());
    }
}
