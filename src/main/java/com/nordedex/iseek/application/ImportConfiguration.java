/*
 * Mutable settings for one document import: the destination, whether existing documents are
 * skipped, the supported and target major versions, dry-run and URN-change tracking flags, and the
 * URN mapping to apply. Callers fill it through setters, and import code in this package reads the
 * package-visible fields and getters. containsDocument combines importAll and the destination to
 * decide whether a URN is already present.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImportConfiguration {
    ImportResult importResult;
    WritableDatabaseService destination;
    boolean importAll;
    boolean skipExisting;
    private List<String> elementNames = new ArrayList<String>();
    /**
     * Defaults: documents are saved and the action is named "export" until the setters change
     * them.
     */
    boolean saveDocuments = true;
    String actionName = "export";
    /**
     * Minimum and maximum are set together by setSupportedVersions; null for both means no range
     * has been set.
     */
    private Geneious.MajorVersion minimumVersion = null;
    private Geneious.MajorVersion maximumVersion = null;
    private Geneious.MajorVersion targetVersion = null;

    private boolean urnChangesMapEnabled = false;
    private boolean dryRun;
    /**
     * Starts as the immutable map from Collections.emptyMap, so writing to it fails until
     * setUrnMapping supplies another map.
     */
    private Map<URN, ImportedDocumentInfo> urnMapping = Collections.emptyMap();

    public void setSupportedVersions(Geneious.MajorVersion minimumVersion, Geneious.MajorVersion maximumVersion) {
        // Both null clears the range. Otherwise minimum must not compare greater than maximum in
        // MajorVersion's natural order, else IllegalArgumentException naming both; equal bounds
        // are accepted.
        if(minimumVersion == null && maximumVersion == null) {
            this.minimumVersion = null;
            this.maximumVersion = null;
        } else {
            if (minimumVersion.compareTo(maximumVersion) > 0) {
                throw new IllegalArgumentException(
                        "minimumVersionToSupport=" + minimumVersion + " maximumVersionToSupport=" + maximumVersion);
            }
            this.minimumVersion = minimumVersion;
            this.maximumVersion = maximumVersion;
        }
    }

    public Geneious.MajorVersion getMinimumVersion() {
        return minimumVersion;
    }

    public Geneious.MajorVersion getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(Geneious.MajorVersion targetVersion) {
        this.targetVersion = targetVersion;
    }

    public Geneious.MajorVersion getMaximumVersion() {
        return maximumVersion;
    }

    public void setImportResult(ImportResult importResult) {
        this.importResult = importResult;
    }

    public void setImportAll(boolean importAll) {
        this.importAll = importAll;
    }

    public WritableDatabaseService getDestination() {
        return destination;
    }

    public void setDestination(WritableDatabaseService destination) {
        this.destination = destination;
    }

    public void setSkipExisting(boolean skipExisting) {
        this.skipExisting = skipExisting;
    }

    void addElementName(String elementName) {
        this.elementNames.add(elementName);
    }

    public void setSaveDocuments(boolean saveDocuments) {
        this.saveDocuments = saveDocuments;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setUrnChangesMapEnabled(boolean urnChangesMapEnabled) {
        this.urnChangesMapEnabled = urnChangesMapEnabled;
    }

    public boolean isUrnChangesMapEnabled() {
        return urnChangesMapEnabled;
    }


    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * True under importAll even without a destination, matching containsDocument, which then
     * reports every URN as present.
     */
    public boolean hasDestination() {
        return importAll || destination != null;
    }

    /**
     * importAll answers true without touching any database; with no destination nothing counts as
     * present; otherwise the destination is asked whether the URN exists anywhere in its database,
     * and its DatabaseServiceException is rethrown wrapped in an IOException.
     */
    public boolean containsDocument(URN urn) throws IOException {
        if(importAll) {
            return true;
        }
        if(destination == null) {
            return false;
        }
        try {
            return destination.containsDocumentAnywhereWithinDatabase(urn);
        } catch (DatabaseServiceException e) {
            throw new IOException(e);
        }
    }

    public Map<URN, ImportedDocumentInfo> getUrnMapping() {
        return urnMapping;
    }

    public void setUrnMapping(Map<URN, ImportedDocumentInfo> urnMapping) {
        this.urnMapping = urnMapping;
    }

}
