package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.common.BinningFields;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A document as the program holds it: a {@link PluginDocument} (kept in memory or loaded on demand from XML)
 * together with its URN, name, field values, notes, history, references to other documents and the database
 * it is stored in. The program's implementation is {@code com.nordedex.core.documents.AnnotatedDocumentImplementation};
 * create documents with {@link DocumentUtilities#createAnnotatedPluginDocument(PluginDocument)}.
 */
public abstract class AnnotatedPluginDocument implements XMLSerializable {

    /**
     * What to do with the documents derived from a document (through active links of operation records) when
     * the document is saved with changes.
     */
    public enum ActiveLinkSaveBehaviour {
        /** Ask the user whether to propagate the changes or deactivate the links. */
        PromptUser,
        /** Re-run the operations so the derived documents reflect the changes. */
        PropagateChanges,
        /** Deactivate the links so the derived documents no longer follow this one. */
        DeactivateLinks
    }

    /**
     * The notes on a document. Obtained for editing, changes are kept until {@link #saveNotes()} is called.
     */
    public interface DocumentNotes {

        /**
         * @param noteTypeCode the code of a note type
         * @return the document's note of that type, or null if none
         */
        DocumentNote getNote(String noteTypeCode);

        /**
         * Sets (adds or replaces) the note of the note's type.
         */
        void setNote(DocumentNote note);

        List<DocumentNote> getAllNotes();

        /**
         * Stores the changes in the document and saves it, updating its modified date.
         */
        void saveNotes();
    }

    /**
     * @return the document's name (the name set on it, else its PluginDocument's)
     */
    public abstract String getName();

    /**
     * Overrides the name of the document. Call {@link #save(boolean)} to keep the change.
     */
    public abstract void setName(String name);

    public abstract URN getURN();

    /**
     * @return the document's revision number, increased each time it is saved with changes
     */
    public abstract int getRevisionNumber();

    /**
     * @return the class of the internal PluginDocument, known without loading it
     */
    public abstract Class<? extends PluginDocument> getDocumentClass();

    /**
     * @param documentClass a class or interface
     * @return true if the internal PluginDocument is an instance of it
     */
    public boolean isPluginDocumentInstanceOf(Class<?> documentClass) {
        // Tests the class without loading the PluginDocument. The argument order matters: this
        // asks whether the document's class is documentClass or a subtype of it.
        return documentClass.isAssignableFrom(getDocumentClass());
    }

    /**
     * @return the internal PluginDocument, loading it if necessary
     * @throws DocumentOperationException if it can't be loaded
     */
    public abstract PluginDocument getDocument() throws DocumentOperationException;

    /**
     * @return the internal PluginDocument, or null if it can't be loaded
     */
    public abstract PluginDocument getDocumentOrNull();

    /**
     * @return the internal PluginDocument
     * @throws RuntimeException if it can't be loaded
     */
    public abstract PluginDocument getDocumentOrCrash() throws RuntimeException;

    /**
     * @param warnIfCantLoad whether to tell the user when the document can't be loaded
     * @param progressListener reports progress and cancellation while loading
     * @param throwOnFailure the kind of exception to throw if the document can't be loaded
     * @return the internal PluginDocument
     */
    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(boolean warnIfCantLoad, ProgressListener progressListener, Class<T> throwOnFailure) throws T;

    /**
     * @return the XML of the internal PluginDocument, loading it if necessary
     */
    public abstract Element getPluginDocumentXml(ProgressListener progressListener) throws IOException;

    /**
     * @return this document's XML without the internal PluginDocument, for the running version
     */
    public Element toXMLExcludingInternalPluginDocument() {
        // Uses the running program's major version. Callers that write XML for another version
        // must call the overload below.
        return toXMLExcludingInternalPluginDocument(Geneious.getMajorVersion());
    }

    /**
     * @return this document's XML without the internal PluginDocument, for the given version
     */
    public abstract Element toXMLExcludingInternalPluginDocument(Geneious.MajorVersion majorVersion);

    public abstract Icons getIcons();

    /**
     * @return the fields to show for this document: the standard ones, its PluginDocument's and its notes'
     */
    public abstract List<DocumentField> getExtendedDisplayableFields();

    /**
     * @param code the code of a field
     * @return the document's value for the field, or null
     */
    public abstract Object getFieldValue(String code);

    public abstract Object getFieldValue(DocumentField field);

    /**
     * Sets a field value shown with the document. Call {@link #save(boolean)} to keep the change.
     */
    public abstract void setFieldValue(DocumentField field, Object value);

    /**
     * Sets a value that is kept with the document but not shown.
     */
    public abstract void setHiddenFieldValue(DocumentField field, Object value);

    /**
     * @param isForEditing true to be able to change the notes
     * @return the document's notes
     */
    public abstract DocumentNotes getDocumentNotes(boolean isForEditing);

    /**
     * The history may be read from the database, so getting it can fail with IOException.
     */
    public abstract DocumentHistory getDocumentHistory() throws IOException;

    /**
     * @return the URNs of all documents this one refers to
     */
    public abstract Set<URN> getReferencedDocuments();

    /**
     * @return the URNs of the documents this one needs to be complete
     */
    public abstract Set<URN> getStronglyReferencedDocuments();

    /**
     * @return the URNs of the documents this one refers to but does not need
     */
    public abstract Set<URN> getWeaklyReferencedDocuments();

    /**
     * @return the URN of the operation record of the operation that created this document, or null
     */
    public abstract URN getParentOperationRecord();

    /**
     * Records the operation record of the operation that created this document (null removes it).
     */
    public abstract void setParentOperationRecord(URN operationRecordUrn);

    /**
     * @return the URNs of the operation records of operations that used this document as input
     */
    public abstract List<URN> getDescendantOperationRecords();

    public abstract void addDescendantOperationRecord(URN operationRecordUrn);

    /**
     * @return true if the operation record was among this document's descendants and has been removed
     */
    public abstract boolean removeDescendantOperationRecord(URN operationRecordUrn);

    /**
     * Adds a listener, held weakly, that hears when this document is saved with changes.
     */
    public abstract void addWeakReferenceDocumentListener(DocumentListener documentListener);

    /**
     * @param keys the keys of the additional XML wanted
     * @param perUser true for the current user's additional XML, false for the document's
     * @return the additional XML kept with the document for each key that has some
     */
    public abstract Map<String, ElementProvider> getAdditionalXml(List<String> keys, boolean perUser, ProgressListener listener) throws IOException;

    /**
     * @return the database the document is stored in, or null
     */
    public abstract DatabaseService getDatabase();

    /**
     * @return true if the document is stored in the program's local database
     */
    public abstract boolean isInLocalRepository();

    /**
     * @return true if the document was stored in a writable database and has since been removed from it
     */
    public abstract boolean isDeletedFromWritableDatabaseService();

    public abstract boolean isReadOnly();

    /**
     * @return the estimated size in bytes of the document when loaded
     */
    public abstract long getSize();

    /**
     * Saves the document, asking the user what to do with its active links, and updates its modified date.
     */
    public abstract void saveDocument();

    /**
     * @return true if the document was saved
     */
    public abstract boolean saveDocument(ActiveLinkSaveBehaviour linkSaveBehaviour, boolean updateModifiedDate, ProgressListener progressListener);

    /**
     * With false, the change is stored but the modified date stays as it was.
     */
    public abstract void save(boolean updateModifiedDate);

    /**
     * Recomputes the bin (High, Medium or Low) of this nucleotide graph sequence or alignment from the quality values of
     * its sequences under the current binning profile ({@link BinningOptions#getCurrent()}), and keeps it as the hidden
     * {@link BinningFields#BIN} field. A document without quality values has no bin. Save the document to store it.
     */
    public void updateBinning() {
        // A document that can't be loaded is null here. It then falls to the single-document
        // branch, yields no quality values and ends with its bin cleared.
        final PluginDocument document = getDocumentOrNull();
        final List<Object> sequences = new ArrayList<Object>();
        // Each sequence of an alignment is checked on its own. Sequences that aren't nucleotide
        // graph sequences add no bases.
        if (document instanceof SequenceAlignmentDocument alignment) {
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                sequences.add(alignment.getSequence(i));
            }
        } else {
            // A single sequence, or any other document. Documents that aren't nucleotide graph
            // sequences contribute nothing.
            sequences.add(document);
        }
        // Counts are pooled over all sequences, not averaged per sequence. For example, 90 of 100
        // and 150 of 300 high-quality bases give getBin(240, 400).
        int bases = 0;
        int highQualityBases = 0;
        for (Object sequence : sequences) {
            // A graph sequence without quality values is skipped rather than counted as all low
            // quality.
            final int[] qualities = sequence instanceof NucleotideGraphSequenceDocument graph ? graph.getSequenceQualities() : null;
            if (qualities != null) {
                for (int quality : qualities) {
                    bases++;
                    // The threshold is inclusive, so a quality equal to HIGH_QUALITY counts as
                    // high.
                    if (quality >= BinningOptions.HIGH_QUALITY) {
                        highQualityBases++;
                    }
                }
            }
        }
        // With no bases, null is stored so any earlier bin is cleared and getBin never sees a
        // total of zero. The field is hidden, and it is only kept once the document is saved.
        setHiddenFieldValue(BinningFields.BIN, bases == 0 ? null : BinningOptions.getCurrent().getBin(highQualityBases, bases));
    }
}
