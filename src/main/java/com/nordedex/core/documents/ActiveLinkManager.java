/*
 * Decides what happens to operation-record links when a document is saved or deleted. On save,
 * saveWithLinkBehaviour either marks the links from the parent record and from all descendant
 * records inactive, or re-runs each descendant record's operation and puts the regenerated content
 * into the existing output documents. When asked to prompt, it first deactivates the parent link
 * and then asks the user which of the two to do. On delete, documents registered through
 * setDescendantTracking keep a DescendantCleanup snapshot that cleanUpOnDelete later uses to fix
 * their parent and descendant records. Those cleanups skip any URN that was passed to
 * addIgnoredUrn before the deletion. The two static collections behind this are shared across
 * threads and locked on each access.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.common.privateapi.PropagationState;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
import com.google.common.collect.Collections2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds only static members and two private helper classes; callers use it through its public
 * static methods.
 */
public class ActiveLinkManager {

    /**
     * These labels are the dialog's button texts, and the dialog's response is compared against
     * them; propagateChangesOption is also the default button.
     */
    public static final String propagateChangesOption = "Propagate Changes";
    public static final String deactivateLinksOption = "Deactivate Links";


    /**
     * Deactivates or propagates changes through the active links of a document that is being saved.
     *
     * @param document      The document being saved.
     * @param linkBehaviour The behaviour to use when saving the input document.  If this is {@code ActiveLinkSaveBehaviour.PromptUser},
     *                      a dialog will be shown asking the user to choose between {@code ActiveLinkSaveBehaviour.PropagateChanges}
     *                      or {@code ActiveLinkSaveBehaviour.DeactivateLinks}.
     * @param progress      Keeps track of progress on this task.
     * @return false if something failed due to an exception. Error will be shown to user.
     */
    public static boolean saveWithLinkBehaviour(AnnotatedDocumentImplementation document,
                                                AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkBehaviour, ProgressListener progress) {
        // When prompting, progress is split into two halves. The parent link is always deactivated
        // in the first half, before the user chooses, and the confirmation message is shown only
        // when not headless. The chosen behaviour then reports into the second half.
        if (linkBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser) {
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
            if (!deactivateParentLink(document, subProgress, !Geneious.isHeadless())) {
                return false;
            }
            subProgress.beginNextSubtask();
            // Reassigning progress makes the propagate or deactivate step below report into the
            // second subtask rather than the whole listener.
            progress = subProgress;

            try {
                linkBehaviour = promptLinkBehaviour(document);
            } catch (DocumentOperationException e) {
                ErrorUtilities.showErrorDialog("Failed to load descendant operation records", e);
                return false;
            }

            // A null result means no descendant record has an active link, so once the parent link
            // is handled there is nothing left to change.
            if (linkBehaviour == null) { // No active descendant links
                return true;
            }
        }

        if (linkBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges) {
            return propagateChanges(document, progress);
        } else if (linkBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks) {
            return deactivateAllLinks(document, progress);
        } else {
            // Any behaviour other than the two handled above leaves every link untouched and
            // reports success.
            return true;
        }
    }

    /**
     * @param document The document being edited.
     * @return The behaviour the user wants. Null if there are no active descendant links.
     */
    private static AnnotatedPluginDocument.ActiveLinkSaveBehaviour promptLinkBehaviour(AnnotatedDocumentImplementation document) throws DocumentOperationException {
        // Headless runs cannot show the dialog, so propagation is chosen without checking for
        // active links; propagateChanges then skips records that have none.
        if (Geneious.isHeadless()) {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
        }

        List<URN> descendantOperationUrns = document.getDescendantOperationRecords();
        if (descendantOperationUrns.isEmpty()){
            return null;
        }

        List<AnnotatedPluginDocument> activeDescendantOperationRecords = new ArrayList<AnnotatedPluginDocument>();

        // only prompt if there are active links
        for (AnnotatedPluginDocument doc : getDocumentsIgnoringMissing(descendantOperationUrns)) {
            // getDocument can throw DocumentOperationException, which reaches
            // saveWithLinkBehaviour and becomes the "Failed to load descendant operation records"
            // error.
            if (((OperationRecordDocument)doc.getDocument()).hasAnyActiveLinks()) {
                activeDescendantOperationRecords.add(doc);
            }
        }

        if (activeDescendantOperationRecords.isEmpty()) {
            return null;
        }

        // The dialog body lists the descendants, and propagation is preselected as the default.
        Object response = Dialogs.showDialog(new Dialogs.DialogOptions(
                new String[]{
                        propagateChangesOption,
                        deactivateLinksOption
                },
                propagateChangesOption
        ), createDescendantsPanel(document));

        // Any response that is not the propagate label maps to DeactivateLinks, so a response that
        // is neither label also deactivates the links.
        return propagateChangesOption.equals(response) ?
                AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges : AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
    }



    /**
     * Builds the prompt's body on the Swing thread through invokeNowOrWait, passing the panel back
     * in an AtomicReference because a Runnable cannot return a value. The descendant tree is
     * created inside a DelayDialog task so that loading it shows progress.
     */
    private static JPanel createDescendantsPanel(final AnnotatedPluginDocument document) {
        final AtomicReference<JPanel> result = new AtomicReference<JPanel>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JPanel panel = new GPanel();
                panel.setLayout(new BorderLayout());

                panel.add(createHtmlPane("<b>This document has " + ActiveLinksHelp.createHelpLink("actively linked") + " descendants:</b>"), BorderLayout.NORTH);
                final ParentOrDescendantSubViewer viewer = new ParentOrDescendantSubViewer(document,
                        true, new com.nordedex.plugins.parentdescendantviewer.viewers.options.DisplayOptions(true, false),
                        null, null);
                viewer.setInteractive(false);
                final AtomicReference<Component> ref = new AtomicReference<Component>();
                // The viewer component is handed out of the task through ref. It holds either the
                // tree or an error label.
                DelayDialog.executeTask(null, "Loading Descendants", new RunnableWithProgress<Object>() {
                    @Override
                    public Object run(ProgressListener progress) {
                        try {
                            ref.set(viewer.createComponent(progress));
                        }
                        catch (DocumentOperationException.Canceled e) {
                            // Ignore
                        }
                        catch (DocumentOperationException e) {
                            // Any other failure becomes an HTML label with the message and
                            // details; newlines are turned into <br> so the JLabel renders them as
                            // line breaks.
                            ref.set(new JLabel("<html><b>Error: " + e.getMessage() + "</b><br><br>" +
                                    ErrorUtilities.getErrorDetails(e).replace("\n", "<br>")));
                        }
                        return null;
                    }
                }, false);
                if (ref.get() == null) {
                    throw new RuntimeException("Should not be able to cancel this :(");
                }
                JScrollPane pane = new JScrollPane(ref.get());
                // With a fixed preferred size of 450 by 150 pixels, a large descendant tree
                // scrolls instead of growing the dialog.
                pane.setPreferredSize(new Dimension(450, 150));
                panel.add(pane, BorderLayout.CENTER);
                panel.setBorder(new EmptyBorder(0, 10, 0, 10));
                result.set(panel);
            }
        });
        return result.get();
    }
    /**
     * Returns a read-only, transparent HTML pane. Its CSS body rule copies the family and size of
     * the standard dialog font, so the text matches the other dialog text. The hyperlink listener
     * makes links in the content, such as the help link, respond to clicks.
     */
    private static GTextPane createHtmlPane(String htmlContent) {
        GTextPane pane = new GTextPane();
        pane.setOpaque(false);
        pane.setContentType("text/html");
        pane.setEditable(false);
        Font font = GuiUtilities.getStandardDialogFont();
        String header = "<head><style type=\"text/css\">body{font-family: " + font.getFamily() +
                "; color:#000000; font-size: " + font.getSize() + "pt; }</style></head>";
        pane.setText("<html>" + header + "<body>" + htmlContent + "</body></html>");
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        return pane;

    }

    /**
     * Splits progress into two halves: the parent link first, with no message dialog, then the
     * descendants. A parent failure stops before any descendant record is touched.
     */
    private static boolean deactivateAllLinks(AnnotatedDocumentImplementation document, ProgressListener progress) {
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        if (!deactivateParentLink(document, subProgress, false)) {
            return false;
        }
        subProgress.beginNextSubtask();
        return deactivateDescendantLinks(document, subProgress);
    }

    /**
     * Returns false only when a record fails to load or save; the error dialog is shown here.
     */
    private static boolean deactivateDescendantLinks(AnnotatedDocumentImplementation document, ProgressListener progress) {
        try {
            List<URN> descendantOperationUrns = document.getDescendantOperationRecords();
            if (descendantOperationUrns.isEmpty()){
                return true;
            }
            // Uses one subtask for loading plus one per record URN. For example, 3 URNs give 4
            // subtasks. If records are missing, fewer subtasks are begun, and setComplete closes
            // the rest.
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, descendantOperationUrns.size() + 1);
            subProgress.beginSubtask();

            // Missing records are skipped. An exception from one record ends the loop, and records
            // already processed stay deactivated.
            for (AnnotatedPluginDocument record : getDocumentsIgnoringMissing(descendantOperationUrns)) {
                subProgress.beginSubtask();
                deactivateRecordLinks(record, subProgress);
            }
            subProgress.setComplete();
            return true;
        } catch (DocumentOperationException e) {
            ErrorUtilities.showErrorDialog("Failed to deactivate link to descendant document", e);
            return false;
        }
    }

    /**
     * Marks this document inactive in its parent record and saves that record. There is no save or
     * message when there is no parent URN or when setOutputDocumentActive reports false. A parent
     * record URN that cannot be resolved is thrown, caught below and reported as a failure.
     */
    private static boolean deactivateParentLink(AnnotatedDocumentImplementation document, ProgressListener progress, boolean showDialog) {
        try {
            URN parentUrn = document.getParentOperationRecord();
            if (parentUrn == null) {
                return true;
            }

            AnnotatedPluginDocument parent = DocumentUtilities.getDocumentByURN(parentUrn);
            if (parent == null) {
                throw new DocumentOperationException("Can't find parent operation record for " + document.getName() + " urn=" + parentUrn);
            }

            OperationRecordDocument operation = (OperationRecordDocument)parent.getDocument();
            if (!operation.setOutputDocumentActive(document.getURN(), false)) {
                return true;
            }
            // The parent record is saved with DeactivateLinks instead of PromptUser, so saving it
            // does not raise another prompt.
            parent.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks, true, progress);
            if (showDialog) {
                Dialogs.showMessageDialog("The document " + document.getName() + " was a descendant of another document, but the link has been deactivated due to the changes you made.");
            }
            return true;
        } catch (DocumentOperationException e) {
            ErrorUtilities.showErrorDialog("Failed to deactivate link to parent document", e);
            return false;
        }
    }

    /**
     * Records with no active links are left alone and not saved. Otherwise every output is marked
     * inactive and the record is saved once.
     */
    private static void deactivateRecordLinks(AnnotatedPluginDocument record, ProgressListener progress) throws DocumentOperationException {
        OperationRecordDocument document = (OperationRecordDocument)record.getDocument();
        if (document.hasAnyActiveLinks()) {
            document.setAllOutputDocumentsActive(false);
            record.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks, true, progress);
        }
    }

    /**
     * Re-runs every descendant record that still has active links. A failure does not stop the
     * loop: it is counted, and the first exception is kept for the final dialog. That record's
     * outputs are then marked inactive and the record is queued in toSave, so it is saved once at
     * the end. Progress uses one subtask for loading, one per record URN and one for the final
     * save. For example, with 3 records and one failure, errorCount is 1, one record is saved, the
     * dialog reports 1 operation(s), and the method returns false.
     */
    private static boolean propagateChanges(AnnotatedDocumentImplementation document, ProgressListener progress) {
        int errorCount = 0;
        DocumentOperationException firstCause = null;
        List<URN> descendantRecordUrns = document.getDescendantOperationRecords();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, descendantRecordUrns.size() + 2);
        subProgress.beginSubtask();
        Collection<AnnotatedPluginDocument> records = getDocumentsIgnoringMissing(descendantRecordUrns);
        List<AnnotatedPluginDocument> toSave = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument r : records) {
            subProgress.beginSubtask();
            // Declared outside the try so the catch can tell a record that failed to load (still
            // null, nothing to deactivate) from one that failed while reapplying.
            OperationRecordDocument operationRecord = null;
            try{
                operationRecord = (OperationRecordDocument)r.getDocument();
                if (operationRecord.hasAnyActiveLinks()) {
                    reapplyOperationRecord(operationRecord, subProgress);
                }
            }catch (DocumentOperationException e) {
                if (firstCause == null) {
                    firstCause = e;
                }
                errorCount++;
                // We will de-activate all links if propagation fails.  Save the changes to the operation record once(at the end of the loop)
                // to prevent multiple saves and warnings for this record
                if (operationRecord != null) {
                    operationRecord.setAllOutputDocumentsActive(false);
                    toSave.add(r);
                }
            }
        }
        subProgress.beginSubtask();
        if (!toSave.isEmpty()) {
            // The edited document's database decides how to save. A writable database service
            // saves the whole batch in one call; otherwise each record is saved on its own.
            Object database = document.getDatabase();
            if (database instanceof WritableDatabaseService) {
                try {
                    ((WritableDatabaseService)database).saveDocumentsAnywhereWithinDatabase(toSave, false, subProgress);
                } catch (DatabaseServiceException e) {
                    // A failed batch save returns at once, so the summary of reapply failures
                    // below is not shown.
                    ErrorUtilities.showErrorDialog("The input document was saved, but the descendant changes were not successfully applied.", e);
                    return false;
                }
            }
            else {
                for (AnnotatedPluginDocument t : toSave) {
                    t.saveDocument();
                }
            }

        }
        subProgress.setComplete();
        if (firstCause != null) {
            ErrorUtilities.showErrorDialog("Descendant changes were not successfully applied for " + errorCount +
                    " operation(s), although the parent document was successfully saved. The failed operation(s) " +
                    "have been changed to inactive links.",
                    firstCause);
            return false;
        }
        return true;
    }

    /**
     * Loads the record's inputs and additional parents, finds its operation by ID and builds
     * options from the record's stored recreation options. It runs the operation with a callback
     * that collects the new documents, merged involved intervals and the last
     * additional-information string. Each new document is then paired by position with the
     * record's active outputs, and the new content goes into the old document so that its URN and
     * name remain. It throws when the operation is missing or when the output count or document
     * classes differ.
     */
    public static void reapplyOperationRecord(OperationRecordDocument operationRecordDocument, ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> inputDocuments = DocumentUtilities.getDocumentsByURN(operationRecordDocument.getInputDocuments(), true);
        List<AnnotatedPluginDocument> additionalParents = DocumentUtilities.getDocumentsByURN(operationRecordDocument.getAdditionalParentDocuments(), true);

        String operationId = operationRecordDocument.getOperationId();
        final DocumentOperation operation = PluginUtilities.getDocumentOperation(operationId);
        if (operation == null) {
            throw new DocumentOperationException("Could not find operation with ID " + operationId + ". The plugin might not be installed.");
        }

        // There are two subtasks, one for running the operation and one for saving the replaced
        // outputs.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);

        Options options = operation.getOptions(operationRecordDocument.getOptionsForRecreatingDescendants(), inputDocuments, additionalParents);

        final List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<InvolvedIntervals> involvedSelectionIntervals = new ArrayList<InvolvedIntervals>();
        final String[] additionalInformation = new String[1];

        try {
            // The propagating flag is set only while the operation runs, and the finally block
            // clears it even if performOperation throws.
            PropagationState.setPropagating(true);
            // The selection passed in has no intervals.
            operation.performOperation(inputDocuments.toArray(new AnnotatedPluginDocument[0]), subProgress, options, new SequenceSelection(new SequenceSelection.SelectionInterval[0]), new DocumentOperation.OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean select, ProgressListener progress) {
                    newDocuments.add(document);
                    return document;
                }

                @Override
                public void addInvolvedIntervals(URN targetDocumentURN, URN contributingDocumentURN, List<SequenceSelection.SelectionInterval> involvedIntervals) {
                    // Intervals reported for the same target and source pair are merged into one
                    // entry instead of being added twice.
                    mergeInvolvedIntervals(involvedSelectionIntervals, new InvolvedIntervals(targetDocumentURN, contributingDocumentURN, involvedIntervals));
                }

                @Override
                public void setAdditionalInformation(String information) {
                    // Only the last string survives if the operation reports information more than
                    // once.
                    additionalInformation[0] = information;
                }

                @Override
                public URN getOperationRecordUrn() {
                    // Returns null when no document contains this record.
                    AnnotatedPluginDocument document = DocumentUtilities.getAnnotatedPluginDocumentThatContains(operationRecordDocument);
                    return document != null ? document.getURN() : null;
                }
            });
        } finally {
            PropagationState.setPropagating(false);
        }

        // Entries may be null for outputs that cannot be found (see the check in the loop), and
        // they still count toward the size comparison.
        List<AnnotatedPluginDocument> oldDocuments = DocumentUtilities.getDocumentsByURN(operationRecordDocument.getActiveOutputDocuments(), false);
        // For example, an operation that first made 2 outputs and now makes 3 throws here;
        // propagateChanges then deactivates this record's links.
        if (newDocuments.size() != oldDocuments.size()) {
            throw new DocumentOperationException("The operation '" + operation.getActionOptions().getToolbarName() + "' created " + newDocuments.size() +
                    " document(s) but it originally created " + oldDocuments.size() +
                    " document(s). Descendant changes cannot be applied when the number of generated documents change.");
        }
        subProgress.beginNextSubtask();

        CompositeProgressListener saveProgress = new CompositeProgressListener(subProgress, oldDocuments.size());
        boolean hasIntervalChanges = false;
        // Pairing is purely by index, so the i-th new document replaces the i-th active output. A
        // missing old output skips its new document entirely.
        for (int i = 0; i < oldDocuments.size(); i++) {
            saveProgress.beginSubtask();
            AnnotatedDocumentImplementation oldDocument = (AnnotatedDocumentImplementation)oldDocuments.get(i);
            if (oldDocument == null) {
                continue;
            }

            AnnotatedPluginDocument newDocument = newDocuments.get(i);
            if (!newDocument.getDocumentClass().equals(oldDocument.getDocumentClass())) {
                throw new DocumentOperationException("Document classes of old and new documents did not match. Old was " +
                        oldDocument.getDocumentClass() + " whilst new was " + newDocument.getDocument() + "\n\n" +
                        "Please report this to Nordedex, along with the following plugin id:\n" +
                        operationId);
            }
            //fix down any sequence selections involving the old document
            URN newDocumentURN = newDocument.getURN();
            for (InvolvedIntervals intervals : involvedSelectionIntervals) {
                if (intervals.involves(newDocumentURN)) {
                    // The new documents are not kept, since their content moves into the old ones.
                    // Interval links naming the new URN are therefore rewritten to the old URN.
                    // For example, target=new1 and source=input are stored as target=old1 and
                    // source=input.
                    operationRecordDocument.setIntervals(newDocumentURN.equals(intervals.targetUrn) ? oldDocument.getURN() : intervals.targetUrn,
                            newDocumentURN.equals(intervals.sourceUrn) ? oldDocument.getURN() : intervals.sourceUrn,
                            intervals.intervals);
                    hasIntervalChanges = true;
                }
            }
            // This runs inside the loop, so the record's additional information is only updated
            // when at least one output pair is processed.
            if (additionalInformation[0] != null) {
                operationRecordDocument.setAdditionalInformation(additionalInformation[0]);
            }
            // Hidden annotations are copied before the swap and the old name is kept. After that
            // the old document takes the new content, keeping its own URN.
            HiddenAnnotationCopier.copyHiddenAnnotations(oldDocument, newDocument);
            newDocument.setName(oldDocument.getName());
            oldDocument.replaceDocument(newDocument.getDocument());


            PluginDocument modifiedDocument = oldDocument.getDocument();
            // Each replaced output is saved with PropagateChanges, not PromptUser.
            oldDocument.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges, true, saveProgress);
            Logs.fine("updated " + modifiedDocument.getName());
        }

        // The record itself is saved only when interval links were rewritten above.
        if (hasIntervalChanges) {
            AnnotatedPluginDocument docContainingOperationRecordDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(operationRecordDocument);
            if (docContainingOperationRecordDocument != null) {
                docContainingOperationRecordDocument.saveDocument();
            }
        }
    }

    /**
     * Merges into the first entry with the same source and target, or appends a new entry when
     * none matches. For example, adding (A→B, [1-5]) to a list holding (A→B, [7-9]) leaves one
     * entry, A→B with [7-9, 1-5].
     */
    private static void mergeInvolvedIntervals(List<InvolvedIntervals> involvedIntervalsList, InvolvedIntervals toAdd) {
        boolean foundMatchingIntervals = false;
        for (InvolvedIntervals i : involvedIntervalsList) {
            if (i.matches(toAdd)) {
                i.mergeIntervals(toAdd);
                foundMatchingIntervals = true;
                break;
            }
        }
        if (!foundMatchingIntervals) {
            involvedIntervalsList.add(toAdd);
        }
    }

    /**
     * URNs are added before a deletion and removed in cleanUpOnDelete. Cleanup skips records and
     * inputs whose URN is in this list.
     */
    private static final List<URN> ignoredUrns = Collections.synchronizedList(new ArrayList<URN>());

    /**
     * This marks a document as being un-tracked.  Tracked documents are the inputs and descendants
     *     of applied OperationRecords.  They have their records updated when they are deleted.
     * This method adds the URN to a list of documents to be ignored during the record updates.
     * The URN should be added to this list BEFORE before the document is deleted.
     */
    public static void addIgnoredUrn(URN urn) {
        ignoredUrns.add(urn);
    }

    /**
     * Maps each tracked document to the snapshot used to clean up after its deletion. Every access
     * locks on the map itself.
     */
    private static final Map<AnnotatedPluginDocument, DescendantCleanup> trackedDocuments = new HashMap<AnnotatedPluginDocument, DescendantCleanup>();

    /**
     * This method determines whether this document has its parent and descendant Ids tracked.
     *     If so, they are updated when the document is deleted, and the list of "ignored urns" is cleared of it's id.
     */
    public static void setDescendantTracking(AnnotatedPluginDocument applicableDocument, boolean track) {
        // The parent record and the descendant URNs are captured now, at registration, not at
        // deletion. Documents with no parent record found and no descendants are not stored. A
        // parent record that could not be resolved also counts as none here.
        if(track) {
            OperationRecordDocument parentOperationRecord = findParentOperationRecord(applicableDocument);
            // don't need to track documents that had no parent, and no descendants
            if (parentOperationRecord == null && applicableDocument.getDescendantOperationRecords().isEmpty()) {
                return;
            }
            synchronized (trackedDocuments) {
                trackedDocuments.put(applicableDocument, new DescendantCleanup(applicableDocument, parentOperationRecord));
            }
        } else {
            synchronized (trackedDocuments) {
                trackedDocuments.remove(applicableDocument);
            }
        }
    }

    /**
     * Returns null when there is no parent URN, the record cannot be found, the document is from a
     * future version, or the record content cannot be loaded. Only the two lookup failures log a
     * warning. The cast assumes the document is an AnnotatedDocumentImplementation.
     */
    static private OperationRecordDocument findParentOperationRecord(AnnotatedPluginDocument pluginDocument) {
        URN parentRecordURN = pluginDocument.getParentOperationRecord();
        if (parentRecordURN == null) {
            return null;
        }
        AnnotatedPluginDocument parentPluginDocument = DocumentUtilities.getDocumentByURN(parentRecordURN);
        if (parentPluginDocument == null) {
            Logs.warning("Failed to find operationRecord " + parentRecordURN + " to clean up after deletion of " + pluginDocument.getName());
            return null;
        }

        // Documents from a future version are not tracked
        if (((AnnotatedDocumentImplementation)pluginDocument).isFromFutureVersion()) {
            return null;
        }
        //if that document still has the same URN (it should), load the "Operation Record" document it contains,
        //  so we can update the list of descendants it contains if necessary...
        OperationRecordDocument parentOperationRecord = (OperationRecordDocument)parentPluginDocument.getDocumentOrNull();
        if (parentOperationRecord == null) {
            Logs.warning("Failed to load operationRecord for " + parentPluginDocument.getName() + " to clean up after deletion of " + pluginDocument.getName());
            return null;
        }
        return parentOperationRecord;
    }

    /**
     * This method performs the necessary clean up to a document's parent/descendants when it is deleted.
     */
    public static void cleanUpOnDelete(AnnotatedPluginDocument deletedDocument) {
        // Because the entry is removed under the lock, only one caller gets it and runs its
        // cleanup. The cleanup itself runs outside the lock.
        DescendantCleanup documentCleanup;
        synchronized (trackedDocuments) {
            documentCleanup = trackedDocuments.remove(deletedDocument);
        }
        if(documentCleanup != null) {
            documentCleanup.cleanUp();
        }
        // The URN leaves the ignored list whether or not the document was tracked.
        ignoredUrns.remove(deletedDocument.getURN());
    }

    /**
     * Loads the documents and drops null entries for URNs that cannot be found. If loading throws,
     * the warning is logged and an empty collection is returned.
     */
    private static Collection<AnnotatedPluginDocument> getDocumentsIgnoringMissing(List<URN> records) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        try {
            result.addAll(Collections2.filter(DocumentUtilities.getDocumentsByURN(records, false), input -> input != null));
        } catch (DocumentOperationException e) {
            Logs.warning("Error loading documents" + StringUtilities.formatStackTrace(e));
            assert false : e; // shouldn't happen
        }
        return result;
    }

    /**
     * Holds data about an operation;
     * {@link #cleanUp()} method will clean up links to/from a deleted document.
     */
    private static class DescendantCleanup {
        /**
         * The input and output lists default to empty so that cleanUpParentRecords does nothing
         * harmful when there was no parent record.
         */
        private List<URN> inputDocuments = Collections.emptyList();
        private List<URN> outputDocuments = Collections.emptyList();
        private List<URN> descendantRecords = Collections.emptyList();
        private URN documentUrn, parentRecordUrn;

        /**
         * @param parentOperationRecord if non-null, this handles link cleanup to/from the deleted document in the parent operation record
         */
        public DescendantCleanup(AnnotatedPluginDocument deletedDocument, OperationRecordDocument parentOperationRecord) {
            // All values are copied at construction, while the document still exists, and cleanUp
            // uses them after it is gone.
            documentUrn = deletedDocument.getURN();
            parentRecordUrn = deletedDocument.getParentOperationRecord();
            if(parentOperationRecord != null) {
                inputDocuments = parentOperationRecord.getInputDocuments();
                outputDocuments = parentOperationRecord.getOutputDocuments();
            }
            descendantRecords = deletedDocument.getDescendantOperationRecords();
        }

        /**
         * Parent records are cleaned before descendant records.
         */
        public void cleanUp() {
            cleanUpParentRecords();
            cleanUpDescendantRecords();
        }

        /**
         * Returns early while any other output of the parent operation still loads. The deleted
         * document's own URN and null entries are skipped. For example, with outputs A and B,
         * deleting A while B still exists changes nothing.
         */
        private void cleanUpParentRecords() {
            // Don't clean up the parent record unless all output docs have been deleted
            for(URN outputRecord : outputDocuments) {
                // The output URN may point to this doc
                if(outputRecord != null && !outputRecord.equals(documentUrn)) {
                    AnnotatedPluginDocument outputDoc = DocumentUtilities.getDocumentByURN(outputRecord);
                    if(outputDoc != null) {
                        return;
                    }
                }
            }

            List<AnnotatedPluginDocument> docsToSave = new ArrayList<AnnotatedPluginDocument>();
            List<URN> relevantInputs = new ArrayList<URN>(inputDocuments);
            // Inputs in the ignored list are dropped before loading.
            relevantInputs.removeIf(doc -> ignoredUrns.contains(doc));
            for (AnnotatedPluginDocument input : getDocumentsIgnoringMissing(relevantInputs)) {
                AnnotatedDocumentImplementation aDoc = (AnnotatedDocumentImplementation)input;
                // Only inputs whose descendant list actually lost the parent record are saved, and
                // they are saved together.
                if(aDoc.removeDescendantOperationRecord(parentRecordUrn)) {
                    docsToSave.add(aDoc);
                }
            }
            AnnotatedDocumentImplementation.saveCollection(docsToSave, false, ProgressListener.EMPTY);
        }

        /**
         * Drops ignored URNs and logs descendant records that cannot be found. Records with active
         * links are then deactivated and saved together.
         */
        private void cleanUpDescendantRecords() {
            List<URN> relevantDescendants = new ArrayList<URN>(descendantRecords);
            relevantDescendants.removeIf(doc -> ignoredUrns.contains(doc));

            Collection<AnnotatedPluginDocument> docs = getDocumentsIgnoringMissing(relevantDescendants);
            // Missing records are found as a set difference. For example, 3 relevant URNs with 2
            // loaded leave one URN, logged as "(urn)".
            if(docs.size() < relevantDescendants.size()) {
                Set<URN> foundDocURNs = docs.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toSet());
                Set<URN> missingDescendants = new HashSet<>(relevantDescendants);
                missingDescendants.removeAll(foundDocURNs);
                String logMessage = missingDescendants.stream().map(URN::toString).collect(Collectors.joining(",", "(", ")"));
                Logs.warning("Can't find descendant record " + logMessage + " for cleanup when deleting document " + documentUrn);
            }

            List<AnnotatedPluginDocument> docsToSave = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : docs) {
                try {
                    OperationRecordDocument record = (OperationRecordDocument)doc.getDocument();
                    if (record.hasAnyActiveLinks()) {
                        record.setAllOutputDocumentsActive(false);
                        docsToSave.add(doc);
                    }
                } catch (DocumentOperationException e) {
                    // A record that fails to load is logged and skipped, and the rest are still
                    // processed.
                    Logs.warning("Can't find descendant record (" + doc.getURN() + ") for cleanup when deleting document " +
                            documentUrn + ": " + StringUtilities.formatStackTrace(e));
                }
            }

            // Save the changed records together where the database allows it
            if(!docsToSave.isEmpty()) {
                // The first record's database decides whether the whole batch is saved in one call
                // or one record at a time.
                Object database = docsToSave.get(0).getDatabase();
                if (database instanceof WritableDatabaseService) {
                    try {
                        ((WritableDatabaseService)database).saveDocumentsAnywhereWithinDatabase(docsToSave, false, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        Logs.warning("Could not update all operation descendant records: " + StringUtilities.formatStackTrace(e));
                    }
                }
                else {
                    for (AnnotatedPluginDocument t : docsToSave) {
                        t.saveDocument();
                    }
                }
            }
        }
    }

    /**
     * Intervals that one contributing (source) document supplies to one target document. The
     * constructor copies the list so that later merges do not change the caller's list.
     */
    private static class InvolvedIntervals {
        protected URN targetUrn, sourceUrn;
        protected List<SequenceSelection.SelectionInterval> intervals;

        InvolvedIntervals(URN targetUrn, URN sourceUrn, List<SequenceSelection.SelectionInterval> intervals) {
            this.targetUrn = targetUrn;
            this.sourceUrn = sourceUrn;
            this.intervals = new ArrayList<SequenceSelection.SelectionInterval>(intervals);
        }

        /**
         * True when the URN is either the target or the source.
         */
        public boolean involves(URN urn) {
            return urn.equals(targetUrn) || urn.equals(sourceUrn);
        }

        /**
         * Two entries match only when both source and target are equal.
         */
        public boolean matches(InvolvedIntervals other) {
            return other.sourceUrn.equals(sourceUrn) && other.targetUrn.equals(targetUrn);
        }

        /**
         * Adds each interval from other that is not already present by equals, keeping the current
         * order. For example, [1-5] merged with [1-5, 7-9] becomes [1-5, 7-9].
         */
        public void mergeIntervals(InvolvedIntervals other) {
            for (SequenceSelection.SelectionInterval i : other.intervals) {
                boolean exactMatchFound = false;
                for (SequenceSelection.SelectionInterval j : intervals) {
                    if (j.equals(i)) {
                        exactMatchFound = true;
                        break;
                    }
                }
                if (!exactMatchFound) {
                    intervals.add(i);
                }
            }
        }
    }
}
