package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Writes documents to a file in a format other programs read. Plugins make their exporters known to
 * {@link PluginUtilities#getDocumentFileExporter(String)} through {@link java.util.ServiceLoader}: each is listed in
 * {@code META-INF/services/com.nordedex.geneious.publicapi.plugin.DocumentFileExporter} and has a public no-argument
 * constructor.
 */
public abstract class DocumentFileExporter {

    /**
     * @return the file name extension of the format, with its dot, e.g. ".gb"
     */
    public abstract String getDefaultExtension();

    /**
     * @return the selections of documents this exporter can write
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return the options for exporting these documents, or null if the exporter has none
     */
    public abstract Options getOptions(AnnotatedPluginDocument[] documents);

    /**
     * Writes the documents to the file.
     *
     * @param options the options from {@link #getOptions}, or null if it gave none
     * @throws IOException if the file can't be written
     */
    public abstract void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException;
}
