/*
 * Immutable record of one imported document: its name, whether it was imported and whether it was
 * updated.
 */
package com.nordedex.iseek.application;

public final class ImportedDocumentInfo {

    public final String name;
    public final boolean imported;
    public final boolean updated;

    public ImportedDocumentInfo(String name, boolean imported, boolean updated) {
        this.name = name;
        this.imported = imported;
        this.updated = updated;
    }

}
