package com.nordedex.geneious.publicapi.implementations;

/**
 * The class older versions stored alignments under; documents of it load as ordinary alignments.
 */
public class AlignmentDocumentContainingSequences extends DefaultAlignmentDocument {
}
