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

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Icon;

/**
 * The kinds of document the program knows, each with its name and icon, and the kind of a given document.
 */
public final class DocumentTypes {

    /** The hidden field naming the plugin document class whose type a document is shown as, instead of its own. */
    private static final String OVERRIDE_DOCUMENT_TYPE_KEY = "overrideDocumentType";

    /** The known types, the more specific before the more general. */
    private static final List<DocumentType> TYPES = List.of(
            DocumentType.ALIAS_DOCUMENT_TYPE,
            new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class, letterIcons("C", new Color(0x2E8B57))),
            new DocumentType("Nucleotide Sequence", NucleotideSequenceDocument.class, letterIcons("N", new Color(0x3A7BD5))),
            new DocumentType("Protein Sequence", AminoAcidSequenceDocument.class, letterIcons("P", new Color(0xC0504D))),
            new DocumentType("Alignments", SequenceAlignmentListDocument.class, letterIcons("As", new Color(0x8064A2))),
            new DocumentType("Alignment", SequenceAlignmentDocument.class, letterIcons("A", new Color(0x8064A2))),
            new DocumentType("Sequence List", SequenceListDocument.class, letterIcons("L", new Color(0x4BACC6))),
            new DocumentType("Tree", DefaultTreeDocument.class, letterIcons("T", new Color(0x9BBB59))),
            new DocumentType("Journal Article", JournalArticleImpl.class, letterIcons("J", new Color(0xF79646))),
            new DocumentType("Operation Record", OperationRecordDocument.class, letterIcons("O", new Color(0x7F7F7F))));

    /** The type of documents of no known kind. */
    private static final DocumentType GENERAL_TYPE = new DocumentType("Document", PluginDocument.class, letterIcons("D", new Color(0x595959)));

    private DocumentTypes() {
    }

    /**
     * @param documentClass a plugin document class
     * @return the most specific known type the class belongs to
     */
    public static DocumentType getDocumentType(Class<? extends PluginDocument> documentClass) {
        for (DocumentType type : TYPES) {
            if (type.documentClass.isAssignableFrom(documentClass)) {
                return type;
            }
        }
        return GENERAL_TYPE;
    }

    /**
     * @param document a document
     * @return the type of its plugin document, or of the class it is to be shown as (e.g. a chromatogram
     * without traces is shown as a nucleotide sequence)
     */
    public static DocumentType getDocumentType(AnnotatedPluginDocument document) {
        Object overrideClassName = document.getFieldValue(OVERRIDE_DOCUMENT_TYPE_KEY);
        if (overrideClassName instanceof String) {
            try {
                return getDocumentType(DocumentSerializer.getPluginDocumentClass((String) overrideClassName));
            } catch (ClassNotFoundException e) {
                // show it as its own class
            }
        }
        return getDocumentType(document.getDocumentClass());
    }

    private static Icons letterIcons(String letters, Color color) {
        return new Icons(new LetterIcon(letters, color, 16), new LetterIcon(letters, color, 32));
    }

    /**
     * A rounded square of a colour with a few white letters on it.
     */
    private static final class LetterIcon implements Icon {
        private final String letters;
        private final Color color;
        private final int size;

        private LetterIcon(String letters, Color color, int size) {
            this.letters = letters;
            this.color = color;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fillRoundRect(x + 1, y + 1, size - 2, size - 2, size / 4, size / 4);
                g2.setColor(Color.WHITE);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 5 / (8 + 2 * letters.length())));
                FontMetrics metrics = g2.getFontMetrics();
                g2.drawString(letters, x + (size - metrics.stringWidth(letters)) / 2,
                        y + (size - metrics.getHeight()) / 2 + metrics.getAscent());
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
