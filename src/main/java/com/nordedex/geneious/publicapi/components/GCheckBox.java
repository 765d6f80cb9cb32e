package com.nordedex.geneious.publicapi.components;

import javax.swing.JCheckBox;

/**
 * The product's check box: a transparent {@link JCheckBox}, so it sits on any dialog background.
 */
public class GCheckBox extends JCheckBox {

    public GCheckBox(String text) {
        super(text);
        // Transparent, so the parent's background shows through behind the box and its label.
        setOpaque(false);
    }
}
