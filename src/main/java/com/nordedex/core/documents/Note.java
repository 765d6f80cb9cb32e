/*
 * Holds one note's field values, keyed by field code, and ties them to a note type that is found
 * by its code. The type is looked up in the registry shared through DocumentNoteUtilities first,
 * then in the type given to the constructor. setFieldValue checks each value against that type's
 * field (type, enumeration, XML-legal text, constraints) before storing it. toXML and fromXML
 * store the note as its encoded type code plus a map of values. encodeFileName and decodeFileName
 * turn codes into a form that NoteType also writes to XML.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException;
import com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

public class Note implements DocumentNote, XMLSerializable, XMLSerializable.OldVersionCompatible {

    /**
     * Fallback type, used only when the registry has no type for noteTypeCode; stays null for
     * notes built with the no-arg constructor and then filled by fromXML.
     */
    private NoteType noteType = null;
    
    /**
     * ConcurrentHashMap rejects null values, so a cleared field is removed from the map rather
     * than stored as null.
     */
    private Map<String, Object> fieldValues = new ConcurrentHashMap<String, Object>();

    /**
     * Code that links the note to its type; fromXML sets it by decoding the XML "code" attribute.
     */
    private String noteTypeCode = null;
    
    public Note() {}

    public Note(NoteType noteType) {
        this.noteTypeCode = noteType.getCode();
        this.noteType = noteType;
    }

    public static String decodeCode(String code) {
        return decodeFileName(code);
    }

    public static String encodeCode(String code) {
        return encodeFileName(code);
    }

    public String toString() {
        return getName();
    }

    public String getDescription() {
        if(resolveNoteType() == null) {
            return "";
        }
        return resolveNoteType().getDescription();
    }

    /**
     * Asks the registry each time rather than caching, so a type registered or replaced later
     * under the same code is picked up; returns null when neither the registry nor the constructor
     * supplies one.
     */
    private NoteType resolveNoteType() {
        NoteType noteType = (NoteType)DocumentNoteUtilities.getNoteType(noteTypeCode);
        if(noteType == null) {
            noteType = this.noteType;
        }
        return noteType;
    }

    /**
     * Returns false without storing when a non-null value breaks one of the field's constraints,
     * and throws when the type, the field or the value's class or content is wrong. A null value
     * skips every check and clears the field.
     */
    public boolean setFieldValue(String fieldName, Object value) {
        if(resolveNoteType() == null) throw new IllegalStateException("DocumentNoteType doesnt exist for this noteTypeCode, cannot edit");
        DocumentNoteField field = resolveNoteType().getField(fieldName);
        if(field == null) {
            throw new NoSuchNoteFieldException(getName(), fieldName);
        }
        // Value classes are compared exactly, so a subclass of the field's value type also goes
        // through conversion; if conversion cannot reach the exact class, the call throws.
        if(value != null && field.getValueType() != value.getClass()) {
            value = convertFieldValue(value, field.getValueType());
            if(value != null && field.getValueType() != value.getClass()) {
                throw new IncorrectFieldValueTypeException(field.getValueType(), value.getClass());
            }
        }
        if(value != null) {
            if(field.isEnumeratedField()) {
                boolean found = false;
                for(String enumeratedValue : field.getEnumerationValues()) {
                    // Compares the value with each enumeration string through String.equals, so a
                    // non-String value never matches and is rejected.
                    if(enumeratedValue.equals(value)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    throw new BadEnumeratedFieldValueException(field, value);
                }
            }
            else if (field.getValueType() == String.class) {
                String valueAsString = (String)value;
                // Verifier returns null for text that is legal XML character data; otherwise it
                // returns a reason, and the value is refused because toXML could not write it.
                String errorMessage = Verifier.checkCharacterData(valueAsString);
                if (errorMessage != null) {
                    throw new IllegalArgumentException("Bad field value: " + field.getName() + ", errorMessage=" + errorMessage);
                }
            }
        }
        // The first failing constraint ends the call before the map is touched, so the old value
        // stays in place.
        for(Constraint constraint : field.getConstraints()) {
            if(value != null && !constraint.conformsToConstraint(value)) {
                return false;
            }
        }
        if(value == null) {
            fieldValues.remove(fieldName);
        }
        else {
            fieldValues.put(fieldName, value);
        }
        return true;
    }

    /**
     * Converts numbers only; for example, Integer 3 for a Double field becomes 3.0, and Double 2.7
     * for an Integer field becomes 2 because intValue truncates. Any other value comes back
     * unchanged for the caller to reject.
     */
    private Object convertFieldValue(Object value, Class valueType) {
        if(value instanceof Number) {
            Number numberValue = (Number)value;
            if(valueType.equals(Integer.class)) {
                return numberValue.intValue();
            }
            else if(valueType.equals(Double.class)) {
                return numberValue.doubleValue();
            }
        }
        return value;
    }

    /**
     * Without a resolvable type, the name is the code up to its first hyphen, so code
     * "reviewer-x1" gives "reviewer" and a code without a hyphen is returned whole.
     */
    public String getName() {
        if(resolveNoteType() == null) {
            if(noteTypeCode.contains("-")) {
                return noteTypeCode.substring(0, noteTypeCode.indexOf("-"));
            }
            return noteTypeCode;
        }
        return resolveNoteType().getName();
    }
    
    private List<DocumentNoteField> fieldCache = null;
    /**
     * With no type, it describes the stored values instead: each key is the field code, its
     * decoded form the name, the description is empty and the value's class is the type. The list
     * is built once under the note's lock and then reused.
     */
    public List<DocumentNoteField> getFields() {
        if(resolveNoteType() != null) {
            return resolveNoteType().getFields();
        }
        else {
            synchronized (Note.this) {
                if(fieldCache == null) {
                    fieldCache = new ArrayList<DocumentNoteField>();
                    for(Map.Entry<String, Object> entry : fieldValues.entrySet()) {
                        fieldCache.add(new com.nordedex.core.documents.Field(this.decodeCode(entry.getKey()),
                                "", entry.getKey(), entry.getValue().getClass()).asDocumentNoteField());
                    }
                }
            }
            return fieldCache;
        }
    }
    
    /**
     * Looks up by field code, not display name; returns null for a field that was never set or was
     * cleared.
     */
    public Object getFieldValue(String fieldCode) {
        return fieldValues.get(fieldCode);
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    //Note - this just escapes < > but if you need to match a < exactly then look at this function
    public static String escapeXmlAngleBrackets(String original) {
        // Ampersands are left untouched, so entities already in the input are kept; replaceAll
        // takes a regex, but angle brackets have no special meaning there.
        return original.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }

    /**
     * Starts from Version6_0 and raises it to the highest version any stored value needs, so a
     * note with no values reports Version6_0.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion resultVersion = Geneious.MajorVersion.Version6_0;
        for (Object value : fieldValues.values()) {
            resultVersion = Geneious.MajorVersion.max(resultVersion, DocumentSerializer.maxVersionRequired(versionSupportType, value));
        }
        return resultVersion;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Writes only the encoded type code and the values under a "fields" child; the type itself is
     * not written and must be found again by code when read back.
     */
    public Element toXML(Geneious.MajorVersion geneiousVersion, ProgressListener progressListener) {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.setAttribute("code", encodeCode(getNoteTypeCode()));
        
        DocumentSerializer.appendMapToXML(geneiousVersion, rootElement, "fields", null, fieldValues, false);
        
        return rootElement;
    }

    /**
     * A "type" attribute marks the old layout, in which values sit directly under the root; the
     * same reader is used when the "fields" child is absent.
     */
    public void fromXML(Element xmlElement) throws XMLSerializationException {
        boolean isOldVersion = xmlElement.getAttributeValue("type") != null;
        String encodedNoteTypeCode = xmlElement.getAttributeValue("code");
        if(encodedNoteTypeCode == null) {
            throw new XMLSerializationException("note type code not found");
        }
        noteTypeCode = decodeFileName(encodedNoteTypeCode);
        Element fieldsElement = xmlElement.getChild("fields");

        // Cleared first so values from an earlier state are not mixed with the ones just read.
        fieldValues.clear();

        if(isOldVersion || fieldsElement == null) {
            DocumentSerializer.readFieldValues(xmlElement, null, fieldValues);
        }
        else {
            DocumentSerializer.readFieldValues(fieldsElement, null, fieldValues);
        }
    }

    /**
     * Runs the platform's file-name encoding first, then swaps each listed punctuation character
     * and the space for an underscore code, giving a string that can serve as a file name or an
     * XML attribute.
     */
    public static String encodeFileName(String nameToEncode){
        return PrivateApiUtilities.fileNameEncode(nameToEncode)
                .replace("?", "_3F")
                .replace("`", "_60")
                .replace("!", "_69")
                .replace("@", "_40")
                .replace(";", "_3B")
                .replace(",", "_2C")
                .replace("(", "_98")
                .replace(")", "_97")
                .replace("{", "_7B")
                .replace("}", "_7D")
                .replace("[", "_5B")
                .replace("]", "_5D")
                .replace("|", "_7C")
                .replace("<", "_3C")
                .replace(">", "_3E")
                .replace("\"", "_22")
                .replace("'","_96")
                .replace("=", "_3D")
                .replace(" ", "_20")
                .replace("#", "_23")
                .replace("*", "_99")
                .replace("&", "_26")
                .replace("^", "_5E")
                .replace("$", "_24")
                .replace("~", "_7E");

    }

    /**
     * Reverses encodeFileName, swapping underscore codes back before the platform decoding runs,
     * and also deletes every "_00" sequence.
     */
    public static String decodeFileName(String nameToDecode){
        return PrivateApiUtilities.fileNameDecode(nameToDecode.replace("_20", " ").replace("_3F", "?").replace("_69", "!")
                .replace("_23", "#").replace("_26", "&").replace("_22", "\"").replace("_98", "(").replace("_97", ")").replace("_7B", "{").replace("_7C", "|")
                .replace("_7D", "}").replace("_5B", "[").replace("_3B", ";").replace("_5D", "]").replace("_96", "\'").replace("_2C", ",")
                .replace("_3C", "<").replace("_3E", ">").replace("_99", "*").replace("_24", "$").replace("_5E", "^").replace("_3D", "=")
                .replace("_40", "@").replace("_60", "`").replace("_7E", "~").replace("_00", ""));
    }
}
