package com.nordedex.geneious.publicapi.documents;

import java.util.UUID;

import org.jdom.Element;

/**
 * A Uniform Resource Name identifying a document, written "urn:&lt;namespace&gt;:&lt;...&gt;:&lt;id&gt;". Documents
 * created locally have URNs in the "local" namespace. URNs are equal and hash by their text.
 */
public final class URN {
    private static final String PREFIX = "urn:";
    private static final String LOCAL_PREFIX = PREFIX + "local:";
    /**
     * Nested under the local prefix, so these URNs are also local: isLocal() returns true for
     * them.
     */
    private static final String EXCLUDED_DURING_IMPORT_PREFIX = LOCAL_PREFIX + "excludedDuringImport:";

    /** The attribute {@link #toXMLAsWeakReference(String)} sets on the element. */
    static final String WEAK_REFERENCE_ATTRIBUTE = "weakReference";

    /**
     * The trimmed, validated text; it is the only state that equals and hashCode use.
     */
    private final String text;

    /**
     * The document this URN names, held while the document is registered so that whoever holds the URN can
     * find the document again. Read and written through {@link UrnAccessor}.
     */
    volatile AnnotatedPluginDocument referencedDocument;

    /**
     * @param text the URN text, "urn:" followed by at least a namespace and a value separated by ':'
     * @throws MalformedURNException if the text is not a well-formed URN
     */
    public URN(String text) throws MalformedURNException {
        if (text == null) {
            throw new MalformedURNException("URN is null");
        }
        text = text.trim();
        if (!text.startsWith(PREFIX)) {
            throw new MalformedURNException("URN must start with \"" + PREFIX + "\": " + text);
        }
        // The -1 limit keeps trailing empty parts, so "urn:a:b:" fails the empty-part check
        // instead of passing as "urn:a:b". For example, "urn:local:bob:1" splits into [local, bob,
        // 1].
        String[] parts = text.substring(PREFIX.length()).split(":", -1);
        if (parts.length < 2) {
            throw new MalformedURNException("URN must have a namespace and a value: " + text);
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new MalformedURNException("URN has an empty part: " + text);
            }
        }
        // This runs after trimming, so whitespace around the text is removed and only whitespace
        // inside it is refused.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                throw new MalformedURNException("URN contains whitespace: " + text);
            }
        }
        this.text = text;
    }

    /**
     * A copy of another URN with the same text. The copy does not hold the other's document.
     */
    public URN(URN urn) {
        // No validation is needed because the text was checked when the source was built. The
        // copy's referencedDocument starts as null.
        this.text = urn.text;
    }

    /**
     * Used only for texts built here from fixed prefixes, so a MalformedURNException is turned
     * into an unchecked exception rather than passed on to callers.
     */
    private static URN generated(String text) {
        try {
            return new URN(text);
        } catch (MalformedURNException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a new URN in the local namespace that no other document has
     */
    public static URN generateUniqueLocalURN() {
        // Only letters, digits, '.', '_' and '-' are kept, so the user name can't add ':' parts or
        // whitespace, and an empty result falls back to "user". For example, user "j doe" gives
        // "urn:local:jdoe:<uuid>". The random UUID makes the URN distinct.
        String user = System.getProperty("user.name", "user").replaceAll("[^A-Za-z0-9._-]", "");
        if (user.isEmpty()) {
            user = "user";
        }
        return generated(LOCAL_PREFIX + user + ":" + UUID.randomUUID());
    }

    /**
     * @return a new URN marking a document that was left out of an import
     */
    static URN generateExcludedDuringImportUrn() {
        return generated(EXCLUDED_DURING_IMPORT_PREFIX + UUID.randomUUID());
    }

    /**
     * @return true if this URN marks a document that was left out of an import
     */
    public boolean isExcludedDuringImportUrn() {
        return text.startsWith(EXCLUDED_DURING_IMPORT_PREFIX);
    }

    /**
     * @return true if this URN is in the local namespace
     */
    public boolean isLocal() {
        return text.startsWith(LOCAL_PREFIX);
    }

    /**
     * @param elementName the name of the element
     * @return an element holding this URN, recognised as a (strong) document reference
     */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        // The compact type name ("urn") under "type" is what ReferencedDocumentUtilities and URN
        // translation look for.
        element.setAttribute(XMLSerializerImplementation.XCLASS_KEY, XMLSerializerImplementation.getCompactName(URN.class));
        element.setText(text);
        return element;
    }

    /**
     * @param elementName the name of the element
     * @return an element holding this URN, recognised as a weak document reference: the referenced document
     * need not be present for the referencing one to be complete
     */
    public Element toXMLAsWeakReference(String elementName) {
        Element element = toXML(elementName);
        element.setAttribute(WEAK_REFERENCE_ATTRIBUTE, "true");
        return element;
    }

    /**
     * @param element an element written by {@link #toXML(String)} or {@link #toXMLAsWeakReference(String)}
     * @return the URN it holds
     * @throws MalformedURNException if its text is not a well-formed URN
     */
    public static URN fromXML(Element element) throws MalformedURNException {
        // getText rather than getTextTrim: the constructor trims the text itself.
        return new URN(element.getText());
    }

    @Override
    public boolean equals(Object o) {
        // Only the text is compared; the held document plays no part.
        return this == o || (o instanceof URN && text.equals(((URN) o).text));
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
