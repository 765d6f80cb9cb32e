/*
 * Describes a kind of document shown to the user by pairing a display name, a plugin document
 * class and its icons. It also offers static tests that sort documents into sequences, sequence
 * lists and alignments. The tests on a PluginDocument check the object itself with instanceof,
 * while those on an AnnotatedPluginDocument check the class that document reports, so both forms
 * count subclasses of the tested type.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

/**
 * A kind of document that the user sees: its name, the class of its plugin documents and its icon.
 */
public final class DocumentType {
    /**
     * The field whose value for a document is the {@link #humanReadableName} of its type.
     */
    public static final DocumentField DOCUMENT_TYPE_FIELD = DocumentField.createStringField("Type", "The type of the document", "documentType", true, false);

    /**
     * Documents that stand for another document.
     */
    public static final DocumentType ALIAS_DOCUMENT_TYPE = new DocumentType("Alias", AliasDocument.class, StandardIcons.alias.getIcons());

    /**
     * toString returns this name, so a type turned into text (e.g. in a list) shows as it.
     */
    public final String humanReadableName;
    public final Class<? extends PluginDocument> documentClass;
    public final Icons documentIcon;

    public DocumentType(String humanReadableName, Class<? extends PluginDocument> documentClass, Icons documentIcon) {
        this.humanReadableName = humanReadableName;
        this.documentClass = documentClass;
        this.documentIcon = documentIcon;
    }

    /**
     * instanceof gives false for null, so a null document is never a sequence here.
     */
    public static boolean isSequence(PluginDocument document) {
        return document instanceof SequenceDocument;
    }

    /**
     * Checks the class the document reports rather than a loaded object; isAssignableFrom is true
     * for the tested type itself and for any subclass or implementation.
     */
    public static boolean isSequence(AnnotatedPluginDocument document) {
        return SequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isSequenceList(PluginDocument document) {
        return document instanceof SequenceListDocument;
    }

    public static boolean isSequenceList(AnnotatedPluginDocument document) {
        return SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isAlignment(PluginDocument document) {
        return document instanceof SequenceAlignmentDocument;
    }

    @Override
    public String toString() {
        return humanReadableName;
    }
}
