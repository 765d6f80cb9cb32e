package com.nordedex.geneious.publicapi.documents;

/**
 * Gives the core access to the parts of {@link URN} that are not public.
 */
public final class UrnAccessor {

    private UrnAccessor() {
    }

    /**
     * @return the document held on the URN, or null if none
     */
    public static AnnotatedPluginDocument getReferencedDocument(URN urn) {
        // The field is volatile, so a document set on one thread is seen by reads on other
        // threads.
        return urn.referencedDocument;
    }

    /**
     * Holds a document on a URN (or releases it when the document is null).
     */
    public static void setReferencedDocument(URN urn, AnnotatedPluginDocument document) {
        urn.referencedDocument = document;
    }

    /**
     * @return a new URN marking a document that was left out of an import
     */
    public static URN generateExcludedDuringImportUrn() {
        // Gives the core access to URN's package-private generator.
        return URN.generateExcludedDuringImportUrn();
    }
}
