package com.nordedex.geneious.publicapi.plugin;

import java.util.Collection;

/**
 * Makes {@link DocumentViewer}s, and says which stored XML its viewers read while they start, so that it can be
 * loaded beforehand off the Swing thread.
 */
public abstract class DocumentViewerFactory {

    /**
     * @param perUser true for the documents' per-user additional XML, false for their shared additional XML
     * @return the keys of the documents' additional XML the viewers read while they start
     */
    public abstract Collection<String> getKeysForAdditionalXmlNeededDuringInitialization(boolean perUser);

    /**
     * @return the keys of the per-document preferences the viewers read while they start
     */
    public abstract Collection<String> getKeysForPerDocumentPreferencesNeededDuringInitialization();
}
