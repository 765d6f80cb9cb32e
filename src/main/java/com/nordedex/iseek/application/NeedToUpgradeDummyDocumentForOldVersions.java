package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * The document written into an export file for versions older than the one that wrote it: readable by
 * every version since 6.0, it tells the user of an older version to upgrade to open the file fully.
 */
public class NeedToUpgradeDummyDocumentForOldVersions extends AbstractPluginDocument implements XMLSerializable.OldVersionCompatible {

    /**
     * Every instance has the same name and texts. Nothing in it depends on the file it was written
     * into.
     */
    @Override
    public String getName() {
        return "Upgrade needed";
    }

    @Override
    public String getDescription() {
        return "This file was written by a newer version of " + Geneious.getName() + "; upgrade to open all its documents";
    }

    @Override
    public String toHTML() {
        // Over the description, this adds the step to take: upgrade, then import the file again.
        return "<html><b>This file was written by a newer version of " + Geneious.getName() + ".</b><br><br>" +
                "Some of its documents can't be opened by the version you are using. Please upgrade to the latest version " +
                "and import the file again.</html>";
    }
}
