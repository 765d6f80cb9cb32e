package com.nordedex.geneious.publicapi.plugin;

/**
 * How a {@link DocumentOperation} is presented to the user.
 */
public final class GeneiousActionOptions {
    private final String name;

    /**
     * @param name the action's name, shown on its menu item and toolbar button
     */
    public GeneiousActionOptions(String name) {
        this.name = name;
    }

    /**
     * @return the name shown on the action's toolbar button: its name
     */
    public String getToolbarName() {
        // The toolbar shows the same name as the menu; no separate short name is kept.
        return name;
    }
}
