package com.nordedex.geneious.publicapi.components;

import javax.swing.JPanel;

/**
 * The product's panel: a {@link JPanel} that is transparent, so it takes on the background of the
 * dialog or window it is placed in.
 */
public class GPanel extends JPanel {

    public GPanel() {
        // Not opaque, so the panel paints no background of its own and the container's shows
        // through.
        setOpaque(false);
    }
}
