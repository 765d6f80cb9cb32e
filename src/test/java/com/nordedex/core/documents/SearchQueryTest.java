/*
 * Fills the shared database once with three sequences, alpha, beta and gamma, whose descriptions
 * and residues are chosen so that each query below matches a known subset. found() runs a query
 * and reduces the results to a set of names. The tests check that a compound query survives a trip
 * through XML, that text queries search every value, and that the alias type query finds aliases.
 * They also check that an exception thrown while adding retrieved documents, on the retrieve's own
 * thread, reaches the caller as a DatabaseServiceException.
 */
package com.nordedex.core.documents;

import com.nordedex.core.services.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.StartedProgram;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Queries made by Query.Factory find the matching documents of the local database and only those, and read back from XML equal. */
class SearchQueryTest extends StartedProgram {


    @BeforeAll
    static void addDocuments() throws Exception {
        // Each row is name, description and residues: alpha and gamma are kinases, and alpha has 8
        // bases, beta 4 and gamma 12.
        for (String[] sequence : new String[][]{{"alpha", "kinase", "ACGTACGT"}, {"beta", "primer", "TTTT"}, {"gamma", "kinase", "CCCCCCCCCCCC"}}) {
            database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(sequence[0], sequence[1], sequence[2])), ProgressListener.EMPTY);
        }
    }

    /**
     * Comparing a set of names ignores result order and duplicates.
     */
    private static Set<String> found(Query query) throws Exception {
        return database.retrieve(query, ProgressListener.EMPTY).stream().map(AnnotatedPluginDocument::getName).collect(Collectors.toSet());
    }

    @Test
    void aSavedCompoundQueryReadsBackEqualAndFindsTheSameDocuments() throws Exception {
        Query kinase = Query.Factory.createFieldQuery(DocumentField.DESCRIPTION_FIELD, Condition.CONTAINS, new Object[]{"kinase"}, Map.of());
        Query shortOrBeta = Query.Factory.createOrQuery(new Query[]{
                Query.Factory.createFieldQuery(DocumentField.SEQUENCE_LENGTH, Condition.LESS_THAN, new Object[]{10}, Map.of()),
                Query.Factory.createQuery("beta")}, Map.of());
        // Only alpha passes. The kinase query keeps alpha and gamma, and the Or keeps alpha and
        // beta by length (beta also matches by name); gamma, at 12 bases, fails the length test.
        Query query = Query.Factory.createAndQuery(new Query[]{kinase, shortOrBeta}, Map.of("includeSubfolders", true));
        assertEquals(Set.of("alpha"), found(query));

        // The query is written to XML, read back and written again; equal output strings show that
        // nothing was lost, including the extended option.
        Element saved = XMLSerializer.classToXML("query", query);
        Query read = XMLSerializer.classFromXML(saved, Query.class);
        XMLOutputter outputter = new XMLOutputter();
        assertEquals(outputter.outputString(saved), outputter.outputString(XMLSerializer.classToXML("query", read)));
        assertEquals(2, ((CompoundSearchQuery) read).getChildren().size());
        // The first child reads back equal to the original kinase query, so Query equality still
        // holds after reading.
        assertEquals(kinase, ((CompoundSearchQuery) read).getChildren().get(0));
        assertEquals(Boolean.TRUE, read.getExtendedOptionValue("includeSubfolders"));
        assertEquals(Set.of("alpha"), found(read));
    }

    @Test
    void textQueriesMatchAnyValueAndEmptyTextFindsAll() throws Exception {
        // "tttt" finds beta through its residues, so text queries search the sequence and ignore
        // case.
        assertEquals(Set.of("beta"), found(Query.Factory.createQuery("tttt")), "the residues");
        assertEquals(Set.of(), found(Query.Factory.createQuery("nowhere")));
        // No document matches both alpha and beta, so the And of the two text queries finds
        // nothing.
        assertEquals(Set.of(), found(Query.Factory.createAndQuery(new Query[]{Query.Factory.createQuery("alpha"), Query.Factory.createQuery("beta")}, Map.of())));
        // Empty text matches every document.
        assertEquals(Set.of("alpha", "beta", "gamma"), found(Query.Factory.createQuery("")));
    }

    @Test
    void theDocumentTypeQueryFindsAliasesOnly() throws Exception {
        AnnotatedPluginDocument original = database.retrieve("alpha").get(0);
        // The alias is stored in a new child folder, and it keeps alpha's name.
        database.createChildFolder("Aliases").addDocumentCopy(AliasDocument.createAlias(original), ProgressListener.EMPTY);
        // With true, the query finds only alias documents; the false form finds no document here.
        Query aliases = SearchQuery.SearchQueryFactory.createDocumentTypeQuery(true);
        assertEquals(Set.of("alpha"), found(aliases));
        assertTrue(database.retrieve(aliases, ProgressListener.EMPTY).stream().allMatch(AliasDocument::isAlias));
        assertEquals(Set.of(), found(SearchQuery.SearchQueryFactory.createDocumentTypeQuery(false)));
    }

    @Test
    void anErrorOfARetrieveOnItsOwnThreadReachesTheWaitingCaller() {
        // Both _add overloads throw, so the first document handed to the callback fails, whichever
        // form it arrives in.
        RetrieveCallback failing = new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                throw new IllegalStateException("no room");
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                throw new IllegalStateException("no room");
            }
        };
        // The preemptive timeout fails the test if the error leaves the caller waiting. Within 20
        // seconds, the error must arrive as a DatabaseServiceException.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(DatabaseServiceException.class,
                () -> DatabaseServiceUtilities.retrieveWithCancel(database, Query.Factory.createBrowseQuery(), failing, new URN[0])));
    }
}
