package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An operation that makes new documents from selected ones. Plugins make their operations known to
 * {@link PluginUtilities#getDocumentOperation(String)} through {@link java.util.ServiceLoader}: each is listed in
 * {@code META-INF/services/com.nordedex.geneious.publicapi.plugin.DocumentOperation} and has a public no-argument
 * constructor.
 */
public abstract class DocumentOperation {

    /**
     * @return the ID that operation records keep to find this operation again; unique among operations
     */
    public abstract String getUniqueId();

    /**
     * @return how the operation is presented to the user
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * Options for running the operation again on the given documents, as when its descendants are recreated after
     * their input changed.
     *
     * @param optionsValues     the option values kept when the operation first ran (as written by
     *                          {@link Options#valuesToXML(String)}), to be set with {@link Options#valuesFromXML(Element)}
     * @param inputDocuments    the documents the operation runs on
     * @param additionalParents other documents the operation's results depend on
     * @return the options to pass to {@link #performOperation}
     * @throws DocumentOperationException if the options can't be made for these documents
     */
    public abstract Options getOptions(Element optionsValues, List<AnnotatedPluginDocument> inputDocuments,
                                       List<AnnotatedPluginDocument> additionalParents) throws DocumentOperationException;

    /**
     * Runs the operation, handing each document it makes to {@code callback}.
     *
     * @param documents        the input documents
     * @param progressListener reports progress; the operation stops when it is canceled
     * @param options          options from {@link #getOptions}
     * @param selection        the residues selected in the input documents (may be empty)
     * @param callback         receives the results
     * @throws DocumentOperationException if the operation fails ({@link DocumentOperationException.Canceled} if canceled)
     */
    public abstract void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                          SequenceSelection selection, OperationCallback callback) throws DocumentOperationException;

    /**
     * Receives what a running operation produces.
     */
    public interface OperationCallback {

        /**
         * @param document the new document
         * @param select   true if the document should be selected for the user
         * @return the document as kept by the receiver
         */
        AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean select, ProgressListener progress);

        /**
         * Records that residues of the contributing document went into the intervals of the target document.
         */
        void addInvolvedIntervals(URN targetDocumentURN, URN contributingDocumentURN, List<SequenceSelection.SelectionInterval> involvedIntervals);

        /**
         * @param additionalInformation text about the run to keep with its operation record
         */
        void setAdditionalInformation(String additionalInformation);

        /**
         * @return the URN of the document holding the record of this run, or null if there is none
         */
        URN getOperationRecordUrn();
    }
}
