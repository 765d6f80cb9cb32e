package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.JournalArticleImpl;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The kinds of document the program knows, each with its name and icon, and the kind of a given document.
 */
public final class DocumentTypes {

    /** The hidden field naming the plugin document class whose type a document is shown as, instead of its own. */
    private static final String OVERRIDE_DOCUMENT_TYPE_KEY = "overrideDocumentType";

    /** The icon of every type but the alias: a blank placeholder. */
    private static final Icons ICONS = new Icons(new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)),
            new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)));

    /** The known types, the more specific before the more general. */
    private static final List<DocumentType> TYPES = List.of(
            DocumentType.ALIAS_DOCUMENT_TYPE,
            new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class, ICONS),
            new DocumentType("Nucleotide Sequence", NucleotideSequenceDocument.class, ICONS),
            new DocumentType("Protein Sequence", AminoAcidSequenceDocument.class, ICONS),
            new DocumentType("Alignments", SequenceAlignmentListDocument.class, ICONS),
            new DocumentType("Alignment", SequenceAlignmentDocument.class, ICONS),
            new DocumentType("Sequence List", SequenceListDocument.class, ICONS),
            new DocumentType("Tree", DefaultTreeDocument.class, ICONS),
            new DocumentType("Journal Article", JournalArticleImpl.class, ICONS),
            new DocumentType("Operation Record", OperationRecordDocument.class, ICONS));

    /** The type of documents of no known kind. */
    private static final DocumentType GENERAL_TYPE = new DocumentType("Document", PluginDocument.class, ICONS);

    private DocumentTypes() {
    }

    /**
     * @param documentClass a plugin document class
     * @return the most specific known type the class belongs to
     */
    public static DocumentType getDocumentType(Class<? extends PluginDocument> documentClass) {
        for (DocumentType type : TYPES) {
            // The first match wins, so a type listed before a type it extends is the one chosen.
            // Moving a general type earlier hides the more specific ones.
            if (type.documentClass.isAssignableFrom(documentClass)) {
                return type;
            }
        }
        // Any class that matches none of the listed types is shown as a general document.
        return GENERAL_TYPE;
    }

    /**
     * @return the type of its plugin document, or of the class it is to be shown as (e.g. a chromatogram
     * without traces is shown as a nucleotide sequence)
     */
    public static DocumentType getDocumentType(AnnotatedPluginDocument document) {
        Object overrideClassName = document.getFieldValue(OVERRIDE_DOCUMENT_TYPE_KEY);
        // Only a String value is taken as a class name; a value of any other type is ignored.
        if (overrideClassName instanceof String) {
            try {
                // The named class is matched against the list like any other class, so it also
                // gets the most specific type.
                return getDocumentType(DocumentSerializer.getPluginDocumentClass((String) overrideClassName));
            } catch (ClassNotFoundException e) {
                // show it as its own class
            }
        }
        // This is reached when there is no override or when the override's class cannot be found.
        return getDocumentType(document.getDocumentClass());
    }
}
