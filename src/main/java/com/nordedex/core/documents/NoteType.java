/*
 * Defines a note type: its name, description, code, visibility flags and an ordered set of field
 * definitions keyed by field code. Each setter, each field added or removed, and any change
 * reported by a field through the shared change listener updates modifiedDate. toXML writes every
 * property, with the code passed through Note.encodeFileName. fromXML reads them back and decodes
 * the code. createDocumentNote produces Note instances bound to this type.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.virion.jam.util.SimpleListener;

public class NoteType implements DocumentNoteType, XMLSerializable {

    private String name;
    private String code;
    private String description;
    
    public NoteType() {}

    /**
     * Rejects a null code or one containing '.', and null names or descriptions through the
     * setters. It then builds the XML once so that text XML cannot hold fails here as an
     * IllegalArgumentException rather than when the type is saved.
     */
    public NoteType(String name, String description, String code,
            List<DocumentNoteField> fields) {
        if(code == null) {
            throw new IllegalArgumentException("Code may not be null!");
        }
        if(code.contains(".")) {
            throw new IllegalArgumentException("DocumentNoteType code cannot conatin '.' characters");
        }

        setName(name);
        setDescription(description);
        this.code = code;
        // Fields with the same code replace earlier ones, and the map keeps first-insertion order
        // for getFields and toXML.
        for(DocumentNoteField field : fields) {
            field.addChangeListener(changeListener);
            this.fields.put(field.getCode(), field);
        }
        modifiedDate = System.currentTimeMillis();
        //check that we have valid xml
        try {
            toXML();
        } catch (RuntimeException e) {
            // toXML wraps jdom's IllegalDataException in a RuntimeException; the root cause is
            // unwrapped here so callers see the jdom error itself.
            throw new IllegalArgumentException(e.getMessage(), ErrorUtilities.getRootCause(e));
        }
    }

    /**
     * Replacing a field under an existing code keeps its position in the map; the old field's
     * listener is not removed here.
     */
    public void setField(DocumentNoteField field) {
        if(field == null) throw new IllegalArgumentException("field can not be null");
        field.addChangeListener(changeListener);
        fields.put(field.getCode(), field);
        modifiedDate = System.currentTimeMillis();
    }


    /**
     * modifiedDate changes even when no field had this key.
     */
    public void removeField(String fieldKey) {
        DocumentNoteField removedValue = fields.remove(fieldKey);
        if(removedValue != null) {
            removedValue.removeChangeListener(changeListener);
        }
        modifiedDate = System.currentTimeMillis();
    }

    public DocumentNote createDocumentNote() {
        return new Note(this);
    }

    public void setName(String name) {
        if(name == null) throw new IllegalArgumentException("name can not be null");
        this.name = name;
        modifiedDate = System.currentTimeMillis();
    }

    public void setDescription(String description) {
        if(description == null) throw new IllegalArgumentException("description can not be null");
        this.description = description;
        modifiedDate = System.currentTimeMillis();
    }


    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public DocumentNoteField getField(String fieldCode) {
       return fields.get(fieldCode);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        modifiedDate = System.currentTimeMillis();
    }

    public boolean isDefaultVisibleInTable() {
        return defaultVisibleInTable;
    }

    public void setDefaultVisibleInTable(boolean visible) {
        this.defaultVisibleInTable = visible;
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Returns a fresh list in insertion order, so callers may change it without affecting this
     * type.
     */
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> result = new ArrayList<DocumentNoteField>();
        result.addAll(fields.values());
        return result;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public boolean isStoredInConnectedNonLocalDatabase() {
        return NoteTypeStorage.getNoteTypeStorage().isStoredInConnectedNonLocalDatabase(this);
    }

    /**
     * Writes child elements for name, encoded code, description, both visibility flags,
     * modifiedDate and every field, each field serialized through a Field wrapper.
     */
    public Element toXML() {
        try{
            Element result = new Element(NOTE_TYPE_ELEMENT);

            Element nameElement = new Element(NAME_ELEMENT);
            nameElement.setText(this.getName());
            result.addContent(nameElement);

            Element encodedCodeElement = new Element(CODE_ELEMENT);
            encodedCodeElement.setText(Note.encodeFileName(this.getCode()));
            result.addContent(encodedCodeElement);

            Element descriptionElement = new Element(DESCRIPTION_ELEMENT);
            descriptionElement.setText(this.getDescription());
            result.addContent(descriptionElement);

            Element visibleElement = new Element(IS_VISIBLE_ELEMENT);
            visibleElement.setText(isVisible() + "");
            result.addContent(visibleElement);

            Element defaultVisibleElement = new Element(IS_DEFAULT_VISIBLE_ELEMENT);
            defaultVisibleElement.setText(isDefaultVisibleInTable() + "");
            result.addContent(defaultVisibleElement);

            Element modifiedDateElement = new Element(MODIFIED_DATE_ELEMENT);
            modifiedDateElement.setText(modifiedDate+"");
            result.addContent(modifiedDateElement);

            Element fieldsElement = new Element(FIELDS_ELEMENT);
            for(DocumentNoteField field : getFields()) {
                com.nordedex.core.documents.Field fieldWriter = new com.nordedex.core.documents.Field(field);
                fieldsElement.addContent(fieldWriter.toXML());
            }
            result.addContent(fieldsElement);

            return result;
        }
        catch(IllegalDataException ex) {
            throw new RuntimeException(new XMLSerializationException(ex.getMessage(), ex));
        }
    }

    /**
     * Requires the name, description, code and fields children. Fields read are added to the
     * existing map without clearing it, and the flags and date keep their current values when
     * their elements are absent.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element nameElement = element.getChild(NAME_ELEMENT);
        Element descriptionElement = element.getChild(DESCRIPTION_ELEMENT);
        Element encodedCodeElement = element.getChild(CODE_ELEMENT);
        Element isDeletedElement = element.getChild(IS_DELETED_ELEMENT);
        Element visibleElement = element.getChild(IS_VISIBLE_ELEMENT);
        Element defaultVisibleElement = element.getChild(IS_DEFAULT_VISIBLE_ELEMENT);
        Element fieldsElement = element.getChild(FIELDS_ELEMENT);


        for(Element fieldElement : (List<Element>)fieldsElement.getChildren()) {
            com.nordedex.core.documents.Field fieldCreator = new com.nordedex.core.documents.Field();
            fieldCreator.fromXML(fieldElement);
            DocumentNoteField field = fieldCreator.asDocumentNoteField();
            field.addChangeListener(changeListener);
            fields.put(field.getCode(), field);
        }
        name = nameElement.getValue();
        description = descriptionElement.getValue();
        code = Note.decodeFileName(encodedCodeElement.getValue());
        // An isDeleted element makes the type invisible whatever isVisible holds.
        if(isDeletedElement != null) {
            visible = false;
        }
        else if(visibleElement != null) {
            visible = Boolean.parseBoolean(visibleElement.getText());
        }
        if(defaultVisibleElement != null) {
            defaultVisibleInTable = Boolean.parseBoolean(defaultVisibleElement.getText());
        }

        String modifiedDateString = element.getChildText(MODIFIED_DATE_ELEMENT);
        if(modifiedDateString != null) {
            modifiedDate = Long.parseLong(modifiedDateString);
        }
    }

    /**
     * Field initializers run before any constructor body, so these defaults, the fields map and
     * changeListener are ready when the constructor uses them, even though they are declared
     * below.
     */
    private boolean visible = true;
    private boolean defaultVisibleInTable = true;

    private long modifiedDate = 0;



    private Map<String, DocumentNoteField> fields = new LinkedHashMap<String, DocumentNoteField>();


    /**
     * Added to every field this type holds, so an edit inside a field also refreshes the type's
     * modifiedDate.
     */
    private final SimpleListener changeListener = new SimpleListener() {
        public void objectChanged() {
            modifiedDate = System.currentTimeMillis();
        }
    };
    private static final String NOTE_TYPE_ELEMENT = "NoteType";
    private static final String NAME_ELEMENT = "name";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String CODE_ELEMENT = "code";
    private static final String IS_VISIBLE_ELEMENT =  "isVisible";
    private static final String IS_DEFAULT_VISIBLE_ELEMENT =  "isDefaultVisibleInTable";
    private static final String IS_DELETED_ELEMENT = "isDeleted";
    private static final String FIELDS_ELEMENT = "fields";
    private static final String MODIFIED_DATE_ELEMENT = "modifiedDate";
}
