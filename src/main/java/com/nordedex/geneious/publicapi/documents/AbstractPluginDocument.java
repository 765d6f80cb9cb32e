package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A PluginDocument that keeps its content as field values (code to value) and stores them, with its URN and
 * creation date, as XML. Subclasses supply the name, description and HTML.
 */
public abstract class AbstractPluginDocument implements PluginDocument {
    private static final String URN_ELEMENT = "urn";
    private static final String CREATED_ELEMENT = "created";
    private static final String FIELDS_ELEMENT = "fields";

    /**
     * Insertion order is kept, so the XML lists fields in the order they were first set. Every
     * access synchronizes on this map.
     */
    private final Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();
    /**
     * Each new instance gets a fresh local URN and the current time. fromXML replaces both.
     */
    private URN urn = URN.generateUniqueLocalURN();
    private Date creationDate = new Date();

    /**
     * @return no fields of its own; subclasses that show fields override this
     */
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        synchronized (fieldValues) {
            return fieldValues.get(fieldCodeName);
        }
    }

    /**
     * Sets a field value; a null value removes it.
     */
    public void setFieldValue(String fieldCodeName, Object value) {
        synchronized (fieldValues) {
            // Because a null value removes the field, the map never holds null values.
            if (value == null) {
                fieldValues.remove(fieldCodeName);
            } else {
                fieldValues.put(fieldCodeName, value);
            }
        }
    }

    /**
     * Sets each of the given field values (see {@link #setFieldValue(String, Object)}).
     */
    public void setFieldValues(Map<String, Object> values) {
        // Not atomic: each field is set under its own lock, so a reader can see some of the new
        // values and not others.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setFieldValue(entry.getKey(), entry.getValue());
        }
    }

    public URN getURN() {
        return urn;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Element toXML() {
        Element root = new Element("document");
        root.addContent(urn.toXML(URN_ELEMENT));
        // Stored as milliseconds since the epoch, matching the Long.parseLong read in fromXML.
        root.addContent(new Element(CREATED_ELEMENT).setText(Long.toString(creationDate.getTime())));
        // Held while writing, so the fields are written from one state even if another thread sets
        // values meanwhile.
        synchronized (fieldValues) {
            root.addContent(XMLSerializerImplementation.mapToXML(Geneious.getMajorVersion(), FIELDS_ELEMENT, fieldValues));
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        Element urnElement = element.getChild(URN_ELEMENT);
        Element fieldsElement = element.getChild(FIELDS_ELEMENT);
        if (urnElement == null || fieldsElement == null) {
            throw new XMLSerializationException("document XML lacks its " + URN_ELEMENT + " or " + FIELDS_ELEMENT + " element");
        }
        try {
            urn = URN.fromXML(urnElement);
            // A missing "created" element makes getChildTextTrim return null. Long.parseLong(null)
            // then throws NumberFormatException, reported below as a bad creation date.
            creationDate = new Date(Long.parseLong(element.getChildTextTrim(CREATED_ELEMENT)));
        } catch (MalformedURNException | NumberFormatException e) {
            throw new XMLSerializationException("document XML has a bad URN or creation date", e);
        }
        // Parsed before locking. The old values are then replaced in one synchronized step, so
        // readers see either all old fields or all new ones.
        Map<String, Object> values = XMLSerializerImplementation.mapFromXML(fieldsElement);
        synchronized (fieldValues) {
            fieldValues.clear();
            fieldValues.putAll(values);
        }
    }
}
