package com.nordedex.plugins.parentdescendantviewer.viewers.options;

/**
 * What a parent or descendant viewer shows.
 */
public class DisplayOptions {

    /**
     * Both fields are final, so an options object never changes once made.
     */
    private final boolean activeLinksOnly;
    private final boolean allGenerations;

    /**
     * @param activeLinksOnly only documents still actively linked, whose changes propagate
     * @param allGenerations  parents of parents (descendants of descendants), not only the nearest generation
     */
    public DisplayOptions(boolean activeLinksOnly, boolean allGenerations) {
        this.activeLinksOnly = activeLinksOnly;
        this.allGenerations = allGenerations;
    }

    public boolean isActiveLinksOnly() {
        return activeLinksOnly;
    }

    public boolean isAllGenerations() {
        return allGenerations;
    }
}
