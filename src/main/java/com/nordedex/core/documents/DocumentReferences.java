package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A registry that finds documents by URN without keeping them alive. The document is stored on the
 * URN object, and the map holds that URN only weakly, as both key and value.
 */
public class DocumentReferences {

    private static final WeakHashMap<URN, WeakReference<URN>> referencedDocuments =
            new WeakHashMap<URN, WeakReference<URN>>();

    /**
     * Registers an {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument} so subsequent calls to
     * {@link #findDocument(com.nordedex.geneious.publicapi.documents.URN)} will return the given document.
     * No warning is given if two documents with the same URN are registered.
     *
     * @param referenced the document to register
     */
    public static void register(AnnotatedPluginDocument referenced) {
        synchronized (referencedDocuments) {
            URN referencedUrn = referenced.getURN();
            UrnAccessor.setReferencedDocument(referencedUrn, referenced); // Store document on URN in case someone else is holding onto it

            // The value is a weak reference so it does not keep its own key alive in the
            // WeakHashMap. It lets an equal URN instance be mapped to the registered instance that
            // carries the document.
            referencedDocuments.put(referencedUrn, new WeakReference<URN>(referencedUrn));
        }
    }

    @Nullable
    public static AnnotatedPluginDocument findDocument(URN urn) {
        // First try and get it from the URN, in case the calling code has a reference to the URN
        AnnotatedPluginDocument referencedDocument = UrnAccessor.getReferencedDocument(urn);
        // This is the fast path, taken without the lock, when the caller holds the registered URN
        // instance.
        if(referencedDocument != null) {
            return referencedDocument;
        }

        // Next, try to find it in our "cache" in case the calling code had a different reference to the URN than we have in our map
        synchronized (referencedDocuments) {
            WeakReference<URN> reference = referencedDocuments.get(urn);
            if(reference != null) {
                // Get the URN associated with our reference. Now that we have a reference, we know
                // the weak value in the map won't be garbage collected
                urn = reference.get();
            }
        }
        if(urn != null) {
            referencedDocument = UrnAccessor.getReferencedDocument(urn);
        }
        return referencedDocument;
    }

    /**
     * So that we don't hold strong references anymore once the documents no longer need to be put in the register
     *
     * @param test A filter to run on URNS in the register to identify the URNs you want to remove. If it returns true
     * for a given URN, all references to it will be freed and the corresponding document will be removed from the register
     */
    public static void removeDocumentsMatching(Predicate<URN> test) {
        synchronized (referencedDocuments) {
            // Matches are collected first and removed afterwards, because removing while iterating
            // keySet would throw ConcurrentModificationException.
            List<URN> nulled = new ArrayList<URN>();
            for (URN urn : referencedDocuments.keySet()) {
                if(test.test(urn)) {
                    // The document is detached from the URN too, so anyone still holding that URN
                    // no longer keeps the document alive.
                    UrnAccessor.setReferencedDocument(urn, null);
                    nulled.add(urn);
                }
            }
            for (URN urn : nulled) {
                referencedDocuments.remove(urn);
            }
        }
    }

    public static void refreshAll() {
        List<AnnotatedPluginDocument> toRefresh = new ArrayList<AnnotatedPluginDocument>();
        synchronized (referencedDocuments) {
            for (URN key : referencedDocuments.keySet()) {
                AnnotatedPluginDocument referencedDocument = UrnAccessor.getReferencedDocument(key);
                if(referencedDocument != null) {
                    toRefresh.add(referencedDocument);
                }
            }
        }

        // Use a separate list so that we aren't holding the lock while refreshing the documents
        for (AnnotatedPluginDocument document : toRefresh) {
            ((AnnotatedDocumentImplementation)document).revalidateDocumentClass();
        }
    }

    /**
     * Only the map is cleared. Documents already stored on URN objects stay attached to them.
     */
    public static void clearAll() {
        synchronized (referencedDocuments) {
            referencedDocuments.clear();
        }
    }
}
