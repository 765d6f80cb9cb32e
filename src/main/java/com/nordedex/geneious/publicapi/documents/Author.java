package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * An author of a journal article, stored as a field value of the article.
 */
public final class Author implements XMLSerializable.OldVersionCompatible {
    private static final String NAME_ELEMENT = "name";

    /**
     * Starts empty, so an Author made for deserialization writes an empty name element and prints
     * as empty text.
     */
    private String name = "";

    /** Required for XML serialization. */
    public Author() {
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        String text = element.getChildText(NAME_ELEMENT);
        // A missing name element is an error, but an empty one is accepted and gives an empty
        // name.
        if (text == null) {
            throw new XMLSerializationException("Author has no name element");
        }
        name = text;
    }

    @Override
    public String toString() {
        return name;
    }
}
