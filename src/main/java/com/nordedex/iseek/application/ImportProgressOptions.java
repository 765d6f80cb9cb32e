/*
 * Fluent options for the import progress display: each public setter returns this so calls chain,
 * and the fields stay package-visible for readers in this package.
 */
package com.nordedex.iseek.application;

import java.util.Set;

public class ImportProgressOptions {
    boolean showDialog;
    boolean showResults;
    private String importFolderName;

    String getImportFolderName() {
        return importFolderName;
    }

    void setImportFolderName(String importFolderName) {
        this.importFolderName = importFolderName;
    }

    boolean closeWhenDone;
    boolean cancellable;
    /**
     * Defaults: no ignored-name set, the title "Importing Documents", and all four flags false.
     */
    Set<String> ignoredNames = null;
    String dialogTitle = "Importing Documents";



    public ImportProgressOptions setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    public ImportProgressOptions setShowResults(boolean showResults) {
        this.showResults = showResults;
        return this;
    }

    public ImportProgressOptions setCloseWhenDone(boolean closeWhenDone) {
        this.closeWhenDone = closeWhenDone;
        return this;
    }

    public ImportProgressOptions setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public ImportProgressOptions setIgnoredNames(Set<String> ignoredNames) {
        this.ignoredNames = ignoredNames;
        return this;
    }

    public ImportProgressOptions setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }
}
