package com.nordedex.geneious.publicapi.documents;

import java.util.Set;

/**
 * Constants for document history entries. The set is immutable, so callers can test a code against
 * it but cannot change it.
 */
public final class DocumentHistoryConstants {

    /**
     * The field codes that the history itself writes into each entry (date, user, program version, options
     * and referenced documents); {@code addField} refuses them.
     */
    public static final Set<String> RESERVED_FIELD_CODES = Set.of(
            "com.nordedex.date",
            "com.nordedex.user",
            "com.nordedex.geneiousVersion",
            "com.nordedex.optionsValues",
            "com.nordedex.referencedDocuments");

    private DocumentHistoryConstants() {
    }
}
