package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icons that the program makes itself, rather than loading them from images.
 */
public enum StandardIcons {
    /**
     * An alias: a document that stands for another.
     */
    alias;

    /**
     * Both images are blank, fully transparent ARGB images of 16 and 32 pixels; every caller
     * shares this one pair.
     */
    private final Icons icons = new Icons(new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)),
            new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)));

    /**
     * @return the icon in the sizes the program shows: a blank placeholder
     */
    public Icons getIcons() {
        return icons;
    }
}
