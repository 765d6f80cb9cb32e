package com.nordedex.geneious.publicapi.documents;

/**
 * The base of the program's own history entries, between the public {@link DocumentHistoryEntry} and
 * {@link DocumentHistoryEntryImplementation}, so that only the program's entries are stored in a history.
 */
public abstract class DocumentHistoryEntryPrivateInterface extends DocumentHistoryEntry {
}
