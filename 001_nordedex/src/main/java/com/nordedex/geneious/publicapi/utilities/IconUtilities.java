package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Icons derived from other icons.
 */
public final class IconUtilities {

    private IconUtilities() {
    }

    /**
     * @return the icons with the alias arrow drawn over their lower left corner, for an alias of a document with
     * these icons
     */
    public static Icons getAliasOverlayIconForIcon(Icons icons) {
        return new Icons(new AliasOverlayIcon(icons.getIcon16()), new AliasOverlayIcon(icons.getIcon32()));
    }

    /**
     * @param brightness multiplies the grey of each pixel: 1 keeps the brightness of the original
     * @param alpha      multiplies the opacity of each pixel: 0.5 makes the icon half transparent
     * @return the icons in shades of grey
     */
    public static Icons createGrayedOutIcons(Icons icons, double brightness, float alpha) {
        return new Icons(new GrayedOutIcon(icons.getIcon16(), brightness, alpha), new GrayedOutIcon(icons.getIcon32(), brightness, alpha));
    }

    /**
     * Draws the alias arrow, a bent arrow pointing up and right on a white square, in the given square.
     */
    static void paintAliasArrow(Graphics2D g, int x, int y, int size) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(x, y);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, size, size);
        g2.setColor(Color.DARK_GRAY);
        g2.drawRect(0, 0, size - 1, size - 1);
        float unit = size / 8f;
        g2.setStroke(new BasicStroke(Math.max(1f, unit), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        GeneralPath shaft = new GeneralPath();
        shaft.moveTo(2 * unit, 6 * unit);
        shaft.quadTo(2 * unit, 3 * unit, 5.5f * unit, 3 * unit);
        g2.draw(shaft);
        GeneralPath head = new GeneralPath();
        head.moveTo(4 * unit, 1.5f * unit);
        head.lineTo(6.5f * unit, 3 * unit);
        head.lineTo(4 * unit, 4.5f * unit);
        head.closePath();
        g2.fill(head);
        g2.dispose();
    }

    private static class AliasOverlayIcon implements Icon {
        private final Icon icon;

        AliasOverlayIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
            int size = Math.max(7, Math.min(getIconWidth(), getIconHeight()) / 2);
            paintAliasArrow((Graphics2D) g, x, y + getIconHeight() - size, size);
        }

        @Override
        public int getIconWidth() {
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }

    private static class GrayedOutIcon implements Icon {
        private final Icon icon;
        private final double brightness;
        private final float alpha;
        private BufferedImage image;

        GrayedOutIcon(Icon icon, double brightness, float alpha) {
            this.icon = icon;
            this.brightness = brightness;
            this.alpha = alpha;
        }

        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            if (image == null) {
                image = createImage(c);
            }
            g.drawImage(image, x, y, null);
        }

        private BufferedImage createImage(Component c) {
            BufferedImage result = new BufferedImage(Math.max(1, getIconWidth()), Math.max(1, getIconHeight()), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = result.createGraphics();
            icon.paintIcon(c, g, 0, 0);
            g.dispose();
            for (int py = 0; py < result.getHeight(); py++) {
                for (int px = 0; px < result.getWidth(); px++) {
                    int argb = result.getRGB(px, py);
                    int a = Math.round(((argb >>> 24) & 0xff) * alpha);
                    double luminance = 0.30 * ((argb >> 16) & 0xff) + 0.59 * ((argb >> 8) & 0xff) + 0.11 * (argb & 0xff);
                    int grey = (int) Math.min(255, Math.round(luminance * brightness));
                    result.setRGB(px, py, (a << 24) | (grey << 16) | (grey << 8) | grey);
                }
            }
            return result;
        }

        @Override
        public int getIconWidth() {
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
}
