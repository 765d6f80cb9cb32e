package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.Main;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** History entries added to a document, saved as its additional XML "DocumentHistory" and read back after a restart. */
class DocumentHistoryTest {

    @AfterEach
    void close() {
        // Closed after each test so the next start does not find this program running.
        Main.close();
    }

    private static AnnotatedPluginDocument add(WritableDatabaseService folder, String name) throws Exception {
        return folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", "ACGT")), ProgressListener.EMPTY);
    }

    /** @return the name of each entry's date field: "Created", "Saved", "Modified" or the caller's own */
    private static List<String> entryNames(AnnotatedPluginDocument document) throws Exception {
        // Each entry's first field is its date, and that field's name tells the kinds of entry
        // apart.
        return ((DocumentHistoryImplementation) document.getDocumentHistory()).getHistoryEntries().stream()
                .map(entry -> entry.getFields().get(0).getFieldName()).collect(Collectors.toList());
    }

    @Test
    void entriesAreSavedAndReadBackWithUserDateVersionAndReferencedDocuments(@TempDir Path temp) throws Exception {
        WritableDatabaseService folder = Main.start(temp.toFile()).createChildFolder("Runs");
        AnnotatedPluginDocument reads = add(folder, "reads");
        AnnotatedPluginDocument contig = add(folder, "contig");
        // A new document has only its Created entry.
        assertEquals(List.of("Created"), entryNames(reads));
        // Saving adds the Saved entry expected after the restart.
        contig.save(true);
        // Taken before the entry is made, so the entry's date must not be earlier.
        long before = System.currentTimeMillis();
        DocumentHistoryImplementation history = (DocumentHistoryImplementation) contig.getDocumentHistory();
        DocumentHistoryEntryImplementation entry = history.createDocumentHistoryEntry();
        entry.addField("com.example.step", "Step", "assembled");
        entry.setReferencedAnnotatedDocuments("Assembled from", List.of(reads));
        // The user is a reserved field that the program fills in, so a caller cannot set it.
        assertThrows(IllegalArgumentException.class, () -> entry.addField("com.nordedex.user", "User", "someone else"));
        history.addHistoryEntry(entry);
        // Saved here; the restart below shows the entry was kept.
        history.save();
        Main.close();

        folder = Main.start(temp.toFile()).getChildService("Runs");
        AnnotatedPluginDocument reread = folder.retrieve("contig").get(0);
        // The entry added here is read back as a Modified entry.
        assertEquals(List.of("Created", "Saved", "Modified"), entryNames(reread));
        List<DocumentHistoryEntry> entries = ((DocumentHistoryImplementation) reread.getDocumentHistory()).getHistoryEntries();
        DocumentHistoryEntryImplementation last = (DocumentHistoryEntryImplementation) entries.get(entries.size() - 1);
        Map<String, String> values = last.getFields().stream().collect(Collectors.toMap(DocumentHistoryEntryField::getFieldCode, DocumentHistoryEntryField::getFieldValue));
        assertTrue(Long.parseLong(values.get("com.nordedex.date")) >= before);
        assertEquals(DocumentHistory.getUserName(), values.get("com.nordedex.user"));
        assertEquals(Geneious.getVersion(), values.get("com.nordedex.geneiousVersion"));
        assertEquals("assembled", values.get("com.example.step"));
        // Referenced documents are stored as "URN@revision".
        assertEquals(reads.getURN() + "@" + reads.getRevisionNumber(), values.get("com.nordedex.referencedDocuments"));
        assertEquals(reads.getURN(), last.getReferencedAnnotatedDocumentsUrnAndRevisionNumbers().get(0).getUrn());
        // Every field but the caller's own uses a reserved code.
        values.keySet().stream().filter(code -> !code.equals("com.example.step"))
                .forEach(code -> assertTrue(DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(code), code));
    }
}
