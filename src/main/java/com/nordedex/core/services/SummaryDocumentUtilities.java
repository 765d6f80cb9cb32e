/*
 * Finds the single database service that a selection of summary documents came from, by reading a
 * source-service field stored on each document. The lookup prefers the newer common field and
 * falls back to a legacy field code. setSourceService writes that legacy field. The lookup reports
 * either the service it found or a SourceNotFoundReason, and documents that are not summary
 * documents play no part in either direction.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.CommonDocumentFields;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * A collection of utilities related to Summary Documents
 */
public class SummaryDocumentUtilities {
    private SummaryDocumentUtilities() {}

    private static final Logger logger = Logger.getLogger(SummaryDocumentUtilities.class.getName());
    /**
     * Legacy field code: read by the lookup as a fallback and used as the code of the hidden field
     * that setSourceService writes.
     */
    private static final String sourceServiceField = "sourceService";

    public static SourceLookupResult findSourceService(List<AnnotatedPluginDocument> selectionToCheck) {
        return resolveSourceService(selectionToCheck);
    }
    
    /**
     * Runs the full lookup again; the reason is null when a service was found.
     */
    public static SourceNotFoundReason getSourceNotFoundReason(List<AnnotatedPluginDocument> selectionToCheck) {
        SourceLookupResult sourceLookupResult = resolveSourceService(selectionToCheck);
        return sourceLookupResult.getReason();
    }

    /**
     * Checks if there is a single Database Service associated with the given selection.
     * The result has no service and a reason if a single database was not found or if the service is not available.
     */
    private static SourceLookupResult resolveSourceService(List<AnnotatedPluginDocument> selectionToCheck) {
        DatabaseService database = null;
        String uniqueID = null;
        boolean sourceChecked = false;
        for (AnnotatedPluginDocument doc : selectionToCheck) {
            // Documents that are not summary documents are skipped, so a selection with no summary
            // documents ends with NoSourceService.
            if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object sourceServiceId = doc.getFieldValue(CommonDocumentFields.SOURCE_SERVICE.getCode()); // try with the new field first
                if(sourceServiceId == null) {
                    sourceServiceId = doc.getFieldValue(sourceServiceField);  //try with old field
                }
                logger.fine("sourceService=" + sourceServiceId + ";uniqueId=" + uniqueID);
                // A collaboration id returns at the first document that carries one, without
                // comparing it against the other documents in the selection.
                if(sourceServiceId != null && sourceServiceId.toString().startsWith("BMCollaboration")) {
                    if (ServiceLocator.findCurrentServiceByName(sourceServiceId.toString()) == null) {
                        return new SourceLookupResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
                    }
                    logger.fine(ServiceLocator.findCurrentServiceByName(sourceServiceId.toString()).getService().getClass().toString());
                    return new SourceLookupResult((DatabaseService)ServiceLocator.findCurrentServiceByName(sourceServiceId.toString()).getService(), null); // a collaboration service was found
                }
                // Every summary document must carry the same id, including null. For example, ids
                // "A" then "B", or "A" then none, give DifferentSourceServices.
                if(sourceChecked && !Objects.equals(uniqueID, sourceServiceId)) {
                    return new SourceLookupResult(null, SourceNotFoundReason.DifferentSourceServices);
                }
                // The stored value must be a String for this cast to succeed.
                uniqueID = (String)sourceServiceId;
                sourceChecked = true;
            }
        }

        // Null here means no summary document carried an id, even though each one seen agreed on
        // that.
        if(uniqueID == null) {
            return new SourceLookupResult(null, SourceNotFoundReason.NoSourceService);
        } else {
            ServiceNode service = ServiceLocator.findCurrentServiceByName(uniqueID);
            // A service found under this name that is not a DatabaseService counts as unavailable.
            if (service == null || !(service.getService() instanceof DatabaseService)) {
                return new SourceLookupResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
            }
            database = (DatabaseService)service.getService();
        }

        return new SourceLookupResult(database, null);
    }

    public enum SourceNotFoundReason {
        DifferentSourceServices,
        NoSourceService,
        SourceServiceNotAvailable;
    }

    /**
     * As built in this file, exactly one of service and reason is non-null.
     */
    public static class SourceLookupResult {
        private DatabaseService service = null;
        private SourceNotFoundReason reason = null;

        public SourceLookupResult(DatabaseService service, SourceNotFoundReason reason) {
            this.service = service;
            this.reason = reason;
        }

        public DatabaseService getService() {
            return service;
        }

        public SourceNotFoundReason getReason() {
            return reason;
        }
    }

    public static void setSourceService(AnnotatedPluginDocument document, DatabaseService service) {
        // Under tests a null service is skipped; outside tests the service must be non-null, since
        // its unique id is written below.
        if (TestGeneious.isRunningTest() && service == null) {
            // nothing to record while running tests without a service
            return;
        }
        DocumentField field = DocumentField.createStringField(sourceServiceField,sourceServiceField,sourceServiceField, false, false);
        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation)document;
        // An id is written only to summary documents that have no value yet in the legacy field,
        // so an existing source is never overwritten.
        if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass()) && document.getFieldValue(field) == null) {
            document.setHiddenFieldValue(field, service.getUniqueID());
        }
        else {
            logger.fine(document.getName());
        }
    }

    /**
     * Keeps the summary documents in input order in a new list, and leaves the input list
     * unchanged.
     */
    public static List<AnnotatedPluginDocument> filterSummaryDocuments(List<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                summaryDocuments.add(doc);
            }
        }
        return summaryDocuments;
    }

}
