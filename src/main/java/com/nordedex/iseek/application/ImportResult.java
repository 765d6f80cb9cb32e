/*
 * Outcome of an import, built by one of three factories: success with the target service and a
 * URN-tracking flag, nothingImported, or failure with a user message and optional cause. With
 * tracking on, recordChange fills three indexes of old and new URNs that the getters read; with it
 * off, each of them throws IllegalStateException. toException turns a failure into a
 * DocumentImportException, and reportFailure shows or logs it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportResult {
    /**
     * One recorded replacement: the URN a document had before import, the URN it received, and the
     * position given to recordChange.
     */
    static class UrnChange {
        final URN originalUrn;
        final URN newUrn;
        final int position;

        private UrnChange(URN originalUrn, URN newUrn, int position) {
            this.originalUrn = originalUrn;
            this.newUrn = newUrn;
            this.position = position;
        }
    }
    private final Map<URN, UrnChange> changesByOriginalUrn = new LinkedHashMap<URN, UrnChange>();
    private final Map<URN, UrnChange> changesByNewUrn = new LinkedHashMap<URN, UrnChange>();
    /**
     * Keys are new URNs and values original URNs; a HashBiMap rejects a value already bound to a
     * different key with IllegalArgumentException.
     */
    private final BiMap<URN, URN> urnChanges = HashBiMap.create();

    private final String failureMessage;
    private final Exception failureCause;
    private final WritableDatabaseService service;
    private final boolean success, includeUrnChanges;

    public static ImportResult success(WritableDatabaseService service, boolean includeUrnChanges) {
        return new ImportResult(true, null, null, service, includeUrnChanges);
    }

    /**
     * Not a success, yet it has no message, so reportFailure shows nothing outside tests and
     * toException builds an exception with a null message.
     */
    public static ImportResult nothingImported() {
        return new ImportResult(false, null, null, null, false);
    }

    /**
     * @param messageToUser the message to present to the user, must not be null
     * @param cause a {@link Throwable} should be provided if a stack trace should be printed when running as part of an
     * automated test
     * @return the new failed import result
     */
    public static ImportResult failure(String messageToUser, Exception cause) {
        if(messageToUser == null) {
            throw new NullPointerException();
        }
        return new ImportResult(false, messageToUser, cause, null, false);
    }

    private ImportResult(boolean success, String messageToUser, final Exception cause, WritableDatabaseService service, boolean includeUrnChanges) {
        this.success = success;
        this.failureMessage = messageToUser;
        this.failureCause = cause;
        this.service = service;
        this.includeUrnChanges = includeUrnChanges;
    }

    private void checkUrnChangesAvailable() {
        if(!includeUrnChanges) {
            throw new IllegalStateException("These results do not have a URN changes map. The code which triggered the" +
                    " import needed to set the includeUrnChangesMapInResults flag when calling importDocuments");
        }
    }

    public BiMap<URN, URN> getUrnChanges() {
        checkUrnChangesAvailable();
        return urnChanges;
    }

    UrnChange getChangeByOriginalUrn(URN originalUrn) {
        checkUrnChangesAvailable();
        return changesByOriginalUrn.get(originalUrn);
    }

    UrnChange getChangeByNewUrn(URN newUrn) {
        checkUrnChangesAvailable();
        return changesByNewUrn.get(newUrn);
    }

    /**
     * All three indexes are written after the flag check; e.g. recordChange(a, b, 2) makes
     * getChangeByOriginalUrn(a) and getChangeByNewUrn(b) return the same object and
     * getUrnChanges().get(b) return a. A repeated URN replaces the earlier map entry.
     */
    public void recordChange(URN originalUrn, URN documentUrn, int position) {
        checkUrnChangesAvailable();
        UrnChange change = new UrnChange(originalUrn, documentUrn, position);
        changesByOriginalUrn.put(originalUrn, change);
        changesByNewUrn.put(documentUrn, change);
        urnChanges.put(documentUrn, originalUrn);
    }

    WritableDatabaseService getService() {
        return service;
    }

    /**
     * @return true if the import was successful
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the message that should be presented to the user if a failure occurred. Null if no failure occurred
     */
    public String getFailureMessage() {
        return failureMessage;
    }

    /**
     * @return the cause of the failure. Null if no failure occurred or no cause available
     */
    public Exception getFailureCause() {
        return failureCause;
    }

    /**
     * @return the exception to report to the caller, or null if no exception be thrown
     */
    public DocumentImportException toException() {
        // Success yields null; a failure keeps its cause as the exception's cause when one exists.
        if(isSuccess()) {
            return null;
        }
        final String failureMessage = getFailureMessage();
        Exception cause = getFailureCause();
        if(cause != null) {
            return new DocumentImportException(failureMessage, cause);
        }
        return new DocumentImportException(failureMessage);
    }

    public void reportFailure() {
        // Under tests no dialog appears: the message is logged and the cause's stack trace
        // printed, even when the message is null.
        if(TestGeneious.isRunningTest()) {
            Logs.severe("Import failed, the failure was: " + failureMessage);
            if(failureCause != null) {
                failureCause.printStackTrace();
            }
            return;
        }
        // Outside tests, a success or nothingImported result has no message and is silent.
        if(failureMessage == null) {
            return;
        }
        if (failureCause != null) {
            Exception exceptionToShow = failureCause;
            // Angle brackets become HTML entities, e.g. "expected <int>" becomes "expected
            // &lt;int&gt;", and the original exception stays as the wrapper's cause so its stack
            // trace is kept.
            if (exceptionToShow.getMessage() != null && (exceptionToShow.getMessage().contains("<") || exceptionToShow.getMessage().contains(">"))) {
                exceptionToShow = new RuntimeException(exceptionToShow.getMessage().replace("<", "&lt;").replace(">", "&gt;"), exceptionToShow);
            }

            ErrorUtilities.reportError(failureMessage, exceptionToShow);
        } else {
            // With no cause there is no stack trace to report, so an information dialog shows only
            // the message.
            Dialogs.showMessageDialog(failureMessage, "Import Failed", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
