/*
 * Holds a document's URN, the URN's string form and its name, all fixed when the reference is
 * built, so the reference can be stored, copied, hashed and sorted without the document itself.
 * equals, hashCode and compareTo all use the URN string and ignore the name. So two references to
 * the same URN are equal and sort together even if their names differ. The static helpers build a
 * fresh reference for each document in an array or list, or for each existing reference.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight reference to an AnnotatedPluginDocument. It keeps the document's URN, a string version of the URN
 * (used for hashing, equality and sorting) and the document's name at the time the reference was created.
 */
public class DocumentReference implements Comparable {
    private final URN urn;
    private final String name;
    private final String urnString;

    public static List<DocumentReference> fromDocuments(AnnotatedPluginDocument[] docs) {
        List<DocumentReference> ls = new ArrayList<DocumentReference>();
        for(AnnotatedPluginDocument doc : docs) {
            ls.add(new DocumentReference(doc));
        }
        return ls;
    }

    public static List<DocumentReference> fromDocuments(List<AnnotatedPluginDocument> docs) {
        List<DocumentReference> ls = new ArrayList<DocumentReference>();
        for(AnnotatedPluginDocument doc : docs) {
            ls.add(new DocumentReference(doc));
        }
        return ls;
    }

    public static List<DocumentReference> copyAll(List<DocumentReference> docRefs) {
        // Presizing to the input size avoids regrowing the list; order matches the input.
        List<DocumentReference> ls = new ArrayList<DocumentReference>(docRefs.size());
        for(DocumentReference doc : docRefs) {
            ls.add(new DocumentReference(doc));
        }
        return ls;
    }

    public URN getUrn() {
        return urn;
    }

    public String getName() {
        return name;
    }

    /**
     * The URN is copied through the URN copy constructor, and a null document name becomes
     * "(unnamed document)", so getName and toString never return null for references built here.
     */
    public DocumentReference(AnnotatedPluginDocument doc) {
        this.urn = new URN(doc.getURN());
        this.urnString = urn.toString();
        String docName = doc.getName();
        if(docName==null) {
            docName = "(unnamed document)";
        }
        this.name = docName;
    }

    /**
     * Builds a new URN object but shares the source's URN string and name, which are immutable
     * Strings.
     */
    public DocumentReference(DocumentReference doc) {
        this.urn = new URN(doc.urn);
        this.urnString = doc.urnString;
        this.name = doc.name;
    }

    public int compareByUrn(DocumentReference doc) {
        // Plain lexicographic String order of the URN strings; a null argument throws
        // NullPointerException when its urnString is read.
        return urnString.compareTo(doc.urnString);
    }

    public int hashCode() {
        return urnString.hashCode();
    }

    public boolean equals(Object other) {
        // A null or non-DocumentReference argument fails the instanceof test and gives false, and
        // the name plays no part, matching hashCode.
        if(!(other instanceof DocumentReference)) {
            return false;
        }
        DocumentReference r = (DocumentReference)other;
        return urnString.equals(r.urnString);
    }

    public String toString() {
        return name;
    }

    /**
     * Sorts on URN.
     * @param documentReference
     * @return result of compare operation
     */
    public int compareTo(Object documentReference) {
        // The argument is cast, so passing anything other than a DocumentReference throws
        // ClassCastException.
        return compareByUrn((DocumentReference) documentReference);
    }
}
