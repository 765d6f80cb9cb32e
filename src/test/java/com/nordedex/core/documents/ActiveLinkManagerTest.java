/*
 * Builds an actively linked parent, operation record and copy straight in the test database, then
 * checks what becomes of the link when the parent is edited, saved with links deactivated, or
 * removed. linked() writes the record's XML by hand, with the output reference marked active, and
 * registers the record on both ends, as a descendant record of the parent and as the parent record
 * of the child, saving each side afterwards. Each test starts from that state. active() re-reads
 * the record by URN, so every check sees what the database keeps after the step under test rather
 * than a held object.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.StartedProgram;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
import static org.junit.jupiter.api.Assertions.*;

/** A descendant an operation made is regenerated when its parent changes; deactivating and deleting end the link. */
class ActiveLinkManagerTest extends StartedProgram {
    /** The operation a plugin registers (in META-INF/services): copies each input sequence. */
    public static final class CopySequence extends DocumentOperation {
        @Override
        public String getUniqueId() {
            // linked() writes this same id as the record's operationId, which is what ties the
            // saved record to this operation.
            return "test.CopySequence";
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Copy Sequence");
        }

        @Override
        public Options getOptions(Element optionsValues, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParents) {
            return new Options(CopySequence.class);
        }

        @Override
        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                     SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
            // One output per input, named "copy" like the child linked() saves and carrying the
            // input's residues; the regeneration test relies on both, expecting the name to stay
            // "copy" and the residues to follow the edited parent.
            for (AnnotatedPluginDocument document : documents) {
                SequenceDocument sequence = (SequenceDocument) document.getDocument();
                callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(
                        new DefaultNucleotideSequence("copy", null, sequence.getCharSequence())), false, progressListener);
            }
        }
    }

    /**
     * Saves a parent, its copy (carrying a hidden "invisible_Parent" annotation on residues 3-5) and the record of the
     * operation linking them actively, as running the operation leaves them.
     *
     * @return the parent, the record and the copy, as kept in the database
     */
    private static AnnotatedPluginDocument[] linked() throws Exception {
        AnnotatedPluginDocument parent = add(new DefaultNucleotideSequence("parent", null, "ACGTACGTAC"));
        DefaultNucleotideSequence copy = new DefaultNucleotideSequence("copy", null, "ACGTACGTAC");
        // Residues 3 to 5 are chosen so the move is visible: once two bases are put in front of
        // the parent, the test expects this interval at 5 to 7.
        copy.setAnnotations(List.of(new SequenceAnnotation("hidden", "invisible_Parent", new SequenceAnnotationInterval(3, 5))));
        AnnotatedPluginDocument child = add(copy);

        // The record names the parent as its input and the child as its output; the active="true"
        // attribute on the output is what makes hasAnyActiveLinks true at the start, and the
        // "created" value is only filled in so the XML is complete.
        Element xml = new Element("operationRecord");
        xml.addContent(new Element("operationId").setText("test.CopySequence"));
        xml.addContent(new Element("created").setText("0"));
        xml.addContent(new Element("inputDocuments").addContent(parent.getURN().toXMLAsWeakReference("urn")));
        xml.addContent(new Element("outputDocuments").addContent(child.getURN().toXMLAsWeakReference("urn").setAttribute("active", "true")));
        OperationRecordDocument record = new OperationRecordDocument();
        record.fromXML(xml);
        AnnotatedPluginDocument recordDocument = add(record);

        // The link is recorded on both documents, and each is saved so the database holds it
        // before any test acts on the parent.
        parent.addDescendantOperationRecord(recordDocument.getURN());
        parent.save(false);
        ((AnnotatedDocumentImplementation) child).setParentOperationRecord(recordDocument.getURN());
        child.save(false);
        return new AnnotatedPluginDocument[]{parent, recordDocument, child};
    }

    private static AnnotatedPluginDocument add(PluginDocument document) throws Exception {
        // The returned document, not the one passed in, is the one kept, so later saves, edits and
        // URN lookups act on what the database holds.
        return database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(document), ProgressListener.EMPTY);
    }

    private static boolean active(AnnotatedPluginDocument record) throws Exception {
        // Looks the record up by URN on every call, so a change the database made to the record is
        // seen even though the test holds an older reference.
        return ((OperationRecordDocument) DocumentUtilities.getDocumentByURN(record.getURN()).getDocument()).hasAnyActiveLinks();
    }

    @Test
    void editingTheParentRegeneratesTheDescendantWithItsHiddenAnnotationMoved() throws Exception {
        AnnotatedPluginDocument[] documents = linked();
        AnnotatedDocumentImplementation parent = (AnnotatedDocumentImplementation) documents[0];
        // "GG" is put in front of the ten original bases, giving twelve; every position after it
        // shifts by two.
        parent.replaceDocument(new DefaultNucleotideSequence("parent", null, "GGACGTACGTAC"));
        parent.saveDocument(); // asks whether to propagate; headless, it propagates

        SequenceDocument child = (SequenceDocument) documents[2].getDocument();
        assertEquals("GGACGTACGTAC", child.getCharSequence().toString());
        assertEquals("copy", documents[2].getName());
        SequenceAnnotation hidden = child.getSequenceAnnotations().get(0);
        assertEquals("invisible_Parent", hidden.getType());
        // The hidden annotation moved with the residues: 3 + 2 = 5 and 5 + 2 = 7.
        assertEquals(5, hidden.getIntervals().get(0).getMinimumIndex());
        assertEquals(7, hidden.getIntervals().get(0).getMaximumIndex());
        // Regenerating keeps the link, so the record still reports an active link afterwards.
        assertTrue(active(documents[1]));
    }

    @Test
    void deletingTheParentLeavesNoActiveLink() throws Exception {
        AnnotatedPluginDocument[] documents = linked();
        // Removing the parent alone is enough to end the link recorded on the record.
        database.removeDocument(documents[0], ProgressListener.EMPTY);
        assertFalse(active(documents[1]));
    }

    @Test
    void deactivatingLinksLeavesTheDescendantAsItWas() throws Exception {
        AnnotatedPluginDocument[] documents = linked();
        AnnotatedDocumentImplementation parent = (AnnotatedDocumentImplementation) documents[0];
        parent.replaceDocument(new DefaultNucleotideSequence("parent", null, "GGACGTACGTAC"));
        // Saving with DeactivateLinks still succeeds, but ends the link instead of regenerating,
        // so the child keeps its original ten bases.
        assertTrue(parent.saveDocument(DeactivateLinks, true, ProgressListener.EMPTY));
        assertFalse(active(documents[1]));
        assertEquals("ACGTACGTAC", ((SequenceDocument) documents[2].getDocument()).getCharSequence().toString());
    }
}
