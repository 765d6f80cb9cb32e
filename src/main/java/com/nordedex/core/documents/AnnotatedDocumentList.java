/*
 * Declares a document list that is also a java.util.List of annotated documents. It adds indexed
 * access, a read-write lock, a read-blocking lock, listener registration and a copy of its
 * property store. The nested utilities turn a list into an array of its documents or of their
 * document classes. They can also take a snapshot copy under the list's read lock, so copying
 * cannot overlap writers that hold the write lock. Each utility returns an empty result for a null
 * input.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface AnnotatedDocumentList extends DocumentProperties, List<AnnotatedPluginDocument> {
    AnnotatedPluginDocument getDocument(int index);
    boolean addDocument(AnnotatedPluginDocument document);
    ReadWriteLock getReadWriteLock();
    Lock getReadBlockingLock();
    void addDocumentListener(AnnotatedDocumentListener listener);
    void removeDocumentListener(AnnotatedDocumentListener listener);
    DocumentPropertyStore getPropertyProviderCopy();
    final class AnnotatedDocumentListUtilities {
        public static AnnotatedPluginDocument[] toDocumentArray(List<AnnotatedPluginDocument> documents) {
            List<AnnotatedPluginDocument> docs = new ArrayList<>();
            if(documents != null) {
                // The raw double cast types every element as AnnotatedDocumentImplementation, so
                // an element of any other class throws ClassCastException here rather than being
                // skipped.
                for (AnnotatedDocumentImplementation doc : (List<AnnotatedDocumentImplementation>) (List) documents) {
                    docs.add(doc);
                }
            }
            return docs.toArray(new AnnotatedPluginDocument[docs.size()]);
        }
        public static Class<? extends PluginDocument>[] toDocumentClasses(List<AnnotatedPluginDocument> documents) {
            List<Class<? extends PluginDocument>> docClasses = new ArrayList<>();
            if(documents != null) {
                for (AnnotatedPluginDocument doc : documents) {
                    docClasses.add(doc.getDocumentClass());
                }
            }
            // The raw Class array is returned as the generic array type through an unchecked
            // conversion, with one entry per document in list order.
            return docClasses.toArray(new Class[docClasses.size()]);
        }
        public static List<AnnotatedPluginDocument> snapshot(AnnotatedDocumentList list) {
            List<AnnotatedPluginDocument> copy = new ArrayList<>();
            if(list != null) {
                // The lock is taken before the try, so the finally block only unlocks a read lock
                // that this thread actually acquired.
                list.getReadWriteLock().readLock().lock();
                try {
                    for (AnnotatedPluginDocument annotatedPluginDocument : list) {
                        copy.add(annotatedPluginDocument);
                    }
                }
                finally {
                    list.getReadWriteLock().readLock().unlock();
                }
            }
            return copy;
        }
    }
}
