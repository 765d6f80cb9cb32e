package com.nordedex.geneious.publicapi.documents;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jebl.evolution.sequences.GeneticCode;

/**
 * Describes a field that documents can have a value for: its human-readable name and description, the code it is
 * stored and queried under, the type of its values, and how it is shown and edited. Fields are equal when all of
 * these are equal.
 */
public final class DocumentField {

    /** A pseudo-field standing for all of a document's fields, used when searching. */
    public static final DocumentField ALL = createStringField("All Fields", "Any of the document's fields", "*", false, false);

    /**
     * Static fields initialize in declaration order. ALL_STANDARD_FIELDS must stay below every
     * field it lists, or it would hold nulls.
     */
    public static final DocumentField NAME_FIELD = createStringField("Name", "The name of the document", "cache_name", true, true);
    public static final DocumentField DESCRIPTION_FIELD = createStringField("Description", "A description of the document", "description", true, true);
    public static final DocumentField CREATED_FIELD = new DocumentField("Created", "The date the document was created", "cache_created", Date.class, false, false);
    public static final DocumentField URN_FIELD = createStringField("URN", "The universal resource name of the document", "urn", false, false);
    public static final DocumentField UNREAD_FIELD = new DocumentField("Unread", "The document has never been read", "unread", Boolean.class, false, true);
    public static final DocumentField DATABASE_LOCATION_FIELD = createStringField("Location", "The folder the document is stored in", "database_location", false, false);
    public static final DocumentField COLOR = createStringField("Color", "The color the document is shown in", "documentColor", false, true);
    public static final DocumentField TOPOLOGY_FIELD = createEnumeratedField("Topology", "Whether the sequence is linear or circular", "topology", new String[]{"linear", "circular"}, true, true);
    public static final DocumentField SEQUENCE_LENGTH = new DocumentField("Sequence Length", "The number of residues in the sequence", "sequence_length", Integer.class, true, false);
    public static final DocumentField SEQUENCE_COUNT = new DocumentField("# Sequences", "The number of sequences", "sequenceCount", Integer.class, true, false);
    public static final DocumentField NUCLEOTIDE_SEQUENCE_COUNT = new DocumentField("# Nucleotide Sequences", "The number of nucleotide sequences", "nucleotideSequenceCount", Integer.class, true, false);
    public static final DocumentField PROTEIN_SEQUENCE_COUNT = new DocumentField("# Protein Sequences", "The number of protein sequences", "proteinSequenceCount", Integer.class, true, false);
    public static final DocumentField FIRST_SEQUENCE_RESIDUES = createStringField("Residues", "The first residues of the sequence", "firstSequenceResidues", false, false);
    /** The genetic code used to translate a sequence; its values are the descriptions of the known genetic codes. */
    public static final DocumentField GENETIC_CODE_FIELD = createEnumeratedField("Genetic Code", "The genetic code used to translate the sequence", "geneticCode",
            Arrays.stream(GeneticCode.getGeneticCodesArray()).map(GeneticCode::getDescription).toArray(String[]::new), false, true);

    /**
     * The fields from here on are not in ALL_STANDARD_FIELDS, so getStandardDisplayableField never
     * returns them.
     */
    public static final DocumentField IS_FREE_END_GAPS = new DocumentField("Free End Gaps", "Whether gaps at the ends of the alignment are free", "isFreeEndGaps", Boolean.class, false, false);
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_INDEX = new DocumentField("Reference Sequence Index", "The index of the contig's reference sequence", "contigReferenceSequenceIndex", Integer.class, false, false);
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT = new DocumentField("# Sequences with Quality", "The number of sequences that have quality values", "nucleotideSequencesWithQualityCount", Integer.class, false, false);
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT = new DocumentField("# Paired Sequences", "The number of sequences that have a mate", "nucleotideSequencesWithMatesCount", Integer.class, false, false);
    public static final DocumentField TRIMMED_SEQUENCES_COUNT = new DocumentField("# Trimmed Sequences", "The number of sequences that have trimmed regions", "trimmedSequencesCount", Integer.class, false, false);
    public static final DocumentField SEQUENCE_LIST_ORDERING_REVISION_NUMBER = new DocumentField("Ordering Revision", "The revision of the order of the sequences in the list", "sequenceListOrderingRevisionNumber", Integer.class, false, false);

    /** Searchable text of a document's annotations: their names, types and qualifiers. */
    public static final DocumentField DOCUMENT_SEARCHING_ANNOTATIONS_FIELD = createStringField("Annotations", "The names, types and qualifiers of the document's annotations", "documentSearchingAnnotations", false, false);
    public static final DocumentField DOCUMENT_SEARCHING_ANNOTATION_NAME_FIELD = createStringField("Annotation Name", "The names of the document's annotations", "documentSearchingAnnotationName", false, false);
    public static final DocumentField DOCUMENT_SEARCHING_ANNOTATION_TYPE_FIELD = createStringField("Annotation Type", "The types of the document's annotations", "documentSearchingAnnotationType", false, false);
    public static final DocumentField DOCUMENT_SEARCHING_TRACKS_FIELD = createStringField("Tracks", "The names and qualifiers of the document's annotation tracks", "documentSearchingTracks", false, false);

    /** The standard fields that documents may show, each known by its code. */
    public static final List<DocumentField> ALL_STANDARD_FIELDS = Collections.unmodifiableList(Arrays.asList(
            NAME_FIELD, DESCRIPTION_FIELD, CREATED_FIELD, URN_FIELD, UNREAD_FIELD, DATABASE_LOCATION_FIELD, COLOR,
            TOPOLOGY_FIELD, SEQUENCE_LENGTH, SEQUENCE_COUNT, NUCLEOTIDE_SEQUENCE_COUNT, PROTEIN_SEQUENCE_COUNT,
            FIRST_SEQUENCE_RESIDUES, GENETIC_CODE_FIELD));

    private final String name;
    private final String description;
    private final String code;
    private final Class valueType;
    private final boolean defaultVisible;
    private final boolean editable;
    /**
     * A Boolean rather than a boolean, so that "not stated" (null) stays distinct from false.
     */
    private final Boolean neverEditable;
    private final String versionIntroduced;
    /**
     * The only mutable part of a field. Changing it on a shared static field such as
     * TOPOLOGY_FIELD changes it for every user of that field.
     */
    private String[] enumerationValues;

    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable) {
        // Fields made this way state neither neverEditable nor an introducing version.
        this(name, description, code, valueType, defaultVisible, editable, null, null);
    }

    /**
     * @param neverEditable true if values are derived from the document and are cleared on documents last saved by a
     *                      version older than versionIntroduced; null if not stated
     * @param versionIntroduced the version the field was introduced in, or null
     */
    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable, Boolean neverEditable, String versionIntroduced) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.valueType = valueType;
        this.defaultVisible = defaultVisible;
        this.editable = editable;
        this.neverEditable = neverEditable;
        this.versionIntroduced = versionIntroduced;
    }

    /**
     * A field holding text, shown by default and not editable.
     */
    public static DocumentField createStringField(String name, String description, String code) {
        return createStringField(name, description, code, true, false);
    }

    public static DocumentField createStringField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, String.class, defaultVisible, editable);
    }

    /**
     * A field holding values of the given class, shown by default and not editable.
     */
    public static DocumentField createCustomField(String name, String description, String code, Class valueType) {
        return new DocumentField(name, description, code, valueType, true, false);
    }

    /**
     * Private, so only the predefined fields here are built enumerated at creation. Other code
     * calls setEnumerationValues.
     */
    private static DocumentField createEnumeratedField(String name, String description, String code, String[] values, boolean defaultVisible, boolean editable) {
        DocumentField field = createStringField(name, description, code, defaultVisible, editable);
        field.setEnumerationValues(values);
        return field;
    }

    /**
     * @param code a field code
     * @return the field of {@link #ALL_STANDARD_FIELDS} with that code, or null if none
     */
    public static DocumentField getStandardDisplayableField(String code) {
        // Returns the first field with the code. A null or unknown code gives null.
        for (DocumentField field : ALL_STANDARD_FIELDS) {
            if (field.code.equals(code)) {
                return field;
            }
        }
        return null;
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

    public Class getValueType() {
        return valueType;
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getVersionIntroduced() {
        return versionIntroduced;
    }

    /**
     * Package-private. Code outside this package reaches it through DocumentFieldAccessor.
     */
    Boolean isNeverEditable() {
        return neverEditable;
    }

    /**
     * @return true if values must be one of {@link #getEnumerationValues()}
     */
    public boolean isEnumeratedField() {
        // An empty array still makes the field enumerated, with no value allowed.
        return enumerationValues != null;
    }

    /**
     * @return the values this field may take, or null if it is not enumerated
     */
    public String[] getEnumerationValues() {
        return enumerationValues;
    }

    /**
     * Makes this field enumerated with the given values (or not enumerated when null).
     */
    public void setEnumerationValues(String[] values) {
        // The array is kept as given, not copied, so later changes by the caller show through.
        this.enumerationValues = values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentField)) {
            return false;
        }
        DocumentField other = (DocumentField) o;
        // The code must not be null, since both equals and hashCode dereference it. Enumeration
        // values compare by content, so separately built arrays with the same strings are equal.
        return code.equals(other.code) && Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && Objects.equals(valueType, other.valueType) && defaultVisible == other.defaultVisible && editable == other.editable
                && Objects.equals(neverEditable, other.neverEditable) && Objects.equals(versionIntroduced, other.versionIntroduced)
                && Arrays.equals(enumerationValues, other.enumerationValues);
    }

    @Override
    public int hashCode() {
        // Hashes on the code alone, which equal fields always share. The hash therefore stays
        // stable when enumeration values change after the field is put in a hash set.
        return code.hashCode();
    }
}
