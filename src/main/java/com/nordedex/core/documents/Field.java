/*
 * Describes one document field: display name, code, description, value type, flags for default
 * visibility and editability, and an optional enumerated value set and list of constraints. It
 * converts to and from the library's DocumentField and DocumentNoteField, reads a Preferences
 * node, and writes and reads a "field" XML element. Most constructors funnel into the ten-argument
 * constructor, which calls setField and then setEnumeratedType. fromXML rebuilds the same state
 * from what toXML writes, where flags are written only when they differ from the defaults fromXML
 * assumes. A static set of standard fields, built once from the library's standard DocumentFields,
 * backs isStandardField, and equals compares every property while same compares only codes.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.CommonDocumentFields;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAccessor;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Defines a field for XMLSerializable objects
 */
public final class Field implements XMLSerializable, XMLSerializable.OldVersionCompatible, Serializable {
    /**
     * The condition of a constraint.
     */
    public static final String KEY_CONSTRAINT_CONDITION = "condition";
    /**
     * The operand of a field used in a constraint.
     */
    public static final String KEY_CONSTRAINT_OPERAND = "operand";

    /**
     * Name of the root element toXML creates for each field.
     */
    public static final String KEY_FIELD = "field";

    /**
     * The human-readable name of a field.
     */
    public static final String KEY_NAME = "name";
    /**
     * The human-readable description of a field.
     */
    public static final String KEY_DESCRIPTION = "description";
    /**
     * The software-readable code name of a Field
     */
    public static final String KEY_CODE = "code";
    /**
     * The type of a field.
     */
    public static final String KEY_TYPE = "type";
    /**
     * The min count of a field.
     */
    public static final String KEY_MIN_COUNT = "minCount";
    /**
     * The max count of a field.
     */
    public static final String KEY_MAX_COUNT = "maxCount";
    /**
     * The set of possible values for a field (as opposed to its value).
     */
    public static final String KEY_VALUE_SET = "valueSet";
    /**
     * The value of a value set.
     */
    public static final String KEY_VALUE = "value";
    /**
     * A set of constraints for a field.
     */
    public static final String KEY_CONSTRAINTS = "constraints";
    /**
     * A single constraint.
     */
    public static final String KEY_CONSTRAINT = "constraint";
    /**
     * Whether a field is enumerated.
     */
    public static final String KEY_ENUMERATED_TYPE = "enumeratedType";

    /**
     * Element names for flags that toXML writes only when they differ from fromXML's defaults:
     * visible true, editable false, neverEditable null, userModifiable true.
     */
    private static final String KEY_DEFAULT_VISIBLE = "visible";
    private static final String KEY_VALUE_EDITABLE = "editable";
    private static final String KEY_VALUE_NEVER_EDITABLE = "neverEditable";
    private static final String KEY_VERSION_INTRODUCED = "versionIntroduced";
    private static final String KEY_FIELD_DEFINITION_EDITABLE = "userModifiable";

    private String name;
    private String code;
    private String description;
    /**
     * Kept as a Class; toXML writes its fully qualified name and fromXML loads it back through
     * DocumentSerializer.loadClass.
     */
    private Class type;
    private boolean isOrdered;

    private boolean defaultVisible;
    private boolean isValueEditable;
    /**
     * Boxed so that null means unset; toXML skips the element when null and fromXML resets it to
     * null when the element is absent.
     */
    private Boolean isValueNeverEditable;
    private String versionIntroduced;

    public Field(String name, String description, String code, Class type, boolean defaultVisible, boolean isValueEditable, Boolean isValueNeverEditable, String versionIntroduced) {
        // Delegates with no value set and counts of 1, then fills the two properties the
        // ten-argument constructor does not set.
        this(name, description, code, type, null, false, 1, 1, defaultVisible, isValueEditable);
        this.isValueNeverEditable = isValueNeverEditable;
        this.versionIntroduced = versionIntroduced;
    }

    public Field(String name, String description, String code, Class type, boolean defaultVisible, boolean isValueEditable) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, isValueEditable);
    }

    public Field(String name, String description, String code, Class type, boolean defaultVisible) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, false);
    }

    public Field(String name, String description, String code, Class type) {
        // Plainest form: visible by default, value not editable, not enumerated, no constraints.
        this(name, description, code, type, null, false, 1, 1, true, false);
    }

    /**
     * Leaves every property at its Java default or declared initializer (constraints an empty
     * array, isFieldDefinitionEditable true), to be set later through setField or fromXML.
     */
    public Field() {
    }
 
    /**
     * Missing name, description or code keys give null. Type is Number when "isNumerical" is true,
     * else Date when "isDate" is true, else String, so isNumerical wins if both are set.
     * Enumeration, constraints and value editability keep their initial values.
     */
    public Field(Preferences fieldNode) {
        name = fieldNode.get(KEY_NAME, null);
        description = fieldNode.get(KEY_DESCRIPTION, null);
        code = fieldNode.get(KEY_CODE, null);
        boolean isNumerical = fieldNode.getBoolean("isNumerical", false);
        boolean isDate = fieldNode.getBoolean("isDate", false);
        this.defaultVisible = fieldNode.getBoolean("defaultVisible", true);
        this.isOrdered = false;
        if(isNumerical)
            this.type = Number.class;
        else if(isDate)
            this.type = Date.class;
        else
            this.type = String.class;    
    }

    public Field(DocumentField df) {
        // Copies every DocumentField property, reading the never-editable state through
        // DocumentFieldAccessor, then the enumeration values when the source is enumerated.
        this(df.getName(), df.getDescription(), df.getCode(), df.getValueType(), df.isDefaultVisible(), df.isEditable(), DocumentFieldAccessor.getIsNeverEditableFieldValue(df), df.getVersionIntroduced());
        if (df.isEnumeratedField()) {
            setEnumeratedType(true, df.getEnumerationValues());
        }
    }

    public Field(DocumentNoteField dnf) {
        this(dnf.getName(), dnf.getDescription(), dnf.getCode(), dnf.getValueType());
        List<Constraint> c = dnf.getConstraints();
        // A null constraint list leaves the empty-array initializer in place rather than storing
        // null.
        if(c != null)
            this.constraints = c.toArray(new Constraint[c.size()]);
        this.isFieldDefinitionEditable = dnf.isUserModificationAllowed();
        // Note fields always get editable values here, overriding the false set by the
        // four-argument constructor.
        this.isValueEditable = true;
        if (dnf.isEnumeratedField()) {
            setEnumeratedType(true, dnf.getEnumerationValues());
        }
    }

    public Field(String name, String description, String code, Class type, int minCount, int maxCount) {
        this(name, description, code, type, null, false, minCount, maxCount, true, false);
    }

    public Field(String name, String description, String code, Class type, String[] possibleValues, boolean enforceValueRange) {
        // possibleValues become the value set only when enforceValueRange is true; otherwise the
        // field is not enumerated and valueSet stays null.
        this(name, description, code, type, possibleValues, enforceValueRange, 1, 1, true, false);
    }

    public Field(String name, String description, String code, Class type, String[] valueSet, boolean enforceValueRange, int minCount, int maxCount, boolean defaultVisible, boolean valueEditable) {
        // isOrdered is always false here, and the field is enumerated only when enforceValueRange
        // is true and valueSet is non-null.
        setField(name, description, code, type, false, defaultVisible, valueEditable);
        setEnumeratedType(enforceValueRange && valueSet != null, valueSet);
    }    

    private void setField(String name, String description, String code, Class type) {
        // Reuses the current defaultVisible and isValueEditable, so those flags must already hold
        // their intended values before this call, as fromXML ensures.
        setField(name, description, code, type, false, defaultVisible, isValueEditable);
    }

    /**
     * Replaces the seven core properties; the value set, constraints and isFieldDefinitionEditable
     * are left as they are.
     */
    public void setField(String name, String description, String code, Class type, boolean isOrdered, boolean defaultVisible, boolean isValueEditable) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.type = type;
        this.isOrdered = isOrdered;
        this.defaultVisible = defaultVisible;
        this.isValueEditable = isValueEditable;
    }


    public static Field createStringField(String name, String desc, String code) {
        return new Field(name, desc, code, String.class);
    }

    public static Field createURNField(String name, String desc, String code) {
        // Each null argument gets a default, so createURNField(null, null, null) yields name
        // "URN", code "urn" and the stock description.
        if(desc == null)
            desc = "The universal resource name";
        if(name == null)
            name = "URN";
        if(code == null)
            code = "urn";
        return new Field(name, desc, code, URN.class);
    }

    public static Field createDateField(String name, String desc, String code) {
        return new Field(name, desc, code, Date.class);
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

    public Class getType() {
        return type;
    }

    public boolean isOrdered() {
        return isOrdered;
    }

    public String[] getValueSet() {
        // Returns the stored array itself, so changes to it change this field; null whenever the
        // field is not enumerated.
        return valueSet;
    }

    public boolean isVisibleByDefault() {
        return defaultVisible;
    }

    public boolean isValueEditable() {
        return isValueEditable;
    }

    public Boolean isValueNeverEditable() {
        return isValueNeverEditable;
    }

    public String getVersionIntroduced() {
        return versionIntroduced;
    }

    public DocumentField asDocumentField() {
        // A standard displayable field with the same code wins, so this field's own name,
        // description and flags are ignored for standard codes.
        DocumentField standardField = DocumentField.getStandardDisplayableField(code);
        if(standardField != null) {
            return standardField;
        }
        DocumentField documentField = new DocumentField(name, description, code, type, defaultVisible, isValueEditable, isValueNeverEditable, versionIntroduced);
        if (isEnumeratedType()) {
            documentField.setEnumerationValues(getValueSet());
        }
        return documentField;
    }

    public DocumentNoteField asDocumentNoteField() {
        // Enumeration takes precedence over type, then the type picks the factory. Only String,
        // Boolean, Integer, Double and Date are accepted, so for example a Number field from the
        // Preferences constructor throws IllegalArgumentException. Boolean note fields carry no
        // constraints.
        if(isEnumeratedType()) {
            return DocumentNoteField.createEnumeratedNoteField(getValueSet(), name, description, code, isFieldDefinitionEditable);
        }

        if (type == String.class) {
            // Arrays.asList works because constraints is never null: every assignment stores
            // either the initializer, a toArray result or a non-null argument.
            return DocumentNoteField.createTextNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }

        if (type == Boolean.class) {
            return DocumentNoteField.createBooleanNoteField(name, description, code, isFieldDefinitionEditable);
        }
        if (type == Integer.class) {
            return DocumentNoteField.createIntegerNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }
        if (type == Double.class) {
            return DocumentNoteField.createDecimalNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }
        if (type == Date.class) {
            return DocumentNoteField.createDateNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }
        throw new IllegalArgumentException("Field type is not a supported type for note fields: "+type.getName());
    }

    public boolean same( Field f ) {
        // Compares codes only, so two fields with different names or flags but the same code count
        // as the same; throws NullPointerException if f or its code is null.
        return f.code.equals(this.code);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Field field = (Field) o;
        // Compares every property, with valueSet and constraints compared element by element; same
        // is the looser code-only test.
        return isOrdered == field.isOrdered &&
                defaultVisible == field.defaultVisible &&
                isValueEditable == field.isValueEditable &&
                isFieldDefinitionEditable == field.isFieldDefinitionEditable &&
                enumeratedType == field.enumeratedType &&
                Objects.equals(name, field.name) &&
                Objects.equals(isValueNeverEditable, field.isValueNeverEditable) &&
                Objects.equals(versionIntroduced, field.versionIntroduced) &&
                Objects.equals(code, field.code) &&
                Objects.equals(description, field.description) &&
                Objects.equals(type, field.type) &&
                Arrays.equals(valueSet, field.valueSet) &&
                Arrays.equals(constraints, field.constraints);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode for the two arrays so that fields equal under Arrays.equals also
        // get equal hashes.
        int result = Objects.hash(name, code, description, type, isOrdered, defaultVisible, isValueEditable, isValueNeverEditable, versionIntroduced, isFieldDefinitionEditable, enumeratedType);
        result = 31 * result + Arrays.hashCode(valueSet);
        result = 31 * result + Arrays.hashCode(constraints);
        return result;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType writingOrParsing) {
        // Reports version 6.0 for both reading and writing, whatever the argument.
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML() {
        // Serializes for the running major version with a progress listener that does nothing.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressMonitor) {
        Field field = this;

        // Create a field element
        Element fieldElem = new Element(KEY_FIELD);

        if(field.isEnumeratedType()) {
            // Written only when true, and fromXML treats a missing attribute as false.
            fieldElem.setAttribute(KEY_ENUMERATED_TYPE, "" + field.isEnumeratedType());
        }

        // Create the sub-elements
        Element nameElem, descElem, codeElem, typeElem;

        nameElem = new Element(KEY_NAME);
        nameElem.setText(field.getName());
        fieldElem.addContent(nameElem);

        descElem = new Element(KEY_DESCRIPTION);
        descElem.setText(field.getDescription());
        fieldElem.addContent(descElem);

        codeElem = new Element(KEY_CODE);
        codeElem.setText(field.getCode());
        fieldElem.addContent(codeElem);

        // Written only when false, because fromXML defaults a missing element to true.
        if(!defaultVisible) {
            Element defaultVisibleElement = new Element(KEY_DEFAULT_VISIBLE);
            defaultVisibleElement.setText(String.valueOf(defaultVisible));
            fieldElem.addContent(defaultVisibleElement);
        }

        // Written only when true, because fromXML defaults a missing element to false.
        if(isValueEditable) {
            Element valueEditableElement = new Element(KEY_VALUE_EDITABLE);
            valueEditableElement.setText(String.valueOf(isValueEditable));
            fieldElem.addContent(valueEditableElement);
        }

        if(isValueNeverEditable != null) {
            Element valueNeverEditableElement = new Element(KEY_VALUE_NEVER_EDITABLE);
            valueNeverEditableElement.setText(String.valueOf(isValueNeverEditable));
            fieldElem.addContent(valueNeverEditableElement);
        }

        if(versionIntroduced != null) {
            Element versionIntroducedElement = new Element(KEY_VERSION_INTRODUCED);
            versionIntroducedElement.setText(versionIntroduced);
            fieldElem.addContent(versionIntroducedElement);
        }

        // Written only when false, because fromXML defaults a missing element to true.
        if(!isFieldDefinitionEditable) {
            Element isFieldDefinitionEditableElement = new Element(KEY_FIELD_DEFINITION_EDITABLE);
            isFieldDefinitionEditableElement.setText(String.valueOf(isFieldDefinitionEditable));
            fieldElem.addContent(isFieldDefinitionEditableElement);
        }

        typeElem = new Element(KEY_TYPE);
        // Fully qualified class name, for example "java.lang.String" for a text field.
        typeElem.setText(field.getType().getName());
        fieldElem.addContent(typeElem);

        //now write value sets

        if (field.isEnumeratedType()) {
            Element valueSet = new Element(KEY_VALUE_SET);

            // Values are written as children in array order, which fromXML reads back in the same
            // order.
            for (String s : field.getValueSet()) {
                Element value = new Element(KEY_VALUE);
                value.setText(s);
                valueSet.addContent(value);
            }

            fieldElem.addContent(valueSet);
        }

        Constraint[] constraints = field.getConstraints();

        // Since constraints is never null, a constraints element is always written, empty when
        // there are none.
        if (constraints != null) {
            Element constraintsElem = new Element(KEY_CONSTRAINTS);

            for (Constraint c : constraints) {
                Element condition = new Element(KEY_CONSTRAINT_CONDITION);

                condition.setText(c.getCondition().name());
                Element operand = new Element(KEY_CONSTRAINT_OPERAND);

                // Dates are a special case and are written with the serializer's date format
                if (field.getType() == Date.class) {
                    operand.setText(new java.text.SimpleDateFormat(DocumentSerializer.DATE_TIME_FORMAT).format((Date) c.getOperand()));
                } else {
                    // Non-date operands are written with toString, and Constraint.createConstraint
                    // must be able to parse that text back for the field's type.
                    operand.setText(c.getOperand().toString());
                }

                Element constraint = new Element(Field.KEY_CONSTRAINT);

                constraint.addContent(condition);
                constraint.addContent(operand);

                constraintsElem.addContent(constraint);
            }
            fieldElem.addContent(constraintsElem);
        }
        return fieldElem;
    }

    public void fromXML(Element elem) {
        // The name, code and description children must exist; a missing one makes getChild return
        // null and getValue throw NullPointerException.
        String fieldName = elem.getChild(Field.KEY_NAME).getValue();
        String fieldCode = elem.getChild(Field.KEY_CODE).getValue();
        String fieldDesc = elem.getChild(Field.KEY_DESCRIPTION).getValue();
        Class fieldType = String.class;
        try {
            // When the class cannot be loaded, the stack trace is printed and the type stays
            // String, so parsing continues instead of failing.
            fieldType = DocumentSerializer.loadClass(elem.getChild(Field.KEY_TYPE).getValue());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        boolean fieldEnumeratedType = false;
        Attribute enumeratedTypeAttribute = elem.getAttribute(Field.KEY_ENUMERATED_TYPE);
        if (enumeratedTypeAttribute != null) {
            // Only the exact text "true" marks the field as enumerated; any other value, including
            // "TRUE", counts as false.
            fieldEnumeratedType = enumeratedTypeAttribute.getValue().equals("true");
        }

        // defaults, overridden by the values present in the field definition
        Element defaultVisibleElement = elem.getChild(KEY_DEFAULT_VISIBLE);
        this.defaultVisible = true;
        if(defaultVisibleElement != null) {
            this.defaultVisible = Boolean.parseBoolean(defaultVisibleElement.getValue());
        }

        Element valueEditableElement = elem.getChild(KEY_VALUE_EDITABLE);
        this.isValueEditable = false;
        if(valueEditableElement != null) {
            this.isValueEditable = Boolean.parseBoolean(valueEditableElement.getValue());
        }

        Element valueNeverEditableElement = elem.getChild(KEY_VALUE_NEVER_EDITABLE);
        this.isValueNeverEditable = null;
        if(valueNeverEditableElement != null) {
            this.isValueNeverEditable = Boolean.parseBoolean(valueNeverEditableElement.getValue());
        }

        Element versionIntroducedElement = elem.getChild(KEY_VERSION_INTRODUCED);
        this.versionIntroduced = null;
        if(versionIntroducedElement != null) {
            this.versionIntroduced = versionIntroducedElement.getValue();
        }

        // Reset before reading, like the other flags, so calling fromXML on a reused instance
        // leaves nothing from its earlier state.
        this.isFieldDefinitionEditable = true;
        Element isFieldDefinitionEditableElement = elem.getChild(KEY_FIELD_DEFINITION_EDITABLE);
        if(isFieldDefinitionEditableElement != null) {
            this.isFieldDefinitionEditable = Boolean.parseBoolean(isFieldDefinitionEditableElement.getValue());
        }

        Constraint[] fieldConstraints = null;

        if (elem.getChild(KEY_CONSTRAINTS) != null) {
            // Every child of the constraints element is read as a constraint and must have
            // condition and operand children.
            List constraints = elem.getChild(KEY_CONSTRAINTS).getChildren();
            fieldConstraints = new Constraint[constraints.size()];

            for(int i = 0; i < constraints.size(); i++) {
                Element e = (Element)constraints.get(i);
                fieldConstraints[i] = Field.createConstraint(fieldType, e.getChild(Field.KEY_CONSTRAINT_CONDITION).getValue(), e.getChild(Field.KEY_CONSTRAINT_OPERAND).getValue());
            }
        }

        String[] fieldValueSet = null;

        if (fieldEnumeratedType) {
            // When the enumerated attribute is true, the valueSet child must be present or this
            // throws NullPointerException.
            List children = elem.getChild(Field.KEY_VALUE_SET).getChildren();
            fieldValueSet = new String[children.size()];

            for (int i = 0; i < children.size(); i++) {
                Element child = (Element) children.get(i);
                fieldValueSet[i] = child.getValue();
            }
        }

        // Runs after the flags are read, because this overload copies defaultVisible and
        // isValueEditable from the instance; isOrdered always ends up false.
        setField(fieldName, fieldDesc, fieldCode, fieldType);
        setEnumeratedType(fieldEnumeratedType, fieldValueSet);
        // With no constraints element, null is passed and the current array is kept, which is the
        // empty initializer for a new instance.
        setConstraints(fieldConstraints);
    }

    public static Constraint createConstraint(Class type, String condition, String operand) {
        // The condition text must match a Condition constant name exactly, or valueOf throws
        // IllegalArgumentException; parsing the operand is left to Constraint.createConstraint.
        return Constraint.createConstraint(type, Condition.valueOf(condition), operand);
    }

    /**
     * Declared after the methods, but like all instance initializers these are assigned before any
     * constructor body runs, so constructors and fromXML can override them.
     */
    private boolean isFieldDefinitionEditable = true;
    private String[] valueSet;
    private boolean enumeratedType = false;
    private Constraint[] constraints = new Constraint[0];

    public void setEnumeratedType(boolean fieldEnumeratedType, String[] valueSet) {
        this.enumeratedType = fieldEnumeratedType;
        // The value set is cleared whenever the field is not enumerated: setEnumeratedType(false,
        // {"a","b"}) stores null.
        this.valueSet = fieldEnumeratedType ? valueSet : null;
    }

    public boolean isEnumeratedType() {
        return enumeratedType;
    }

    public void setConstraints(Constraint[] c) {
        // A null argument keeps the current array, so clearing constraints means passing an empty
        // array.
        if (c != null) {
            constraints = c;
        }
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    /**
     * Keeps the input order and skips fields hidden by default.
     */
    public static List<Field> getDefaultVisibleFields(List<Field> fields) {
        List<Field> defaultVisibleFields = new ArrayList<Field>();
        for (Field field : fields) {
            if (field.isVisibleByDefault()) {
                defaultVisibleFields.add(field);
            }
        }
        return defaultVisibleFields;
    }

    public static Set<String> getFieldCodes(List<Field> fields) {
        // A LinkedHashSet keeps codes in first-seen order and merges duplicates, so fields coded
        // a, b, a give {a, b}.
        Set<String> fieldCodes = new LinkedHashSet<String>();
        if(fields == null) {
            return fieldCodes;
        }
        for (Field field : fields) {
            fieldCodes.add(field.getCode());
        }
        return fieldCodes;
    }

    public static List<String> getFieldNames(List<Field> fields) {
        List<String> fieldNames = new ArrayList<String>();
        if(fields == null) {
            return fieldNames;
        }
        for (Field field : fields) {
            fieldNames.add(field.getName());
        }
        return fieldNames;
    }

    public static String getFieldName(List<Field> fields, String code) {
        // Returns null for a null list or when no code matches; the first match wins if codes
        // repeat.
        if(fields == null) {
            return null;
        }
        for (Field field : fields) {
            if (field.getCode().equals(code)) {
                return field.getName();
            }
        }
        return null;
    }

    public static Field getField(List<Field> fields, String code) {
        // Same lookup as getFieldName but returns the Field itself; a field whose code is null
        // makes this throw NullPointerException.
        if(fields == null) {
            return null;
        }
        for(Field field : fields) {
            if (field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }

    public boolean conformsToConstraints(Object object) {
        Constraint[] constraints = getConstraints();
        // An empty constraint array gives true; checking stops at the first constraint the value
        // fails.
        if (constraints != null) {
            for (Constraint constraint : constraints) {
                if(!constraint.conformsToConstraint(object))
                    return false;
            }
        }
        return true;
    }

    /**
     * Filled once in the static initializer with the Field form of each standard DocumentField,
     * and only read afterwards.
     */
    private static Set<Field> standardFields = new HashSet<Field>();

    private static Set<String> standardFieldCodes = new HashSet<String>();

    static {
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            addStandardField(field);
        }
        addStandardField(PluginDocument.MODIFIED_DATE_FIELD);
        addStandardField(CommonDocumentFields.DOCUMENT_SIZE);
        addStandardField(CommonDocumentFields.DOCUMENT_SIZE_IN_MEMORY);
        addStandardField(DocumentField.IS_FREE_END_GAPS);
        addStandardField(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        addStandardField(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
        addStandardField(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        addStandardField(DocumentField.TRIMMED_SEQUENCES_COUNT);
        addStandardField(DocumentField.SEQUENCE_LIST_ORDERING_REVISION_NUMBER);

        // "gid" is registered as a code only, with no matching Field entry.
        standardFieldCodes.add("gid");
        
        // A DefaultTreeDocument is built once here so that its displayable fields also count as
        // standard.
        for(DocumentField field : new DefaultTreeDocument().getDisplayableFields()) {
            addStandardField(field);
        }
    }

    private static void addStandardField(DocumentField field) {
        // Records both the whole converted Field, for an equality match, and its code.
        standardFields.add(new Field(field));
        standardFieldCodes.add(field.getCode());
    }
    

    // Returns true if the field is one of the fields that Geneious knows how to deal with specially
    public boolean isStandardField() {
        // Each entry in standardFields had its code added too, so any field equal to one also has
        // a standard code and the code test alone decides the result; for example a custom field
        // coded "gid" counts as standard.
        return standardFields.contains(this)
                || standardFieldCodes.contains(getCode());
    }
}
