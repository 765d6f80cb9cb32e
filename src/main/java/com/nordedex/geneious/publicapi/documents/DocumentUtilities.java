package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentUtilitiesInterface;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates, duplicates and finds documents. The work is done by the {@link DocumentUtilitiesInterface} installed at
 * start-up ({@code DocumentUtilitiesImplementation.setImplementation()}).
 */
public final class DocumentUtilities {

    /**
     * Volatile, so the implementation installed at start-up is seen by all threads.
     */
    private static volatile DocumentUtilitiesInterface implementation;

    private DocumentUtilities() {
    }

    /**
     * Installs the implementation; called once at start-up.
     */
    public static void setImplementation(DocumentUtilitiesInterface documentUtilities) {
        implementation = documentUtilities;
    }

    private static DocumentUtilitiesInterface getImplementation() {
        // Read once, so the check and the call use the same implementation.
        DocumentUtilitiesInterface current = implementation;
        if (current == null) {
            throw new IllegalStateException("DocumentUtilities has no implementation: DocumentUtilitiesImplementation.setImplementation() has not been called");
        }
        return current;
    }

    /**
     * @return a new document (with a new URN, not yet in any database) holding the PluginDocument
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument) {
        return getImplementation().createAnnotatedPluginDocument(pluginDocument);
    }

    /**
     * @param linkDuplicateWithOld true to keep the original's links to the operation records it came from and
     *                             was used by
     * @return a copy of the document with a new URN, not yet in any database
     */
    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean linkDuplicateWithOld) {
        return getImplementation().duplicateDocument(document, linkDuplicateWithOld);
    }

    /**
     * @return the document with the URN, from those in memory or in the databases, or null if there is none
     */
    public static AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return getImplementation().getDocumentByURN(urn);
    }

    /**
     * @param urns the URNs of the documents wanted
     * @param throwIfAnyMissing true to throw if a document can't be found
     * @return the documents in the order of the URNs, with null for each one that can't be found
     * @throws DocumentOperationException if throwIfAnyMissing and a document can't be found
     */
    public static List<AnnotatedPluginDocument> getDocumentsByURN(List<URN> urns, boolean throwIfAnyMissing) throws DocumentOperationException {
        DocumentUtilitiesInterface utilities = getImplementation();
        // Each URN is looked up separately, duplicates included, so the result has exactly one
        // slot per URN.
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(urns.size());
        for (URN urn : urns) {
            AnnotatedPluginDocument document = utilities.getDocumentByURN(urn);
            // Stops at the first missing document, and what was already found is discarded.
            if (document == null && throwIfAnyMissing) {
                throw new DocumentOperationException("Can't find the document " + urn);
            }
            documents.add(document);
        }
        return documents;
    }

    /**
     * @return the document that holds the given PluginDocument when it was loaded by the document, else null
     */
    public static AnnotatedPluginDocument getAnnotatedPluginDocumentThatContains(PluginDocument pluginDocument) {
        // a PluginDocument loaded by its AnnotatedPluginDocument is an instance of a generated subclass whose
        // getAnnotatedPluginDocument() returns the AnnotatedPluginDocument
        try {
            // getMethod finds only public methods, inherited ones included. A document of a class
            // without one is not held by any AnnotatedPluginDocument here.
            Method method = pluginDocument.getClass().getMethod("getAnnotatedPluginDocument");
            Object holder = method.invoke(pluginDocument);
            // A method that returns null or some other type also yields null.
            return holder instanceof AnnotatedPluginDocument ? (AnnotatedPluginDocument) holder : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception, not the reflection wrapper around it.
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Shows the documents in the main window.
     */
    public static void selectDocuments(List<URN> urns) {
        getImplementation().goToDocuments(urns);
    }
}
