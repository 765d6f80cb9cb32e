package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import jebl.util.CompositeProgressListener;

/**
 * Per-document preferences: the settings a viewer keeps for the document it shows. They are kept in the per-user
 * additional XML of the document, one element per preference key.
 */
public final class DocumentPreferenceUtilities {

    private DocumentPreferenceUtilities() {
    }

    /**
     * @param documents the documents shown together
     * @return the document whose per-document preferences apply, or null if there is none: only a single document
     * shown on its own has preferences of its own
     */
    public static AnnotatedPluginDocument getPreferencesDocument(AnnotatedPluginDocument[] documents) {
        // Zero documents, or two or more shown together, give null: such views keep no
        // per-document preferences.
        return documents.length == 1 ? documents[0] : null;
    }

    /**
     * Loads the given per-document preferences of the documents' preferences document ahead of time, so that viewers
     * find them cached instead of reading them from the database on the Swing thread.
     *
     * @param keys      the preference keys to load
     * @param progress  reports progress and cancellation
     * @param documents the documents shown together
     * @throws IOException if the preferences can't be read
     */
    public static void loadPreferences(Set<String> keys, CompositeProgressListener progress, AnnotatedPluginDocument[] documents) throws IOException {
        AnnotatedPluginDocument document = getPreferencesDocument(documents);
        // Without a preferences document nothing is read and no progress is reported.
        if (document != null) {
            document.getAdditionalXml(new ArrayList<>(keys), true, progress);
        }
    }
}
