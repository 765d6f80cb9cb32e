package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.DocumentFieldUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousRuntime;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.common.documents.FutureVersionWarning;
import com.nordedex.geneious.common.privateapi.PrivateApiDocumentUtilities;
import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAccessor;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.ExceptionFactory;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.nordedex.utilities.StrongReference;
import com.nordedex.utilities.ThrowingSupplier;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionStringComparator;
import com.nordedex.utilities.XmlUtilities;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stores the state of a document (field values, notes, references and version information) and gives access to
 * its internal PluginDocument, which is either held in memory or loaded on demand from XML.
 */
public final class AnnotatedDocumentImplementation extends AnnotatedPluginDocument implements TextFilterable, XMLSerializable.OldVersionCompatible, Comparable {
    static final String defaultVersionString = "6.0";

    // only edit when debugging and testing failure handling
    static boolean testFailureEnabled = false;
    /**
     * When testFailureEnabled is true, getPluginDocumentElement compares Math.random() with this
     * rate, so with 0.1 about one fetch in ten fails with "test failure".
     */
    static double testFailureRate = 0.1;
    /**
     * When non-null and tests are running, any element fetch for a document whose name equals this
     * string fails with a DocumentLoadException.
     */
    static String testFailureDocumentName = null;

    /**
     * The user's summary is stored as the hidden value under overridePrefix plus this key, that is
     * "override_summarykey"; getSummary reads only that entry.
     */
    public static final String summaryKey = "summarykey";

    /**
     * Notes were once stored as a hidden field under this key; loadFromXml moves such a list into
     * `notes` and removes the key, and hiddenFieldDefinitions declares it as a list of Note.
     */
    private static final String annotationsKey = "annotations";
    /**
     * Name of the child element holding the serialized notes list, written by buildXml and read by
     * loadFromXml.
     */
    private static final String notesKey = "notes";

    /**
     * Name of the child element holding the hidden field values; buildXml, loadFromXml,
     * updateHiddenFieldInXml and updateCacheUrn all look for it directly under the document
     * element.
     */
    private static final String hiddenFieldsKey = "hiddenFields";

    /**
     * The code of the hidden field in which the summary is stored.
     */
    private static final String cacheSummarySelectedKey = "cache_summary_selected";

    /**
     * Hidden field holding the URN of this document.
     */
    private static final String cacheURNKey = "cache_urn";

    /**
     * Hidden field holding the URN of the internal plugin document.
     */
    public static final String cachePluginDocumentURNKey = "cache_plugin_document_urn";

    //stores the URN strings (with revision numbers) of the referenced documents
    public final static String referencedDocumentsKey = "referenced_documents";

    //indices (in referencedDocumentsKey) of the strongly and weakly referenced documents
    private final static String strongReferencedDocumentsKey = "strong_referenced_documents";
    /**
     * Beside ordinary weak references, every descendant operation record's index is added here
     * too, while the parent record's index goes into the strong list instead.
     */
    private final static String weakReferencedDocumentsKey = "weak_referenced_documents";

    /**
     * Indices (in referencedDocumentsKey) of the descendant operation records. This does *not* include the
     * parent record (if any) which is tracked separately by parentOperationRecordKey.
     */
    private final static String descendantOperationRecordsKey = "descendant_operation_record_documents";

    /**
     * The index (in "referenced_documents") of the parent operation record.
     */
    private final static String parentOperationRecordKey = "parent_operation_record_document";

    /**
     * Values set through setFieldValue, setName and setSummary are kept as hidden values under
     * this prefix plus the field code, and getFieldValueInternal, getName and getCreatedFieldValue
     * consult that entry before any stored value.
     */
    private static final String overridePrefix = "override_";
    /**
     * Set to DummyDocument when the class cannot be found, to DocumentFromFutureVersion when the
     * XML demands a newer version, and to GeneratedSummaryDocument for summaries;
     * isUnsupportedDocument tests the first two.
     */
    private Class<? extends PluginDocument> documentClass;        // class of the internal plugin document
    private String documentClassName;

    //String field values longer than this are truncated when stored
    private static final int maxStoredStringLength = 500;


    /**
     * Raised and lowered by adjustBatchDepth; hasActiveBatch reports true while it is above zero.
     */
    private int batchDepth;
    
    /**
     * Referenced documents that resolved but are not in a local repository, collected by
     * updateReferencedDocuments; stays null until something is added, and takePendingDocuments
     * hands the list over and resets it.
     */
    @Nullable
    private List<AnnotatedPluginDocument> pendingDocuments = null;

    /**
     * Guarded by `lock`. Holds the URN, name, created date, description, reference lists and index
     * lists, "override_" entries and other values serialized under hiddenFields;
     * putHiddenFieldValue removes a key when given null.
     */
    private Map<String, Object> hiddenFieldValues;

    /**
     * The name of the key that stored the class name of the PluginDocument if this was a SummaryDocument
     */
    private final static String innermostClassNameKey = "INNERMOST_CLASS_NAME";

    /**
     * Read from the "revisionNumber" attribute on load and raised by one in saveSingleDocument
     * when the options ask for a revision update.
     */
    private int revisionNumber = 0;
    /**
     * Raised only for saves that update the plugin revision; written as an attribute only when
     * above zero, and reset to zero when the attribute is missing on load.
     */
    private int pluginDocumentRevisionNumber = 0;

    /**
     * The document element last given to loadFromXml, or the one rebuilt after a batch save;
     * buildXml clones it for unsupported documents, and getSavedGeneiousVersion reads its version
     * attribute.
     */
    private Element documentXML = null;

    /**
     * Name of version key stored as an attribute for internal information
     */
    public static final String geneiousVersionKey = "geneiousVersion";
    /**
     * buildXml writes the smaller of the FormatLastChanged support and the target version here;
     * loadFromXml treats a value above the running major version, or one it cannot parse, as a
     * document from a future version.
     */
    public static final String geneiousVersionMinimumKey = "geneiousVersionMinimum";

    /**
     * Built lazily under the monitor of `this` by getOrCreateHistory, or eagerly for new
     * originals; loadFromXml resets it to null so it is rebuilt for the new state.
     */
    private DocumentHistoryImplementation documentHistory;

    /**
     * loadDocumentFromXml refuses to deserialize when less than this many MB are available.
     */
    private static final int OUT_OF_MEMORY_MB = 20;
    /**
     * Set when serializing a supplied document fails during initialization. While set,
     * getPluginDocumentElement always throws, applyFieldValues does nothing,
     * updateReferencedDocuments uses empty reference lists and failure messages say "Cannot save".
     */
    private XMLSerializationException loadException;

    /**
     * When no pendingXml or override exists, getPluginDocumentElement serializes this document
     * again on every call; cacheDocument swaps in the document it caches.
     */
    private PluginDocument loadedDocument = null; //if this document was created from a PluginDocument instance (not from XML)

    /**
     * XML of an in-memory document that has not been stored; getPluginDocumentElement returns it
     * ahead of everything except pluginDocumentXmlOverride, and cacheDocument and
     * upgradeDocumentVersion clear it.
     */
    private Element pendingXml;
    /**
     * Element fetched from elementProvider, held weakly so repeated loads reuse it until it is
     * collected; always replaced through setElementReference.
     */
    private WeakReference<Element> elementRef = null;
    /**
     * The loaded document (a proxy unless the runtime is lightweight); cacheDocument returns it
     * while it is still reachable.
     */
    private WeakReference<PluginDocument> documentRef = null;
    /**
     * Non-null only for documents loaded with a provider; needed to fetch XML on demand and
     * required by documentChanged and setPluginDocumentElementProvider.
     */
    private ElementProvider elementProvider;

    /**
     * A document created in memory and held strongly; getInMemoryDocument prefers it over
     * cachedDocumentRef.
     */
    private PluginDocument unsavedDocument = null;

    /* the last document deserialized directly from XML (not through a proxy) */
    private WeakReference<PluginDocument> cachedDocumentRef = null;

    public static final String missingOriginalElementMessage = "original element does not exist";

    /**
     * Set when loadFromXml upgraded the version before any database was assigned; setDatabase then
     * saves once with default options and clears it.
     */
    private boolean pendingHistoryLoad = false;
    /**
     * When true, getPluginDocumentElement estimates the MB needed from the document size and
     * refuses to fetch if free memory would fall below the low-memory threshold.
     */
    private boolean checkMemoryBeforeLoad;

    /**
     * Listed in getExtendedDisplayableFields only when a summary exists; reads of its code are
     * routed to getSummary by getFieldValueInternal.
     */
    public static final Field summaryField = new Field("Summary", "A brief summary of this document (this field is no longer used " +
            "on new documents)", cacheSummarySelectedKey, String.class, false, true);

    /**
     * Counts every new weak reference made by cacheDocument; nothing here reads or resets it.
     */
    static int documentCacheCount = 0;

    /**
     * Set.add returns true only for a name not yet present, so the first load of each class passes
     * 500 to Logs.duration and later loads pass 100.
     */
    private static Set<String> slowLoadClassNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Definitions handed to mapToXML and readFieldValues for the hidden fields, giving the value
     * type for the Unread flag and the legacy Annotations list.
     */
    private final static List<Field> hiddenFieldDefinitions = new ArrayList<Field>();

    /**
     * Fields shown for this document; getDisplayableFields keeps only those with a non-null value,
     * and getDisplayableUserFields picks the non-standard ones for serialization.
     */
    private List<Field> displayableFieldList = new ArrayList<Field>();

    /**
     * Monitor for fieldValues, hiddenFieldValues, notes and displayableFieldList; it is separate
     * from the monitor of `this`, which guards the document and element references.
     */
    private final Object lock = new Object();

    /**
     * One shared message runnable that setFieldValueInternal schedules through CallSoon when
     * topology is set on an alignment.
     */
    private static final Runnable topologyNotEditableAction;
    /**
     * Scheduled through CallSoon by saveSingleDocument when a document from a future version or of
     * an unknown class is saved.
     */
    private static final Runnable cannotSaveNewerAction;

    /**
     * Caches confirmDocumentValid's result in validationError; showInvalidDocumentDialog resets it
     * so validation runs again, and loadFromXml sets it true without storing an error.
     */
    private boolean documentValidated = false;
    private String validationError = null;

    /**
     * Shared by all instances so showReadOnlyWarning shows at most one dialog per second however
     * many documents fail.
     */
    private static long lastReadOnlyWarningTime;

    /**
     * Listeners are held weakly and are told of changes only by notifyListeners at the end of
     * saveAndFilter.
     */
    private WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList<DocumentListener>();

    /**
     * Ordinary stored field values by code; putFieldValue cuts strings to 500 characters and
     * removes the key for null.
     */
    private final Map<String, Object> fieldValues;

    /**
     * Starts as the shared empty list; setNoteFieldValue and getDocumentNotes check for that exact
     * instance and swap in an ArrayList before anything is added.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * Appended to "1.3-" by getVersionString; after bumpCacheSuffix, stored "version" attributes
     * no longer match, so loadFromXml upgrades those documents.
     */
    private static String cacheSuffix;

    /**
     * Each of these three strings may be null; getVersionSupportString then reports Version6_0.
     */
    private String oldestVersionSerializableTo = null;
    private String formatLastExtended = null;
    private String formatLastChanged = null;

    private static Set<String> missingClassNames; //avoids repeated warnings for the same missing class

    /**
     * Child element that wraps the plugin document XML inside the full document XML;
     * toXmlForVersion adds it, getOriginalElement reads it, and cacheDocument strips it from
     * documentXML once the document is cached.
     */
    public static final String originalElementKey = "originalElement";

    /**
     * Becomes true the first time a WritableDatabaseService is set; together with a later null
     * database it marks the document as deleted.
     */
    private boolean wasInDatabase = false;
    private DatabaseService database = null;
    /**
     * Takes priority over every other XML source in getPluginDocumentElement; set only for the
     * length of a save in saveDocumentInternal and copyFromRevision.
     */
    private Element pluginDocumentXmlOverride = null;

    /**
     * Values here are not written by buildXml; the two location fields are stored without their
     * data-directory prefix.
     */
    private final Map<String, Object> temporaryFields = new MemoryEfficientHashMap();
    /**
     * One prefix shared by both location fields, so the value set last decides it for both.
     */
    private String temporaryLocationPrefix = "";

    /**
     * Guards the two additional XML references and the strong-cache count.
     */
    private final Object additionalXmlLock = new Object();
    /**
     * Null means nothing is cached; otherwise a StrongReference or GeneiousSoftReference built by
     * wrapAdditionalXmlRef.
     */
    private Reference<AdditionalXmlCache> perDocumentAdditionalXmlRef = null;
    private Reference<AdditionalXmlCache> perUserAdditionalXmlRef = null;
    /**
     * Net number of setAdditionalXmlStrongCache(true) calls; a negative count throws.
     */
    private int additionalXmlStrongCount = 0;
    /**
     * Stored in a cache for keys the database has no XML for, so the next lookup skips the
     * database; it is compared by identity and never returned to callers.
     */
    private static FixedElementProvider absentProviderMarker;

    /**
     * Codes that addDisplayableField never adds to the displayable list, whether given bare or
     * after the "override_" prefix.
     */
    private static String[] standardFieldCodes;

    static {
        // Unread is declared as Boolean so the hidden map reads it back with that type.
        hiddenFieldDefinitions.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        // Annotations may hold any number of Note values, from 0 up to Integer.MAX_VALUE.
        hiddenFieldDefinitions.add(new Field("Annotations", "The document's annotations", annotationsKey, Note.class, 0, Integer.MAX_VALUE));
        topologyNotEditableAction = new Runnable() {
            @Override
            public void run() {
                Dialogs.showMessageDialog("Sorry, topology isn't editable on alignments");
            }
        };
        cannotSaveNewerAction = new Runnable() {
            @Override
            public void run() {
                Dialogs.showMessageDialog("You cannot make changes to " +
                        "documents created or modified in newer versions of Geneious " +
                        "than you are using or documents " +
                        "that require plugins you do not have installed. The changes you " +
                        "have made have not been saved!");
            }
        };
        lastReadOnlyWarningTime = 0L;
        cacheSuffix = "11";
        missingClassNames = Collections.synchronizedSet(new HashSet<String>());
        absentProviderMarker = new FixedElementProvider(null);
        standardFieldCodes = new String[] {
                cachePluginDocumentURNKey,
                cacheURNKey,
                DocumentField.DESCRIPTION_FIELD.getCode(),
                DocumentField.UNREAD_FIELD.getCode(),
                DocumentField.NAME_FIELD.getCode(),
                DocumentField.CREATED_FIELD.getCode(),
                DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
                DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode(),
        };
    }

    /**
     * Builds a document from XML, taking the class from the "class" attribute when none is given;
     * the class must resolve, extend PluginDocument and have a public no-argument constructor.
     */
    static AnnotatedDocumentImplementation createDocument(Element element, String className, ElementProvider provider, URN overrideUrn) throws XMLSerializationException, ClassNotFoundException {
        if (provider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        if (className == null) {
            className = element.getAttributeValue("class");
        }
        if (className == null) {
            throw new ClassNotFoundException("null className");
        }
        String resolvedClassName = DocumentSerializer.resolveClassName(className);

        Class documentClass = DocumentSerializer.getPluginDocumentClass(resolvedClassName);
        if (!PluginDocument.class.isAssignableFrom(documentClass)) {
            throw new RuntimeException("class " + resolvedClassName + " must be a PluginDocument");
        }
        try {
            // getConstructor throws NoSuchMethodException instead of returning null, so a missing
            // constructor is caught below and reaches the RuntimeException after the try.
            if (documentClass.getConstructor() != null) {
                return new AnnotatedDocumentImplementation(documentClass, element, provider, overrideUrn);
            }
        } catch (NoSuchMethodException ex) {
        }
        throw new RuntimeException("Class " + resolvedClassName + " must have a public empty constructor");
    }


    /**
     * Starts with empty field maps, memory checking enabled and no provider; other constructors
     * call this first.
     */
    public AnnotatedDocumentImplementation() {
        hiddenFieldValues = new MemoryEfficientHashMap();
        checkMemoryBeforeLoad = true;
        elementProvider = null;
        fieldValues = new MemoryEfficientHashMap();
    }

    /**
     * A class that loadClass cannot find, or for which it returns null, counts as unknown.
     */
    private static boolean isKnownDocumentClass(String documentClassName) {
        try {
            return DocumentSerializer.loadClass(documentClassName) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if this document has the correct class. Re-loads it if not.
     */
    public void revalidateDocumentClass() {
        // Only documents loaded from XML with a provider are reloaded. The reload happens when
        // class resolution has changed: a document loaded as DummyDocument whose class is now
        // known gives true versus false, and so does a real class that can no longer be found.
        clearInternalDocumentCache();
        if (elementProvider != null && documentXML != null) {
            boolean hasRealClass = !DummyDocument.class.equals(documentClass);
            if (isKnownDocumentClass(documentClassName) != hasRealClass) {
                try {
                    loadFromXml(documentXML, elementProvider, null);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     *
     * @param documentClass
     * @param element
     * @param pluginDocumentElementProvider
     * @param overrideURN if not null, the URN to use instead of the URN stored in the element
     * @throws XMLSerializationException
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element element,
                                            ElementProvider pluginDocumentElementProvider, URN overrideURN) throws XMLSerializationException {
        // The class is set before loadFromXml, which replaces it from the element's "class"
        // attribute.
        this();
        this.documentClass = documentClass;
        documentClassName = documentClass.getName();
        loadFromXml(element, pluginDocumentElementProvider, overrideURN);
    }

    /**
     * pendingXml and unsavedDocument are set before loadFromXml so that reading the XML can push
     * field values into the summary; the inner class name is stored afterwards because loadFromXml
     * clears hiddenFieldValues.
     */
    private AnnotatedDocumentImplementation(Element element, GeneratedSummaryDocument document, URN overrideURN) throws XMLSerializationException {
        this();
        pendingXml = document.toXML();
        unsavedDocument = document;
        documentClass = GeneratedSummaryDocument.class;
        documentClassName = documentClass.getName();
        loadFromXml(element, null, overrideURN);
        putHiddenFieldValue(innermostClassNameKey, document.getInnerClassName());
    }

    /**
     * An ImmutableSequence is swapped for an editable copy before it is stored.
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        document = copyIfImmutableSequence(document);
        loadedDocument = document;
        initFromDocument(document, true, true);
    }

    /**
     * Same as the single-argument constructor, but cancelling through the listener ends
     * construction with DocumentOperationException.Canceled.
     */
    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener listener) throws DocumentOperationException.Canceled {
        this();
        document = copyIfImmutableSequence(document);
        loadedDocument = document;
        initFromDocumentWithProgress(document, true, true, listener);
    }

    /**
     * @param document The document to initialize from
     * @return an editable copy if the document is an ImmutableSequence, otherwise the document itself
     */
    private static PluginDocument copyIfImmutableSequence(PluginDocument document) {
        // Returns an editable copy from SequenceUtilities.createSequenceCopyEditable for
        // ImmutableSequence; any other document is returned unchanged.
        if(document instanceof ImmutableSequence) {
            document = SequenceUtilities.createSequenceCopyEditable((ImmutableSequence)document);
        }
        return document;
    }

    /**
     * A null name is rejected, and a sequence must be an amino acid or a nucleotide sequence and
     * must not also be a sequence list.
     */
    private void checkDocumentTypes(PluginDocument document) {
        if(document.getName() == null) {
            throw new RuntimeException(document.getClass().getName()+".getName() should not be null");
        }
        if(DocumentType.isSequence(document)) {
            if(DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
            }
            if(!(document instanceof AminoAcidSequenceDocument || document instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * Uses ProgressListener.EMPTY, so a Canceled exception is not expected; if one comes it is
     * wrapped in a RuntimeException.
     */
    private void initFromDocument(PluginDocument document, boolean newlyCreated, boolean isOriginal) {
        try {
            initFromDocumentWithProgress(document, newlyCreated, isOriginal, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled); // shouldn't happen
        }
    }

    /**
     * Fills this annotation layer from a PluginDocument. newlyCreated makes it take the class from
     * the instance and serialize it now; isOriginal adds the type checks, a new URN, a default
     * creation date and a creation history entry.
     */
    private void initFromDocumentWithProgress(PluginDocument document, boolean newlyCreated, boolean isOriginal, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Split in two halves: the first for toXML, the second for extracting field values in
        // applyFieldValues.
        CompositeProgressListener toXmlProgress = new CompositeProgressListener(progressListener, 2);
        if (document == null) {
            throw new RuntimeException("document can not be null");
        }
        // Summary documents keep only their class and XML here; their fields come from the
        // document element passed to loadFromXml.
        if (document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            unsavedDocument = document;
            pendingXml = document.toXML();
            if(isOriginal && Utils.isDocumentHistoryEnabled()) {
                // record the creation of the document in its history
                assert documentHistory == null;
                try {
                    documentHistory = new DocumentHistoryImplementation(this);
                    DocumentHistoryEntryImplementation delta = documentHistory.createDocumentHistoryEntry();
                    delta.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    documentHistory.addHistoryEntry(delta, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Re-initializations during saves and upgrades pass isOriginal false and skip the type
        // checks.
        if(isOriginal) {
            checkDocumentTypes(document);
        }
        // A failed toXML is kept in loadException instead of being thrown; the document is still
        // built but later loads and saves report it.
        if (newlyCreated) {
            documentClass = getDocumentClassFor(document);
            documentClassName = documentClass.getName();

            //check has empty constructor and is public, will throw RuntimeException if it is not in the correct format
            checkPluginDocumentClass(documentClass);
            unsavedDocument = document;
            try {
                pendingXml = XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), document, toXmlProgress);
            } catch (XMLSerializationException e) {
                loadException = e;
            }
            if(toXmlProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            toXmlProgress.beginNextSubtask();
        }

        // A document may name its own type; a nucleotide graph sequence without chromatogram
        // values at index 0 is reported as a plain nucleotide sequence.
        Object overrideDocumentType = document.getFieldValue("overrideDocumentType");
        if(overrideDocumentType == null && document instanceof NucleotideGraphSequenceDocument && !((NucleotideGraphSequenceDocument)document).hasChromatogramValues(0)) {
            overrideDocumentType = NucleotideSequenceDocument.class.getName();
        }
        putHiddenFieldValue("overrideDocumentType", overrideDocumentType);
        // Copies the document's sequence count into the hidden field that getIcons reads for
        // summaries.
        setHiddenFieldValue(DocumentFieldUtilities.SEQUENCE_COUNT_FIELD, document.getFieldValue(DocumentFieldUtilities.SEQUENCE_COUNT_FIELD.getCode()));
        rebuildDisplayableFields(document);

        // Copies storable field values from the document, adding each field to the displayable
        // list.
        applyFieldValues(document, toXmlProgress, false);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Computed outside `lock`, then swapped in under it; a lightweight runtime gets no
        // displayable fields at all.
        List<Field> copyOfDisplayables = GeneiousRuntime.isLightweight() ?
                Collections.<Field>emptyList() :
                new ArrayList<Field>(DisplayableFieldsManager.updateFields(documentClass, copyDisplayableFields()));

        synchronized (lock) {
            displayableFieldList = copyOfDisplayables;
        }
        // A new local URN is made on each call but is assigned only for originals, so
        // re-initializations keep the document's existing URN.
        URN cacheUrn = URN.generateUniqueLocalURN();
        if (isOriginal) {
            setDocumentUrn(cacheUrn);
        }
        // The inner document's own URN, which may be null, is used to resolve references and is
        // stored in cachePluginDocumentURNKey.
        URN documentUrn = document.getURN();
        updateReferencedDocuments(documentUrn);

        // Only originals default a missing creation date to now; re-initializations leave the
        // stored date in place.
        Date creationDate = document.getCreationDate();
        if (creationDate == null && isOriginal) {
            creationDate = new Date();
        }
        if (creationDate != null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, creationDate);
        }

        // The modified date is filled only when absent and the document is writable, using the
        // creation date when there is one.
        if(!isReadOnly() && getFieldValue(PluginDocument.MODIFIED_DATE_FIELD) == null) {
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, creationDate != null ? creationDate : new Date(), false);
        }

        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());

        // An OldVersionCompatible document supplies its own three version strings, but if that
        // leaves FormatLastExtended above the running major version, it is lowered to the running
        // version; any other document gets the running version for all three.
        if (document instanceof XMLSerializable.OldVersionCompatible) {
            for (XMLSerializable.VersionSupportType versionType : XMLSerializable.VersionSupportType.values()) {
                setVersionSupportString(versionType, ((XMLSerializable.OldVersionCompatible)document).getVersionSupport(versionType).toString());
            }
            if (isFormatExtendedInFutureVersion()) {
                setVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended, Geneious.getMajorVersion().toString());
            }
        } else {
            for (XMLSerializable.VersionSupportType versionType : XMLSerializable.VersionSupportType.values()) {
                setVersionSupportString(versionType, Geneious.getMajorVersion().toString());
            }
        }

        // A null description is stored as an empty string so the hidden field always has a value.
        String description = document.getDescription();
        if (description == null) {
            description = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);

        //document URN may be null
        if (documentUrn != null) {
            putHiddenFieldValue(cachePluginDocumentURNKey, documentUrn.toString());
        } else {
            putHiddenFieldValue(cachePluginDocumentURNKey, "");
        }
        // Adds a displayable entry for every stored and hidden code known to
        // DisplayableFieldsManager.
        syncFieldsToDisplayable();

        // Only originals get a creation entry; an IOException here is printed and construction
        // carries on without history.
        if(isOriginal && Utils.isDocumentHistoryEnabled()) {
            // record the creation of the document in its history
            assert documentHistory == null;
            try {
                documentHistory = new DocumentHistoryImplementation(this);
                DocumentHistoryEntryImplementation delta = documentHistory.createDocumentHistoryEntry();
                delta.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                documentHistory.addHistoryEntry(delta, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the displayable list with the document's displayable fields, using the standard
     * field object where one shares the code.
     */
    private void rebuildDisplayableFields(PluginDocument document) {
        displayableFieldList = new ArrayList<Field>();

        final List<DocumentField> displayableFields = document.getDisplayableFields();
        if(displayableFields == null) {
            return;
        }

        final List<DocumentField> standardizedFields = displayableFields.stream()
                .map(docField ->
                {
                    DocumentField standard = DocumentField.getStandardDisplayableField(docField.getCode());
                    return standard == null ? docField : standard;
                })
                .collect(Collectors.toList());

        // Each value is validated: IGNORE skips the field, ERROR reports the value but still
        // stores it, and the field and value that validation returns are the ones kept.
        for (DocumentField field : standardizedFields) {
            Object value = document.getFieldValue(field.getCode());
            DocumentSearching.FieldValueValidationResult validationResult = DocumentSearching.validateFieldValue(field, value);
            if (validationResult.getWhatToDo() == DocumentSearching.FieldValueValidationResult.WhatToDo.IGNORE) {
                Logs.info("Skipping copy of field value on document " + document.getName() + "\nField Type: "
                        + field.getValueType() + "\nActual value class: " + value.getClass());
            } else {
                if (validationResult.getWhatToDo() == DocumentSearching.FieldValueValidationResult.WhatToDo.ERROR) {
                    DocumentFieldUtilities.reportInvalidFieldValue(value, field, document);
                }

                DocumentField saveableField = validationResult.getField();
                synchronized(lock) {
                    displayableFieldList.add(new Field(saveableField));
                }
                putFieldValue(saveableField.getCode(), validationResult.getValue());
            }
        }
    }

    /**
     * Rebuilds the reference list from the plugin document XML, strong references first, then weak
     * ones. Operation records read before the lists are cleared are re-added at the end, so with
     * two strong references resolved, an old descendant record gets index 2 in the weak and
     * descendant lists.
     */
    private void updateReferencedDocuments(URN documentUrn) {
        String docURNString = documentUrn == null ? null : documentUrn.toString();
        List<URN> oldDescendantOperationRecords = getDescendantOperationRecords();
        URN parentOperationRecord = getParentOperationRecord();

        // Both lists are empty when serialization failed, so no references are recorded.
        List<String> strongReferencedUrnStrings =
                loadException != null ?
                        Collections.<String>emptyList() :
                        ReferencedDocumentUtilities.getReferencedDocuments(docURNString, getXmlOrNull(), false);
        List<String> weakReferencedStrings =
                loadException != null ?
                        Collections.<String>emptyList() :
                        ReferencedDocumentUtilities.getReferencedDocuments(docURNString, getXmlOrNull(), true);

        // Shared by both resolve calls, so an index is a position in this insertion-ordered set
        // and a repeated versioned URN keeps its first index.
        LinkedHashSet<String> allReferencedStrings = new LinkedHashSet<String>();

        List<AnnotatedPluginDocument> unavailableDocumentsToLink = new ArrayList<AnnotatedPluginDocument>();
        //we can assume that any doc in the first list is strongly referencing
        List<Integer> strongResult = resolveReferencedUrns(strongReferencedUrnStrings, allReferencedStrings, unavailableDocumentsToLink, false);

        // Weak references pass no link list, so only strongly referenced documents are ever queued
        // as pending.
        List<Integer> weakResult = resolveReferencedUrns(weakReferencedStrings, allReferencedStrings, null, true);
        addPendingDocuments(unavailableDocumentsToLink);

        // An empty list is stored as null, which removes the key.
        synchronized(lock) {
            putHiddenFieldValue(referencedDocumentsKey, allReferencedStrings.isEmpty() ? null : new ArrayList<String>(allReferencedStrings));
            putHiddenFieldValue(weakReferencedDocumentsKey, weakResult.isEmpty() ? null : weakResult);
            putHiddenFieldValue(strongReferencedDocumentsKey, strongResult.isEmpty() ? null : strongResult);

            //remove references to any operation records (these are set below, but we need to clear any stale ones here)
            putHiddenFieldValue(descendantOperationRecordsKey, null);
            putHiddenFieldValue(parentOperationRecordKey, null);

            // The assertion in addDescendantOperationRecord holds here because the descendant list
            // was just cleared.
            for (URN oldDescendant : oldDescendantOperationRecords) {
                addDescendantOperationRecord(oldDescendant);
            }
            if (parentOperationRecord != null) {
                setParentOperationRecord(parentOperationRecord);
            }
        }
    }

    /**
     * Turns URN strings into versioned strings and returns the index of each new entry in
     * allEncounteredUrnStrings. Strong references are kept only if the document resolves now; weak
     * ones are kept even when unresolved, with revision 0. A string already present gets no new
     * index, and malformed URNs are printed and skipped.
     */
    private List<Integer> resolveReferencedUrns(List<String> sourceUrnStrings, LinkedHashSet<String> allEncounteredUrnStrings,
                                                List<AnnotatedPluginDocument> documentsToLinkIfInLocal, boolean isWeak) {
        List<Integer> result = new ArrayList<Integer>();
        for (String referencedUrn : sourceUrnStrings) {
            try {
                URN urn = new URN(referencedUrn);
                // Weak lookups go through CoreDocumentUtilities.getDocumentByURNFromWeakReference,
                // strong ones through DocumentUtilities.getDocumentByURN.
                AnnotatedPluginDocument doc = isWeak ?
                        CoreDocumentUtilities.getDocumentByURNFromWeakReference(urn):
                        DocumentUtilities.getDocumentByURN(urn);
                if(doc == null && !isWeak) {
                    continue;
                }
                // The revision recorded is the referenced document's current one, so the same URN
                // at another revision counts as a separate entry.
                int version = doc != null ? doc.getRevisionNumber() : 0;
                String unparsedDependency = new VersionedUrn(urn, version).toString();

                if (!allEncounteredUrnStrings.contains(unparsedDependency))  {  // avoid duplicates
                    int index = allEncounteredUrnStrings.size();
                    allEncounteredUrnStrings.add(unparsedDependency);
                    result.add(index);

                    // Only strong calls pass a list, and only documents outside the local
                    // repository are added to it.
                    if(documentsToLinkIfInLocal != null && doc != null && !doc.isInLocalRepository()) {
                        documentsToLinkIfInLocal.add(doc);
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Rejects unqualified names, local, anonymous and final classes, and classes that cannot be
     * instantiated through a public no-argument constructor.
     */
    private static void checkPluginDocumentClass(Class<? extends PluginDocument> cls) {

        String className = cls.getName();

        if( className.indexOf(".") < 0) {
            throw new RuntimeException("Class "+className+" is not a valid document class name. It should be a fully " +
                    "qualified name, for example com.nordedex.SomeDocumentClass");
        }

        if ( cls.isLocalClass() ) {
            throw new RuntimeException("Class "+className+" is a local class. PluginDocuments must be public stand-alone " +
                    "classes declared in their own file");
        }

        if ( cls.isAnonymousClass()  ) {
            throw new RuntimeException("Class "+className+" is an anonymous class. PluginDocuments must be public " +
                    "stand-alone classes declared in their own file");
        }

        // Final classes are refused because the error message says the class may be subclassed to
        // override getName().
        int modifiers = cls.getModifiers();
        if( Modifier.isFinal( modifiers ) ) {
            throw new RuntimeException("Class "+className+" is a final class. PluginDocuments must be non-final " +
                    "classes so that Geneious can sub-class them for the purpose of overriding the getName() " +
                    "implementation.");
        }

        // newInstance both checks access to the no-argument constructor and runs it once; a
        // non-static inner class fails here with InstantiationException.
        try {
            // check has empty constructor which is public
            //noinspection deprecation
            cls.newInstance();
        }
        catch( IllegalAccessException ex ) {
            throw new RuntimeException("Class "+className+" must be public and must have a public empty constructor", ex);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class "+className+" must have a public empty constructor. "+
                    (cls.isMemberClass() ? "This is probably because this is an inner class. Declare it static instead." : ""), e);
        }
    }

    /**
     * A class whose name starts with "DynGeneratedClass_" is replaced by its PluginDocument
     * superclass, so the recorded class is one that can be loaded again.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends PluginDocument> getDocumentClassFor(PluginDocument document) {
        Class<? extends PluginDocument> cls = document.getClass();

        if(cls.getName().startsWith("DynGeneratedClass_")) {
            Class superClass = cls.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superClass)) {
                cls = (Class<? extends PluginDocument>)superClass;
            }
        }
        return cls;
    }

    /**
     * @return the list of URNs (as strings) this document references
     */
    private List<String> getReferencedDocumentStrings() {
        // Returns the stored list itself when present; addReferencedUrn and removeReferencedUrn
        // change the list obtained this way in place.
        List<String> referencedDocuments = (List<String>)getHiddenFieldValue(referencedDocumentsKey);
        if (referencedDocuments == null) {
            referencedDocuments = Collections.emptyList();
        }
        return referencedDocuments;
    }

    @Override
    public Set<URN> getReferencedDocuments() {
        // Revision numbers are dropped; the LinkedHashSet keeps the list order and merges the same
        // URN recorded at two revisions.
        List<VersionedUrn> versioned = getReferencedUrnsWithRevision();
        if(versioned.isEmpty()) {
            return Collections.emptySet();
        }
        Set<URN> urns = new LinkedHashSet<URN>();
        for (VersionedUrn vu : versioned) {
            urns.add(vu.getUrn());
        }
        return urns;
    }

    /**
     * Resolves the strong index list through the reference list.
     */
    @Override
    public Set<URN> getStronglyReferencedDocuments() {
        return getUrnSet(strongReferencedDocumentsKey);
    }

    /**
     * Like getStronglyReferencedDocuments but keeps the revision numbers and any duplicates.
     */
    public List<VersionedUrn> getStrongReferences() {
        return getReferencedForKey(strongReferencedDocumentsKey);
    }

    /**
     * Resolves the weak index list, which also covers descendant operation records.
     */
    @Override
    public Set<URN> getWeaklyReferencedDocuments() {
        return getUrnSet(weakReferencedDocumentsKey);
    }

    /**
     * Pairs this document's URN with its annotation revision number.
     */
    public UrnWithRevisionNumber getUrnWithRevisionNumber() {
        return new VersionedUrn(getURN(), getRevisionNumber());
    }

    /**
     * Pairs this document's URN with the inner plugin document's revision number.
     */
    public UrnWithRevisionNumber getUrnWithInternalPluginDocumentRevisionNumber() {
        return new VersionedUrn(getURN(), getInternalPluginDocumentRevisionNumber());
    }

    /**
     * Parses each stored string back into a VersionedUrn, in list order.
     */
    public List<VersionedUrn> getReferencedUrnsWithRevision() {
        List<String> referencedDocuments = getReferencedDocumentStrings();
        if(referencedDocuments.isEmpty()) {
            return Collections.emptyList();
        }

        List<VersionedUrn> result = new ArrayList<VersionedUrn>();
        for (String urnString : referencedDocuments) {
            result.add(new VersionedUrn(urnString));
        }
        return result;
    }

    /**
     * Returns null when there is nothing to map or translateUrns reports false. Otherwise it
     * rewrites the reference list keeping revisions, translates the URNs in the plugin document
     * XML, and for documents in the local database reloads and returns the inner document.
     * Example: {A→B} turns "A" at revision 3 into "B" at revision 3.
     */
    public PluginDocument changeReferencedDocumentURNs(Map<URN,URN> changedURNS){
        if(!changedURNS.isEmpty() && !getReferencedUrnsWithRevision().isEmpty()){
            List<VersionedUrn> updatedList = new ArrayList<VersionedUrn>();
            for (VersionedUrn vurn : getReferencedUrnsWithRevision()) {
                URN changedUrn = changedURNS.get(vurn.getUrn());
                if(changedUrn != null) {
                    updatedList.add(new VersionedUrn(changedUrn, vurn.getRevisionNumber()));
                } else {
                    updatedList.add(vurn);
                }
            }
            setReferencedDocuments(updatedList);
        } else {
            return null;
        }
        Element xml = getXmlOrNull();
        if(!XMLSerializerImplementation.translateUrns(xml,changedURNS)){
            return null;
        }

        // The translated element is installed as the weak element reference after the caches are
        // cleared, and the local variable keeps it reachable until getDocumentOrCrash has loaded
        // from it.
        if(isInLocalDatabase()){
            clearInternalDocumentCache();
            unsavedDocument = null;
            setElementReference(new WeakReference<Element>(xml));
            PluginDocument d = getDocumentOrCrash();
            Logs.fine("element="+xml.hashCode());
            return d;
        } else{
            // Outside the local database only the caches are dropped, so the next load reads the
            // XML again.
            clearInternalDocumentCache();
            unsavedDocument = null;
            return null;
        }
    }

    /**
     * The pending list is created only when there is something to add.
     */
    public void addPendingDocuments(List<AnnotatedPluginDocument> addDocuments){
        if(addDocuments.isEmpty()) {
            return;
        }
        if(pendingDocuments == null){
            pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        pendingDocuments.addAll(addDocuments);
    }

    /**
     * @return the documents handed to this document by {@link #addPendingDocuments}, to be stored with it; this document no longer holds them
     */
    public List<AnnotatedPluginDocument> takePendingDocuments() {
        // The list is handed over and this document keeps no reference to it.
        List<AnnotatedPluginDocument> documents = pendingDocuments == null ? Collections.<AnnotatedPluginDocument>emptyList() : pendingDocuments;
        pendingDocuments = null;
        return documents;
    }

    /**
     * The count must stay the same because the strong, weak and record index lists point into this
     * list by position; reindexReferences then checks the indices.
     */
    public void setReferencedDocuments(List<VersionedUrn> referenced){
        if(referenced.size() != getReferencedDocumentStrings().size()) {
            throw new IllegalArgumentException("Can't change number of referenced documents from "+getReferencedDocumentStrings().size()+" to "+referenced.size()+" on "+getName()+" was="+getReferencedDocuments()+" now="+referenced);
        }

        List<String> updatedList;
        if(referenced.isEmpty()) {
            updatedList = null;
        } else {
            updatedList = new ArrayList<String>();
            for (VersionedUrn vurn : referenced) {
                updatedList.add(vurn.toString());
            }
        }
        putHiddenFieldValue(referencedDocumentsKey, updatedList);
        reindexReferences(false);
    }

    /**
     * Refreshes the stored field values from the loaded document and saves without the read-only
     * check.
     */
    public void saveDocumentChanges() throws DocumentOperationException {
        PluginDocument doc = getDocumentOrThrow(DocumentOperationException.class);

        // The removing pass runs first so the adding pass does not put a second copy of each field
        // into the displayable list.
        applyFieldValues(doc, ProgressListener.EMPTY, true);
        applyFieldValues(doc, ProgressListener.EMPTY, false);

        saveSelf(new SaveOptions().withFiltering().withReadOnlyCheckSkipped());
    }

    /**
     * Copies or removes field values reported by the document. Never-editable fields are cleared
     * first. A field that is not user editable loses its "override_" value, so the document's
     * value wins. Hidden field values follow the same add or remove rule.
     */
    private void applyFieldValues(PluginDocument newDocument, ProgressListener listener, boolean removing) {
        if (loadException != null) {
            return;
        }

        clearNeverEditableFields();

        // String values are limited to maxStoredStringLength characters.
        List<DocumentFieldAndValue> documentFieldAndValues = DocumentFieldUtilities.getStorableFieldValues(this, newDocument, maxStoredStringLength, getXmlOrNull(), listener);
        for (DocumentFieldAndValue fieldAndValue : documentFieldAndValues) {
            synchronized(lock) {
                if(removing) {
                    displayableFieldList.remove(new Field(fieldAndValue.getField()));
                } else {
                    displayableFieldList.add(new Field(fieldAndValue.getField()));
                }
            }
            if(!DocumentFieldUtilities.isUserEditable(fieldAndValue.getField())) {
                hiddenFieldValues.remove(overridePrefix+fieldAndValue.getField().getCode());
            }
            if(removing) {
                fieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                putFieldValue(fieldAndValue.getField().getCode(), fieldAndValue.getValue());
            }
        }

        for (DocumentFieldAndValue fieldAndValue : DocumentFieldUtilities.getHiddenFieldValues(newDocument)) {
            if(removing) {
                hiddenFieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                setHiddenFieldValue(fieldAndValue.getField(), fieldAndValue.getValue());
            }
        }
    }

    /**
     * Gives the document a new unique local URN and registers it under that URN.
     */
    public void assignNewUrn() {
        URN urn = URN.generateUniqueLocalURN();
        setDocumentUrn(urn);
    }

    /**
     * The URN is stored as a URN object and DocumentReferences.register is called again on every
     * change.
     */
    public void setDocumentUrn(URN cacheUrn) {
        putHiddenFieldValue(cacheURNKey, cacheUrn);
        DocumentReferences.register(this);
    }

    /**
     * Returns the override creation date when one has been set.
     */
    public Date getCreationDate() {
        return getCreatedFieldValue();
    }

    /**
     * Appends the document class name to the message.
     */
    private void throwForDocumentClass(final String message) throws RuntimeException {
        throw new RuntimeException(message + " for " + documentClass.getName());
    }

    /**
     * @return A list of Fields that should be shown in the summary.
     */
    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        // Name comes first, then summary and unread when present, then description, created and
        // URN; other displayable fields follow with those standard ones removed, and note fields
        // come last.
        List<DocumentField> result = new ArrayList<DocumentField>();

        result.add(DocumentField.NAME_FIELD);
        if(getSummary() != null) {
            result.add(summaryField.asDocumentField());
        }
        if(isUnread()) {
            result.add(DocumentField.UNREAD_FIELD);
        }
        result.add(DocumentField.DESCRIPTION_FIELD);
        result.add(DocumentField.CREATED_FIELD);
        result.add(DocumentField.URN_FIELD);
        List<DocumentField> displayableFields = new ArrayList<DocumentField>(getDisplayableFields());
        displayableFields.removeAll(result);
        result.addAll(displayableFields);
        for (Field f : getNoteFields()) {
            result.add(f.asDocumentField());
        }
        return result;
    }

    /**
     * Includes the inner plugin document's fields, which may require loading it.
     */
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues(ProgressListener listener) throws IOException {
        return DocumentSearching.collectIndexFields(this, false, listener);
    }

    /**
     * Collects only this annotation layer's fields, so the inner document is not loaded.
     */
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValuesForAnnotatedDocumentOnly() throws IOException {
        return DocumentSearching.collectIndexFields(this, true, ProgressListener.EMPTY);
    }

    /**
     * Builds one Field per field of each note. The code is the note type code, a dot and the field
     * code; the display name gets the note type name in parentheses when it differs, so field
     * "Start" of type "Primer" is shown as "Start (Primer)".
     */
    public List<Field> getNoteFields() {
        List<Field> noteFields = new ArrayList<Field>();
        for (DocumentNote note : getDocumentNotes(false).getAllNotes()) {
            NoteType noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(note.getNoteTypeCode());
            boolean defaultDisplay = noteType != null && noteType.isDefaultVisibleInTable();
            for (DocumentNoteField field : note.getFields()) {
                String fieldId = note.getNoteTypeCode() + "." + field.getCode();
                String fieldNamePrefix = field.getName();
                if(noteType != null && !fieldNamePrefix.equalsIgnoreCase(noteType.getName())) {
                    fieldNamePrefix += " ("+noteType.getName()+")";
                }
                Field documentField = new Field(fieldNamePrefix, field.getDescription(), fieldId, field.getValueType(), defaultDisplay, true);
                if(field.isEnumeratedField()) {
                    documentField.setEnumeratedType(true, field.getEnumerationValues());
                }
                documentField.setConstraints(field.getConstraints().toArray(new Constraint[field.getConstraints().size()]));
                noteFields.add(documentField);

            }
        }
        return noteFields;
    }

    /**
     * Finds the field part of a note field code by dropping leading segments until the note type
     * knows it. Example: for "a.b.c" with note type "a", it tries "b.c" and then "c", and returns
     * null once no dot is left.
     */
    public static Field getNoteField(String documentFieldCode) {
        NoteType noteType = getNoteType(documentFieldCode);
        if(noteType == null) {
            return null;
        }

        DocumentNoteField documentNoteField = null;
        while(documentNoteField == null) {
            if(!documentFieldCode.contains(".")) {
                return null;
            }
            documentFieldCode = documentFieldCode.substring(documentFieldCode.indexOf(".")+1, documentFieldCode.length());
            documentNoteField = noteType.getField(documentFieldCode);
        }
        return new Field(documentNoteField);
    }

    /**
     * Drops trailing segments until one names a note type: "a.b.c" tries "a.b" and then "a"; a
     * code without a dot gives null.
     */
    public static NoteType getNoteType(String documentFieldCode) {
        NoteType noteType = null;

        while (noteType == null && documentFieldCode.contains(".")) {
            documentFieldCode = documentFieldCode.substring(0, documentFieldCode.lastIndexOf("."));
            noteType = (NoteType) DocumentNoteUtilities.getNoteType(documentFieldCode);
        }
        return noteType;
    }

    /**
     * The first note whose type code and field code match decides the value; null lets the caller
     * fall back to stored and hidden fields.
     */
    private Object getNoteFieldValue(String noteTypeAndDocumentFieldCode) {
        final List<Note> notes;
        synchronized(lock) {
            notes = this.notes;
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if(!noteTypeAndDocumentFieldCode.startsWith(noteTypeCode+".")) {
                    continue;
                }
                
                for (DocumentNoteField f : note.getFields()) {
                    if (noteTypeAndDocumentFieldCode.equals(noteTypeCode + "." + f.getCode())) {
                        return note.getFieldValue(f.getCode());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Updates the matching field of an existing note; if there is none, creates a note of the type
     * found from the code, which must exist, and adds it.
     */
    private void setNoteFieldValue(String fieldCode, Object value) {
        final List<Note> notes;
        synchronized(lock) {
            notes = this.notes;
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if(!fieldCode.startsWith(noteTypeCode+".")) {
                    continue;
                }

                for (DocumentNoteField field : note.getFields()) {
                    if (fieldCode.equals(noteTypeCode + "." + field.getCode())) {
                        note.setFieldValue(field.getCode(), value);
                        return;
                    }
                }
            }
            NoteType noteType = getNoteType(fieldCode);
            if(noteType == null) {
                throw new IllegalStateException(String.format("Note type returned from key %s should not be null", fieldCode));
            }
            DocumentNote newNote = noteType.createDocumentNote();
            Field field = getNoteField(fieldCode);
            if(field == null) {
                throw new IllegalStateException(String.format("Note type returned from key %s should not be null", fieldCode));
            }
            newNote.setFieldValue(field.getCode(), value);
            // The shared empty list cannot be added to, so it is replaced by a new ArrayList
            // first.
            if(this.notes == Collections.<Note>emptyList()) {
                this.notes = new ArrayList<Note>();
            }
            this.notes.add((Note)newNote);
        }
    }

    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    /**
     * For generated summaries, returns the class named in the hidden innermost-class entry, or
     * PluginDocument when that entry is missing or the class cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends PluginDocument> getSummaryDocumentClass() {
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String innerDocumentClassName = (String)getHiddenFieldValue(innermostClassNameKey);
            if(innerDocumentClassName == null) {
                Logs.warning("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return DocumentSerializer.getPluginDocumentClass(innerDocumentClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        }else {
            return getDocumentClass();
        }
    }

    /**
     * Loads without showing any failure dialog; failures surface as DocumentLoadException.
     */
    public PluginDocument loadDocument(ProgressListener progressListener) throws DocumentLoadException {
        return loadDocumentWithListener(progressListener);
    }

    /**
     * Follows an alias to its target; an alias that resolves to itself has no color. A value
     * starting with "#" is read as hex, anything else as a decimal RGB integer, and a value that
     * cannot be parsed gives null. Example: "#ff0000" is decoded from "0xff0000" as red.
     */
    public Color getDisplayColor(){
        if(AliasDocument.isAlias(this)){
            AnnotatedPluginDocument followedDoc = AliasDocument.followAlias(this);
            if(followedDoc == this){
                return null;
            }
            return ((AnnotatedDocumentImplementation)followedDoc).getDisplayColor();
        }
        Object value = getFieldValue(DocumentField.COLOR);
        if(value instanceof String){
            String strValue = (String)value;
            try{
                if (strValue.startsWith("#")) {
                    return Color.decode("0x" + strValue.substring(1));
                } else {
                    return new Color(Integer.parseInt(strValue));
                }
            }catch(NumberFormatException nex){
                return null;
            }
        }
        return null;
    }

    /**
     * getRGB includes the alpha byte; for opaque red toHexString gives "ffff0000", and dropping
     * the first two characters leaves "#ff0000". The color is saved straight away.
     */
    public void setDisplayColor(Color displayColor) {
        String textColor;
        if(displayColor == null){
            textColor = null;
        }else{
            String hex = Integer.toHexString(displayColor.getRGB() );
            textColor = "#" + hex.substring(2, hex.length());
        }
        setFieldValue(DocumentField.COLOR, textColor);
        saveSelf(new SaveOptions().withFiltering());
    }

    @Override
    public PluginDocument getDocument() throws DocumentOperationException{
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    /**
     * MySpecialException exists only so failures can be caught here and turned into null.
     */
    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
        }
        return null;
    }


    /**
     * Failures come out as GetDocumentOrCrashException.
     */
    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(GetDocumentOrCrashException.class);
    }

    /**
     * Warns the user on failure and loads without progress reporting.
     */
    public <T extends Exception>PluginDocument getDocumentOrThrow(Class<T> throwOnFailure) throws T {
        return getDocumentOrThrow(true, ProgressListener.EMPTY, throwOnFailure);
    }

    /**
     * @param warnIfCantLoad  display a failure message to the user if the plugin document can't be loaded
     * @param progressListener Allows the caller to cancel the loading of the document.
     * @param throwOnFailure the class of exception thrown if the document load fails.
     * @return The loaded document.
     * @throws T If the document could not be loaded.
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean warnIfCantLoad, ProgressListener progressListener, Class<T> throwOnFailure) throws T {
        // Runs the private API access check before anything else.
        PrivateApiDocumentUtilities.checkAccess();
        // The exception type is checked before loading, so an unusable type is reported through
        // ExceptionFactory.create at once; if that call returns, a RuntimeException follows.
        if (RuntimeDocumentOperationException.class != throwOnFailure) {
            if (!ExceptionFactory.canCreate(throwOnFailure)) {
                ExceptionFactory.create(throwOnFailure, "", new Throwable());
                throw new RuntimeException("Shouldn't happen");
            }
        }

        try {
            return loadDocumentWithListener(progressListener);
        } catch (DocumentLoadException e) {
            // The failure dialog is shown only for documents in the local repository, when asked
            // for, and not after a cancel.
            boolean reportFailure = isInLocalRepository() && warnIfCantLoad && !progressListener.isCanceled();
            if (reportFailure) {
                reportLoadFailure(e);
            }
            // Says "save" when the earlier serialization failed and "load" otherwise, followed by
            // the cause's message when it has one.
            String messageToUser = "Cannot " + (loadException != null ? "save" : "load") + " document: " + (e.getMessage() != null ? e.getMessage() : "");
            // RuntimeDocumentOperationException is built here directly, wrapping a
            // DocumentOperationException.
            if (RuntimeDocumentOperationException.class == throwOnFailure) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(messageToUser, e));
            }
            throw ExceptionFactory.create(throwOnFailure, messageToUser, e);
        }
    }

    /**
     * Every load goes through loadDocumentFromXml.
     */
    private PluginDocument loadDocumentWithListener(ProgressListener progressListener) throws DocumentLoadException {
        return loadDocumentFromXml(progressListener);
    }

    /**
     * Returns the document if it is already in memory, otherwise loads it.
     * @param warnIfCantLoad true if the user should be warned if the document cannot be loaded
     * @param progressListener Allows the caller to cancel loading
     * @param throwOnFailure the class of exception thrown if the document load fails
     */
    public <T extends Exception>PluginDocument getDocumentOrLoad(boolean warnIfCantLoad, ProgressListener progressListener, Class<T> throwOnFailure) throws T {
        // Cheapest first: the weakly cached loaded document, then an unsaved or last deserialized
        // document, and only then a full load.
        PluginDocument doc = cacheDocument(null);
        if (doc != null) {
            return doc;
        }
        doc = getInMemoryDocument();
        if (doc != null) {
            return doc;
        }
        return getDocumentOrThrow(warnIfCantLoad, progressListener, throwOnFailure);
    }

    /**
     * The strongly held unsaved document wins over the weakly held one, which may already be gone.
     */
    private PluginDocument getInMemoryDocument() {
        PluginDocument result = null;
        if (unsavedDocument != null) {
            result = unsavedDocument;
        } else if (cachedDocumentRef != null) {
            result = cachedDocumentRef.get();
        }
        return result;
    }

    /**
     * Used by upgrades; a deserialization failure is printed and gives null.
     */
    private PluginDocument getOrDeserializeDocument() {
        PluginDocument doc = getInMemoryDocument();
        if (doc != null) {
            return doc;
        }

        Element pdElem = getXmlOrNull();
        try {
            return deserializeDocument(pdElem);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a plain instance of documentClass, not a proxy, and remembers it weakly in
     * cachedDocumentRef; null XML gives null.
     */
    private PluginDocument deserializeDocument(Element pdElem) throws XMLSerializationException {
        if (pdElem != null) {
            try {
                PluginDocument result = documentClass.newInstance();
                long startTime = Logs.start();
                result.fromXML(pdElem);
                Logs.duration(startTime, 100, "fromXML for "+documentClass.getName());
                cachedDocumentRef = new WeakReference<PluginDocument>(result);
                return result;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Drops the cached loaded document, the last deserialized document and the element reference;
     * unsavedDocument, pendingXml and loadedDocument stay.
     */
    public synchronized void clearInternalDocumentCache() {
        if (documentRef != null) {
            documentRef.clear();
            documentRef = null;
        }
        if (cachedDocumentRef != null) {
            cachedDocumentRef.clear();
            cachedDocumentRef = null;
        }
        setElementReference(null);
    }

    /**
     * Only documents built with a provider may get a new one, and the new one must be non-null.
     */
    public void setPluginDocumentElementProvider(ElementProvider newElementProvider, boolean checkAvailableMemoryBeforeLoadingElement) {
        if (elementProvider == null) {
            throw new IllegalStateException("Can't replace ElementProvider on a document which was not " +
                    "created using the constructor with an ElementProvider parameter");
        } else if(newElementProvider == null) {
            throw new IllegalArgumentException("newElementProvider must not be null");
        }
        this.elementProvider = newElementProvider;
        this.checkMemoryBeforeLoad = checkAvailableMemoryBeforeLoadingElement;
    }

    /**
     * The old reference is cleared so it no longer yields its element even if something else still
     * holds the reference.
     */
    private synchronized void setElementReference(WeakReference<Element> ref) {
        if(elementRef != null) {
            elementRef.clear();
        }
        elementRef = ref;
    }

    /**
     * Null when no element was fetched or the fetched element has been collected.
     */
    private synchronized Element getElementReference() {
        return elementRef != null ? elementRef.get() : null;
    }

    /**
     * With null, only returns the live cached document, if any. With a document, caches it weakly
     * unless another live one is already cached, which is returned instead. For in-memory
     * documents the cached one also becomes loadedDocument, pendingXml is dropped, and the
     * embedded original element is removed from documentXML.
     */
    public PluginDocument cacheDocument(PluginDocument document) {
        synchronized(this) {
            if (documentRef != null) {
                PluginDocument existingDocument = documentRef.get();
                if (existingDocument != null) {
                    return existingDocument;
                }
            }

            if (document != null) {
                documentCacheCount++;
                documentRef = new WeakReference<PluginDocument>(document);

                if (loadedDocument != null || pendingXml != null) {
                    loadedDocument = document;
                    pendingXml = null;
                    if(documentXML != null && documentXML.getChild(originalElementKey) != null) {
                        documentXML = withoutChild(documentXML, originalElementKey);
                    }
                }
            }
            return document;
        }
    }

    /**
     * @return a copy of the element without any child elements of the given name
     */
    private static Element withoutChild(Element element, String childName) {
        // Copies name, namespace, cloned attributes and cloned content except direct child
        // elements with the given name.
        Element copy = new Element(element.getName(), element.getNamespace());
        for (Object attribute : element.getAttributes()) {
            if (attribute instanceof Attribute) {
                copy.setAttribute((Attribute) ((Attribute) attribute).clone());
                continue;
            }
            throw new IllegalStateException();
        }
        for (Object content : element.getContent()) {
            if (content instanceof Element && ((Element) content).getName().equals(childName)) {
                continue;
            }
            copy.addContent((Content) ((Content) content).clone());
        }
        return copy;
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        return this;
    }

    /**
     * Fetches the plugin document element, builds an instance or proxy, fills it from the XML with
     * progress and caches it weakly; returns null when no element is available.
     */
    private PluginDocument loadDocumentFromXml(ProgressListener progressListener) throws DocumentLoadException {
        PluginDocument doc = cacheDocument(null);
        if (doc != null) {
            return doc;
        }
        CompositeProgressListener toDocumentProgress = new CompositeProgressListener(progressListener, 2);
        // The first half of the progress covers fetching the element, the second half fromXML.
        Element pdElem = getPluginDocumentElement(toDocumentProgress); // will set elementRef

        toDocumentProgress.beginNextSubtask();

        // Checked again after the fetch, so a document cached while the element was being fetched
        // is returned instead of building a second one.
        doc = cacheDocument(null);
        if (doc != null) {
            return doc;
        }

        if (pdElem != null) {
            try {
                // These methods of this class are handed to ProxyFactory.defineProxyClass together
                // with this object: getName always, setName for Renamable classes, getDescription
                // for sequences, and getAnnotatedPluginDocument.
                List<Method> intercepted = new ArrayList<Method>();
                try {
                    intercepted.add(getClass().getMethod("getName", (Class[])null));
                    if (Renamable.class.isAssignableFrom(documentClass)) {
                        intercepted.add(getClass().getMethod("setName", String.class));
                    }
                    if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                        intercepted.add(getClass().getMethod("getDescription", (Class[])null));
                    }
                    intercepted.add(getClass().getMethod("getAnnotatedPluginDocument", (Class[])null));

                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }
                PluginDocument result;
                // A lightweight runtime uses a plain instance and skips the proxy.
                if (GeneiousRuntime.isLightweight()) {
                    try {
                        result = documentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new DocumentLoadException(e);
                    } catch (IllegalAccessException e) {
                        throw new DocumentLoadException(e);
                    }
                } else {
                    Method[] documentMethods = intercepted.toArray(new Method[intercepted.size()]);
                    result = (PluginDocument)ProxyFactory.defineProxyClass(documentClass, documentMethods, this);
                    // The proxy must lead back to this document through
                    // getAnnotatedPluginDocumentThatContains, otherwise loading stops.
                    if (DocumentUtilities.getAnnotatedPluginDocumentThatContains(result) != this) {
                        throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                    }
                }
                // Checked after the element is in memory and before fromXML, which may need much
                // more.
                if (SystemUtilities.isAvailableMemoryLessThan(OUT_OF_MEMORY_MB)) {
                    throw new DocumentLoadException("out of memory");
                }
                long startTime = Logs.start();
                fromXmlWithProgress(result, pdElem, toDocumentProgress);
                Logs.duration(startTime, slowLoadClassNames.add(documentClass.getName()) ? 500 : 100, "fromXML for "+documentClass.getName());

                // If another document was cached in the meantime, that one is returned and this
                // result is dropped.
                return cacheDocument(result);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(ErrorUtilities.simplifyMessage(e.getMessage()), e);
            }
        }
        return null;
    }

    /**
     * @param documentClass The Document Class
     * @return the accessible fromXML(Element, ProgressListener) method, or null if the class hierarchy declares
     * only fromXML(Element) first.
     */
    private static Method findFromXmlMethod(Class<?> documentClass) {
        // Walks up the class hierarchy and stops at the first class declaring either form of
        // fromXML. Example: a subclass that overrides only fromXML(Element) above a base declaring
        // the two-argument form gives null, so the override is still called.
        Method fromXmlMethod = null;
        Class<?> aClass = documentClass;
        while (aClass != null) {
            try {
                fromXmlMethod = aClass.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
                fromXmlMethod.setAccessible(true);
                aClass = null;
            } catch (NoSuchMethodException e) {
                try {
                    aClass.getDeclaredMethod("fromXML", Element.class); // check still implements old fromXML
                    aClass = null;
                } catch (NoSuchMethodException e1) {
                    aClass = aClass.getSuperclass();
                }
            }
        }
        return fromXmlMethod;
    }

    /**
     * Uses the progress-aware fromXML when the document supports it and it is found, otherwise the
     * plain one, and rethrows XMLSerializationException unwrapped from reflection or runtime
     * wrappers.
     */
    private static void fromXmlWithProgress(PluginDocument pluginDocument, Element pdElem, ProgressListener progressListener) throws XMLSerializationException {
        if (pluginDocument instanceof XMLSerializableWithProgress) {
            Method fromXmlMethod = findFromXmlMethod(pluginDocument.getClass());
            if (fromXmlMethod != null) {
                try {
                    fromXmlMethod.invoke(pluginDocument, pdElem, progressListener);
                    return;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    // Both a direct cause and a cause wrapped in a RuntimeException are unwrapped
                    // to the original XMLSerializationException.
                    if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause().getCause();
                    } else if (e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause();
                    }
                    throw new RuntimeException(e);
                }
            }
        }

        try {
            pluginDocument.fromXML(pdElem);
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException(
                    "PluginDocuments cannot throw an UnsupportedOperationException " +
                            "from fromXML(), the constructor form of deserialization is not " +
                            "supported for PluginDocuments. Class=" + pluginDocument.getClass());
        } catch (RuntimeException e) {
            // A RuntimeException that only carries an XMLSerializationException is rethrown as
            // that checked exception.
            if (e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    @Override
    public Icons getIcons() {
        if(AliasDocument.isAlias(this)){
            AnnotatedPluginDocument followedDoc = AliasDocument.followAlias(this);
            if(followedDoc == this){
                return StandardIcons.alias.getIcons();
            }
            return IconUtilities.getAliasOverlayIconForIcon(followedDoc.getIcons());
        }
        Icons icons = DocumentTypes.getDocumentType(this).documentIcon;
        Class<? extends PluginDocument> docClass = getDocumentClass();
        boolean usingSummary = false;
        if (GeneratedSummaryDocument.class.isAssignableFrom(docClass)) {
            docClass = getSummaryDocumentClass();
            usingSummary = true;
            icons = DocumentTypes.getDocumentType(docClass).documentIcon;
        }
        if (SummaryDocument.class.isAssignableFrom(docClass) || usingSummary) {
            Object sequenceCountObject = getFieldValue(DocumentFieldUtilities.SEQUENCE_COUNT_FIELD);
            if ((sequenceCountObject != null) && ((Integer)sequenceCountObject) > 1) {
                icons = DocumentTypes.getDocumentType(SequenceListDocument.class).documentIcon;
            }
            icons = IconUtilities.createGrayedOutIcons(icons, 1.0, .5f);
        }
        return icons;
    }

    
    /**
     * Asserts that a URN exists; getURN itself already throws when none is stored.
     */
    public String getUrnString() {
        URN docUrn = getURN();
        assert docUrn != null;
        return docUrn.toString();
    }

    /**
     * The override date wins over the stored creation date.
     */
    public Date getCreatedFieldValue() {
        Date createdDate = (Date) getHiddenFieldValue(overridePrefix + DocumentField.CREATED_FIELD.getCode());
        if (createdDate == null) {
            createdDate = (Date)getHiddenFieldValue(DocumentField.CREATED_FIELD.getCode());
        }
        return createdDate;
    }

    /**
     * The stored value is a URN object after setDocumentUrn and may be a String otherwise, which
     * is parsed on every call; a missing or malformed value throws IllegalStateException.
     */
    @Override
    public URN getURN() {
        Object cachedObj = getHiddenFieldValue(cacheURNKey);
        if(cachedObj == null) {
            throw new IllegalStateException("No URN on document "+getName());
        } else if(cachedObj instanceof URN) {
            return (URN)cachedObj;
        }
        try {
            return new URN((String)cachedObj);
        } catch (MalformedURNException e) {
            throw new IllegalStateException("Bad URN on document "+getName()+" ["+ cachedObj +"]", e);
        }
    }

    /**
     * Only the override entry is read; with nothing set the result is null.
     */
    public String getSummary() {
        String value = (String)getHiddenFieldValue(overridePrefix + summaryKey);
        if(value != null) {
            return value;
        }
        return null;
    }

    /**
     * A database with unread status disabled makes every document read; a missing flag also counts
     * as read.
     */
    public boolean isUnread() {
        DatabaseService databaseService = getDatabase();
        if(databaseService != null && !databaseService.isDocumentUnreadStatusEnabled()) {
            return false;
        }
        Boolean value = (Boolean)getHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode());
        return value != null && value;
    }

    /**
     * Sets the unread status of this document.
     * @param newValue The value to set: true if this document should be marked as being unread; false if
     *                 this document should marked as already read.
     * @return True if the value was changed; false otherwise.
     */
    public boolean setUnread(boolean newValue) {
        // Returns false when nothing changes or the database has unread status disabled. Filtering
        // is asked for only when the document is writable and its format is not newer; without
        // filtering, saveAndFilter writes nothing and only notifies listeners, so the new flag
        // stays in memory.
        final boolean currentValue = isUnread();

        if (currentValue == newValue) {
            return false;
        }

        DatabaseService databaseService = getDatabase();
        if(databaseService != null && !databaseService.isDocumentUnreadStatusEnabled()) {
            return false;
        }

        putHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), newValue);

        final SaveOptions saveOptions = new SaveOptions();
        if (!isReadOnly() && !isFormatExtendedInFutureVersion()) {
            saveOptions.withFiltering();
        }
        saveSelf(saveOptions);
        return true;
    }

    /**
     * Documents outside a writable database are never read-only, nor are those in a database that
     * allows editing and is not read-only. Otherwise the document is read-only unless the database
     * is its own root and has no location for this URN; a lookup error also means read-only.
     */
    @Override
    public boolean isReadOnly() {
        if (!(database instanceof WritableDatabaseService)) {
            return false;
        }
        WritableDatabaseService wd = (WritableDatabaseService) database;
        if (wd.canEditDocuments() && !wd.isReadOnly()) {
            return false;
        }
        boolean isRootWd = wd.getDatabaseRoot() == wd;
        try {
            return !(isRootWd && wd.getDocumentLocation(getURN()) == null);
        } catch (DatabaseServiceException e) {
            return true;
        }
    }

    /**
     * Delegates to DocumentTypes, which decides from this annotated document.
     */
    public DocumentType getDocumentType() {
        return DocumentTypes.getDocumentType(this);
    }

    /**
     * Includes note field values in the lookup.
     */
    public Object getFieldValueByCode(String code) {
        return getFieldValueInternal(code, true);
    }

    /**
     * Order of precedence: created date, database location, name, URN, summary and unread are
     * answered specially; then the "override_" value, then a note value when includeNotes is set,
     * then the stored value, then the hidden value. Without a database, a location lookup falls
     * through to the general path.
     */
    private Object getFieldValueInternal(String code, boolean includeNotes) {
        if (code.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreatedFieldValue();
        }

        if (code.equals(DocumentField.DATABASE_LOCATION_FIELD.getCode())) {
            DatabaseService database = getDatabase();
            if (database instanceof WritableDatabaseService) {
                return ((WritableDatabaseService)database).getFullPath();
            } else if (database != null) {
                return database.getDescription();
            }
        }

        if (code.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }

        if (code.equals(DocumentField.URN_FIELD.getCode())) {
            return getUrnString();
        }

        if (code.equals(cacheSummarySelectedKey) || code.equals(summaryField.getCode())) {
            return getSummary();
        }

        if (code.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        }

        synchronized(lock) {
            Object hiddenValue = getHiddenFieldValue(overridePrefix + code);
            if(hiddenValue != null) {
                return hiddenValue;
            }
            if(includeNotes) {
                Object noteValue = getNoteFieldValue(code);
                if(noteValue != null) {
                    return noteValue;
                }
            }
            final Object storedObj = fieldValues.get(code);
            if (storedObj != null) {
                return storedObj;
            } else {
                return getHiddenFieldValue(code);
            }
        }
    }

    /**
     * For sequence lists and alignments the three sequence count fields read as 0 instead of null
     * when nothing is stored.
     */
    private Object getHiddenFieldValue(String key) {
        synchronized (lock) {
            Object value = hiddenFieldValues.get(key);
            if (value == null && hasSequenceCountMode() && (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(key) ||
                    DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(key) || DocumentField.SEQUENCE_COUNT.getCode().equals(key))) {
                // sequence lists and alignments without a stored count report zero
                return 0;
            }
            return value;
        }
    }

    /**
     * True for sequence lists and alignments, the classes whose missing counts are reported as
     * zero.
     */
    private boolean hasSequenceCountMode() {
        Class<? extends PluginDocument> docClass = getDocumentClass();
        return SequenceListDocument.class.isAssignableFrom(docClass) || SequenceAlignmentDocument.class.isAssignableFrom(docClass);
    }

    /**
     * Strings longer than 500 characters are cut to their first 500, so a 600-character
     * description keeps only 500; null removes the entry.
     */
    private void putFieldValue(String fieldCode, Object fieldValue) {

        if (fieldValue instanceof String) {
            String s = (String) fieldValue;
            if(s.length() > maxStoredStringLength) {
                //cap the length of stored String values
                fieldValue = s.substring(0, maxStoredStringLength);
            }
        }

        synchronized(lock) {
            if(fieldValue == null) {
                fieldValues.remove(fieldCode);
            }else {
                fieldValues.put(fieldCode, fieldValue);
            }
        }
    }

    public String getStringFieldValue(String code) {
        return (String)getFieldValue(code);
    }

    /**
     * Lets other classes in the package synchronize on the same monitor as the field maps.
     */
    Object getLockObject() {
        return lock;
    }

    /**
     * The URN field code is refused: it throws unless the runtime is lenient, where the call is
     * ignored. Null removes the key.
     */
    private void putHiddenFieldValue(String key, Object value) {
        if(DocumentField.URN_FIELD.getCode().equals(key)){
            if (!GeneiousRuntime.isLenient()) {
                throw new IllegalArgumentException("Shouldn't be able to set URN field");
            }
            return;
        }
        synchronized(lock) {
            if(value == null) {
                this.hiddenFieldValues.remove(key);
            }else {
                this.hiddenFieldValues.put(key, value);
            }
        }
    }

    /**
     * Stores a hidden field value after checking that its type matches the field.
     *
     * @param field the DocumentField to set the field value of
     * @param value valueToSet
     */
    @Override
    public void setHiddenFieldValue(DocumentField field, Object value){
        // A value whose class does not fit the field's value type is rejected, for example a
        // String for a Date field; null skips the check and removes the entry.
        if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }
        putHiddenFieldValue(field.getCode(), value);
    }

    /**
     * The summary lives only as an override entry.
     */
    public void setSummary(String summary) {
        putHiddenFieldValue(overridePrefix + summaryKey, summary);
    }

    /**
     * Stored as an override, so getName returns it ahead of the document's own name.
     */
    @Override
    public void setName(String name) {
        putHiddenFieldValue(overridePrefix + DocumentField.NAME_FIELD.getCode(), name);
    }

    /**
     * Removes under `lock` without any special handling of the URN code.
     */
    private void removeHiddenFieldValue(String key) {
        synchronized(lock) {
            this.hiddenFieldValues.remove(key);
        }
    }

    @Override
    public String toString(){
        Element root = DocumentSerializer.documentToXML(this);
        Document outputDoc = new Document(root);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(outputDoc);
    }

    /**
     * Adds the string form of each non-null extended displayable value to the given list, which
     * text filtering then searches.
     */
    public final void getFilterStrings(List baseList){
        List<String> words = baseList;
        for (final DocumentField f : getExtendedDisplayableFields()) {
            Object value = getFieldValueByCode(f.getCode());
            if(value == null) {
                continue;
            }
            words.add(value.toString());
        }
    }

    /**
     * Documents in a writable database share that database's lock; others lock on themselves.
     */
    public Object getLock() {
        if (getDatabase() instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) getDatabase()).getLock();
        }
        return this;
    }

    @Override
    public void setFieldValue(DocumentField field, Object aValue) {
        setFieldValueInternal(field, aValue, false);
    }
    
    /**
     * Special cases come first. The URN cannot be set. Topology goes to an editable loaded
     * sequence, while alignments only get a message. Unread goes through setUnread, and note field
     * codes go into notes. Everything else becomes an "override_" value, with the field added to
     * the displayable list and registered with DisplayableFieldsManager.
     */
    private void setFieldValueInternal(DocumentField field, Object aValue, boolean skipFutureVersionCheck) {
        if(DocumentField.URN_FIELD.equals(field)) {
            if(!GeneiousRuntime.isLenient()) {
                throw new IllegalArgumentException("Shouldn't be able to set URN field");
            }
            return;
        }

        // Topology on an editable sequence is applied to the loaded document as
        // setCircular("circular".equals(value)); the stored topology values are removed and the
        // whole document is saved. If the document cannot be loaded, the value is stored as an
        // override.
        if (aValue != null && field.equals(DocumentField.TOPOLOGY_FIELD)) {
            if(!canWriteDocument(skipFutureVersionCheck, false)) {
                return;
            }

            if (EditableSequenceDocument.class.isAssignableFrom(getDocumentClass())) {
                final PluginDocument d = getDocumentOrNull();
                if (d != null) {
                    ((EditableSequenceDocument)d).setCircular("circular".equals(aValue));
                    removeHiddenFieldValue(DocumentField.TOPOLOGY_FIELD.getCode());
                    removeHiddenFieldValue(overridePrefix+DocumentField.TOPOLOGY_FIELD.getCode());
                    saveDocument();
                    return;
                }
            }
            // Only alignments that are not also sequences get the message.
            if (!SequenceDocument.class.isAssignableFrom(getDocumentClass()) && SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass())) {
                CallSoon.add(topologyNotEditableAction, 100, true);
                return;
            }
        }

        // Unread goes through setUnread, which saves at once.
        if(field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
            if(!canWriteDocument(skipFutureVersionCheck, false)) {
                return;
            }
            final boolean setUnread = aValue != null && ((Boolean)aValue).booleanValue();
            if (isUnread() == setUnread) {
                return;
            }
            this.setUnread(setUnread);
            return;
        }
        synchronized(lock) {

            // Codes that begin with a note type code and a dot are written into the matching note.
            if(getNoteType(field.getCode()) != null) {
                setNoteFieldValue(field.getCode(), aValue);
                return;
            }
            // A field new to this document is registered globally when unknown and added to the
            // displayable list.
            Field internalField = new Field(field);
            if(!displayableFieldList.contains(internalField)) {
                if(DisplayableFieldsManager.getField(field.getCode()) == null) {
                    DisplayableFieldsManager.addField(new Field(field));
                }

                DisplayableFieldsManager.updateFields(documentClass, Collections.singletonList(new Field(field)));

                displayableFieldList.add(internalField);
            }

            // Null for description or name is stored as an empty string, so the override still
            // hides the document's own value.
            String key = overridePrefix+field.getCode();
            //if we are setting it to null, then just put ""
            if (aValue == null && (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(DocumentField.NAME_FIELD.getCode()))) {
                aValue = "";
            }
            if(aValue == null) {
                removeHiddenFieldValue(key);
            } else {
                putHiddenFieldValue(key, aValue);
            }
        }
        
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener documentListener) {
        documentListeners.add(documentListener);
    }

    public void removeWeakReferenceDocumentListener(DocumentListener documentListener) {
        documentListeners.remove(documentListener);
    }

    /**
     * True only if this document passed filtering and its batch write succeeded.
     */
    private boolean saveSelf(final SaveOptions options) {
        List<AnnotatedPluginDocument> list = saveAndFilter(Collections.<AnnotatedPluginDocument>singletonList(this), options);
        return list.contains(this);
    }

    /**
     * Saves with filtering and revision updates, and without skipping the future-version check.
     */
    public static void saveCollection(Collection<AnnotatedPluginDocument> collection, boolean updateModifiedDate, ProgressListener listener) {
        saveCollectionWithOptions(collection, updateModifiedDate, false, listener);
    }

    /**
     * Duplicates are removed first so no document gets two revision increments. With
     * updateModifiedDate, every document gets the same date and a save history entry.
     */
    static void saveCollectionWithOptions(Collection<AnnotatedPluginDocument> collection, boolean updateModifiedDate, boolean skipFutureVersionCheck, ProgressListener listener) {
        SaveOptions options = new SaveOptions().withFiltering().withRevisionNumberUpdate().withProgress(listener);
        if (skipFutureVersionCheck) {
            options.withFutureVersionCheckSkipped();
        }

        List<AnnotatedPluginDocument> uniqueCollection = collection.stream().distinct().collect(Collectors.toList());
        if(updateModifiedDate) {
            options.withSaveHistoryEntry();

            Date date = new Date();
            for (AnnotatedPluginDocument doc : uniqueCollection) {
                doc.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, date);
            }
        }

        saveAndFilter(uniqueCollection, options);
    }

    /**
     * Without filtering nothing is written or incremented: listeners alone are told, with the full
     * list. With filtering, each document passes saveSingleDocument, those that pass are batch
     * saved, and only those written are notified. A cancel returns an empty list and notifies no
     * one.
     */
    private static List<AnnotatedPluginDocument> saveAndFilter(Collection<AnnotatedPluginDocument> documentList, final SaveOptions options) {
        List<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>(documentList);
        if(options.filterDocuments) {
            List<AnnotatedPluginDocument> validDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument document : documentList) {
                if(options.progressListener.isCanceled()) {
                    return Collections.emptyList();
                }

                if(saveSingleDocument(document, options)) {
                    validDocuments.add(document);
                }
            }

            saved = saveBatchAndCollect(validDocuments, options);
        }

        notifyListeners(saved, options);

        return saved;
    }

    /**
     * Refuses read-only documents, and future-format ones unless confirmed, and schedules a
     * message for unsupported ones. Plugin revision saves validate first; the revision counters
     * are raised here, before the batch write.
     */
    private static boolean saveSingleDocument(AnnotatedPluginDocument apd, SaveOptions options) {
        assertImplementation(apd);
        AnnotatedDocumentImplementation pd = (AnnotatedDocumentImplementation)apd;
        if(!pd.canWriteDocument(options.skipFutureVersionCheck, options.skipReadOnlyCheck)) {
            return false;
        }

        if(pd.isUnsupportedDocument()) {
            CallSoon.add(cannotSaveNewerAction, 250, true);
            return false;
        }
        
        if(options.updatePluginRevision) {
            pd.showInvalidDocumentDialog();
        }
        if(options.updateRevisionNumber) {
            pd.revisionNumber++;
        } else {
            Logs.fine("Not incrementing revision number for "+apd.getName()+" when saving");
        }
        if(options.updatePluginRevision) {
            pd.pluginDocumentRevisionNumber++;
        }
        return true;
    }

    /**
     * Passes each listener the updateRevisionNumber flag of the options used.
     */
    private static void notifyListeners(Collection<AnnotatedPluginDocument> savedCollection, SaveOptions parameters) {
        for (AnnotatedPluginDocument document : savedCollection) {
            AnnotatedDocumentImplementation pd = (AnnotatedDocumentImplementation)document;
            for (DocumentListener listener : pd.documentListeners.toList()) {
                listener.documentChanged(document, parameters.updateRevisionNumber);
            }
        }
    }

    /**
     * Clears the cached result so validation runs on the document as it is now; an error message
     * is shown later on the Swing thread.
     */
    private void showInvalidDocumentDialog() {
        documentValidated = false;
        String error = confirmDocumentValid();
        if(error != null) {
            final String message = "The document called '"+getName()+"' is invalid. " +
                    "Please report this bug to us by selecting 'Report Bug' from the help menu and tick " +
                    "the option to attach the document to your bug report. Please also describe what you did to cause the error. " +
                    "Error message: "+error;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog(message, "Invalid Document");
                }
            });

        }
    }

    /**
     * Cached after the first successful load; a load failure is returned as a message and not
     * cached.
     */
    public String confirmDocumentValid() {
        try {
            if(documentValidated) {
                return validationError;
            }
            PluginDocument pluginDocument = getDocumentOrLoad(false, ProgressListener.EMPTY, DocumentOperationException.class);
            documentValidated = true;
            validationError = DocumentFieldUtilities.validateDocument(pluginDocument);
            return validationError;
        } catch (DocumentOperationException e) {
            return "Can't load document :"+e.getMessage();
        }
    }

    /**
     * True for documents of an unknown class or from a future version.
     */
    private boolean isUnsupportedDocument() {
        return isFromFutureVersion() || isDummyDocument();
    }

    /**
     * loadFromXml sets this class when the minimum version attribute is above the running version.
     */
    public boolean isFromFutureVersion() {
        return documentClass == DocumentFromFutureVersion.class;
    }

    /**
     * loadFromXml sets this class when the document class cannot be found.
     */
    private boolean isDummyDocument() {
        return documentClass == DummyDocument.class;
    }

    /**
     * Goes straight to saveBatchAndCollect with default options, so there is no filtering step, no
     * revision increment, no history entry and no listener notification, but the read-only and
     * future-version checks inside still apply.
     */
    private boolean saveSelfWithDefaults() {
        List<AnnotatedPluginDocument> docs = saveBatchAndCollect(Collections.<AnnotatedPluginDocument>singletonList(this), new SaveOptions());
        return docs.contains(this);
    }

    /**
     * Runs inside DelayDialog.executeTask. Documents are grouped by database root, with null for
     * documents outside a writable database. Each group is saved in turn; failures are collected
     * and shown in one dialog, and only documents of groups that saved are returned.
     */
    private static List<AnnotatedPluginDocument> saveBatchAndCollect(final List<AnnotatedPluginDocument> documentList, final SaveOptions parameters) {
        final List<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>();
        DelayDialog.executeTask(null, "Saving...", new Runnable() {
            @Override
            public void run() {
                final Map<WritableDatabaseService, List<AnnotatedPluginDocument>> destinations = new HashMap<WritableDatabaseService, List<AnnotatedPluginDocument>>();
                for (AnnotatedPluginDocument d : documentList) {
                    assertImplementation(d);

                    if(!((AnnotatedDocumentImplementation)d).canWriteDocument(parameters.skipFutureVersionCheck, parameters.skipReadOnlyCheck)) {
                        continue;
                    }
                    DatabaseService destService = d.getDatabase();
                    WritableDatabaseService root = null;
                    if(destService instanceof WritableDatabaseService) {
                        root = ((WritableDatabaseService) destService).getDatabaseRoot();
                        // A writable database with no root means the document was removed just
                        // before saving; it is skipped.
                        if (root == null) {
                            assert false : "Document deleted just prior to being saved! urn=" + d.getURN() + ", name=" + d.getName();
                            continue;
                        }
                    }
                    List<AnnotatedPluginDocument> forDestination = destinations.computeIfAbsent(root, k -> new ArrayList<AnnotatedPluginDocument>());
                    forDestination.add(d);
                }
                // Each destination gets an equal share of the progress.
                CompositeProgressListener totalListener = new CompositeProgressListener(parameters.progressListener, destinations.size());
                List<InternalBatchSaveException> errors = new ArrayList<InternalBatchSaveException>();
                for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : destinations.entrySet()) {
                    totalListener.beginSubtask();
                    WritableDatabaseService destination = entry.getKey();
                    List<AnnotatedPluginDocument> docs = entry.getValue();
                    try {
                        saveBatchItems(docs, destination, totalListener);
                    } catch (InternalBatchSaveException e) {
                        errors.add(e);
                        continue;
                    }
                    // A cancel stops before later groups and before any error dialog; groups
                    // already saved stay in the result.
                    if(parameters.progressListener.isCanceled()) {
                        return;
                    }
                    saved.addAll(docs);
                }
                if (parameters.progressListener.isCanceled()) {
                    return;
                }

                if(errors.size() > 0) {
                    reportBatchSaveErrors(errors);
                }
            }

            // Builds one dialog for all failed groups. One failed group gets a plain message
            // naming the database when more than one document failed, for example three documents
            // give "An error occurred while saving 3 documents in "X" database."; several failed
            // groups get an HTML list with one line per database.
            private void reportBatchSaveErrors(List<InternalBatchSaveException> errors) {
                Preconditions.checkArgument(errors.size() > 0);

                int totalDocsAffected = 0;
                int destinationsFailed = 0;
                String firstFailedDocumentName = null;
                for (InternalBatchSaveException error : errors) {
                    totalDocsAffected += error.documentsAffected.size();
                    ++destinationsFailed;

                    if(firstFailedDocumentName == null && error.documentsAffected.size() > 0) {
                        firstFailedDocumentName = error.documentsAffected.get(0).getName();
                    }
                }

                // A single affected document is named, for example document "Seq1"; other counts
                // give "N document" with an s for more than one.
                String documentsAffectedText = totalDocsAffected == 1 && firstFailedDocumentName != null ? "document \"" + firstFailedDocumentName +"\"" :
                        (totalDocsAffected + " document" + (totalDocsAffected > 1 ? "s" : ""));

                String errorText = null;
                if(destinationsFailed == 1) {
                    InternalBatchSaveException singleBatchException = errors.get(0);
                    String baseMessage;
                    if(totalDocsAffected == 1) {
                        baseMessage = "An error occurred while saving " + documentsAffectedText;
                    } else {
                        baseMessage = "An error occurred while saving " + documentsAffectedText +
                                " in \"" + singleBatchException.destinationService.getFolderName() + "\" database.";
                    }

                    baseMessage += "\nChanges made to " + (totalDocsAffected == 1 ? "this document" : "these documents" )+ " have probably not been saved.";

                    if(singleBatchException.isNetworkConnectionError()) {
                        errorText = baseMessage + "\n\n" +
                                "This is a network issue. Please check your internet connection, including any proxy network settings, and try again. " +
                                "\n" +
                                "If problem persists, contact support.";
                    } else {
                        errorText = baseMessage + "\n\n" +
                                "This is a database issue, please try again. " +
                                "\n" +
                                "If problem persists, contact support.";
                    }
                } else if(destinationsFailed > 1) {
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("<html>")
                            .append("<b>Multiple errors occurred while saving ")
                            .append(documentsAffectedText)
                            .append(" in ")
                            .append(destinationsFailed)
                            .append(" databases.</b>")
                            .append("<br/>")
                            .append("Changes made to these documents have probably not been saved.")
                            .append("<br/><br/>")
                            .append("The following errors occurred:")
                            .append("<ul>");

                    boolean hasNetworkError = false;
                    for (InternalBatchSaveException error : errors) {
                        messageBuilder.append("<li>")
                                .append("<b>").append(error.documentsAffected.size()).append(" document(s) in ")
                                .append("\"").append(error.destinationService.getFolderName()).append("\" database</b>,")
                                .append(" caused by \"")
                                .append(error.getCause().getMessage())
                                .append("\"")
                                .append("</li>");

                        hasNetworkError |= error.isNetworkConnectionError();
                    }

                    messageBuilder.append("</ul>");
                    if(hasNetworkError) {
                        messageBuilder.append("Some of these are related to network problems. Please check your internet connection, including any proxy " +
                                "network settings, then try save again.");
                    } else {
                        messageBuilder.append("Please try again. If problem persists, contact support.");
                    }
                    messageBuilder.append("</html>");
                    errorText = messageBuilder.toString();
                }

                assert errorText != null;
                // The dialog shows only the first error's cause and stack trace, which this text
                // states.
                String stacktraceDetails = errors.size() > 1 ? "Stacktrace and cause reflects only the first exception out of the " +
                        errors.size()+" encountered" :
                        "Stacktrace and cause reflects the one and only exception encountered in this batch save procedure";

                Throwable cause = errors.get(0).getCause();
                assert cause != null : "Internal batch save exception must wrap a cause";
                ErrorUtilities.showErrorDialog(
                        errorText,
                        cause,
                        totalDocsAffected == 1 ? "Save Document" : "Save Documents",
                        stacktraceDetails,
                        Dialogs.DialogIcon.WARNING,
                        false
                );
            }

            // Four progress steps: metadata, document write, history preload and history save; a
            // null destination skips the first two. The database exception is swallowed after a
            // cancel or when any document has lost its database.
            private void saveBatchItems(List<AnnotatedPluginDocument> list, @Nullable WritableDatabaseService destination, CompositeProgressListener parentProgress) throws InternalBatchSaveException {
                CompositeProgressListener listener = new CompositeProgressListener(parentProgress, 4);

                try {
                    if (destination != null) {
                        listener.beginSubtask("Saving metadata");
                        NoteTypeStorage.getNoteTypeStorage().documentsBatchSavedOrCopiedTo(list, destination, listener);
                        if(listener.isCanceled()) {
                            return;
                        }

                        listener.beginSubtask("Saving documents");
                        // The second argument is true when the plugin revision is not being
                        // updated.
                        boolean notCanceled = destination.saveDocumentsAnywhereWithinDatabase(list, !parameters.updatePluginRevision, listener);
                        if (!notCanceled) {
                            return;
                        }
                    }
                    listener.beginSubtask("Post-processing (loading history)");
                    preloadDocumentHistories(list, listener);

                    for (AnnotatedPluginDocument ad : list) {
                        AnnotatedDocumentImplementation apd = (AnnotatedDocumentImplementation)ad;
                        // documentXML is rebuilt after the write so later unsupported-document
                        // saves and version checks see the saved state.
                        apd.documentXML = ad.toXMLExcludingInternalPluginDocument();
                        recordSaveHistory(apd);
                    }
                    listener.beginSubtask("Post-processing (saving history)");
                    DocumentHistory.bulkSaveHistoryForDocuments(list, listener);
                } catch (DatabaseServiceException e) {
                    boolean allInDatabase = list.stream().allMatch(document -> document.getDatabase() != null);
                    //ignore the cancelled case and documents removed from their database
                    if (!listener.isCanceled() && allInDatabase) {
                        if (TestGeneious.isRunningTest()) {
                            Logs.warning("Failed to batch save " + (list.size() == 1 ? "\"" + list.get(0).getName() + "\"" : (list.size() + " documents")) + " to (possibly sub-folders of) " + destination.getFolderName(), new Object[]{e});
                            e.printStackTrace();
                        }
                        throw new InternalBatchSaveException(e, destination, list);
                    }
                }
                listener.setComplete();
            }

            private void recordSaveHistory(AnnotatedDocumentImplementation apd) {
                if (parameters.addSaveHistoryEntry && Utils.isDocumentHistoryEnabled() && apd.isInLocalDatabase()) {
                    try {
                        DocumentHistoryEntryImplementation delta = new DocumentHistoryEntryImplementation("Saved");
                        delta.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                        DocumentHistory h = apd.getDocumentHistory();
                        h.addHistoryEntry(delta);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if(!GeneiousRuntime.isLenient()) {
                            Dialogs.showMessageDialog("Failed to load history for adding auto-generated entry for document save");
                        }
                    }
                }
            }
        });
        return saved;
    }

    /**
     * Only effective when assertions are enabled.
     */
    private static void assertImplementation(AnnotatedPluginDocument apd) {
        assert apd instanceof AnnotatedDocumentImplementation : "This AnnotatedPluginDocument is not backed by the correct implementation! Got "+apd.getClass().getName();
    }

    /**
     * A read-only document shows the warning and is refused; a newer-format document goes ahead
     * only when FutureVersionWarning.confirmEdit agrees.
     */
    private boolean canWriteDocument(boolean skipFutureVersionCheck, boolean skipReadOnlyCheck) {
        if(!skipReadOnlyCheck && isReadOnly()) {
            showReadOnlyWarning();
            return false;
        }

        if(!skipFutureVersionCheck && isFormatExtendedInFutureVersion()) {
            return FutureVersionWarning.confirmEdit("continue saving changes");
        }
        return true;
    }

    /**
     * Throws unless tests are running, so the warning cannot be turned off in normal use.
     */
    @SuppressWarnings("SameParameterValue")
    static void setSaveWarningSuppressed(boolean suppressed) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException( "This method should only be called during tests");
        }
        FutureVersionWarning.suppressed = suppressed;
    }

    /**
     * Skipped under tests. The time is checked and set in milliseconds, so a second failure within
     * 1000 ms of the last dialog shows nothing.
     */
    private void showReadOnlyWarning() {
        if(TestGeneious.isRunningTest()) {
            return;
        }
        String databasePath = getDatabase() != null ? getDatabase().getFullPath() : "Unknown";
        String message = "<strong>Can't save '"+getName()+"'</strong>.\n\n"+
               "'"+databasePath+"' is a read only folder.  To edit a document, you must first copy it to a writable " +
               "folder such as one in your local database.";

        if(SystemUtilities.milliTime() > lastReadOnlyWarningTime+1000) {
            lastReadOnlyWarningTime = SystemUtilities.milliTime();
            Dialogs.showMessageDialog(message, "Can\u2019t Save Document");
            lastReadOnlyWarningTime = SystemUtilities.milliTime();
        }
    }

    /**
     * Appends "a", so "1.3-11" becomes "1.3-11a", and every stored document whose version
     * attribute no longer matches is upgraded on its next load.
     */
    public static void bumpCacheSuffix() {
        cacheSuffix = cacheSuffix+"a";
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    public int getInternalPluginDocumentRevisionNumber() {
        return pluginDocumentRevisionNumber;
    }

    public void setSourceService(DatabaseService remoteService) {
        SummaryDocumentUtilities.setSourceService(this, remoteService);
    }

    /**
     * "1.3-" followed by the current suffix, written as the "version" attribute by buildXml.
     */
    public static String getVersionString() {
        return "1.3-"+cacheSuffix;
    }

    /**
     * Builds the annotation XML for the running major version without the inner plugin document.
     */
    public final Element toXmlIncludingDisplayable(boolean displayables) {
        return buildXml(Geneious.getMajorVersion(), displayables, null);
    }

    /**
     * Despite the name, writes the current value: a null value removes the entry and a non-null
     * one replaces an entry already there.
     */
    private void removeHiddenFieldFromXml(Element root, String key) {
        updateHiddenFieldInXml(root, key, getHiddenFieldValue(key));
    }

    /**
     * Does nothing without a hiddenFields element and never adds an entry that is not already
     * present; it only removes or replaces.
     */
    public static void updateHiddenFieldInXml(Element root, String hiddenFieldName, Object hiddenFieldValue) {
        Element hiddenFieldsElement = root.getChild(hiddenFieldsKey);
        if (hiddenFieldsElement != null) {
            if (hiddenFieldValue == null) {
                hiddenFieldsElement.removeChild(hiddenFieldName);
            } else if (hiddenFieldsElement.getChild(hiddenFieldName) != null) {
                hiddenFieldsElement.removeChild(hiddenFieldName);
                hiddenFieldsElement.addContent(DocumentSerializer.objectToXML(Geneious.getMajorVersion(),
                        hiddenFieldName, null, hiddenFieldValue, false));
            }
        }
    }

    /**
     * Null strings read as Version6_0, the base version; unknown types throw.
     */
    private String getVersionSupportString(XMLSerializable.VersionSupportType versionType) {
        String versionString;
        if (versionType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            versionString = oldestVersionSerializableTo;
        } else if (versionType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            versionString = formatLastExtended;
        } else if (versionType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            versionString = formatLastChanged;
        } else {
            throw new IllegalArgumentException("Invalid versionSupportType=" + versionType);
        }

        //return the oldest version if nothing else is set.
        if (versionString == null) {
            versionString = Geneious.MajorVersion.Version6_0.toString();
        }
        return versionString;
    }

    /**
     * Unknown types throw instead of being ignored.
     */
    private void setVersionSupportString(XMLSerializable.VersionSupportType versionType, String versionString) {
        if (versionType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            oldestVersionSerializableTo = versionString;
        } else if (versionType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            formatLastExtended = versionString;
        } else if (versionType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            formatLastChanged = versionString;
        } else {
            throw new IllegalArgumentException("Invalid versionSupportType=" + versionType);
        }
    }

    /**
     * Attribute names used by buildXml and loadFromXml for each version type.
     */
    private static String getVersionAttributeName(XMLSerializable.VersionSupportType versionSupportType) {
        if (versionSupportType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            return "PluginDocument_OldestVersionSerializableTo";
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastExtended) {
            return "PluginDocument_FormatLastExtended";
        } else if (versionSupportType == XMLSerializable.VersionSupportType.FormatLastChanged) {
            return "PluginDocument_FormatLastChanged";
        }
        throw new IllegalArgumentException("Invalid versionSupportType=" + versionSupportType);
    }

    /**
     * Takes the highest of the base version, the version needed by the stored data (for types
     * other than OldestVersionSerializableTo) and the stored string. For
     * OldestVersionSerializableTo the stored value is first passed through
     * OldVersionDocumentConverter; if that gives null, the running major version is returned.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        // examine all data with version numbers and take the max value

        Geneious.MajorVersion maxVersionRequired;
        synchronized (lock) {
            if(versionType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
                maxVersionRequired = Geneious.MajorVersion.Version6_0; //set the base version for the oldest version serializable to here
            } else {
                maxVersionRequired = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{
                        Geneious.MajorVersion.Version6_0, //Base version is the oldest we have
                        DocumentSerializer.maxVersionRequired(versionType, hiddenFieldValues, fieldValues, notes, getDisplayableUserFields())
                });
            }
        }
        Geneious.MajorVersion storedVersionSupport = Geneious.MajorVersion.forVersion(getVersionSupportString(versionType));

        if(versionType == XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
            storedVersionSupport = OldVersionDocumentConverter.resolveVersionForClass(storedVersionSupport, getDocumentClass());
        }

        if (storedVersionSupport != null) {
            maxVersionRequired = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{maxVersionRequired, storedVersionSupport});
        } else {
            maxVersionRequired = Geneious.getMajorVersion();
        }
        return maxVersionRequired;
    }

    /**
     * Any serialization failure becomes a RuntimeException.
     */
    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        try {
            return toXmlForVersion(version, progressListener, false);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unsupported documents reuse a clone of their loaded XML with the reference entries updated,
     * since their fields cannot be rebuilt. Other documents get a new "document" element with
     * class, version, revision and minimum-version attributes, then hidden fields, fields, notes,
     * optional displayable fields and the three version attributes.
     */
    private Element buildXml(Geneious.MajorVersion majorVersion, boolean displayables, String newClassName) {
        if (isUnsupportedDocument()) {
            Element newRoot = (Element) documentXML.clone();
            if (newClassName != null) {
                setClassAttribute(newRoot, newClassName);
            }
            synchronized(lock) {
                removeHiddenFieldFromXml(newRoot, referencedDocumentsKey);
                removeHiddenFieldFromXml(newRoot, strongReferencedDocumentsKey);
                removeHiddenFieldFromXml(newRoot, weakReferencedDocumentsKey);
                removeHiddenFieldFromXml(newRoot, descendantOperationRecordsKey);
                removeHiddenFieldFromXml(newRoot, parentOperationRecordKey);
            }
            reindexReferences(false);
            return newRoot;
        }
        reindexReferences(false);
        String classNameToUse = newClassName == null ? documentClass.getName() : newClassName;

        Element result = new Element("document");
        if (documentClass != null) {
            setClassAttribute(result, classNameToUse);
            result.setAttribute("version", getVersionString());
            result.setAttribute("revisionNumber", ""+ getRevisionNumber());
            if (getInternalPluginDocumentRevisionNumber() > 0) {
                result.setAttribute("pluginDocumentRevisionNumber", ""+getInternalPluginDocumentRevisionNumber());
            }
            result.setAttribute(geneiousVersionKey, GeneiousRuntime.getVersion());
            Geneious.MajorVersion modifiedVersion = getVersionSupport(XMLSerializable.VersionSupportType.FormatLastChanged);
            // The minimum is never above the target version, so XML written for an older version
            // does not demand a newer one.
            modifiedVersion = Geneious.MajorVersion.min(new Geneious.MajorVersion[]{modifiedVersion, majorVersion});
            result.setAttribute(geneiousVersionMinimumKey, modifiedVersion.toString());
        } else {
            assert false : "old-style document not supported";
            setClassAttribute(result, this.getClass().getName());
        }

        synchronized(lock) {
            Element hiddenFields = DocumentSerializer.mapToXML(majorVersion, hiddenFieldsKey, hiddenFieldDefinitions, hiddenFieldValues, false);
            if (hiddenFields != null) {
                result.addContent(hiddenFields);
            }
            Element fields = DocumentSerializer.mapToXML(majorVersion, "fields", null, fieldValues, false);
            if (fields != null) {
                result.addContent(fields);
            }
            Element notes = XMLSerializerImplementation.listToXML(majorVersion, notesKey, "note", this.notes);
            if(notes != null) {
                result.addContent(notes);
            }
            if (displayables) {
                List<Field> displayableUserFields = getDisplayableUserFields();
                if (!displayableUserFields.isEmpty()) {
                    Element displayablesElem = DocumentSerializer.fieldsToXML(majorVersion, "displayableFields", displayableUserFields);
                    if (displayablesElem != null) {
                        result.addContent(displayablesElem);
                    }
                }
            }

            for (XMLSerializable.VersionSupportType versionType : XMLSerializable.VersionSupportType.values()) {
                String versionString = getVersionSupportString(versionType);
                result.setAttribute(getVersionAttributeName(versionType), versionString);
            }
        }
        return result;
    }

    /**
     * The "class" attribute names the PluginDocument class that loadFromXml resolves.
     */
    private void setClassAttribute(Element root, String classNameToUse) {
        root.setAttribute("class", classNameToUse);
    }

    /**
     * Standard fields and fields with no current value are left out.
     */
    List<Field> getDisplayableUserFields() {
        List<Field> displayableUserFields = new ArrayList<Field>();
        if (displayableFieldList != null) {
            for (Field field : displayableFieldList) {
                if (field.isStandardField()) {
                    // skip standard fields
                } else if(getFieldValue(field.getCode()) == null) {
                    // skip fields with no values
                } else {
                    displayableUserFields.add(field);
                }
            }
        }
        return displayableUserFields;
    }

    /**
     * Documents never loaded from XML report the running version; XML without the attribute, or
     * with an empty one, reports "3.5.2".
     */
    public String getSavedGeneiousVersion() {
        if(documentXML == null) {
            //We assume that any document that was set directly from the plugin
            //was created by the current version of Geneious
            return GeneiousRuntime.getVersion();
        }
        String version = documentXML.getAttributeValue(geneiousVersionKey);
        if(version == null || version.length() <= 0) {
            //documents saved without a version attribute are treated as version 3.5.2
            return "3.5.2";
        }
        return version;
    }

    /**
     * @param element The element for the document
     * @param elementProvider - if the document was loaded from the database, provides the plugin document element later
     * @param overrideURN if non-null, the URN to use instead of the URN serialized into {@code element}
     * @throws XMLSerializationException  if the document could not be created from the xml format because of a serialization problem.
     */
    private void loadFromXml(Element element, ElementProvider elementProvider, URN overrideURN) throws XMLSerializationException {
        // Replaces all annotation state from a document element. It decides the class
        // (DocumentFromFutureVersion, the resolved class or DummyDocument), reads revisions,
        // notes, version strings, hidden and stored fields and displayable fields, checks
        // references and applies any override URN. A changed "version" attribute leads to an
        // upgrade and a save, now or once a database is assigned.
        boolean versionChanged;
        synchronized(lock) {
            this.elementProvider = elementProvider;
            boolean createdByFutureVersion = false;
            // check OldestVersionSerializableTo first
            String oldestVersionSerializableToString = element.getAttributeValue(geneiousVersionMinimumKey);
            // An empty attribute is ignored; one that cannot be parsed, or is above the running
            // major version, marks the document as from a future version.
            if (oldestVersionSerializableToString != null) {
                if (oldestVersionSerializableToString.length() > 0) {
                    Geneious.MajorVersion oldestVersionSerializableTo = Geneious.MajorVersion.forVersion(oldestVersionSerializableToString);
                    if (oldestVersionSerializableTo == null || (oldestVersionSerializableTo.compareTo(Geneious.getMajorVersion()) > 0)) {
                        createdByFutureVersion = true;
                    }
                }
            }

            documentXML = element;

            String documentClassName = element.getAttributeValue("class");
            if (documentClassName == null) {
                throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
            }
            // A class name that cannot be resolved falls back to the DummyDocument class name.
            this.documentClassName = DocumentSerializer.resolveClassName(documentClassName);
            if (this.documentClassName == null) {
                this.documentClassName = DummyDocument.class.getName();
            }

            if (createdByFutureVersion) {
                documentClass = DocumentFromFutureVersion.class;
            } else {
                try {
                    documentClass = DocumentSerializer.getPluginDocumentClass(this.documentClassName);
                } catch (ClassNotFoundException e) {
                    // On the command line the first miss for each class is a warning; later misses
                    // are logged at fine level.
                    if(missingClassNames.add(this.documentClassName) && Geneious.isCommandLine()) {
                        Logs.warning("Can't find class "+this.documentClassName);
                    } else {
                        Logs.fine("Can't find class "+this.documentClassName);
                    }
                    documentClass = DummyDocument.class;
                }
            }

            String versionString = element.getAttributeValue("version");
            // Changed when the attribute is missing, or differs and the document is supported.
            // Example: stored "1.3-11" against current "1.3-11a" triggers an upgrade; unsupported
            // documents never do.
            versionChanged = versionString == null || !(versionString.equals(getVersionString()) || isUnsupportedDocument());

            String revisionNumberString = element.getAttributeValue("revisionNumber");
            // A value that cannot be parsed leaves the previous revision number in place.
            if(revisionNumberString != null) {
                try {
                    revisionNumber = Integer.parseInt(revisionNumberString);
                }catch(NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            String pluginDocumentRevisionNumberString = element.getAttributeValue("pluginDocumentRevisionNumber");
            if (pluginDocumentRevisionNumberString != null) {
                try {
                    pluginDocumentRevisionNumber = Integer.parseInt(pluginDocumentRevisionNumberString);
                }catch(NumberFormatException ex) {
                    ex.printStackTrace();
                }
            } else {
                pluginDocumentRevisionNumber = 0;
            }

            // Empty lists become the shared empty list; a parse failure is shown and leaves the
            // notes empty.
            notes = Collections.emptyList();
            Element notesElement = element.getChild(notesKey);
            try {
                notes = XMLSerializerImplementation.listFromXML(notesElement, Note.class);
                if(notes.isEmpty()) {
                   notes = Collections.emptyList();
                }
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                ErrorUtilities.showError("failed to load notes", e);
            }

            // Missing attributes store null, which getVersionSupportString later reads as the base
            // version.
            for (XMLSerializable.VersionSupportType versionSupportType : XMLSerializable.VersionSupportType.values()) {
                String versionAttributeName = getVersionAttributeName(versionSupportType);
                setVersionSupportString(versionSupportType, element.getAttributeValue(versionAttributeName));
            }

            //if we are importing the document and the format has been last extended in a future version
            if (overrideURN != null && isFormatExtendedInFutureVersion()) {
                // An imported document whose format was extended in a newer version gets
                // FormatLastExtended lowered to the running version.
                setVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended,  Geneious.getMajorVersion().toString());
            }

            // Values from earlier state are discarded before the element is read.
            hiddenFieldValues.clear();
            Element hiddenFieldsElement = element.getChild(hiddenFieldsKey);
            if(hiddenFieldsElement != null) {
                DocumentSerializer.readFieldValues(hiddenFieldsElement, hiddenFieldDefinitions, hiddenFieldValues);

                // notes may have been stored as an "annotations" hidden field
                Object legacyAnnotations = hiddenFieldValues.get(annotationsKey);
                // Notes found here replace the ones read from the notes element.
                if(legacyAnnotations != null) {
                    notes = (List<Note>)legacyAnnotations;
                    if(notes.isEmpty()) {
                        notes = Collections.emptyList();
                    }
                    hiddenFieldValues.remove(annotationsKey);
                }
            }
            fieldValues.clear();
            Element fieldsElement = element.getChild("fields");
            if (fieldsElement != null) {
                DocumentSerializer.readFieldValues(fieldsElement, null, fieldValues);
                if (documentClass != null) { // if we are real document, not a situation where we are using this for introspection purposes
                    // Name and created are served from hidden fields, so copies among the ordinary
                    // fields are dropped.
                    fieldValues.remove("name");
                    fieldValues.remove("created");
                }
            }
            displayableFieldList.clear();
            Element displayablesElem = element.getChild("displayableFields");
            if(displayablesElem != null) {
                displayableFieldList = DocumentSerializer.fieldsFromXML(displayablesElem);
                if(documentClass != null) { // if we are real document, not a situation where we are using this for introspection purposes
                    List<Field> standardFields = new ArrayList<Field>();
                    for (Field field : displayableFieldList) {
                        String code = field.getCode();
                        if (code.equals("name") || code.equals("created")) {
                            standardFields.add(field);
                        }
                    }
                    displayableFieldList.removeAll(standardFields);
                }
            }

            // Summaries update the displayable fields for their inner class instead of
            // GeneratedSummaryDocument.
            if (documentClass.equals(GeneratedSummaryDocument.class)) {
                displayableFieldList = new ArrayList<Field>(DisplayableFieldsManager.updateFields(getSummaryDocumentClass(), displayableFieldList));
            } else {
                displayableFieldList = new ArrayList<Field>(DisplayableFieldsManager.updateFields(documentClass, displayableFieldList));
            }

            // Displayable entries are added before clearUnsupportedFields, which walks
            // getDisplayableFields.
            syncFieldsToDisplayable();
            clearUnsupportedFields();
            
            // Field values read here are copied into an unsaved AbstractPluginDocument, such as a
            // freshly generated summary.
            if (unsavedDocument instanceof AbstractPluginDocument) {
                AbstractPluginDocument apd = (AbstractPluginDocument)unsavedDocument;
                for (String fieldCode : fieldValues.keySet()) {
                    apd.setFieldValue(fieldCode, fieldValues.get(fieldCode));
                }
            }

            if (getURN() == null) {
                throwForDocumentClass("after loading document, cached URN is null");
            }

            // The first check is lenient for old documents; validateReferenceIndices then fills in
            // strong indices for references that have no index lists.
            reindexReferences(true);
            validateReferenceIndices();

            if (versionChanged) {
                upgradeDocumentVersion();
            }
            if(overrideURN != null) {
                URN newUrn = overrideURN;
                // A summary keeps its ".summary" suffix; one is appended, and appended again while
                // a document with that URN exists, so "X" becomes "X.summary" or then
                // "X.summary.summary".
                if (getUrnString().endsWith(".summary") && !newUrn.toString().endsWith(".summary")) {
                    newUrn = summaryUrnFor(newUrn);
                    while (DocumentUtilities.getDocumentByURN(newUrn) != null) {
                        newUrn = summaryUrnFor(newUrn);
                    }
                }

                setDocumentUrn(newUrn);
                // The element is cloned before its cache URN entry is rewritten, so the caller's
                // element keeps its original URN.
                documentXML = (Element)documentXML.clone();
                AnnotatedDocumentImplementation.updateCacheUrn(documentXML, newUrn);
            } else {
                DocumentReferences.register(this);
            }
            // Any history belongs to the previous state and is rebuilt lazily.
            documentHistory = null;
        }

        // Done outside `lock`. Without a database the save waits for setDatabase; with one it
        // happens now.
        if (versionChanged) {
            if(database == null) {
                pendingHistoryLoad = true;
            } else {
                saveSelfWithDefaults();
            }
        }
        // The final check runs again after any upgrade and URN change.
        documentValidated = true;
        reindexReferences(true);
    }

    /**
     * Clears never-editable fields whose version of introduction is later than the version that
     * last saved the document. Example: a field introduced in a version above a saved "3.5.2" is
     * cleared.
     */
    private void clearUnsupportedFields() {
        String savedGeneiousVersion = getSavedGeneiousVersion();
        for (DocumentField field : getDisplayableFields()) {
            if(Boolean.TRUE.equals(DocumentFieldAccessor.getIsNeverEditableFieldValue(field))) {
                final String versionIntroduced = field.getVersionIntroduced();
                if(VersionStringComparator.compare(savedGeneiousVersion, versionIntroduced) < 0) {
                    Logs.info("In Document "+getName()+", clearing "+field.getName()+" because this document was last modified in version "+ savedGeneiousVersion);
                    putFieldValue(field.getCode(), null);
                }
            }
        }
    }

    /**
     * Never-editable fields, both those currently shown and those registered for the class, lose
     * their stored values before values are copied from the document again.
     */
    private void clearNeverEditableFields() {
        for (DocumentField field : getDisplayableFields()) {
            if(Boolean.TRUE.equals(DocumentFieldAccessor.getIsNeverEditableFieldValue(field))) {
               putFieldValue(field.getCode(), null);
            }
        }
        for (Field field : DisplayableFieldsManager.getFields(getDocumentClass())) {
            if(Boolean.TRUE.equals(field.isValueNeverEditable())) {
                putFieldValue(field.getCode(), null);
            }
        }
    }

    /**
     * Compares the stored FormatLastExtended string with the running major version; a missing
     * string reads as the base version and so is not newer.
     */
    public boolean isFormatExtendedInFutureVersion() {
        String versionString = getVersionSupportString(XMLSerializable.VersionSupportType.FormatLastExtended);
        return VersionStringComparator.compare(versionString, Geneious.getMajorVersion().toString()) > 0;
    }

    /**
     * Old XML with references but no index lists has every reference treated as strong: three
     * references get strong indices 0, 1 and 2. The assertion expects the strong and weak index
     * counts to add up to the number of references.
     */
    private void validateReferenceIndices() {
        List<Integer> strong = (List<Integer>)getHiddenFieldValue(strongReferencedDocumentsKey);
        List<Integer> weak = (List<Integer>)getHiddenFieldValue(weakReferencedDocumentsKey);
        List<String> referenced = (List<String>)getHiddenFieldValue(referencedDocumentsKey);

        if(referenced == null || referenced.isEmpty()) {
            return;
        } else if (strong == null && weak == null) {
            //no strong/weak indices stored, so treat all references as strong
            strong = new ArrayList<Integer>();
            for (int i = 0; i < referenced.size(); i++) {
                strong.add(i);
            }
            putHiddenFieldValue(strongReferencedDocumentsKey, strong);
        }
        int count = strong != null ? strong.size() : 0;
        count += weak != null ? weak.size() : 0;
        assert count == referenced.size();
    }

    /**
     * Re-initializes from a deserialized copy as if newly created, which recomputes fields, class
     * and version strings, then drops the unsaved document and regenerated XML so the stored XML
     * stays the source.
     */
    public void upgradeDocumentVersion() {
        PluginDocument doc = getOrDeserializeDocument();
        if (doc != null) {
            initFromDocument(doc, true, false);
        } else {
            Logs.warning("failed to load OriginalDocument for "+getUrnString()+" when updating version");
        }
        unsavedDocument = null;
        pendingXml = null;
    }

    /**
     * A failure is reported to the user and gives null.
     */
    private Element getXmlOrNull() {
        try {
            return getPluginDocumentElement(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            reportLoadFailure(e);
            return null;
        }
    }

    /**
     * Failures during database shutdown or after the database was deleted are only logged; others
     * show a dialog with the document's location when known.
     */
    private void reportLoadFailure(DocumentLoadException e) {
        if (database != null && database.hasShutdownOrStartedShuttingDown()) {
            Logs.fine("Ignoring failure to load document " + getName() + " because database is shutting down");
        } else if(database instanceof WritableDatabaseService && ((WritableDatabaseService)database).isDeleted()) {
            Logs.warning("Ignoring failure to load document " + getName() + " because database has been deleted.");
        } else {
            e.printStackTrace();
            ErrorUtilities.showErrorDialog("Failed to load document contents of "+getName(), e, null, getLocationDescription(), Dialogs.DialogIcon.INFORMATION, false);
        }
    }

    /**
     * A description is given only when both location values are strings.
     */
    private String getLocationDescription() {
        Object docLocation = getTemporaryFieldValue(LOCAL_DATABASE_LOCATION_KEY);
        Object docFile = getTemporaryFieldValue(FILE_DATABASE_LOCATION_KEY);

        String locationDescription = null;
        if (docFile instanceof String && docLocation instanceof String) {
            locationDescription = "Document Location: "+docLocation+" and "+docFile;
        }
        return locationDescription;
    }

    /**
     * @return the XML this document was loaded from, or otherwise its XML excluding the internal plugin document
     */
    public Element getDocumentXmlOrExport() {
        // Falls back to building the XML, without the inner plugin document, for documents created
        // in memory.
        if(documentXML != null) {
            return documentXML;
        }

        return toXMLExcludingInternalPluginDocument();
    }

    /**
     * Load failures become an IOException whose cause is the DocumentLoadException.
     */
    @Override
    public Element getPluginDocumentXml(ProgressListener progressListener) throws IOException {
        try {
            return getPluginDocumentElement(progressListener);
        } catch (DocumentLoadException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * Sources in order: the stored serialization failure, the save override, pending XML, a
     * serialization of the in-memory document, the weakly cached element, and finally the
     * provider. Example of the memory check: 25,000,000 bytes gives ceil(23.84) = 24 MB, which is
     * logged as above 10 and must be free above the low-memory threshold.
     */
    private Element getPluginDocumentElement(ProgressListener progressListener) throws DocumentLoadException {
        if (loadException != null) {
            throw new DocumentLoadException(loadException);
        }
        if(pluginDocumentXmlOverride != null) {
            return pluginDocumentXmlOverride;
        }
        if (pendingXml != null) {
            return pendingXml;
        }
        if(loadedDocument != null) {
            try {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), loadedDocument, ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }

        Element result = getElementReference();
        if (result != null) {
            return result;
        }

        if (elementProvider == null) {
            throw new RuntimeException("Element provider should not be null!");
        }

        if (checkMemoryBeforeLoad) {
            long moreMemoryRequiredMB = (long)Math.ceil(getDocumentSizeBytes() / 1048576.0);
            if (moreMemoryRequiredMB > 10) {
                Logs.info("We require at least "+moreMemoryRequiredMB + " MB to load document "+getName()+" into memory.");
            }
            if (SystemUtilities.isAvailableMemoryLessThan(moreMemoryRequiredMB + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
                throw new DocumentLoadException("Insufficient free memory to load document. " +
                        "Required memory = " + moreMemoryRequiredMB + " MB. " +
                        "Used memory = " + SystemUtilities.getUsedMemory(true) / 1024 / 1024 + " MB. " +
                        "Available memory (excluding reserved memory) = " + ((SystemUtilities.getAvailableMemory()/1024/1024) - UtilitiesAccessor.getAvailableMemoryTooLowThreshold()) + " MB. " +
                        "Maximum memory= "+Runtime.getRuntime().maxMemory()/1024/1024+" MB.  "+
                        ErrorUtilities.LOW_MEMORY_HELP);
            }
        }

        long startTime = SystemUtilities.milliTime();
        try {
            result = elementProvider.getElement(progressListener);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // The fetched element is dropped and the load fails when memory ran low while fetching.
        if (SystemUtilities.isAvailableMemoryTooLow()) {
            result = null;
            throw new DocumentLoadException("out of memory");
        }
        if (testFailureEnabled && Math.random() < testFailureRate) {
            throw new DocumentLoadException("test failure");
        }
        if (testFailureDocumentName != null && getName().equals(testFailureDocumentName) && TestGeneious.isRunningTest()) {
            throw new DocumentLoadException("test failure (failed by name))");
        }

        long total = SystemUtilities.milliTime() - startTime;
        if (total > 1000) {
            Logs.info("Took "+total+" milliseconds to load original document");
        }
        // Later loads reuse this element until it is collected.
        setElementReference(new WeakReference<Element>(result));
        return result;
    }

    /**
     * Prefers the in-memory size hidden field and falls back to the stored size field, which is 0
     * when missing.
     */
    public long getDocumentSizeBytes() {
        Object fieldValue = getHiddenFieldValue(DocumentFieldUtilities.IN_MEMORY_SIZE_FIELD.getCode());
        if (fieldValue instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)fieldValue).longValue();
        } else {
            return getSize();
        }
    }

    /**
     * Override name first, then the stored name; null when neither exists.
     */
    public String getName() {
        final Object overValue = getHiddenFieldValue(overridePrefix + DocumentField.NAME_FIELD.getCode());
        if(overValue != null) {
            return overValue.toString();
        }
        final Object hiddenValue = getHiddenFieldValue(DocumentField.NAME_FIELD.getCode());
        if(hiddenValue != null) {
            return hiddenValue.toString();
        }
        return null;
    }

    /**
     * Goes through the general lookup, so an override description wins.
     */
    public String getDescription() {
        return (String)getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    /**
     * True while adjustBatchDepth has been raised more times than lowered.
     */
    public boolean hasActiveBatch() {
        return batchDepth > 0;
    }

    /**
     * Each change calls saveSelf with empty options, which only notifies listeners.
     */
    public void adjustBatchDepth(boolean increment) {
        batchDepth += increment ? 1 : -1;
        saveSelf(new SaveOptions());
    }

    /**
     * Only fields with a non-null value, ignoring note values, are returned; the list is built
     * under `lock`.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> df;
        synchronized(lock) {
            df = new ArrayList<DocumentField>(displayableFieldList.size());
            for (Field field : displayableFieldList) {
                DocumentField docField = field.asDocumentField();
                Object value = getFieldValueInternal(docField.getCode(), false);
                if(value != null) {
                    df.add(docField);
                }
            }
        }
        return df;
    }

    /**
     * A copy made under `lock`, so callers can iterate it without holding the monitor.
     */
    private List<Field> copyDisplayableFields() {
        List<Field> df;
        synchronized(lock) {
            df = new ArrayList<Field>(displayableFieldList);
        }
        return df;
    }

    /**
     * Orders documents by their full pretty-printed XML.
     */
    @Override
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public Object getFieldValue(String code) {
        return getFieldValueByCode(code);
    }

    /**
     * Looks up by the field's code only.
     */
    @Override
    public Object getFieldValue(DocumentField documentField) {
        return getFieldValueByCode(documentField.getCode());
    }

    /**
     * Editing replaces the shared empty list first, so edits go into a list this document owns.
     */
    @Override
    public AnnotatedPluginDocument.DocumentNotes getDocumentNotes(boolean isForEditing) {
        if (isForEditing && notes == Collections.<Note>emptyList()) {
            notes = new ArrayList<Note>();
        }
        return new DocumentNotesImpl(notes, isForEditing, this);
    }

    /**
     * Documents in writable databases that have no history yet are grouped by root and their
     * history XML is fetched in one request per root; other documents load their history one by
     * one. A missing provider passes a null element to the history constructor.
     */
    public static void preloadDocumentHistories(List<AnnotatedPluginDocument> group, ProgressListener listener) throws DatabaseServiceException {
        Map<WritableDatabaseService, List<AnnotatedPluginDocument>> destinations = new LinkedHashMap<WritableDatabaseService, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument doc : group) {
            DatabaseService origin = doc.getDatabase();
            if(origin instanceof WritableDatabaseService && AnnotatedDocumentImplementation.class.isAssignableFrom(doc.getClass())) {
                AnnotatedDocumentImplementation impl = (AnnotatedDocumentImplementation)doc;
                if(impl.documentHistory == null) {
                    WritableDatabaseService destination = ((WritableDatabaseService)origin).getDatabaseRoot();
                    destinations.computeIfAbsent(destination, k -> new ArrayList<>()).add(doc);
                }
            } else {
                //loads the history only if it is not already cached
                try {
                    doc.getDocumentHistory();
                } catch (IOException e) {
                    throw new DatabaseServiceException(e, "Could not load history for document: "+doc, true);
                }
            }
        }
        CompositeProgressListener composite = new CompositeProgressListener(listener, destinations.size());
        for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : destinations.entrySet()) {
            composite.beginSubtask();
            Map additionalXmlByDocument = entry.getKey().getAdditionalPerDocumentXml(entry.getValue(), List.of("DocumentHistory"), false, listener);
            for (Map.Entry perDocumentEntry : (Set<Map.Entry>) additionalXmlByDocument.entrySet()) {
                final AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) perDocumentEntry.getKey();
                Map xmlElementMap = (Map) perDocumentEntry.getValue();
                ElementProvider elementProvider = (ElementProvider) xmlElementMap.get("DocumentHistory");
                try {
                    final Element element = elementProvider == null ? null : elementProvider.getElement(CompositeProgressListener.EMPTY);
                    document.getOrCreateHistory(new ThrowingSupplier<DocumentHistoryImplementation, IOException>() {
                        @Override
                        public DocumentHistoryImplementation get() throws IOException {
                            return new DocumentHistoryImplementation(document, element);
                        }
                    });
                } catch (IOException e) {
                    throw new DatabaseServiceException(e, "Could not load history for document: "+document.getName(), true);
                }
            }
        }
    }
    
    /**
     * Creates the history from this document when none exists yet.
     */
    @Override
    public DocumentHistory getDocumentHistory() throws IOException {
        return getOrCreateHistory(new ThrowingSupplier<DocumentHistoryImplementation, IOException>() {
            @Override
            public DocumentHistoryImplementation get() throws IOException {
                return new DocumentHistoryImplementation(AnnotatedDocumentImplementation.this);
            }
        });
    }

    /**
     * Under the monitor of `this`, only one history is ever created, and callers always get the
     * one stored.
     */
    private DocumentHistory getOrCreateHistory(ThrowingSupplier<DocumentHistoryImplementation, IOException> historyFactory) throws IOException {
        final DocumentHistoryImplementation documentHistory;
        synchronized(this) {
            if(this.documentHistory == null) {
                setHistory(historyFactory);
            }
            documentHistory = this.documentHistory;
        }
        return documentHistory;
    }

    /**
     * Replaces any existing history; a failing factory leaves the old one in place.
     */
    public void setHistory(ThrowingSupplier<DocumentHistoryImplementation, IOException> historyFactory) throws IOException {
        synchronized(this) {
            documentHistory = historyFactory.get();
        }
    }

    /**
     * Wraps the annotation XML with the plugin document XML inside originalElement. The running
     * version uses the element as it is; older versions use the document's own serialization when
     * it supports that version, or else a converted copy whose class and version attributes
     * replace those already written.
     */
    public Element toXmlForVersion(Geneious.MajorVersion version, ProgressListener progressListener, boolean displayables) throws XMLSerializationException {
        Element result;
        result = buildXml(version, displayables, null);

        Element docElem;
        if (version == Geneious.getMajorVersion()) {
            try {
                docElem = getPluginDocumentElement(progressListener);
            } catch (DocumentLoadException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        else {
            PluginDocument doc = getDocumentOrThrow(XMLSerializationException.class);

            // if new doc class implements VersionCompatible so it should be able to serialize itself to the desired version
            if (doc instanceof XMLSerializable.OldVersionCompatible &&
                    (((XMLSerializable.OldVersionCompatible)doc).getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo).compareTo(version) <= 0)) {
                docElem = ((XMLSerializable.OldVersionCompatible)doc).toXML(version, progressListener);
            }
            else {
                // we need to convert the version
                XMLSerializable.OldVersionCompatible extraConversionDoc = OldVersionDocumentConverter.createOldVersionCopy(doc);
                docElem = extraConversionDoc.toXML(version, progressListener);
                
                // update the document class name
                setClassAttribute(result, extraConversionDoc.getClass().getName());

                // update version requirement
                for (XMLSerializable.VersionSupportType versionType : XMLSerializable.VersionSupportType.values()) {
                    String versionString = extraConversionDoc.getVersionSupport(versionType).toString();
                    result.setAttribute(getVersionAttributeName(versionType), versionString);
                }
            }
        }
        
        Element clone = (Element)docElem.clone();
        Element originalDocumentElement = new Element(originalElementKey);
        originalDocumentElement.addContent(clone);
        result.addContent(originalDocumentElement);

        return result;
    }

    /**
     * Serializes for the running major version without progress reporting.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Builds only the annotation XML, without displayable fields.
     */
    public Element toXMLExcludingInternalPluginDocument(Geneious.MajorVersion majorVersion) {
        return buildXml(majorVersion, false, null);
    }

    /**
     * Appends ".summary" to the URN text.
     */
    private static URN summaryUrnFor(URN documentUrn) {
        return parseUrnOrCrash(documentUrn.toString()+".summary");
    }

    /**
     * The XML is built with displayable fields and the GeneratedSummaryDocument class; the new
     * document gets this document's URN with ".summary".
     */
    public AnnotatedDocumentImplementation createSummaryDocument() {
        URN summaryUrn = summaryUrnFor(getURN());
        GeneratedSummaryDocument doc = new GeneratedSummaryDocument(documentClassName);
        Element newXml = buildXml(Geneious.getMajorVersion(), true, GeneratedSummaryDocument.class.getName());
        try {
            return new AnnotatedDocumentImplementation(newXml, doc, summaryUrn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The wrapper element must exist and hold exactly one child, which is returned.
     */
    private static Element getOriginalElement(Element documentElement) throws XMLSerializationException {
        Element originalElement = documentElement.getChild(originalElementKey);
        if(originalElement == null) {
            throw new XMLSerializationException(missingOriginalElementMessage);
        }
        List children = originalElement.getChildren();
        if(children.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        return (Element)children.get(0);
    }

    /**
     * Loads from a full document element that carries the original element.
     */
    @Override
    public void fromXML(Element documentElement) throws XMLSerializationException {
        loadFromXmlWithUrn(documentElement, null);
    }

    /**
     * pendingXml is set before loadFromXml so an upgrade during loading can deserialize it, and
     * set again afterwards because upgradeDocumentVersion clears it.
     */
    public void loadFromXmlWithUrn(Element documentElement, URN overrideURN) throws XMLSerializationException {
        pendingXml = getOriginalElement(documentElement);
        loadFromXml(documentElement, null, overrideURN);
        pendingXml = getOriginalElement(documentElement);
    }

    /**
     * Only writable databases count as the local repository.
     */
    @Override
    public boolean isInLocalRepository() {
        return database instanceof WritableDatabaseService;
    }

    /**
     * @return true if the document is in a WritableDatabaseService
     */
    public boolean isInLocalDatabase() {
        // Same test as isInLocalRepository.
        return isInLocalRepository();
    }

    /**
     * Joining a writable database runs a save that was waiting for an upgrade; losing the database
     * after being in one cleans up active links and drops the additional XML caches.
     */
    public void setDatabase(DatabaseService sourceService) {
        database = sourceService;
        if (sourceService instanceof WritableDatabaseService) {
            wasInDatabase = true;
            if (pendingHistoryLoad) {
                pendingHistoryLoad = false;
                saveSelfWithDefaults();
            }
        }
        if (sourceService == null && wasInDatabase) {
            ActiveLinkManager.cleanUpOnDelete(this);
            clearAdditionalXmlCache();
        }
    }

    /**
     * Forces the next additional XML lookup to go to the database again.
     */
    public void additionalXmlChanged() {
        clearAdditionalXmlCache();
    }

    /**
     * Drops both references so nothing stale is served.
     */
    private void clearAdditionalXmlCache() {
        synchronized(additionalXmlLock) {
            perDocumentAdditionalXmlRef = null;
            perUserAdditionalXmlRef = null;
        }
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    /**
     * True once the document has ever been in a writable database.
     */
    public boolean wasEverInDatabase() {
        return wasInDatabase;
    }

    /**
     * True for a document that was in a writable database and is no longer in one.
     */
    @Override
    public boolean isDeletedFromWritableDatabaseService() {
        return (!isInLocalRepository()) && wasEverInDatabase();
    }

    /**
     * Reads the size field; any value not stored as LongDisplayedAsBytes counts as 0.
     */
    @Override
    public long getSize() {
        Object sizeValue = getFieldValue(DocumentFieldUtilities.SIZE_FIELD);
        if (sizeValue instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)sizeValue).longValue();
        } else {
            return 0;
        }
    }

    /**
     * An active link may take the save; otherwise the full save runs in a delay dialog with the
     * modified date updated.
     */
    @Override
    public void saveDocument() {
        if (PrivateApiDocumentUtilities.saveActiveLinkOnly(this, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, true)) {
            return; // saved as an active link only
        }
        DelayDialog.executeTask(null, "Saving...", new RunnableWithProgress<Object>() {
            @Override
            public Object run(ProgressListener progressListener) {
                return AnnotatedDocumentImplementation.this.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, true, progressListener);
            }
        }, false);
    }

    /**
     * Returns true when an active link took the save; otherwise waits for saveWithDialog.
     */
    @Override
    public boolean saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkSaveBehaviour, boolean updateModifiedDate, ProgressListener progressListener) {
        if (PrivateApiDocumentUtilities.saveActiveLinkOnly(this, linkSaveBehaviour, updateModifiedDate)) {
            return true; // saved as an active link only
        }
        return saveWithDialog(linkSaveBehaviour, updateModifiedDate, false, progressListener);
    }

    /**
     * Runs the save inside DelayDialog.executeTask and returns the result stored in the
     * AtomicBoolean.
     */
    boolean saveWithDialog(final AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkSaveBehaviour, final boolean updateModifiedDate, final boolean skipFutureVersionCheck, final ProgressListener progressListener) {
        final AtomicBoolean result = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable() {
            @Override
            public void run() {
                result.set(saveDocumentInternal(linkSaveBehaviour, updateModifiedDate, skipFutureVersionCheck, progressListener));
            }
        });
        return result.get();
     }

    /**
     * Serializes the in-memory PluginDocument, reloads this document from the result and saves it,
     * updating the "Modified" date to be now unless updateModifiedDate is false.
     */
    private boolean saveDocumentInternal(AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkSaveBehaviour, boolean updateModifiedDate, boolean skipFutureVersionCheck, ProgressListener progressListener) {

        // Flow: write check, modified date, the in-memory document, serialization, a trial
        // deserialization, re-initialization from the result, a filtered save with all revision
        // counters and history, then active link handling.
        Logs.fine("Save document "+getName());

        if(!canWriteDocument(skipFutureVersionCheck, false)) {
            return false;
        }

        if(updateModifiedDate) {
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), skipFutureVersionCheck);
        }

        // The document must already be cached in memory, otherwise an exception explains how
        // callers lose their changes; in lenient mode it is loaded instead.
        PluginDocument document = cacheDocument(null);
        if (document == null && !GeneiousRuntime.isLenient()) {
            throw new IllegalStateException(
                    "saveDocument called when the PluginDocument is not in memory. " +
                    "The code calling this contains one of the following two bugs:\n\n" +
                    
                    "1. It is calling AnnotatedPluginDocument.saveDocument() instead of " +
                    "AnnotatedPluginDocument.save(). " +
                    "AnnotatedPluginDocument.saveDocument() is for saving changes to the internal plugin document as well as " +
                    "the AnnotatedPluginDocument and has a much bigger impact on performance " +
                    "compared to calling AnnotatedPluginDocument.save() which only saves changes made to the AnnotatedPluginDocument.\n\n" +
                    
                    "2. It is calling AnnotatedPluginDocument.getDocument() and making " +
                    "changes to that document, but not keeping that document in memory (by holding a reference " +
                    "to it) until after AnnotatedPluginDocument.saveDocument() which means the changes are being lost. " +
                    "Consider using the following approach to keep it in memory:\n\n" +
                    "   PluginDocument pluginDocument = apd.getDocument();\n" +
                    "   // make some changes to pluginDocument here\n" +
                    "   apd.saveDocument();\n" +
                    "   Logs.fine(\"finished with \"+pluginDocument.getName()); // This lines stops pluginDocument being garbage collected until after apd.saveDocument() has completed"
            );
        }
        if (document == null) {
            document = getDocumentOrNull();
        }
        if (document == null) {
            Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
            return false;
        }

        Element element;
        // Progress weights 1, 1, 2 and 1 for serialization, re-reading, saving and link handling.
        CompositeProgressListener toXmlProgress = new CompositeProgressListener(progressListener, new double[] {1, 1, 2, 1});
        try {
            element = XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), document, toXmlProgress);
            toXmlProgress.beginNextSubtask();
            if(toXmlProgress.isCanceled()) {
                return false;
            }
        } catch (XMLSerializationException e) {
            ErrorUtilities.showError("Failed to save document", e);
            return false;
        }
        if (element == null) {
            throw new IllegalStateException("Document class="+document.getClass()+" returned null from toXML()");
        }

        // The new XML is kept where getPluginDocumentElement will find it during the save: as the
        // override for stored documents, or as pendingXml for in-memory ones.
        if (pendingXml == null) {
            // keep a reference to the new xml until the save has completed
            pluginDocumentXmlOverride = element;
            setElementReference(new WeakReference<Element>(pluginDocumentXmlOverride));
        } else {
            pendingXml = element;
        }

        PluginDocument newDocument = null;
        try {
            // Reading the XML back checks it can be loaded; on failure the override is dropped, an
            // error is shown and nothing is saved.
            newDocument = deserializeDocument(element);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            pluginDocumentXmlOverride = null;
            this.setElementReference(null);
            if (ErrorUtilities.isUserReadableMessage(e.getMessage())) {
                ErrorUtilities.showError("Failed to save document", e);
            } else{
                String elemString;
                try {
                    elemString = StringUtilities.formatElement(element);
                }catch(OutOfMemoryError ex){
                    elemString = "Not enough free memory to show element of size "+ XmlUtilities.getXmlStringSize(element, new XMLOutputter(), ProgressListener.EMPTY, false);
                }
                String details = "class=" + getDocumentClass() + " xml="+elemString;
                ErrorUtilities.showErrorDialog("Your document appears to be invalid; "+PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+", including the information below, and we will do our best to fix the problem", e, null, details,
                        Dialogs.DialogIcon.INFORMATION, false);
            }
            return false;
        }

        if(newDocument != null) {
            try {
                // Re-initializing from the deserialized copy refreshes fields without a new URN or
                // creation entry.
                initFromDocumentWithProgress(newDocument, false, false, toXmlProgress);
                if(toXmlProgress.isCanceled()) {
                    return false;
                }
            } catch (DocumentOperationException.Canceled canceled) {
                return false; // cancelled
            }
        }
        toXmlProgress.beginNextSubtask();

        SaveOptions options = new SaveOptions()
                .withFiltering()
                .withPluginRevisionUpdate()
                .withSaveHistoryEntry()
                .withRevisionNumberUpdate()
                .withProgress(toXmlProgress);
        if(skipFutureVersionCheck) {
            options.withFutureVersionCheckSkipped();
        }

        boolean result = saveSelf(options);

        // Released after the save so later loads go back to the provider.
        pluginDocumentXmlOverride = null;
        setElementReference(null);

        if(result) {
            toXmlProgress.beginNextSubtask();
            return ActiveLinkManager.saveWithLinkBehaviour(this, linkSaveBehaviour, toXmlProgress);
        }

        return result;
    }

    /**
     * Updates the modified date.
     */
    public void save() {
        save(true);
    }

    @Override
    public void save(boolean updateModifiedDate) {
        saveInternal(updateModifiedDate, false);
    }

    
    /**
     * Saves only the annotation layer, with filtering and a revision increment; updating the
     * modified date also adds a history entry.
     */
    void saveInternal(boolean updateModifiedDate, boolean skipFutureVersionCheck) {
        SaveOptions parameters = new SaveOptions().withFiltering().withRevisionNumberUpdate();
        if(updateModifiedDate) {
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), skipFutureVersionCheck);
            parameters.withSaveHistoryEntry();
        }
        if(skipFutureVersionCheck) {
            parameters.withFutureVersionCheckSkipped();
        }
        saveSelf(parameters);
    }

    /**
     * Location keys stored in temporaryFields without their data-directory prefix.
     */
    private static final String LOCAL_DATABASE_LOCATION_KEY = "annotatedDocumentLocation";
    private static final String FILE_DATABASE_LOCATION_KEY = "pluginDocumentLocation";

    /**
     * True only for the two location keys.
     */
    private boolean isTemporaryLocationField(String fieldCode) {
        return LOCAL_DATABASE_LOCATION_KEY.equals(fieldCode) || FILE_DATABASE_LOCATION_KEY.equals(fieldCode);
    }

    /**
     * Location strings lose their local database or data directory prefix, which is remembered.
     * Example: with prefix "/x/" the value "/x/a" is stored as "a". Other values are stored as
     * given.
     */
    public void setTemporaryFieldValue(String fieldCode, Object value) {
        if (isTemporaryLocationField(fieldCode) && value instanceof String) {
            String annotatedDocumentLocationPrefix = DataLocations.getLocalDatabaseDataPrefix();
            String pluginDocumentLocationPrefix = DataLocations.getDataDirectory().toString();

            if (value.toString().startsWith(annotatedDocumentLocationPrefix)) {
                temporaryLocationPrefix = annotatedDocumentLocationPrefix;
                value = new String(((String) value).substring(annotatedDocumentLocationPrefix.length()));
            } else if (value.toString().startsWith(pluginDocumentLocationPrefix)) {
                temporaryLocationPrefix = pluginDocumentLocationPrefix;
                value = new String(((String) value).substring(pluginDocumentLocationPrefix.length()));
            } else {
                assert value.toString().startsWith("unknown") || System.getProperty("extraLocalDatabaseLocation") != null || System.getProperty("extraReadOnlyLocalDatabaseLocation") != null : "value=" + value + "\n localDatabaseDataPrefix=" + annotatedDocumentLocationPrefix + "\n dataDirectory=" + pluginDocumentLocationPrefix;
            }
        }
        
        temporaryFields.put(fieldCode, value);
    }

    /**
     * Location strings get the remembered prefix back, so "a" is returned as "/x/a".
     */
    public Object getTemporaryFieldValue(String fieldCode) {
        Object value = temporaryFields.get(fieldCode);
        if (value instanceof String && isTemporaryLocationField(fieldCode)) {
            value = temporaryLocationPrefix + value.toString();
        }
        return value;
    }

    /**
     * Reloads from a new element through the existing provider and notifies listeners with the
     * revision flags set; without filtering, no counters are raised.
     */
    public void documentChanged(Element element) {
        clearAdditionalXmlCache();
        if(elementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents " +
                    "previously created using DocumentUtilities.createAnnotatedPluginDocument" +
                    "(Element, ElementProvider, boolean)");
        }
        clearInternalDocumentCache();
        try {
            loadFromXml(element, elementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        saveSelf(new SaveOptions().withPluginRevisionUpdate().withRevisionNumberUpdate());
    }

    /**
     * The revision must be newer. The annotation XML is loaded with this document's URN kept, and
     * the revision's plugin XML is put where the save will read it: as the override when there is
     * a provider, otherwise as pendingXml.
     */
    public void copyFromRevision(AnnotatedPluginDocument revisionDoc) throws DocumentOperationException {
        if (revisionDoc.getRevisionNumber() <= this.getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document " +
                    revisionDoc.getRevisionNumber() + "/" + this.getRevisionNumber());
        }
        clearInternalDocumentCache();

        try {
            Element documentElement = revisionDoc.toXMLExcludingInternalPluginDocument();
            loadFromXml(documentElement, elementProvider, getURN()); //get the new document element
            Element pluginDocumentElement = revisionDoc.getPluginDocumentXml(ProgressListener.EMPTY);
            if(elementProvider != null) {
                pluginDocumentXmlOverride = pluginDocumentElement;
                saveSelf(new SaveOptions().withPluginRevisionUpdate().withFiltering().withRevisionNumberUpdate());
                pluginDocumentXmlOverride = null;
            } else {
                pendingXml = pluginDocumentElement;
                saveSelf(new SaveOptions().withFiltering().withPluginRevisionUpdate().withRevisionNumberUpdate());
            }
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }
    }

    /**
     * Writes the new URN into the cache URN entry and returns the old one; no entry, or an old
     * value that cannot be parsed, gives null.
     */
    public static URN updateCacheUrn(Element docElement, URN newUrn) {
        Element hiddenFields = docElement.getChild(hiddenFieldsKey);
        if (hiddenFields == null) {
            return null;
        }
        Element cacheUrnElement = hiddenFields.getChild(cacheURNKey);
        if (cacheUrnElement == null) {
            return null;
        }
        String oldUrnString = cacheUrnElement.getText();
        if (newUrn != null) {
            cacheUrnElement.setText(newUrn.toString());
        }
        try {
            return new URN(oldUrnString);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts strong requests: two true calls give 2, one false leaves 1 and stays strong, a second
     * false gives 0 and switches to GeneiousSoftReference, and another false throws. Only caches
     * of documents in the local database are rewrapped.
     */
    public void setAdditionalXmlStrongCache(boolean strongCache) {
        synchronized(additionalXmlLock) {
            additionalXmlStrongCount += strongCache ? 1 : -1;
            if (additionalXmlStrongCount < 0) {
                throw new IllegalStateException();
            }
            boolean cacheStrongly = additionalXmlStrongCount > 0;
            Logs.fine("setStronglyCacheAdditionalXml("+getName()+","+strongCache+")="+cacheStrongly+" ("+additionalXmlStrongCount+")");
            if (isInLocalDatabase()) {
                if (perDocumentAdditionalXmlRef != null) {
                    AdditionalXmlCache additionalXmlCache = perDocumentAdditionalXmlRef.get();
                    if (additionalXmlCache != null) {
                        perDocumentAdditionalXmlRef = wrapAdditionalXmlRef(cacheStrongly, additionalXmlCache);
                    }
                }
                if (perUserAdditionalXmlRef != null) {
                    AdditionalXmlCache additionalXmlCache = perUserAdditionalXmlRef.get();
                    if (additionalXmlCache != null) {
                        perUserAdditionalXmlRef = wrapAdditionalXmlRef(cacheStrongly, additionalXmlCache);
                    }
                }
            }
        }
    }

    /**
     * Strong caching uses StrongReference. Otherwise a GeneiousSoftReference is used, and
     * GarbageCollectionNotifier runs a callback that nulls either field whose reference no longer
     * yields a cache.
     */
    private Reference<AdditionalXmlCache> wrapAdditionalXmlRef(boolean strongCache, final AdditionalXmlCache cache) {
        Object newRef = strongCache ? new StrongReference(cache) : new GeneiousSoftReference(cache);

        if(!strongCache) {
            //if going to weak we register a notification so that the top references are cleared if this is cleaned up
            GarbageCollectionNotifier.add(cache, new Runnable() {
                @Override
                public void run() {
                    synchronized(additionalXmlLock) {
                        if (perDocumentAdditionalXmlRef != null && perDocumentAdditionalXmlRef.get() == null) {
                            perDocumentAdditionalXmlRef = null;
                        }
                        if (perUserAdditionalXmlRef != null && perUserAdditionalXmlRef.get() == null) {
                            perUserAdditionalXmlRef = null;
                        }
                    }
                }
            });
        }
        return (Reference<AdditionalXmlCache>) newRef;
    }

    /**
     * Without a cache and with createIfEmpty false, the shared EMPTY cache is returned for
     * reading. A new cache is held strongly outside a local database, where it is the only copy,
     * and through GeneiousSoftReference inside one, where the database can supply it again.
     */
    private AdditionalXmlCache getAdditionalXmlCache(boolean perUser, boolean createIfEmpty) {
        synchronized(additionalXmlLock) {
            Reference<AdditionalXmlCache> ref = perUser ? perUserAdditionalXmlRef : perDocumentAdditionalXmlRef;
            if(ref == null && !createIfEmpty) {
                return AdditionalXmlCache.EMPTY; //we return this to avoid be doing a null check at every call site
            }
            AdditionalXmlCache existingCache = null;
            if(ref != null) {
                existingCache = ref.get();
            }
            if(existingCache == null) {
                existingCache = new AdditionalXmlCache(new LinkedHashMap<String, ElementProvider>());
                Reference<AdditionalXmlCache> newRef = wrapAdditionalXmlRef(!isInLocalDatabase(), existingCache);
                if(perUser) {
                    perUserAdditionalXmlRef = newRef;
                } else {
                    perDocumentAdditionalXmlRef = newRef;
                }
            }
            return existingCache;
        }
    }

    /**
     * Deprecated: logs a warning and throws an IllegalStateException unless running in lenient mode.
     *
     * @param perUser
     * @return the keys of additional XML stored in the database, or of the cached additional XML if not in a database.
     * @throws java.io.IOException
     */
    public List<String> getPotentialAdditionalXmlKeys(boolean perUser) throws IOException {
        // Throws unless the runtime is lenient. Outside a writable database it returns the cached
        // keys; inside one it asks the database.
        String deprecationString = "getPotentialAdditionalXmlKeys() is deprecated, so should no longer be used";
        Logs.warning(deprecationString);
        if(!GeneiousRuntime.isLenient()) {
            throw new IllegalStateException(deprecationString);
        }
        if (database == null || !(database instanceof WritableDatabaseService)) { // only have cached stuff if in local database
            synchronized (additionalXmlLock) {
                AdditionalXmlCache additionalXmlCache = getAdditionalXmlCache(perUser, false);
                return new ArrayList<String>(additionalXmlCache.elementProviders.keySet());
            }
        }
        try {
            return ((WritableDatabaseService)database).getAdditionalPerDocumentXmlKeys(perUser, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns null when the key has no XML.
     */
    public Element getAdditionalXml(String key, boolean perUser) throws IOException {
        ElementProvider elementProvider = getAdditionalXml(Collections.singletonList(key), perUser, ProgressListener.EMPTY).get(key);
        return elementProvider == null ? null : elementProvider.getElement(ProgressListener.EMPTY);
    }
    /**
     * @param keys
     * @param listener
     * @throws IOException if there is an IO problem trying to load the XML.
     */
    @Override
    public Map<String, ElementProvider> getAdditionalXml(List<String> keys, boolean perUser, ProgressListener listener) throws IOException {
        // Returns providers for the caller with version attributes removed.
        return getAdditionalXmlProvidersForKeys(keys, perUser, listener, true);
    }

    /**
     * All providers, prepared for the caller.
     */
    public Map<String, ElementProvider> getAdditionalXml(boolean perUser, ProgressListener listener) throws IOException {
        return loadAdditionalXmlProviders(perUser, listener, true);
    }

    /**
     * All providers as stored, with no filtering or stripping.
     */
    public Map<String, ElementProvider> getAdditionalXmlProviders(boolean perUser, ProgressListener listener) throws IOException {
        return loadAdditionalXmlProviders(perUser, listener, false);
    }

    /**
     * A cache marked complete, or a document outside the local database, is served from the cache.
     * Otherwise every provider is fetched outside the lock, newer versions are filtered for
     * callers, and the cache is filled and marked complete.
     */
    private Map<String, ElementProvider> loadAdditionalXmlProviders(boolean perUser, ProgressListener listener, boolean forCaller) throws IOException {
        synchronized (additionalXmlLock) {
            AdditionalXmlCache additionalXmlCache = getAdditionalXmlCache(perUser, false);
            if (additionalXmlCache.complete || !isInLocalDatabase()) {
                return wrapAbsentProviders(additionalXmlCache.elementProviders, forCaller);
            }
        }
        WritableDatabaseService wd = (WritableDatabaseService)database;
        Map<String, ElementProvider> newElementProviders;
        try {
            newElementProviders = wd.getAdditionalPerDocumentXml(this, perUser, listener);
        } catch (DatabaseServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
        synchronized (additionalXmlLock) {
            if(forCaller) {
                newElementProviders = VersionedElementProviders.filterNewerVersions(newElementProviders);
            }
            AdditionalXmlCache additionalXmlCache = getAdditionalXmlCache(perUser, true);
            additionalXmlCache.elementProviders.putAll(newElementProviders);
            additionalXmlCache.complete = true;
            return wrapAbsentProviders(additionalXmlCache.elementProviders, forCaller);
        }
    }

    /**
     * Drops absent markers and, for callers, strips version attributes into a new map.
     */
    private static Map<String, ElementProvider> wrapAbsentProviders(Map<String, ElementProvider> elementProviders, boolean forCaller) {
        Map<String, ElementProvider> providers = new LinkedHashMap<String, ElementProvider>();
        for (Map.Entry<String, ElementProvider> entry : elementProviders.entrySet()) {
            ElementProvider elementProvider = entry.getValue();
            if (elementProvider != absentProviderMarker) {
                if (forCaller) {
                    elementProvider = VersionedElementProviders.stripVersionAttribute(elementProvider);
                }
                providers.put(entry.getKey(), elementProvider);
            }
        }
        return providers;
    }

    /**
     * Cached keys are answered first under the lock, with absent markers counted as answered. The
     * rest are fetched from the database in one call outside the lock, with newer versions
     * filtered. Keys the database lacks are cached as absent so later lookups skip it.
     */
    public Map<String, ElementProvider> getAdditionalXmlProvidersForKeys(List<String> keys, boolean perUser, ProgressListener listener, boolean forCaller) throws IOException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, 2);
        CompositeProgressListener keyProgress = new CompositeProgressListener(compositeProgress, keys.size());
        Map<String, ElementProvider> result = new LinkedHashMap<String, ElementProvider>();
        Set<String> unprocessedKeys = new HashSet<String>(keys);
        synchronized (additionalXmlLock) {
            for (String key : keys) {
                keyProgress.beginSubtask();
                ElementProvider elementProvider = getAdditionalXmlCache(perUser, false).elementProviders.get(key);
                if (elementProvider != null) {
                    if (elementProvider != absentProviderMarker) {
                        if (forCaller) {
                            elementProvider = VersionedElementProviders.stripVersionAttribute(elementProvider);
                        }
                        result.put(key, elementProvider);
                    }
                    unprocessedKeys.remove(key);
                }
            }
        }
        compositeProgress.beginNextSubtask();
        if (isInLocalDatabase()) {
            try {
                WritableDatabaseService wd = (WritableDatabaseService)database;
                if (!unprocessedKeys.isEmpty()) {
                    // Only a warning; the fetch still runs on the Swing thread.
                    if (SwingUtilities.isEventDispatchThread()) {
                        Logs.warning("Should not load per document XML from the Swing thread since this could lock up" +
                                " the UI in cloud or shared databases." +
                                " For DocumentViewers this should be cached already using DocumentCache" +
                                " as long as the DocumentViewerFactory specifies keys using" +
                                " getKeysForAdditionalXmlNeededDuringInitialization() or" +
                                " getKeysForPerDocumentPreferencesNeededDuringInitialization()." +
                                " keysNotCached=" + unprocessedKeys);
                    }
                    Map<String, ElementProvider> newElementProviders = VersionedElementProviders.filterNewerVersions(wd.getAdditionalPerDocumentXml(this, new ArrayList<String>(unprocessedKeys), perUser, compositeProgress));
                    synchronized (additionalXmlLock) {
                        AdditionalXmlCache additionalXmlCache = getAdditionalXmlCache(perUser, true);
                        for (Map.Entry<String, ElementProvider> entry : newElementProviders.entrySet()) {
                            additionalXmlCache.elementProviders.put(entry.getKey(), entry.getValue());
                            unprocessedKeys.remove(entry.getKey());
                        }
                        for (String key : unprocessedKeys) {
                            additionalXmlCache.elementProviders.put(key, absentProviderMarker); // so we remember when xml does not exist, for next time
                        }
                    }
                    for (Map.Entry<String, ElementProvider> entry : newElementProviders.entrySet()) {
                        ElementProvider elementProvider = entry.getValue();
                        if (forCaller) {
                            elementProvider = VersionedElementProviders.stripVersionAttribute(elementProvider);
                        }
                        result.put(entry.getKey(), elementProvider);
                    }
                }
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * A null value removes the key.
     */
    public void setAdditionalXml(String key, boolean perUser, Element value) throws IOException {
        Map<String, ElementProvider> newValues = Collections.singletonMap(key,
                value == null ? null : new FixedElementProvider(value));
        setAdditionalXml(newValues, perUser, ProgressListener.EMPTY);
    }

    /**
     * Adds version stamps before storing.
     */
    public void setAdditionalXml(Map<String, ElementProvider> newElementProviders, boolean perUser, ProgressListener listener) throws IOException {
        saveAdditionalXmlProviders(true, newElementProviders, perUser, listener);
    }

    /**
     * Filters out newer versions instead of stamping.
     */
    public void setAdditionalXmlProviders(Map<String, ElementProvider> newElementProviders, boolean perUser, ProgressListener listener) throws IOException {
        saveAdditionalXmlProviders(false, newElementProviders, perUser, listener);
    }

    /**
     * The "DocumentHistory" key cannot be null and its provider is wrapped to check the element
     * name when read. The database is written first, so a failure leaves the cache unchanged; null
     * providers then remove their keys from the cache.
     */
    private void saveAdditionalXmlProviders(boolean wrapForCaller, Map<String, ElementProvider> newElementProviders, boolean perUser, ProgressListener listener) throws IOException {
        if(newElementProviders.containsKey("DocumentHistory")) {
            ElementProvider elementProvider = newElementProviders.get("DocumentHistory");
            if(elementProvider == null) {
                throw new IllegalArgumentException("Key DocumentHistory is reserved for document history, cannot set to null");
            }
            newElementProviders = new HashMap<String, ElementProvider>(newElementProviders);
            newElementProviders.put("DocumentHistory", wrapDocumentHistoryProvider(elementProvider));
        }

        Map<String, ElementProvider> providers;
        if(wrapForCaller) {
            providers = VersionedElementProviders.addVersionStamps(newElementProviders);
        } else {
            providers = VersionedElementProviders.filterNewerVersions(newElementProviders);
        }
        if (isInLocalDatabase()) {
            try {
                ((WritableDatabaseService)database).saveAdditionalPerDocumentXml(this, perUser, providers, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                final IOException ioException = new IOException(e.getMessage());
                ioException.initCause(e);
                throw ioException;
            }
        }
        synchronized(additionalXmlLock) {
            AdditionalXmlCache additionalXmlCache = getAdditionalXmlCache(perUser, true);
            for (Map.Entry<String, ElementProvider> entry : providers.entrySet()) {
                ElementProvider newProvider = entry.getValue();
                if (newProvider == null) {
                    additionalXmlCache.elementProviders.remove(entry.getKey());
                } else {
                    additionalXmlCache.elementProviders.put(entry.getKey(), newProvider);
                }
            }
        }
    }

    /**
     * The check happens when the element is read, not when it is set.
     */
    private ElementProvider wrapDocumentHistoryProvider(final ElementProvider elementProvider) {
        return new ElementProvider() {
            @Override
            public Element getElement(ProgressListener listener) throws IOException {
                Element element = elementProvider.getElement(listener);
                if(!element.getName().equals("DocumentHistory")) {
                    throw new IllegalArgumentException("Key DocumentHistory is reserved for document history");
                }
                return element;
            }
        };
    }

    /**
     * Linear search through the standard codes.
     */
    private static boolean isStandardFieldCode(String code) {
        for (String standardFieldCode : standardFieldCodes) {
            if(standardFieldCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a displayable entry for every hidden and stored code that DisplayableFieldsManager
     * knows.
     */
    private void syncFieldsToDisplayable() {
        synchronized(lock) {
            for (String code : hiddenFieldValues.keySet()) {
                addDisplayableField(code);
            }
            for (String code : fieldValues.keySet()) {
                addDisplayableField(code);
            }
        }
    }

    /**
     * Standard codes are skipped before and after removing the "override_" prefix, so "override_"
     * followed by the name code adds nothing.
     */
    private void addDisplayableField(String code) {
        if(isStandardFieldCode(code)){
            return;
        }

        if(code.startsWith(overridePrefix)) {
            code = code.substring(overridePrefix.length());
        }

        if(isStandardFieldCode(code)){
            return;
        }
        if(findDisplayableField(code) == null) {
            Field field = DisplayableFieldsManager.getField(code);
            if(field != null) {
                displayableFieldList.add(field);
            }
        }
    }

    /**
     * Matches by code under `lock`.
     */
    private Field findDisplayableField(String code) {
        synchronized(lock) {
            for (Field f : displayableFieldList) {
                if(f.getCode().equals(code)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Removes the old document's field values, then initializes from the new document as newly
     * created and drops caches so later loads use it.
     */
    public void replaceDocument(PluginDocument newPluginDocument) throws DocumentOperationException {
        PluginDocument oldPluginDocument = getDocument();
        applyFieldValues(oldPluginDocument, ProgressListener.EMPTY, true);
        loadedDocument = newPluginDocument;
        initFromDocument(newPluginDocument, true, false);
        clearInternalDocumentCache();
    }

    @Override
    public void addDescendantOperationRecord(URN operationRecordUrn) {
        synchronized(lock) {
            assert !getDescendantOperationRecords().contains(operationRecordUrn) : "Should not be adding the same operation record to a document multiple times";

            //operation records are referenced weakly
            int operationIndex = addReferencedUrn(new VersionedUrn(operationRecordUrn, 0));
            addIndexToList(weakReferencedDocumentsKey, operationIndex);
            addIndexToList(descendantOperationRecordsKey, operationIndex);
        }
    }

    /**
     * Removes the first entry with a matching URN from the stored list and returns its index, or
     * -1.
     */
    private int removeReferencedUrn(URN operationRecordUrn) {
        List<String> referenced = getReferencedDocumentStrings();
        int referencedCount = referenced.size();
        for (int i = 0; i < referencedCount; i++) {
            String oldRecord = referenced.get(i);
            VersionedUrn urn = new VersionedUrn(oldRecord);
            if (urn.getUrn().equals(operationRecordUrn)) {
                referenced.remove(i);
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean removeDescendantOperationRecord(URN operationRecordUrn) {
        if (!getDescendantOperationRecords().contains(operationRecordUrn)) {
            return false;
        }
        removeOperationRecordIndex(operationRecordUrn);
        return true;
    }

    /**
     * Removes the URN and shifts every index above it down by one. Example: references [A, B, C],
     * weak [1, 2], descendants [2]; removing C gives weak [1] and no descendant list. Removing B
     * with parent index 2 would make it 1.
     */
    private void removeOperationRecordIndex(URN operationRecordUrn) {
        synchronized (lock) {
            int indexOfReference = removeReferencedUrn(operationRecordUrn);
            if (indexOfReference < 0) {
                throw new IllegalStateException("Can't find "+operationRecordUrn+" but it was in getDescendantOperationRecords!");
            } else {
                List<String> keys = Arrays.asList(strongReferencedDocumentsKey, weakReferencedDocumentsKey, descendantOperationRecordsKey);
                for (String key : keys) {
                    List<Integer> indices = (List<Integer>)getHiddenFieldValue(key);
                    if (indices == null || indices.isEmpty()) {
                        continue;
                    }
                    List<Integer> fixedIndices = new ArrayList<Integer>();
                    for (Integer index : indices) {
                        if (index == indexOfReference) {
                            continue;
                        }
                        if (index > indexOfReference) {
                            index = index - 1;
                        }
                        fixedIndices.add(index);
                    }
                    if (fixedIndices.isEmpty()) {
                        fixedIndices = null;
                    }
                    putHiddenFieldValue(key, fixedIndices);
                }
                Integer indexOfOperationParent = (Integer)getFieldValue(parentOperationRecordKey);
                if(indexOfOperationParent != null) {
                    if(indexOfOperationParent.intValue() == indexOfReference) {
                        indexOfOperationParent = null;
                    } else if(indexOfOperationParent.intValue() > indexOfReference) {
                        indexOfOperationParent--;
                    }
                    putHiddenFieldValue(parentOperationRecordKey, indexOfOperationParent);
                }
            }
        }
        reindexReferences(false);
    }

    /**
     * Every index in the three lists and the parent index must lie within the reference list. On a
     * first load, in lenient mode, of a document saved before "6.0.0", an invalid index clears all
     * index lists instead of throwing.
     */
    private void reindexReferences(boolean firstLoad) {
        boolean ignoreErrors = GeneiousRuntime.isLenient() && firstLoad && VersionStringComparator.compare(getSavedGeneiousVersion(), "6.0.0") < 0;
        synchronized (lock) {

            int sizeOfReferencedDocumentList =  getReferencedDocumentStrings().size();
            List<String> keys = Arrays.asList(strongReferencedDocumentsKey, weakReferencedDocumentsKey, descendantOperationRecordsKey);
            for (String key : keys) {
                List<Integer> indices = (List<Integer>)getHiddenFieldValue(key);
                if (indices == null || indices.isEmpty()) {
                    continue;
                }
                for (Integer index : indices) {
                    if (index == null || index < 0 || index >= sizeOfReferencedDocumentList) {
                        if (ignoreErrors) {
                            clearReferenceIndices();
                            return;
                        } else {
                            throwInvalidIndex(index);
                        }
                    }
                }
            }

            Integer indexOfOperationParent = (Integer)getFieldValue(parentOperationRecordKey);
            if(indexOfOperationParent != null) {
                if(indexOfOperationParent < 0 || indexOfOperationParent >= sizeOfReferencedDocumentList) {
                    if (ignoreErrors) {
                        clearReferenceIndices();
                    } else {
                        throwInvalidIndex(indexOfOperationParent);
                    }
                }
            }
        }
    }

    /**
     * Clears the index lists and the parent entry; the referenced URN list stays.
     */
    private void clearReferenceIndices() {
        for (String key : Arrays.asList(strongReferencedDocumentsKey, weakReferencedDocumentsKey, descendantOperationRecordsKey, parentOperationRecordKey)) {
            putHiddenFieldValue(key, null);
        }
    }

    @Override
    public void setParentOperationRecord(URN operationRecordUrn) {
        if (operationRecordUrn == null) {
            URN currentUrn = getParentOperationRecord();
            if (currentUrn != null) {
                removeOperationRecordIndex(currentUrn);
            }
            return;
        }
        synchronized(lock) {
            Integer indexOfOperationParent = (Integer)getHiddenFieldValue(parentOperationRecordKey);
            if(indexOfOperationParent != null) {
                throw new IllegalStateException("parent already set");
            }

            int indexOfDocument = addReferencedUrn(new VersionedUrn(operationRecordUrn, 0));
            addIndexToList(strongReferencedDocumentsKey, indexOfDocument);
            putHiddenFieldValue(parentOperationRecordKey, indexOfDocument);
        }
    }

    /**
     * A missing list is created and stored first, then the index is appended to the stored list in
     * place.
     */
    private void addIndexToList(String key, int index) {
        List<Integer> indices = (List<Integer>)getHiddenFieldValue(key);
        if(indices == null) {
            indices = new ArrayList<Integer>();
            putHiddenFieldValue(key, indices);
        }
        indices.add(index);

    }

    /**
     * Appends to the stored list in place and returns the new entry's position.
     */
    private int addReferencedUrn(VersionedUrn newUrn) {
        List<String> referenced = (List<String>)getHiddenFieldValue(referencedDocumentsKey);
        if(referenced == null) {
            referenced = new ArrayList<String>();
            putHiddenFieldValue(referencedDocumentsKey, referenced);
        }
        int indexOfDocument = referenced.size();
        referenced.add(newUrn.toString());
        return indexOfDocument;
    }

    @Override
    public List<URN> getDescendantOperationRecords() {
        return getUrnList(descendantOperationRecordsKey);
    }

    /**
     * An empty or single-entry result uses an immutable set; a longer one keeps order in a
     * LinkedHashSet.
     */
    private Set<URN> getUrnSet(String key) {
        List<URN> list = getUrnList(key);
        if(list.isEmpty()) {
            return Collections.emptySet();
        } else if(list.size() == 1) {
            return Collections.singleton(list.get(0));
        } else {
            return new LinkedHashSet<URN>(list);
        }
    }

    /**
     * Returns the URNs of the entries the key's index list points to.
     */
    private List<URN> getUrnList(String key) {
        List<VersionedUrn> referenced = getReferencedForKey(key);
        if(referenced == null || referenced.isEmpty()) {
            return Collections.emptyList();
        }

        List<URN> result = new ArrayList<URN>();
        for (VersionedUrn r : referenced) {
            result.add(r.getUrn());
        }
        return result;
    }

    /**
     * Indices are resolved in list order; a null or too large index throws with a description of
     * all references.
     */
    private List<VersionedUrn> getReferencedForKey(String key) {
        synchronized (lock) {
            List<Integer> indices = (List<Integer>)getHiddenFieldValue(key);
            if(indices == null || indices.isEmpty()) {
                return Collections.emptyList();
            }
            List<VersionedUrn> result = new ArrayList<VersionedUrn>();
            List<String> referencedStrings = getReferencedDocumentStrings();
            for (Integer index : indices) {
                if(index == null || index >= referencedStrings.size()) {
                    throwInvalidIndex(index);
                }
                result.add(new VersionedUrn(referencedStrings.get(index)));
            }
            return result;
        }
    }

    /**
     * The message lists the reference URNs, all index lists and any documents that can be
     * resolved.
     */
    private void throwInvalidIndex(Integer index) {
        throw new IllegalStateException("Index was "+index
                + " but referencedDocumentsAsStrings.size()=" + getReferencedDocumentStrings().size()
                + "\n" +
                "name: " + getName() +
                " urn: " + getURN() +
                " class: " + getDocumentClass() +
                "\n" + describeReferences());
    }

    /**
     * Looks up each referenced document to add its name and class when available.
     */
    private String describeReferences() {
        StringBuilder sb = new StringBuilder();
        sb.append("Referenced urns: ").append(getReferencedDocumentStrings().toString()).append("\n");
        sb.append("Strong referenced indices: ").append(getHiddenFieldValue(strongReferencedDocumentsKey)).append("\n");
        sb.append("Weak referenced indices: ").append(getHiddenFieldValue(weakReferencedDocumentsKey)).append("\n");
        sb.append("Parent record: ").append(getParentOperationRecord()).append("\n");
        sb.append("Descendant records: ").append(getHiddenFieldValue(descendantOperationRecordsKey)).append("\n");
        sb.append("ref docs:\n");
        for (URN urn : getReferencedDocuments()) {
            sb.append(" urn: ").append(urn);
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if(doc != null) {
                sb.append(" name: ").append(doc.getName()).append(" class=").append(doc.getDocumentClass());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public URN getParentOperationRecord() {
        Integer indexOfOperationParent = (Integer)getHiddenFieldValue(parentOperationRecordKey);
        if(indexOfOperationParent == null) {
            return null;
        }
        List<String> referenced = getReferencedDocumentStrings();
        return new VersionedUrn(referenced.get(indexOfOperationParent)).getUrn();
    }

    /**
     * Malformed URNs become a RuntimeException.
     */
    private static URN parseUrnOrCrash(String urnString) {
        try {
            return new URN(urnString);
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new summary each call.
     */
    public AnnotatedPluginDocument toSummaryDocument(){
        return createSummaryDocument();
    }

    /**
     * Has the message-and-cause constructor that getDocumentOrThrow passes to
     * ExceptionFactory.create.
     */
    private static class MySpecialException extends Exception {
        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Carries the database and the documents of one failed group for the error dialog, keeping the
     * network-error flag of the original exception.
     */
    private static final class InternalBatchSaveException extends DatabaseServiceException {
        public final WritableDatabaseService destinationService;
        public final List<AnnotatedPluginDocument> documentsAffected;

        public InternalBatchSaveException(DatabaseServiceException e, WritableDatabaseService destination, List<AnnotatedPluginDocument> documentsAffected) {
            super(e, "Failed to batch save "+documentsAffected.size()+" document(s) "+
                    "for (possibly sub-folders of) \""+destination.getFolderName()+"\"", e.isNetworkConnectionError());
            destinationService = destination;
            this.documentsAffected = Collections.unmodifiableList(documentsAffected);
        }
    }

    /**
     * Keys map to element providers, with absentProviderMarker for keys known to be missing.
     */
    private static class AdditionalXmlCache {
        public AdditionalXmlCache(Map<String, ElementProvider> elementProviders) {
            this.elementProviders = elementProviders;
        }

        private Map<String, ElementProvider> elementProviders;
        /**
         * True once every provider for the document has been fetched, so
         * loadAdditionalXmlProviders skips the database.
         */
        private boolean complete;

        /**
         * Shared and empty, returned only for reading when no cache exists.
         */
        public static final AdditionalXmlCache EMPTY = new AdditionalXmlCache(Collections.<String, ElementProvider>emptyMap());
    }

    /**
     * Always returns the same element; the absent marker holds null.
     */
    private static class FixedElementProvider implements ElementProvider {
        private Element element;

        private FixedElementProvider(Element element) {
            this.element = element;
        }

        @Override
        public Element getElement(ProgressListener listener) throws IOException {
            return element;
        }
    }

    /**
     * Every option starts off; empty options make saveAndFilter only notify listeners.
     */
    private static final class SaveOptions {
        public boolean updatePluginRevision = false;
        public boolean filterDocuments = false;
        public boolean updateRevisionNumber = false;
        public boolean addSaveHistoryEntry = false;
        public boolean skipFutureVersionCheck = false;
        public boolean skipReadOnlyCheck = false;
        public ProgressListener progressListener = ProgressListener.EMPTY;

        public SaveOptions() {
        }

        public SaveOptions withFiltering() {
            filterDocuments = true;
            return this;
        }

        public SaveOptions withPluginRevisionUpdate() {
            updatePluginRevision = true;
            return this;
        }

        public SaveOptions withRevisionNumberUpdate() {
            updateRevisionNumber = true;
            return this;
        }

        public SaveOptions withSaveHistoryEntry() {
            addSaveHistoryEntry = true;
            return this;
        }

        public SaveOptions withReadOnlyCheckSkipped() {
            skipReadOnlyCheck = true;
            return this;
        }

        public SaveOptions withFutureVersionCheckSkipped() {
            skipFutureVersionCheck = true;
            return this;
        }
        
        public SaveOptions withProgress(ProgressListener progressListener) {
            // Null is refused so callers must pass ProgressListener.EMPTY explicitly.
            Objects.requireNonNull(progressListener, "Use ProgressListener.EMPTY");
            this.progressListener = progressListener;
            return this;
        }
    }
}
