package com.nordedex.geneious.publicapi.implementations.sequence;

/**
 * Gives code outside this package access to what {@link DefaultSequenceDocument} keeps to its package.
 */
public final class DefaultSequenceDocumentAccessor {

    private DefaultSequenceDocumentAccessor() {
    }

    /**
     * @param document the sequence to copy
     * @return a plain nucleotide or amino acid sequence copy, made without writing the document to XML and reading it back
     */
    public static DefaultSequenceDocument createCopyWithoutXmlCloning(DefaultSequenceDocument document) {
        // The result is a plain nucleotide or amino acid sequence, even when the document is a
        // subclass such as OligoSequenceDocument.
        return document.copyWithoutXmlCloning();
    }
}
