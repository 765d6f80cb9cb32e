/*
 * Supplies a drag image and the document selection to export.
 */
package com.nordedex.core.documents;

import java.awt.Image;

public interface DocumentExportSource {
    public Image getDragImage();
    public DocumentListSelection exportDocuments();
}
