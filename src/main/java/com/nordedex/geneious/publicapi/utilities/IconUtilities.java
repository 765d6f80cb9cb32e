package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons derived from other icons.
 */
public final class IconUtilities {

    private IconUtilities() {
    }

    /**
     * @return the icons for an alias of a document with these icons: the alias arrow is a blank placeholder, so
     * these icons themselves
     */
    public static Icons getAliasOverlayIconForIcon(Icons icons) {
        return icons;
    }

    /**
     * Greys the icons out as Swing greys out a disabled icon ({@link GrayFilter#createDisabledImage}); the
     * brightness and alpha are not used.
     *
     * @return the icons in shades of grey
     */
    public static Icons createGrayedOutIcons(Icons icons, double brightness, float alpha) {
        // getIcon16 and getIcon32 are each greyed into an image of their own.
        return new Icons(createGrayedOutIcon(icons.getIcon16()), createGrayedOutIcon(icons.getIcon32()));
    }

    private static Icon createGrayedOutIcon(Icon icon) {
        // TYPE_INT_ARGB keeps transparent pixels transparent in the grey copy. An icon with zero
        // width or height makes this constructor throw.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // No component is given, so the icon paints without one.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(GrayFilter.createDisabledImage(image));
    }
}
