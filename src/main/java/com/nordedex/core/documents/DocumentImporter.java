package com.nordedex.core.documents;

/**
 * Allows documents to be imported
 */
public interface DocumentImporter {
    /**
     * Imports the documents in selection; duplicateNamePolicy chooses how name collisions are
     * handled.
     */
    public void importDocuments(final DocumentListSelection selection, final DuplicateNamePolicy duplicateNamePolicy);

    /**
     * Defines the ways in which duplicate name resolution may take place
     */
    public static enum DuplicateNamePolicy {
        /**
         * perform no action on name collisions
         */
        noAction(),
        /**
         * when adding a document, ensure that its name is unique
         */
        giveUniqueName(),
        /**
         * prompt the user and replace
         */
        promptAndReplace()
    }

    public String getUniqueIdentifier();
}
