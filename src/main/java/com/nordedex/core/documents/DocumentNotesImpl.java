/*
 * Holds a document's notes behind the DocumentNotes interface and gives callers a working list to
 * read and edit. When editing is allowed, the constructor serializes the document's stored list to
 * XML and reads it back. Edits therefore touch a separate copy until saveNotes copies the working
 * list into the stored list. saveNotes then either saves the document or stamps its modified date.
 * Reads and changes of either list run under the document's lock, and the modified flag lets
 * saveNotes skip work when nothing changed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DocumentNotesImpl implements AnnotatedPluginDocument.DocumentNotes {

    /** The list of notes as stored by the document; updated on save. */
    private List<Note> notes;

    /** The working list of notes that is read and edited.
      * When editable this is a deep copy (via XML) of {@link #notes}. */
    private List<Note> noteList;

    /** Whether we allow editing. */
    private boolean editable;

    /** whether we modified these */
    boolean modified = false;

    /** document to which these notes are attached. */
    private AnnotatedDocumentImplementation document;

    /** Builds a group of document notes from the document's notes list. */
    public DocumentNotesImpl(final List<Note> notes, final boolean editable,
            final AnnotatedDocumentImplementation document) {
        // The stored list is kept by reference because saveNotes later writes the working list
        // back into this same list object.
        this.notes = notes;
        // Without edit permission the working list is the stored list itself, so reads see the
        // document's notes directly.
        List<Note> local = notes;
        boolean canEdit = editable;
        if (editable) {
            // We need to make a copy.  Lets do a deep copy by generating XML
            final Element xml;
            // Serialization runs under the document lock so the stored list cannot change while it
            // is being read.
            synchronized( document.getLock() ) {
                xml = XMLSerializerImplementation.listToXML(
                    Geneious.getMajorVersion(), "notes", "note", notes);
            }
            try {
                local = XMLSerializerImplementation.listFromXML(xml, Note.class);
            }
            catch(XMLSerializationException e) {
                // If the XML cannot be read back, the instance falls back to read-only over the
                // stored list, so every mutating method will throw.
                canEdit = false;
                ErrorUtilities.reportError(e);
            }
        }
        this.editable = canEdit;
        this.document = document;
        this.noteList = local;
    }

    /** {@inheritDoc} */
    public DocumentNote getNote(final String code) {
        synchronized( document.getLock() ) {
            for (Note note : noteList) {
                if (note.getNoteTypeCode().equals(code))
                    return note;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public void setNote(final DocumentNote note) {
        if (!this.editable)
            throw new IllegalArgumentException(
                "document notes were not obtained with editing permission");
        // Only Note instances are accepted because the working list holds Note and the cast below
        // depends on it.
        if (!(note instanceof Note))
            throw new IllegalArgumentException(
                "unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        this.modified = true;
        synchronized( document.getLock() ) {
            // Removing by type code first means a note set for an existing code replaces the first
            // note with that code.
            this.removeNote(note.getNoteTypeCode());
            this.noteList.add((Note)note);
        }
    }

    /** {@inheritDoc} */
    public void removeNote(String code) {
        if (!this.editable)
            throw new IllegalArgumentException(
                "document notes were not obtained with editing permission");
        synchronized( document.getLock() ) {
            // getNote takes the same lock again; Java monitors are reentrant, so this nested call
            // does not block.
            Note note = (Note) this.getNote(code);
            if (note != null) {
                this.modified = true;
                this.noteList.remove(note);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<DocumentNote> getAllNotes() {
        synchronized( document.getLock() ) {
            // A fresh list is returned so callers can iterate or change it without touching the
            // working list; the notes themselves are shared.
            return new ArrayList<DocumentNote>(this.noteList);
        }
    }

    /** {@inheritDoc} */
    public void saveNotes() {
        // Defaults to stamping the modified date and saving to the database.
        this.saveNotes(true);
    }

    /** {@inheritDoc} */
    public void saveNotes(boolean updateModifiedDate) {
        this.saveNotes(updateModifiedDate, true);
    }

    /** {@inheritDoc} */
    public void saveNotes(boolean updateModifiedDate, boolean saveToDatabase) {
        if (!this.editable)
            throw new IllegalArgumentException(
                "document notes were not obtained with editing permission");
        // The editable check runs first, so a read-only instance throws even when there is nothing
        // to save.
        if (!this.modified)
            return;
        this.modified = false;
        synchronized( document.getLock() ) {
            // The stored list is refilled in place, so anything holding that list reference sees
            // the saved notes.
            this.notes.clear();
            this.notes.addAll(this.noteList);
        }
        // Without a database save, the modified date field can still be set to the current time on
        // its own.
        if (saveToDatabase)
            document.save(updateModifiedDate);
        else if (updateModifiedDate)
            document.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date());
    }
}
