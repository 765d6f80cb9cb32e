package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Icons that the program draws itself, rather than loading them from images.
 */
public enum StandardIcons {
    /**
     * An alias: a document that stands for another.
     */
    alias;

    private final Icons icons = new Icons(new PaintedIcon(16), new PaintedIcon(32));

    /**
     * @return the icon in the sizes the program shows
     */
    public Icons getIcons() {
        return icons;
    }

    private static class PaintedIcon implements Icon {
        private final int size;

        PaintedIcon(int size) {
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            IconUtilities.paintAliasArrow((Graphics2D) g, x, y, size);
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
