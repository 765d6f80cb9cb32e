/*
 * Builds the values a document contributes to the document manager's search index.
 * collectIndexFields always adds the document identifier. Unless the document is an alias, it also
 * adds the non-null displayable fields. Unless minimal indexing is asked for or the document is an
 * alias, it loads the document and adds its HTML as plain text, any extra search content, and the
 * names, annotations and tracks of its sequences and alignments. Every value goes through
 * addFieldValue, which uses validateFieldValue to coerce, skip or report values of the wrong type
 * before storing them in a SearchIndex. Cancellation and low memory are checked along the way and
 * reported as IOException.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.DocumentIdentifierField;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HtmlTextExtractor;
import com.nordedex.utilities.LimitedCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * Functions relating to searching in the document manager.
 */
public class DocumentSearching {

    /**
     * Holds the plain text taken from the document's HTML. Because it is a string field,
     * SearchIndex stores its values in a DiskBackedStringList rather than in memory.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField(
            "Content", "text contents of a document", "content");

    /**
     * Returns each indexed field with its values in a LinkedHashMap. Non-string fields come first
     * in the order they were first added, then the string fields, each with its
     * DiskBackedStringList finished. When minimal is true, only the identifier and displayable
     * fields are collected.
     */
    static Map<DocumentField, List<Object>> collectIndexFields(AnnotatedPluginDocument document, boolean minimal, Cancelable cancelable) throws IOException {
        // A document with exactly this name makes indexing fail with IllegalStateException before
        // anything is collected.
        if("documentThatWillMakeTheIndexerCrash".equals(document.getName())) {
            throw new IllegalStateException("documentThatWillMakeTheIndexerCrash");
        }
        SearchIndex index = new SearchIndex();

        // The identifier is added before any other field, aliases included, so a document normally
        // has at least this one entry.
        DocumentField sortField = DocumentIdentifierField.getField();
        String identifier = DocumentIdentifierField.getIdentifier(document);
        addFieldValue(index, sortField, identifier, document);

        boolean isAlias = AliasDocument.isAlias(document);
        if (!isAlias) {
            List<DocumentField> displayableFieldList = document.getExtendedDisplayableFields();

            for (DocumentField field : displayableFieldList) {
                String code = field.getCode();
                // The cast requires the document to be an AnnotatedDocumentImplementation. Null
                // values are skipped so that fields without a value add no entry.
                Object attributeValue = ((AnnotatedDocumentImplementation) document).getFieldValueByCode(code);
                if (attributeValue == null) {
                    continue;
                }
                addFieldValue(index, field, attributeValue, document);
            }
        }
        if (!minimal && !isAlias) {
            // The memory check comes after the load because loading the full document can itself
            // use up much of the free memory.
            PluginDocument safeDocument = document.getDocumentOrThrow(false, new CancelableProgressListener(cancelable), IOException.class);
            if(SystemUtilities.isAvailableMemoryTooLow()) {
                throw new IOException("Not enough available memory to index document");
            }
            String html = safeDocument.toHTML();
            // Null HTML is treated as empty, so CONTENT_FIELD still receives one (empty) value.
            if (html == null) {
                html = "";
            }
            // Above 70000 characters the document is only logged, not truncated; it is still
            // indexed in full.
            boolean tooLarge = html.length() > 70000;
            if (tooLarge) {
                Logs.warning("document class " + document.getDocumentClass() + " returned toHTML() with length " + html.length());
            }

            long started = System.currentTimeMillis();
            int beforeLength = html.length();
            try {
                // An OutOfMemoryError during text extraction is turned into IOException, so
                // callers handle it like any other failed indexing.
                html = HtmlTextExtractor.extractText(html);
            } catch (OutOfMemoryError e) {
                throw new IOException("Not enough available memory to index document HTML of length " + html.length() + " for " + document.getDocumentClass());
            }
            long took = System.currentTimeMillis() - started;
            if (took > 100) {
                Logs.info("took " + took + " to convert html to text " + beforeLength + "," + html.length() + ". but if another thread is running at the same time, this can take a while.");
            }
            addFieldValue(index, CONTENT_FIELD, html, document);
            if(safeDocument instanceof AdditionalSearchContent) {
                for(AdditionalSearchContent.Result result : ((AdditionalSearchContent) safeDocument).getSearchContent()) {
                    DocumentField field = result.searchField;
                    // Content without its own field is indexed under DocumentField.ALL.
                    if(field == null) {
                        field = DocumentField.ALL;
                    }
                    addFieldValue(index, field, result.text, document);
                    if(cancelable.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                }
            }

            // These type checks are independent, so a document matching several of them is indexed
            // by each matching branch.
            if (DocumentType.isSequence(safeDocument)) {
                indexSequence((SequenceDocument)safeDocument, index, document, true, cancelable);
            }
            if(DocumentType.isSequenceList(safeDocument)) {
                SequenceListDocument sequenceList = (SequenceListDocument)safeDocument;

                List<? extends SequenceDocument> sequences = sequenceList.getNucleotideSequences();
                // Names are indexed only up to the preference limit, which defaults to 10000. For
                // example, a list of 12000 nucleotide sequences skips names, but indexSequences
                // may still index their annotations.
                boolean indexNames = isWithinSequenceListLimit(sequences.size());
                indexSequences(sequences, index, document, indexNames, cancelable);
                
                sequences = sequenceList.getAminoAcidSequences();
                indexNames = isWithinSequenceListLimit(sequences.size());
                indexSequences(sequences, index, document, indexNames, cancelable);
            }
            if(DocumentType.isAlignment(safeDocument)) {
                indexAlignment(document, index, (SequenceAlignmentDocument)safeDocument, cancelable);
            }
            if(safeDocument instanceof SequenceAlignmentListDocument) {
                List<? extends SequenceAlignmentDocument> alignments = ((SequenceAlignmentListDocument)safeDocument).getAlignments();
                for (SequenceAlignmentDocument alignment : alignments) {
                    indexAlignment(document, index, alignment, cancelable);
                }
            }
        }
        // A final cancel and memory check comes before the result is assembled, because the string
        // lists still have to be finished.
        if(cancelable.isCanceled()) {
            throw new IOException("Canceled");
        }
        if(SystemUtilities.isAvailableMemoryTooLow()) {
            throw new IOException("Not enough available memory to index document");
        }

        Map<DocumentField, List<Object>> result = new LinkedHashMap<DocumentField, List<Object>>();
        result.putAll(index.valuesByField);
        for (Map.Entry<DocumentField, DiskBackedStringList> entry : index.textValues.entrySet()) {
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
            DiskBackedStringList list = entry.getValue();
            // finishAdding must run before the list is handed out. The unchecked cast only
            // relabels the string list as List<Object>.
            list.finishAdding();
            //noinspection unchecked
            result.put(entry.getKey(), (List<Object>)(List<?>)list);
        }

        return result;
    }

    /**
     * Indexes the sequences of an alignment, then its consensus annotations, and then the
     * annotations and names of its tracks. When the alignment data is not in memory, the reference
     * sequence is indexed on its own and the rest come from the on-disk list.
     */
    private static void indexAlignment(AnnotatedPluginDocument document, SearchIndex index, SequenceAlignmentDocument sa, Cancelable cancelable) throws IOException {
        boolean indexNames = shouldIndexAlignmentSequences(sa);
        SequenceListOnDisk.AlignmentData data = null;
        if(sa instanceof DefaultAlignmentDocument) {
            data = ((DefaultAlignmentDocument) sa).getAlignmentDataForSequencesNotInMemory();
        }

        if(data != null) {
            int referenceSequenceIndex = sa.getContigReferenceSequenceIndex();
            // A negative index means the alignment has no reference sequence.
            if(referenceSequenceIndex >= 0) {
                indexSequence(sa.getSequence(referenceSequenceIndex), index, document, true, cancelable);
            }
            indexSequences(data.getSequences(), index, document, indexNames, cancelable);
        } else {
            for(int i = 0; i < sa.getNumberOfSequences(); i++) {
                // The reference sequence always has its name indexed. For example, a contig of 50
                // sequences under the default contig limit of 0 indexes only the reference name,
                // plus every sequence's annotations.
                indexSequence(sa.getSequence(i), index, document, indexNames || sa.getContigReferenceSequenceIndex() == i, cancelable);
            }
        }
        indexAnnotations(index, sa.getAnnotationsOnConsensus(), document, cancelable);
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sa);
        if(manager != null) {
            for(SequenceTrack track : manager.getTracks()) {
                indexAnnotations(index, track.getSequenceAnnotations(new CancelableProgressListener(cancelable)), document, cancelable);
            }
            indexTracks(index, manager, document);
        }
    }

    /**
     * The whole list is skipped when names are not wanted and shouldIndexSequenceList reports
     * nothing but trimmed annotations. Cancellation is checked every 256 sequences, at j = 256,
     * 512 and so on, where the low eight bits of j are zero.
     */
    private static void indexSequences(List<? extends SequenceDocument> sequences, SearchIndex index, AnnotatedPluginDocument document, boolean indexNames, Cancelable cancelable) throws IOException {
        if(indexNames || shouldIndexSequenceList(sequences)) {
            for(int j=0;j< sequences.size();j++) {
                if(j > 0 && (j & 0xff) == 0) {
                    if(cancelable.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                }
                SequenceDocument sequence = sequences.get(j);
                indexSequence(sequence, index, document, indexNames, cancelable);
            }
        }
    }

    private static boolean shouldIndexSequenceList(List<? extends SequenceDocument> sequences) {
        // Lists that provide a summary are indexed only if they have some annotation other than
        // "trimmed". For example, 10 annotations that are all trimmed gives 10 > 10, which is
        // false, so the list is skipped. Lists without a summary are always indexed.
        if(sequences instanceof SequenceListSummary.Provider) {
            SequenceListSummary summary = ((SequenceListSummary.Provider)sequences).getSummary();
            return summary.getNumberOfAnnotations() > summary.getNumberOfAnnotationsOfType("trimmed");
        }
        return true;
    }

    private static boolean shouldIndexAlignmentSequences(SequenceAlignmentDocument sa) {
        // Alignments that are not contigs always index names. A contig indexes names only if its
        // sequence count is at or below the contig limit.
        return !sa.isContig() || isWithinContigLimit(sa.getNumberOfSequences());
    }

    private static void indexSequence(SequenceDocument sequence, SearchIndex index, AnnotatedPluginDocument document, boolean indexNames, Cancelable cancelable) throws IOException {
        if (indexNames) {
            String name = sequence.getName();
            if (name != null) {
                addFieldValue(index, DocumentField.NAME_FIELD, name, document);
            }
        }

        // This covers both the sequence's own annotations and those on its tracks. Track names and
        // qualifiers are added separately below.
        indexAnnotations(index, SequenceUtilities.getSequenceAndTrackAnnotations(sequence), document, cancelable);

        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
        if(trackManager != null) {
            indexTracks(index, trackManager, document);
        }
    }

    private static void indexTracks(SearchIndex index, SequenceTrack.Manager trackManager, AnnotatedPluginDocument document) throws IOException {
        // Each track name and each visible qualifier name and value go into the single tracks
        // field.
        for(SequenceTrack track : trackManager.getTracks()) {
            addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_TRACKS_FIELD, track.getName(), document);
            for(SequenceAnnotationQualifier qualifier : track.getQualifiers()) {
                if(qualifier.isHidden()) {
                    continue;
                }
                addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_TRACKS_FIELD, qualifier.getName(), document);
                addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_TRACKS_FIELD, qualifier.getValue(), document);
            }
        }
    }

    private static void indexAnnotations(SearchIndex index, Iterable<SequenceAnnotation> annotations, AnnotatedPluginDocument document, Cancelable cancelable) throws IOException {
        int counter = 0;
        for (SequenceAnnotation annotation : annotations) {
            // Cancellation is checked on the 1st annotation and then on every 256th, since the
            // counter starts at 0.
            if(counter++ % 256 == 0) {
                if(cancelable.isCanceled()) {
                    throw new IOException("Canceled");
                }
            }
            // Trimmed and Polymorphism annotations are never indexed, whatever their case.
            if ("trimmed".equalsIgnoreCase(annotation.getType())) continue;
            if ("Polymorphism".equalsIgnoreCase(annotation.getType())) continue;
            // The name and type each go into the combined annotations field and also into their
            // own specific field.
            addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD, annotation.getName(), document);
            addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATION_NAME_FIELD, annotation.getName(), document);
            addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD, annotation.getType(), document);
            addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATION_TYPE_FIELD, annotation.getType(), document);
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.isHidden()) {
                    continue;
                }
                addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD, qualifier.getName(), document);
                addFieldValue(index, DocumentField.DOCUMENT_SEARCHING_ANNOTATIONS_FIELD, qualifier.getValue(), document);
            }
        }
    }

    /**
     * Static and never reset: after the first ERROR result, all later ERROR values, for any
     * document, are dropped without a report.
     */
    private static boolean invalidDocumentReported = false;

    /**
     * An IGNORE result is logged and dropped. An ERROR result is reported at most once and then
     * dropped. A USE result is stored under the field and value returned by validation, which may
     * be coerced.
     */
    private static void addFieldValue(SearchIndex index, DocumentField field, Object value, final AnnotatedPluginDocument document) throws IOException {
        FieldValueValidationResult validationResult = validateFieldValue(field, value);
        if(validationResult.getWhatToDo() == FieldValueValidationResult.WhatToDo.IGNORE) {
            // IGNORE is only returned for a non-null value, so value.getClass() is reached only
            // with a value present.
            Logs.info("Skipping invalid index value on document " + document.getName() + "(" + document.getURN() + ")" +
                    "\nField: " + field.getName() + "(" + field.getCode() + ")" + "\nField Type: " +
                    field.getValueType() + "\nActual value class: " + value.getClass());
            return;
        } else if(validationResult.getWhatToDo() == FieldValueValidationResult.WhatToDo.ERROR) {
            if(invalidDocumentReported) {
                return;
            }
            invalidDocumentReported = true;
            // The exception is thrown on a separate thread, so it goes to that thread's
            // uncaught-exception handling while this indexing call carries on without the value.
            new Thread("Throw invalid document exception") {
                @Override
                public void run() {
                    DatabaseService database = document.getDatabase();
                    throw new RuntimeException("An invalid document has been encountered and it cannot be indexed:\n" +
                            "Name: " + document.getName() + "\n" +
                            "Folder: " + (database == null ? "none" : database.getFullPath()) + "\n" +
                            "URN: " + document.getURN() + "\n\n" +
                            "Details: Field: " +field + "\nActual value class: " + value.getClass());
                }
            }.start();
            return;
        } // else use it and then continue

        // The field can differ from the one passed in, as with the longitude and latitude fields
        // replaced by Double fields.
        index.add(validationResult.getField(), validationResult.getValue());
    }

    private static boolean testMode = false;
    /**
     * Allowed only while a test is running. It enables the number and string coercions in
     * validateFieldValue.
     */
    public static void enableTestMode() {
        if (!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Should only be called in tests");
        }
        testMode = true;
    }

    /**
     * checks compatibility between field.getValueType() and Value.  If compatible, the returned value is valid.
     * if they are not compatible but can be coerced into compatibility, a valid value is returned.
     * If they are completely incompatible, the returned result says to ignore the value or report an error.
     */
    public static FieldValueValidationResult validateFieldValue(DocumentField field, Object value) {
        // A null value, or a value whose class fits the field's type, is returned unchanged with
        // USE.
        FieldValueValidationResult.WhatToDo whatToDo = FieldValueValidationResult.WhatToDo.USE;
        // Integer-typed longitude or latitude fields are swapped for Double fields with the same
        // code. The Integer branch below then widens the value, so Integer 174 becomes field
        // Double and value 174.0.
        if ("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            field = new DocumentField("Longitude", "", "biocode_collecting_event.DecimalLongitude", Double.class, false, false);
        } else if ("biocode_collecting_event.DecimalLatitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            field = new DocumentField("Latitude", "", "biocode_collecting_event.DecimalLatitude", Double.class, false, false);
        }

        if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            // Number and string conversions happen only in test mode or when running from a
            // distribution; otherwise such mismatches fall through to ERROR.
            boolean coercionAllowed = testMode || PrivateApiUtilities.isRunningFromADistribution();
            if(Author.class.equals(field.getValueType()) && String.class.equals(value.getClass())) {
                // strings used in place of authors are ignored
                whatToDo = FieldValueValidationResult.WhatToDo.IGNORE;
            } else if (String.class.equals(field.getValueType()) && Author.class.equals(value.getClass())) {
                value = value.toString();
            } else if (("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) || "biocode_collecting_event.DecimalLatitude".equals(field.getCode())) && value instanceof Integer && field.getValueType() == Double.class) {
                value = (double) (Integer) value;
            } else if ("submitted".equals(field.getCode()) && value instanceof Boolean && field.getValueType() == String.class){
                // A Boolean for "submitted" becomes "Yes" or "No".
                value = (Boolean)value ? "Yes" : "No" ;               
            } else if (coercionAllowed && field.getValueType() == String.class && value instanceof Number) {
                value = value.toString();
            } else if(coercionAllowed && Number.class.isAssignableFrom(field.getValueType()) && value instanceof String) {
                try {
                    // For example, "42" for a Long field becomes 42L, while "4.2" for an Integer
                    // field throws NumberFormatException and gives ERROR.
                    value = parseNumber(field.getValueType(), (String) value);
                } catch (NumberFormatException e) {
                    Logs.info("Failed to convert " + value + " to Number");
                    whatToDo = FieldValueValidationResult.WhatToDo.ERROR;
                }
            } else if(field.getCode().startsWith("MYSQLFIMS")) {
                // Mismatches in fields whose code starts with this prefix are skipped instead of
                // reported.
                whatToDo = FieldValueValidationResult.WhatToDo.IGNORE;
            } else {
                whatToDo = FieldValueValidationResult.WhatToDo.ERROR;
            }
        } // else continue as normal

        return new FieldValueValidationResult(whatToDo, field, value);
    }

    /**
     * Float, Double and Long are parsed into their own types. Any other numeric field type falls
     * back to Integer.valueOf.
     */
    private static Object parseNumber(Class valueType, String value) {
        if(valueType == Float.class) {
            return Float.valueOf(value);
        }
        if(valueType == Double.class) {
            return Double.valueOf(value);
        }
        if(valueType == Long.class) {
            return Long.valueOf(value);
        }
        return Integer.valueOf(value);
    }

    /**
     * Immutable result of validateFieldValue: the action to take, plus the field and value to
     * index when that action is USE.
     */
    static class FieldValueValidationResult {
        enum WhatToDo{
            IGNORE,
            USE,
            ERROR
        }
        private final WhatToDo whatToDo;
        private final DocumentField field;
        private final Object value;

        public FieldValueValidationResult(WhatToDo whatToDo, DocumentField field, Object value) {
            this.whatToDo = whatToDo;
            this.field = field;
            this.value = value;
        }

        public WhatToDo getWhatToDo() {
            return whatToDo;
        }

        public DocumentField getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Collects the values for one document. String-typed fields go to disk-backed lists with a
     * small cache of recent strings; all other fields go to in-memory lists.
     */
    private static class SearchIndex {
        Map<DocumentField, List<Object>> valuesByField = new LinkedHashMap<DocumentField, List<Object>>();
        Map<DocumentField,DiskBackedStringList> textValues = new LinkedHashMap<DocumentField, DiskBackedStringList>();
        /**
         * For each string field, holds a cache of up to 100 recently added strings, used to drop
         * repeats.
         */
        Map<DocumentField, LimitedCache<String,String>> textIndexes = new LinkedHashMap<DocumentField, LimitedCache<String, String>>();

        public void add(DocumentField field, Object value) throws IOException {
            if(String.class.isAssignableFrom(field.getValueType())) {
                DiskBackedStringList list = textValues.get(field);
                LimitedCache<String,String> index = textIndexes.get(field);
                // The list and the cache are always created together, so a missing list also means
                // a missing cache.
                if(list == null) {
                    list = new DiskBackedStringList();
                    textValues.put(field, list);
                    index = new LimitedCache<String, String>(100);
                    textIndexes.put(field, index);
                }
                String string = value.toString();
                // skip strings recently added for this field
                if(index.get(string) == null) {
                    list.addString(string);
                }
                if(string.length() < 1000) {
                    index.put(string, string);
                }
            } else {
                List<Object> list = valuesByField.get(field);
                if(list == null) {
                    list = new ArrayList<Object>();
                    valuesByField.put(field, list);
                }
                // Non-string values keep every occurrence, duplicates included.
                list.add(value);
            }
        }
    }

    private static boolean isWithinSequenceListLimit(int sequenceCount) {
        // Names in sequence lists are indexed up to 10000 sequences unless the preference sets
        // another limit.
        int limit = UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInSequenceListsLimit", 10000);
        return sequenceCount <= limit;
    }

    private static boolean isWithinContigLimit(int sequenceCount) {
        // The default of 0 means a contig with one or more sequences indexes no names unless the
        // preference raises the limit.
        int limit = UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInContigsLimit", 0);
        return sequenceCount <= limit;
    }
}
