package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextPane;

/**
 * The product's text pane, used to show styled or HTML text in dialogs and panels.
 * HTML content is rendered with the pane's own font unless the content sets one.
 */
public class GTextPane extends JTextPane {

    public GTextPane() {
        // HTML content then uses the pane's own font and foreground colour wherever the markup
        // sets none.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }
}
