package com.nordedex.geneious.publicapi.plugin;

import javax.swing.Icon;

/**
 * The icons of one thing (a document type, a service, ...) in the sizes the program shows: 16 and 32 pixels.
 */
public final class Icons {
    private final Icon icon16;
    private final Icon icon32;

    /**
     * @param icon16 the 16 pixel icon
     * @param icon32 the 32 pixel icon; the 16 pixel one is used when null
     */
    public Icons(Icon icon16, Icon icon32) {
        this.icon16 = icon16;
        // A null 32 pixel icon falls back to the 16 pixel one, so getIcon32 returns null only when
        // both icons are null.
        this.icon32 = icon32 != null ? icon32 : icon16;
    }

    public Icon getIcon16() {
        return icon16;
    }

    public Icon getIcon32() {
        return icon32;
    }
}
