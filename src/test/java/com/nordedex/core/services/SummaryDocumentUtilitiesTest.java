package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.Test;

import java.util.List;

import static com.nordedex.core.services.SummaryDocumentUtilities.SourceNotFoundReason.*;
import static org.junit.jupiter.api.Assertions.*;

/** A summary document remembers the database its full document was found in, and the database is found again. */
class SummaryDocumentUtilitiesTest extends StartedProgram {
    /** A summary of a document of the folder, the folder set as its source, as kept in the local database. */
    private static AnnotatedPluginDocument summaryFrom(WritableDatabaseService folder) throws Exception {
        // The full document is stored in the folder first, so the summary describes a stored
        // document.
        AnnotatedPluginDocument full = folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("gene", null, "ACGT")), ProgressListener.EMPTY);
        // The summary is made from the stored copy.
        AnnotatedDocumentImplementation summary = ((AnnotatedDocumentImplementation) full).createSummaryDocument();
        SummaryDocumentUtilities.setSourceService(summary, folder);
        // The summary lives in the local database; the folder is kept only as its source.
        return database.addDocumentCopy(summary, ProgressListener.EMPTY);
    }

    @Test
    void aSummarysSourceServiceIsSetAndFoundAgain() throws Exception {
        AnnotatedPluginDocument summary = summaryFrom(database);
        // The source found is the same service object the summary was given.
        assertSame(database, SummaryDocumentUtilities.findSourceService(List.of(summary)).getService());
        assertNull(SummaryDocumentUtilities.getSourceNotFoundReason(List.of(summary)));
    }

    @Test
    void noSingleAvailableSourceServiceIsExplained() throws Exception {
        // a hidden folder has no place in the service tree
        AnnotatedPluginDocument hidden = summaryFrom(database.getHiddenFolder("hidden", false));
        assertEquals(SourceServiceNotAvailable, SummaryDocumentUtilities.getSourceNotFoundReason(List.of(hidden)));
        assertNull(SummaryDocumentUtilities.findSourceService(List.of(hidden)).getService());
        // Two summaries with different sources give a different reason, even though one source is
        // found.
        assertEquals(DifferentSourceServices, SummaryDocumentUtilities.getSourceNotFoundReason(List.of(summaryFrom(database), hidden)));
        // A document that was never given a source.
        assertEquals(NoSourceService, SummaryDocumentUtilities.getSourceNotFoundReason(
                List.of(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("full", null, "A")))));
    }
}
