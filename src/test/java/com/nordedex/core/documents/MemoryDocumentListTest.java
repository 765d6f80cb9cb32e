/*
 * Exercises the in-memory document lists. A MemoryDocumentList tells its listeners which documents
 * were added and removed, refuses a document it already holds, and stores search-result properties
 * per document. Its property copy does not follow later changes. A LiveMemoryDocumentList moves
 * through its status values and calls its completion listeners only on completion. Each document
 * is a small nucleotide sequence made by sequence().
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Document lists tell their listeners what was added and removed, keep properties per document, and report their status. */
class MemoryDocumentListTest extends StartedProgram {

    /**
     * Wraps a four-base sequence with the given name and no description.
     */
    private static AnnotatedPluginDocument sequence(String name) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, null, "ACGT"));
    }

    @Test
    void listenersHearDocumentsAddedAndRemoved() {
        AnnotatedPluginDocument a = sequence("a"), b = sequence("b"), c = sequence("c");
        MemoryDocumentList list = new MemoryDocumentList();
        List<String> events = new ArrayList<>();
        // The listener logs each event as text, so the final assertion checks both the kind of
        // each event and the order.
        list.addDocumentListener(new AnnotatedDocumentListener() {
            public void documentAdded(AnnotatedPluginDocument document) {
                events.add("added " + document.getName());
            }

            public void documentRemoved(AnnotatedPluginDocument document) {
                events.add("removed " + document.getName());
            }

            // documentChanged is logged too, so its absence from the expected list shows that none
            // of these calls fires it.
            public void documentChanged(AnnotatedPluginDocument document, boolean descriptionOrSequenceCouldHaveChanged) {
                events.add("changed " + document.getName());
            }
        });
        // Adding three new documents reports a change and keeps insertion order, which the list
        // comparison relies on.
        assertTrue(list.addDocuments(List.of(a, b, c)));
        assertEquals(List.of(a, b, c), list);
        // Adding a document the list already holds returns false and fires no event.
        assertFalse(list.addDocument(a));
        assertTrue(list.remove(a));
        // Removing a document that was never added returns false and fires nothing.
        assertFalse(list.remove(sequence("elsewhere")));
        // removeAll fires one removed event per document, in the order given.
        assertTrue(list.removeAll(List.of(b, c)));
        assertTrue(list.isEmpty());
        assertEquals(List.of("added a", "added b", "added c", "removed a", "removed b", "removed c"), events);
    }

    @Test
    void propertiesAreKeptPerDocumentAndCopied() {
        AnnotatedPluginDocument a = sequence("a"), b = sequence("b");
        MemoryDocumentList list = new MemoryDocumentList();
        AtomicInteger fieldChanges = new AtomicInteger();
        // Counts property-field change notices, to show below that only setPropertyFields sends
        // one.
        list.addPropertyFieldsChangedListener(fieldChanges::incrementAndGet);
        DocumentField eValue = DocumentField.createStringField("E-value", "", "evalue");
        // eValue is both the only property field and the default sort field; its code "evalue" is
        // the key used in the property maps below.
        list.setPropertyFields(List.of(eValue), eValue);
        list.addDocumentWithProperties(a, Map.of("evalue", "1e-5"));
        list.addDocument(b);
        // The duplicate add is refused here as well, so the size stays at 2.
        assertFalse(list.addDocument(a));
        assertEquals(2, list.size());
        list.setProperty(b, "evalue", "0.1");

        // The copy is taken before a's value is changed, and it still holds "1e-5" afterwards, so
        // it is a snapshot rather than a view.
        DocumentPropertyStore copy = list.getPropertyProviderCopy();
        list.setProperty(a, "evalue", "2");
        assertEquals("1e-5", copy.getProperty(a, "evalue"));
        assertEquals(Map.of("evalue", "0.1"), copy.getProperties(b));
        assertEquals(List.of(eValue), copy.getSearchResultPropertyFields());
        assertEquals(eValue, copy.getDefaultSortingField());
        // Exactly one field notice arrives, from setPropertyFields; adding documents and setting
        // properties send none.
        assertEquals(1, fieldChanges.get());

        // Removing a document drops its properties, while b keeps its own.
        list.remove(a);
        assertNull(list.getProperties(a));
        assertEquals("0.1", list.getProperty(b, "evalue"));
    }

    @Test
    void aLiveListReportsItsStatusAndCompletion() {
        LiveMemoryDocumentList list = new LiveMemoryDocumentList();
        AtomicInteger completions = new AtomicInteger();
        // Completion listeners are registered through the list's completionListeners field
        // directly.
        list.completionListeners.add(completions::incrementAndGet);
        assertEquals(LiveDocumentList.Status.UNPOPULATED, list.getStatus());
        list.setStatus(LiveDocumentList.Status.POPULATING);
        assertEquals(0, completions.get());
        // Reaching POPULATED calls the completion listeners once, where POPULATING did not call
        // them.
        list.setStatus(LiveDocumentList.Status.POPULATED);
        assertEquals(1, completions.get());
        assertFalse(list.isInterruptRequested());
        // Interrupting sets the request flag and the INTERRUPTED status, but does not count as
        // another completion.
        list.interrupt();
        assertTrue(list.isInterruptRequested());
        assertEquals(LiveDocumentList.Status.INTERRUPTED, list.getStatus());
        assertEquals(1, completions.get());
    }
}
