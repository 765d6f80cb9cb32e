package com.nordedex.geneious.publicapi.documents;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A document that stands for another document (its original), like a shortcut: it keeps only the original's URN
 * and name. Copying an alias to a folder shows the original there without copying it.
 */
public class AliasDocument implements PluginDocument {
    private static final String ORIGINAL_ELEMENT = "original";
    private static final String NAME_ELEMENT = "name";
    private static final String CREATED_ELEMENT = "created";

    /**
     * All three stay null after the no-argument constructor until fromXML fills them.
     */
    private URN original;
    private String name;
    private Date creationDate;

    /** Required for XML serialization. */
    public AliasDocument() {
    }

    /**
     * Private: aliases are made through createAlias, which follows an alias first. An alias
     * therefore points at a non-alias whenever that original can be found.
     */
    private AliasDocument(AnnotatedPluginDocument original) {
        this.original = original.getURN();
        this.name = original.getName();
        this.creationDate = new Date();
    }

    public static boolean isAlias(AnnotatedPluginDocument document) {
        // Tests the document class, so subclasses of AliasDocument count as aliases too.
        return AliasDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @return the original the document stands for if it is an alias whose original can be found; otherwise the
     * document itself
     */
    public static AnnotatedPluginDocument followAlias(AnnotatedPluginDocument document) {
        if (!isAlias(document)) {
            return document;
        }
        PluginDocument alias = document.getDocumentOrNull();
        // Also false when the document can't be loaded (null), so the alias itself is returned.
        if (!(alias instanceof AliasDocument)) {
            return document;
        }
        AnnotatedPluginDocument original = DocumentUtilities.getDocumentByURN(((AliasDocument) alias).original);
        // Follows one level only. An alias whose original is missing is returned as it is.
        return original != null ? original : document;
    }

    /**
     * @return a new document that is an alias of the given document (of its original, if it is itself an alias)
     */
    public static AnnotatedPluginDocument createAlias(AnnotatedPluginDocument document) {
        // If the original of an alias can't be found, the new alias points at that alias rather
        // than at its original.
        return DocumentUtilities.createAnnotatedPluginDocument(new AliasDocument(followAlias(document)));
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * @return null: an alias has no URN of its own, its document gets one
     */
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return "Alias of " + name;
    }

    /**
     * @return null: an alias has no content of its own to show or search
     */
    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element root = new Element("alias");
        // a weak reference: the alias is complete without its original
        root.addContent(original.toXMLAsWeakReference(ORIGINAL_ELEMENT));
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        root.addContent(new Element(CREATED_ELEMENT).setText(Long.toString(creationDate.getTime())));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        Element originalElement = element.getChild(ORIGINAL_ELEMENT);
        if (originalElement == null) {
            throw new XMLSerializationException("alias XML lacks its " + ORIGINAL_ELEMENT + " element");
        }
        try {
            original = URN.fromXML(originalElement);
            // A missing "created" element throws NumberFormatException via parseLong(null), so it
            // fails like a bad date.
            creationDate = new Date(Long.parseLong(element.getChildTextTrim(CREATED_ELEMENT)));
        } catch (MalformedURNException | NumberFormatException e) {
            throw new XMLSerializationException("alias XML has a bad URN or creation date", e);
        }
        // Read outside the try and not checked: a missing name element leaves the name null.
        // Unlike the date, it is not trimmed.
        name = element.getChildText(NAME_ELEMENT);
    }
}
