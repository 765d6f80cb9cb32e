/*
 * Checks that setting a new field on a document registers it as displayable for that document's
 * class only, and that the registration is kept with the data directory. The program is started
 * and closed several times: once on a data directory to register the field, once on another empty
 * directory where the field is unknown, then twice more on the first directory to read it back and
 * to see a removal last across a restart. The other test builds Fields directly to check
 * enumerated values and which codes count as standard.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The displayable fields of each document class are kept in the local database's hidden folder and read back after a restart. */
class DisplayableFieldsManagerTest {

    @Test
    void fieldsOfADocumentClassAreReadBackAfterARestart(@TempDir Path temp) throws Exception {
        File kept = temp.resolve("kept").toFile();
        Main.start(kept);
        DocumentField meltingPoint = new DocumentField("Tm", "Melting temperature", "primerTm", Double.class, true, true);
        AnnotatedPluginDocument primer = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", null, "ACGT"));
        // Setting a value for a field the class didn't have is what registers it; nothing
        // registers it explicitly.
        primer.setFieldValue(meltingPoint, 61.5);
        Field registered = DisplayableFieldsManager.getField("primerTm");
        assertEquals(new Field(meltingPoint), registered);
        assertTrue(DisplayableFieldsManager.getFields(DefaultNucleotideSequence.class).contains(registered));
        // Registered for nucleotide sequences only, so an amino acid sequence doesn't list it.
        assertFalse(DisplayableFieldsManager.getFields(DefaultAminoAcidSequence.class).contains(registered));
        Main.close();

        Main.start(temp.resolve("other").toFile());
        // A different data directory knows nothing of the field, which shows the registration is
        // read from the data directory rather than held in memory.
        assertNull(DisplayableFieldsManager.getField("primerTm"));
        Main.close();

        WritableDatabaseService database = Main.start(kept);
        // The hidden "displayableFields" folder holds one element per document class, named by the
        // class's full name.
        assertTrue(database.getHiddenFolder("displayableFields", false).getHiddenElementNames().contains(DefaultNucleotideSequence.class.getName()));
        assertEquals(registered, DisplayableFieldsManager.getField("primerTm"));
        List<Field> fields = DisplayableFieldsManager.getFields(DefaultNucleotideSequence.class);
        assertTrue(fields.contains(registered));
        assertTrue(fields.contains(new Field(DocumentField.SEQUENCE_LENGTH)));
        // Removed by code; the next start on the same directory shows the removal was saved.
        DisplayableFieldsManager.removeFields(DefaultNucleotideSequence.class, List.of("primerTm"));
        Main.close();

        Main.start(kept);
        assertFalse(DisplayableFieldsManager.getFields(DefaultNucleotideSequence.class).contains(registered));
        Main.close();
    }

    @Test
    void aFieldWithPossibleValuesIsEnumeratedAndAStandardCodeIsStandard() {
        Field strand = new Field("Strand", "The strand", "strand", String.class, new String[]{"+", "-"}, true);
        assertTrue(strand.isEnumeratedType());
        // The possible values are kept in order and passed on to the DocumentField.
        assertArrayEquals(new String[]{"+", "-"}, strand.asDocumentField().getEnumerationValues());
        assertFalse(strand.isOrdered());
        assertFalse(strand.isStandardField());
        // A field counts as standard because its code is the name field's code, even with an empty
        // description.
        assertTrue(new Field("Name", "", DocumentField.NAME_FIELD.getCode(), String.class, false).isStandardField());
    }
}
