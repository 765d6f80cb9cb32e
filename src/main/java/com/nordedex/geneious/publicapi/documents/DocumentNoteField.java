package com.nordedex.geneious.publicapi.documents;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * A field of a {@link DocumentNoteType}: its name, code, value type and the constraints its values must meet.
 * Made with the {@code create...NoteField} methods: text, integer, decimal, date, boolean or enumerated.
 * A field does not change once it is made.
 */
public final class DocumentNoteField {
    private final String name;
    private final String description;
    private final String code;
    private final Class valueType;
    private final List<Constraint> constraints;
    private final String[] enumerationValues;
    private final boolean userModificationAllowed;

    private DocumentNoteField(String name, String description, String code, Class valueType,
                              List<Constraint> constraints, String[] enumerationValues, boolean userModificationAllowed) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.valueType = valueType;
        // Null constraints become an empty list, so getConstraints never returns null.
        this.constraints = constraints == null ? Collections.<Constraint>emptyList() : constraints;
        // Null marks a field that is not enumerated, and isEnumeratedField relies on this. An
        // empty array still counts as enumerated.
        this.enumerationValues = enumerationValues;
        this.userModificationAllowed = userModificationAllowed;
    }

    /**
     * @param name             the name shown to the user
     * @param description      the description shown to the user (may be null)
     * @param code             the code that identifies the field within its note type
     * @param constraints      the constraints values must meet (may be null or empty)
     * @param isUserModifiable whether the user may change the field's definition
     * @return a field holding {@link String}s
     */
    public static DocumentNoteField createTextNoteField(String name, String description, String code, List<Constraint> constraints, boolean isUserModifiable) {
        return new DocumentNoteField(name, description, code, String.class, constraints, null, isUserModifiable);
    }

    /**
     * As {@link #createTextNoteField}, for a field holding {@link Integer}s.
     */
    public static DocumentNoteField createIntegerNoteField(String name, String description, String code, List<Constraint> constraints, boolean isUserModifiable) {
        return new DocumentNoteField(name, description, code, Integer.class, constraints, null, isUserModifiable);
    }

    /**
     * As {@link #createTextNoteField}, for a field holding {@link Double}s.
     */
    public static DocumentNoteField createDecimalNoteField(String name, String description, String code, List<Constraint> constraints, boolean isUserModifiable) {
        return new DocumentNoteField(name, description, code, Double.class, constraints, null, isUserModifiable);
    }

    /**
     * As {@link #createTextNoteField}, for a field holding {@link Date}s.
     */
    public static DocumentNoteField createDateNoteField(String name, String description, String code, List<Constraint> constraints, boolean isUserModifiable) {
        return new DocumentNoteField(name, description, code, Date.class, constraints, null, isUserModifiable);
    }

    /**
     * @return a field holding {@link Boolean}s, without constraints
     */
    public static DocumentNoteField createBooleanNoteField(String name, String description, String code, boolean isUserModifiable) {
        // Boolean fields never have constraints or enumeration values.
        return new DocumentNoteField(name, description, code, Boolean.class, null, null, isUserModifiable);
    }

    /**
     * @param values the only values the field may hold, at least one
     * @return a field holding one of the given {@link String}s
     */
    public static DocumentNoteField createEnumeratedNoteField(String[] values, String name, String description, String code, boolean isUserModifiable) {
        // Enumerated fields hold Strings, have no constraints, and use the given array as their
        // only allowed values.
        return new DocumentNoteField(name, description, code, String.class, null, values, isUserModifiable);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the class of the values: String, Integer, Double, Date or Boolean
     */
    public Class getValueType() {
        return valueType;
    }

    /**
     * @return the constraints values must meet; empty if there are none
     */
    public List<Constraint> getConstraints() {
        return constraints;
    }

    /**
     * True exactly when the field was made with createEnumeratedNoteField.
     */
    public boolean isEnumeratedField() {
        return enumerationValues != null;
    }

    /**
     * @return the values an enumerated field may hold, or null if it is not enumerated
     */
    public String[] getEnumerationValues() {
        return enumerationValues;
    }

    /**
     * @return whether the user may change this field's definition
     */
    public boolean isUserModificationAllowed() {
        return userModificationAllowed;
    }

    /**
     * Listens for changes to this field. A field never changes once made, so the listener is never called;
     * note types listen to every field in the same way regardless.
     */
    public void addChangeListener(SimpleListener listener) {
    }

    /**
     * Stops listening; see {@link #addChangeListener(SimpleListener)}.
     */
    public void removeChangeListener(SimpleListener listener) {
    }
}
