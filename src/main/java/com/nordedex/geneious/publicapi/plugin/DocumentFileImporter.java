package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Reads documents from files of a format.
 */
public abstract class DocumentFileImporter {

    /**
     * Whether an importer can read a file, judged from its name and first bytes.
     */
    public enum AutoDetectStatus {
        /** the file is of this importer's format */
        ACCEPT_FILE,
        /** the file may be of this importer's format */
        MAYBE,
        /** the file is not of this importer's format */
        REJECT_FILE
    }

    /**
     * Receives the documents an import reads, instead of them being added to a database.
     */
    public abstract static class ImportCallback {

        /**
         * @param document a document the import read
         */
        public abstract void addDocument(AnnotatedPluginDocument document);
    }
}
