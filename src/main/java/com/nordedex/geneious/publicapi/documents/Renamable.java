package com.nordedex.geneious.publicapi.documents;

/**
 * A PluginDocument whose name can be changed. The program routes a rename of the document to its
 * AnnotatedPluginDocument.
 */
public interface Renamable {

    void setName(String name);
}
