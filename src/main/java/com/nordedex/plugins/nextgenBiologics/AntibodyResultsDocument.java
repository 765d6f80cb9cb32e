package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.implementations.NamedTextDocument;

/**
 * Antibody results made by Geneious Biologics, a cloud service, as a tab-separated table: one row a line, the
 * first row naming the columns. A local copy keeps only the name and the table.
 */
public abstract class AntibodyResultsDocument extends NamedTextDocument {
}
