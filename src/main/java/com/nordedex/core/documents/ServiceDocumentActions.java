/*
 * Runs an action on every annotated document held by a set of writable database services.
 * showApplyDialog asks a yes/no question, adding a checkbox to include non-local services when any
 * exist. A yes picks the local services, plus the others if the box is ticked, and passes them to
 * applyToDocuments. applyToDocuments starts a low-priority thread that queries each service in
 * turn and hands each annotated document it returns to the consumer. Afterwards the thread runs
 * the optional extra callback in its own share of the progress bar.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ServiceDocumentActions {
    
    public static void showApplyDialog(String action, String progressMessage, String message, Consumer<AnnotatedDocumentImplementation> doIt,
            Consumer<ProgressListener> extra) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, action + "?");
        // This stays null when every service is local, so no checkbox is shown and only local
        // services are targeted.
        GCheckBox warning = null;
        if(hasRemoteServices()) {
            warning = new GCheckBox("Apply to all shared database and cloud workspace documents too");
        }
        if(Dialogs.YES == Dialogs.showDialog(options, message, warning)) {
            applyToDocuments(action, progressMessage, doIt, getTargetServices(warning != null && warning.isSelected()), extra);
        }
    }

    /**
     * When remote is false only local services are kept; when true every service is kept.
     */
    private static List<WritableDatabaseService> getTargetServices(boolean remote) {
        List<WritableDatabaseService> services = new ArrayList<WritableDatabaseService>();
        for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) DatabaseServiceUtilities.getDatabaseServices()) {
            if(service.isLocal() || remote) {
                services.add(service);
            }
        }
        return services;
    }
    
    public static void applyToDocuments(String action, String progressMessage, Consumer<AnnotatedDocumentImplementation> doIt,
                                          List<WritableDatabaseService> services, @Nullable Consumer<ProgressListener> extra) {
        // The work runs on a new thread so the caller returns at once, and both callbacks
        // therefore run off the event thread.
        Thread thread = new Thread(() -> {
            ProgressListener tempProgress = new ProgressFrame(progressMessage, progressMessage);
            // Without extra, the whole frame is given to retrieval; with extra, retrieval gets 70%
            // and extra gets 30%.
            CompositeProgressListener tempAndExtra = new CompositeProgressListener(
              tempProgress, extra == null ? new double[]{1.0} : new double[]{0.7, 0.3});
            // Each service gets an equal share of the retrieval slot: with extra and two services,
            // each gets 35% of the frame.
            CompositeProgressListener progress = new CompositeProgressListener(tempAndExtra, services.size());
            for(WritableDatabaseService service : services) {
                // Cancellation is checked here only before each service starts.
                if(tempProgress.isCanceled()) {
                    break;
                }
                progress.beginSubtask();
                // Every service is sent the same query, with includeSubfolders set to true.
                BasicSearchQuery query = SearchQuery.SearchQueryFactory.createBasicQuery("", Collections.<String, Object>singletonMap("includeSubfolders", Boolean.TRUE));
                try {
                    service.retrieve(query, new RetrieveCallback(progress) {
                        @Override
                        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                            // Plain documents are ignored
                        }

                        @Override
                        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                            // Each annotated document is handed to doIt on this background thread
                            // as it is retrieved.
                            doIt.accept((AnnotatedDocumentImplementation)document);
                        }
                    }, new URN[0]);
                } catch (DatabaseServiceException e) {
                    // Failures are not reported after a cancel. Otherwise the error is shown on
                    // the event thread and the loop moves on to the next service.
                    if(!tempProgress.isCanceled()) {
                        SwingUtilities.invokeLater(() -> ErrorUtilities.showError("Failed to " + action.toLowerCase(), e));
                    }
                }               
            }
            // The retrieval slot is marked complete even when the loop stopped early.
            progress.setComplete();
            if(extra != null) {
                // This moves into the 30% slot so extra reports its progress there. Setting it to
                // 1.0 afterwards closes the slot even if extra never reports.
                tempAndExtra.beginNextSubtask();
                ProgressListener extraProgress = tempAndExtra;
                extra.accept(extraProgress);
                extraProgress.setProgress(1.0);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        
    }

    /**
     * Returns true as soon as one non-local service is found.
     */
    private static boolean hasRemoteServices() {
        for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) DatabaseServiceUtilities.getDatabaseServices()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }
}
