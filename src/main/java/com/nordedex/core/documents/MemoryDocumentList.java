/*
 * Keeps plugin documents in an ArrayList guarded by a ReentrantReadWriteLock, with an index by URN
 * string that rejects duplicates and a map of per-document property values keyed by URN. The
 * constructors, add, addAll and addDocument all go through addDocuments. remove and removeAll keep
 * the list, the index and the properties in step under the write lock. Those methods fire added
 * and removed events only after releasing their own hold on the lock, iterating a copy of the
 * listener Vector. Each added document is given this list's DocumentListener, which passes change
 * events on to the list's listeners.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Only the ArrayList methods overridden here take the lock and update documentsByURN; other
 * inherited methods act on the raw list.
 */
public class MemoryDocumentList extends ArrayList<AnnotatedPluginDocument> implements AnnotatedDocumentList {
    public MemoryDocumentList() {
    }

    public MemoryDocumentList(AnnotatedPluginDocument doc) {
        this();
        // At construction the listener Vector is still empty, so addDocument only indexes the
        // document and attaches the change listener.
        addDocument(doc);
    }

    public MemoryDocumentList(List<? extends AnnotatedPluginDocument> docs) {
        this();
        addDocuments(docs);
    }

    @Override
    public DocumentPropertyStore getPropertyProviderCopy() {
        // Taking the read lock makes the three values passed to the store consistent with each
        // other, since the writers change them under the write lock.
        getReadWriteLock().readLock().lock();
        try {
            return new DocumentPropertyStore(properties, searchResultPropertyFields, defaultSortingField);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public MemoryDocumentList(AnnotatedPluginDocument... docs) {
        this();
        for(AnnotatedPluginDocument doc : docs) {
            addDocument(doc);
        }
    }

    public AnnotatedPluginDocument getDocument(int i) {
        return get(i);
    }

    @Override
    public boolean addDocument(AnnotatedPluginDocument doc) {
        // A one-element list lets single adds share the duplicate check and event logic of
        // addDocuments.
        LinkedList<AnnotatedPluginDocument> docs = new LinkedList<AnnotatedPluginDocument>();
        docs.add(doc);
        return addDocuments(docs);
    }

    @Override
    public void clear() {
        // Clears the list, the URN index and the properties in one write-locked step; no
        // documentRemoved events are sent.
        getReadWriteLock().writeLock().lock();
        try {
            super.clear();
            documentsByURN.clear();
            properties.clear();
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * A ReadWriteLock allows multiple readers or one writer
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * A separate plain lock, independent of {@link #readWriteLock}.
     */
    private Lock readBlockingLock = new ReentrantLock();

    @Override
    public Lock getReadBlockingLock() {
        return readBlockingLock;
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    @Override
    public boolean remove(Object o) {
        final boolean removed;
        getReadWriteLock().writeLock().lock();
        try {
            if(o instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument)o;
                // The stored instance is looked up by URN string, so a different object with the
                // same URN removes the one actually held. An unknown URN returns false without
                // changing anything.
                AnnotatedPluginDocument actualDoc = documentsByURN.get(doc.getURN().toString());
                if(actualDoc == null) {
                    return false;
                }
                o = actualDoc;
                // Nested write-lock acquisition works because ReentrantReadWriteLock lets the
                // thread that holds the write lock take it again.
                setProperties(doc, null);
                documentsByURN.remove(doc.getURN().toString());
            }
            // For an argument that is not a document, the plain ArrayList equals-based removal
            // runs, and no event is fired below.
            removed = super.remove(o);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        if(o instanceof AnnotatedPluginDocument) {
            AnnotatedPluginDocument doc = (AnnotatedPluginDocument)o;
            for(AnnotatedDocumentListener listener : getListeners()) {
                listener.documentRemoved(doc);
            }
        }
        return removed;
    }

    @Override
    public boolean removeAll(Collection c) {

        List<AnnotatedPluginDocument> toRemove = new ArrayList<AnnotatedPluginDocument>();
        final boolean changed;
        getReadWriteLock().writeLock().lock();
        try {

            // Items that are not documents, and documents whose URN is not indexed, are skipped
            // silently, unlike remove, which passes non-documents to ArrayList.
            for(Object o : c) {
                if(o instanceof AnnotatedPluginDocument) {
                    AnnotatedPluginDocument doc = (AnnotatedPluginDocument)o;
                    AnnotatedPluginDocument actualDoc = documentsByURN.get(doc.getURN().toString());
                    if(actualDoc == null) {
                        continue;
                    }
                    toRemove.add(actualDoc);
                    setProperties(actualDoc, null);
                    documentsByURN.remove(doc.getURN().toString());
                }
            }
            changed = super.removeAll(toRemove);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }  

        // Events are sent after the lock is released, once for each document in toRemove and in
        // the order collected.
        for(AnnotatedPluginDocument doc : toRemove) {
            for(AnnotatedDocumentListener listener : getListeners()) {
                listener.documentRemoved(doc);
            }
        }
        return changed;
    }

    /**
     * Invariant: each document added through addDocuments with a non-null URN string is stored
     * here under that string, and removals drop the entry under the write lock.
     */
    private Map<String, AnnotatedPluginDocument> documentsByURN = new HashMap<String, AnnotatedPluginDocument>();

    public boolean addDocuments(List<? extends AnnotatedPluginDocument> docs) {
        boolean allAdded = true;
        List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
        getReadWriteLock().writeLock().lock();
        try {
            for(AnnotatedPluginDocument doc : docs) {
                String urn = doc.getURN().toString();
                // The index is updated inside the loop, so duplicates within one batch are caught
                // too: for [A, B, A2] where A2 shares A's URN, A and B are added and the method
                // returns false.
                if(urn != null && documentsByURN.containsKey(urn)) {
                    allAdded = false;
                } else {
                    boolean added = super.add(doc);
                    if(!added) {
                        allAdded = false;
                    } else {
                        addedDocuments.add(doc);
                        if(urn != null) {
                            documentsByURN.put(urn, doc);
                        }
                    }
                }
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Listeners are attached and events fired after this method's write lock is released, so
        // callbacks can read the list without waiting on it.
        for(AnnotatedPluginDocument doc : addedDocuments) {
            doc.addWeakReferenceDocumentListener(listener);
            fireDocumentAdded(doc);
        }
        return allAdded;
    }

    private List<AnnotatedDocumentListener> getListeners() {
        ArrayList<AnnotatedDocumentListener> list;
        // Vector methods lock on the Vector itself, so holding its monitor stops adds and removes
        // while copying. Firing from the copy lets a listener add or remove listeners during a
        // callback.
        synchronized(listeners) {
            list = new ArrayList<AnnotatedDocumentListener>(listeners);
        }
        return list;
    }

    private void fireDocumentAdded(AnnotatedPluginDocument doc) {
        for(AnnotatedDocumentListener listener : getListeners()) {
            listener.documentAdded(doc);
        }
    }

    /**
     * Kept in a field so the same instance is attached to every document for as long as the list
     * exists.
     */
    DocumentListener listener = new DocumentListener() {

        public void documentChanged(final AnnotatedPluginDocument doc,
                boolean descriptionOrSequenceCouldHaveChanged) {
            for(AnnotatedDocumentListener l : getListeners()) {
                l.documentChanged(doc, descriptionOrSequenceCouldHaveChanged);
            }
        }
    };

    private final Vector<AnnotatedDocumentListener> listeners = new Vector<AnnotatedDocumentListener>();

    public void addDocumentListener(AnnotatedDocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(AnnotatedDocumentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean add(AnnotatedPluginDocument o) {
        return addDocument(o);
    }

    @Override
    public boolean addAll(Collection c) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (Object o : c) {
            if(o instanceof AnnotatedPluginDocument) {
                documents.add((AnnotatedPluginDocument)o);
            }else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }
        return addDocuments(documents);
    }

    @Override
    public AnnotatedPluginDocument get(int index) {
        getReadWriteLock().readLock().lock();
        try {
            return super.get(index);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int size() {
        getReadWriteLock().readLock().lock();
        try {
            return super.size();
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public Object getProperty(AnnotatedPluginDocument document, String fieldCode){
        getReadWriteLock().readLock().lock();
        try {
            // Properties are keyed by the URN object, while documentsByURN uses the URN's string
            // form.
            Map<String, Object> properties = this.properties.get(document.getURN());
            if(properties == null){
                return null;
            }
            return properties.get(fieldCode);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public void setProperties(AnnotatedPluginDocument doc, Map<String, Object> properties) {
        getReadWriteLock().writeLock().lock();
        try {
            // The map is copied on store, and a null or empty map removes the entry instead, so
            // this path never stores an empty map.
            if(properties != null && !properties.isEmpty()) {
                this.properties.put(doc.getURN(), new HashMap<String, Object>(properties));
            }else {
                this.properties.remove(doc.getURN());
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultField){
        getReadWriteLock().writeLock().lock();
        try {
            searchResultPropertyFields = propertyFields;
            defaultSortingField = defaultField;
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Fired after the write lock is released.
        searchResultPropertyFieldsListeners.fire();
    }

    /**
     * Read without the lock, so a caller may see the fields and the default field from different
     * setPropertyFields calls.
     */
    public List<DocumentField> getSearchResultPropertyFields(){
        return searchResultPropertyFields;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    SimpleListenerManager searchResultPropertyFieldsListeners = new SimpleListenerManager();
    public void addPropertyFieldsChangedListener(SimpleListener listener){
         searchResultPropertyFieldsListeners.add(listener);
    }

    public void removePropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.remove(listener);
    }


    public Map<String, Object> getProperties(AnnotatedPluginDocument doc){
        getReadWriteLock().readLock().lock();
        try {
            // The stored map itself is returned, so changes made through it alter this list's
            // properties; an empty map is reported as null.
            Map<String, Object> properties = this.properties.get(doc.getURN());
            if (properties != null && properties.size() == 0) {
                properties = null;
            }
            return properties;
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Map from document URN to a map of property codes to their values.
     */
    private Map<URN, Map<String, Object>> properties = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> searchResultPropertyFields = Collections.emptyList();
    private DocumentField defaultSortingField;

    public void addDocumentWithProperties(AnnotatedPluginDocument doc, Map<String, Object> properties){
        getReadWriteLock().writeLock().lock();
        try {
            // Properties are stored before addDocument, so documentAdded listeners can already
            // read them. They replace any existing entry even when the document is rejected as a
            // duplicate, and a null map leaves an existing entry in place.
            if(properties != null) {
                this.properties.put(doc.getURN(), new HashMap<String, Object>(properties));
            }
            // Because this method still holds the write lock, addDocuments fires its events while
            // the lock is held.
            addDocument(doc);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    public void setProperty(AnnotatedPluginDocument doc, String fieldKey, Object value){
        getReadWriteLock().writeLock().lock();
        try {
            Map<String, Object> properties = this.properties.get(doc.getURN());
            // Creates the map on first use. Unlike setProperties, it keeps a null value under
            // fieldKey rather than removing the entry.
            if (properties == null) {
                properties = new HashMap<String, Object>();
                this.properties.put(doc.getURN(), properties);
            }
            properties.put(fieldKey, value);
            // documentChanged fires with false while the write lock is still held, unlike the add
            // and remove events.
            for (AnnotatedDocumentListener listener : getListeners()) {
                listener.documentChanged(doc, false);
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }
}
