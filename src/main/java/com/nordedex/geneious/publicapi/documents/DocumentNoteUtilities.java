package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * Creates, finds and stores {@link DocumentNoteType}s. Delegates to the storage that the program sets at
 * start-up ({@code NoteTypeStorage.setImplementation()}).
 */
public final class DocumentNoteUtilities {

    /**
     * What the note type storage behind this facade provides.
     */
    public interface Implementation {

        DocumentNoteType getNoteType(String code);

        DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visible);

        void setNoteType(DocumentNoteType noteType);

        List<DocumentNoteType> getAllNoteTypes();
    }

    /**
     * Volatile, so storage set at start-up on one thread is seen by every other thread without
     * locking.
     */
    private static volatile Implementation implementation;

    private DocumentNoteUtilities() {
    }

    /**
     * Sets the storage that this facade delegates to.
     *
     * @param storage the note type storage
     */
    public static void setStorageImplementation(Implementation storage) {
        implementation = storage;
    }

    private static Implementation getImplementation() {
        // Read once into a local, so the null check and the call use the same storage even if it
        // is replaced meanwhile.
        Implementation storage = implementation;
        if (storage == null) {
            // Using note types before start-up set the storage fails here with a clear message.
            throw new IllegalStateException("No note type storage has been set: call NoteTypeStorage.setImplementation() at start-up");
        }
        return storage;
    }

    /**
     * @param code the code of a note type
     * @return the stored note type with that code, or null if there is none
     */
    public static DocumentNoteType getNoteType(String code) {
        return getImplementation().getNoteType(code);
    }

    /**
     * Creates a note type (not yet stored; see {@link #setNoteType(DocumentNoteType)}). A type created with the
     * code of an existing one replaces it when stored.
     *
     * @param name        the name shown to the user
     * @param code        the code that identifies the type; may not contain '.'
     * @param description the description shown to the user
     * @param fields      the fields, at least one
     * @param visible     whether the type is offered to the user
     * @return the new note type
     */
    public static DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visible) {
        return getImplementation().createNewNoteType(name, code, description, fields, visible);
    }

    /**
     * Stores a new or changed note type in the databases.
     *
     * @param noteType a type from {@link #createNewNoteType} or {@link #getNoteType}
     */
    public static void setNoteType(DocumentNoteType noteType) {
        getImplementation().setNoteType(noteType);
    }

    public static List<DocumentNoteType> getAllNoteTypes() {
        return getImplementation().getAllNoteTypes();
    }
}
