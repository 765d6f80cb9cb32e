/*
 * Declares the document operations an implementation supplies: registering a document under its
 * URN and looking it up by URN, wrapping a PluginDocument into an AnnotatedPluginDocument, adding
 * a list of generated documents with a flag for showing them in the document tree panel and a
 * target folder list, duplicating a document, optionally linked to the original, and navigating to
 * documents given their URNs.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.util.List;

/**
 * Access to document utilities such as adding, looking up, creating and duplicating documents.
 */
public interface DocumentUtilitiesInterface extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
    void addDocumentByURN(AnnotatedPluginDocument document);

    AnnotatedPluginDocument getDocumentByURN(URN urn);

    AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument);

    void addGeneratedDocuments(List<AnnotatedPluginDocument> pluginDocuments, boolean displayInDocumentTreePanel, List<AnnotatedPluginDocument> documentFolder);

    AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument oldDoc, boolean linkDupsWithOld);

    boolean goToDocuments(List<URN> urns);
}
