/*
 * Checks that a similarity search run by DocumentListBlast over an in-memory list of six sequence
 * documents writes an EValue property under the "similarity" name only onto documents that match
 * the query in both alphabet and residues. makeDocuments builds the list once, and every test
 * searches that same list, so each assertion must hold whatever earlier searches wrote. search
 * starts a search and blocks on its Reporter's latch until the search completes or is cancelled,
 * with a 30-second cap, before any property is read. The cancellation case instead cancels from
 * inside the progress callback and checks that nothing was written.
 */
package com.nordedex.core.documents;

import com.nordedex.core.task.ProgressReporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** A similarity search over a document list gives the documents similar to the query an E-value property. */
class DocumentListBlastTest extends StartedProgram {
    /**
     * The property name each search writes under and eValue reads back; if the two differed, every
     * lookup would return null.
     */
    private static final String E_VALUE = "similarity";
    private static final String DNA = "ATGGCTAGCTTAGGCATCGATCGGATCCTAGCTAGGCTTACGATCGATCGTAGCTAGCTAGGATCC";
    private static final String PROTEIN = "MKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEKAVQVKVKALPDAQ";

    private static AnnotatedPluginDocument sameDna, partDna, otherDna, dnaLettersAsProtein, sameProtein, otherProtein;
    private static MemoryDocumentList list;

    @BeforeAll
    static void makeDocuments() {
        sameDna = nucleotide(DNA);
        // Residues 20 to 44 of DNA between four-base flanks, so this document shares only part of
        // the query and should score as a weaker hit than sameDna.
        partDna = nucleotide("CCCC" + DNA.substring(20, 45) + "GGGG");
        // Runs of a single base each, expected to match nothing in the query.
        otherDna = nucleotide("TTTTTTTTTTAAAAAAAAAACCCCCCCCCCGGGGGGGGGG");
        dnaLettersAsProtein = protein(DNA); // the same letters, but not the query's alphabet
        // Residues 3 to 39 of PROTEIN with every Q turned to E and two G's in front, so it matches
        // a protein query with substitutions rather than exactly.
        sameProtein = protein("GG" + PROTEIN.substring(3, 40).replace('Q', 'E'));
        otherProtein = protein("WWWWWWWWWWCCCCCCCCCCHHHHHHHHHHPPPPPPPP");
        // Static and shared by every test; this class does not fix the order the tests run in.
        list = new MemoryDocumentList(sameDna, partDna, otherDna, dnaLettersAsProtein, sameProtein, otherProtein);
    }

    private static AnnotatedPluginDocument nucleotide(String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("dna", null, residues));
    }

    private static AnnotatedPluginDocument protein(String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("protein", null, residues));
    }

    private static SearchQuery.SimilarityQuery query(SequenceDocument.Alphabet alphabet, String sequence) {
        // An empty map passes no extra search options.
        return SearchQuery.SearchQueryFactory.createSimilarityQuery(alphabet, sequence, new HashMap<>());
    }

    /** Records what a search reports; the search done or cancelled counts the latch down. */
    private static class Reporter implements ProgressReporter {
        /**
         * Synchronized because the callbacks run on the search's own thread
         * (cancelledSearchSetsNothing captures it) while the test thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Opened by onCompleted or onInterrupted only; a failure is recorded but leaves the latch
         * closed, so it surfaces as a timeout in search.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        public void onStarted() {
        }

        public void onFailed(String failReason) {
            events.add("failed");
        }

        public void onInterrupted() {
            events.add("cancelled");
            finished.countDown();
        }

        public void onCompleted(String successDetails) {
            events.add("done");
            finished.countDown();
        }

        public void onProgress(String progressDetails) {
            // Progress messages are stored as their own text, so a test can look for "Calculating
            // similarity..." among the markers.
            events.add(progressDetails);
        }
    }

    private static Reporter search(SequenceDocument.Alphabet alphabet, String sequence) throws InterruptedException {
        Reporter reporter = new Reporter();
        new DocumentListBlast().start(query(alphabet, sequence), list, E_VALUE, reporter);
        // Properties are read only after the latch opens; without the wait, the assertions could
        // run before the search has written anything.
        assertTrue(reporter.finished.await(30, TimeUnit.SECONDS), "the search did not finish");
        return reporter;
    }

    private static EValue eValue(AnnotatedPluginDocument document) {
        // Null means the last search gave this document no value.
        return (EValue) list.getProperty(document, E_VALUE);
    }

    @Test
    void nucleotideAndProteinQueries() throws Exception {
        // The query starts at residue 10 of DNA, so sameDna contains all of it and partDna only
        // its 25-residue stretch.
        Reporter reporter = search(SequenceDocument.Alphabet.NUCLEOTIDE, DNA.substring(10));
        assertEquals("done", reporter.events.get(reporter.events.size() - 1));
        assertTrue(reporter.events.contains("Calculating similarity..."), reporter.events.toString());
        assertNotNull(eValue(sameDna));
        assertNotNull(eValue(partDna));
        // A smaller EValue compares lower and is the more significant hit.
        assertTrue(eValue(sameDna).compareTo(eValue(partDna)) < 0, "the closer sequence is the more significant hit");
        assertNull(eValue(otherDna));
        // Same letters as the query but a protein alphabet, so it is not matched by a nucleotide
        // query.
        assertNull(eValue(dnaLettersAsProtein));
        assertNull(eValue(sameProtein));

        // The reporter is discarded here; only the properties the protein search leaves are
        // checked.
        search(SequenceDocument.Alphabet.PROTEIN, PROTEIN);
        assertNotNull(eValue(sameProtein));
        assertNull(eValue(otherProtein));
        // sameDna got a value from the nucleotide search, and the protein search has to remove it.
        assertNull(eValue(sameDna), "the last search's E-values are cleared");
        assertNull(eValue(dnaLettersAsProtein));
    }

    @Test
    void queryBelowTheThresholdFindsNothing() throws Exception {
        // SFV is a word of the protein, but scores 14 of the 15 a three-residue word needs
        search(SequenceDocument.Alphabet.PROTEIN, "PPSFVPP");
        // Every document must be left without a value, including any value an earlier search on
        // the shared list set.
        for (AnnotatedPluginDocument document : list) {
            assertNull(eValue(document), document.getName());
        }
    }

    @Test
    void cancelledSearchSetsNothing() throws Exception {
        DocumentListBlast blast = new DocumentListBlast();
        // A one-element array lets the anonymous subclass store the search thread from inside its
        // callback.
        Thread[] searchThread = new Thread[1];
        Reporter reporter = new Reporter() {
            @Override
            public void onProgress(String progressDetails) {
                super.onProgress(progressDetails);
                searchThread[0] = Thread.currentThread();
                // Cancelling on the first progress message stops the search before it writes any
                // E-value.
                blast.cancel();
            }
        };
        // A known value set beforehand shows whether the cancelled search cleared or overwrote
        // anything.
        list.setProperty(sameDna, E_VALUE, new EValue(1, 2));
        blast.start(query(SequenceDocument.Alphabet.NUCLEOTIDE, DNA), list, E_VALUE, reporter);
        assertTrue(reporter.finished.await(30, TimeUnit.SECONDS));
        // The latch opens inside onInterrupted, which can run before the search thread ends; the
        // join waits for the thread itself to exit.
        searchThread[0].join(30000);
        assertFalse(searchThread[0].isAlive());
        // Exactly one progress message and then the cancellation, with no "done".
        assertEquals(List.of("Calculating similarity...", "cancelled"), reporter.events);
        assertEquals(new EValue(1, 2), eValue(sameDna), "a cancelled search leaves the properties as they were");
    }
}
