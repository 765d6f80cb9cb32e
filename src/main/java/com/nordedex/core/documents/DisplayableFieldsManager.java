package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.GeneticCodeNotifier;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A class to manage the document fields for the documents of a particular type. Note that this is a singleton.
 * This class handles lists of default fields which may be different for different document types. It will also
 * handle storage of these fields.
 */
public class DisplayableFieldsManager {
    /**
     * Created during class initialization. The constructor loads from the local database, so
     * outside tests the database must be ready before this class is first used.
     */
    private static DisplayableFieldsManager instance = new DisplayableFieldsManager();

    static {
        // Registered once for the class. Because it goes through getField, it acts on whichever
        // instance is current, including one created by reset.
        GeneticCodeNotifier.addListener(new SimpleListener() {
            public void objectChanged() {
                // inject values for GENETIC_CODE_FIELD
                Field geneticCodeField = getField(DocumentField.GENETIC_CODE_FIELD.getCode());
                if(geneticCodeField != null) {
                    geneticCodeField.setEnumeratedType(true, DocumentField.GENETIC_CODE_FIELD.getEnumerationValues());
                }
            }
        });
    }

    /**
     * Ensures that fields code that requires initialisation is initialised.
     */
    public static void initialize() {
        // field manager must be already initialized because of static constructor
    }

    /**
     * Builds a fresh instance that reloads everything from the database. The genetic code listener
     * stays in place.
     */
    public static void reset() {
        instance = new DisplayableFieldsManager();
    }

    /**
     * Every public entry point locks on the class, which guards the single shared instance. The
     * result is a copy taken after the merge.
     */
    public static synchronized List<Field> updateFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        instance.mergeFields(documentClass, fields);
        return getFields(documentClass);
    }

    public static synchronized void removeFields(Class<? extends PluginDocument> documentClass, List<String> fields) {
        instance.removeFieldsByCode(documentClass, fields);
    }

    /**
     * Fields that apply to any document type are stored under the dummy document class.
     */
    public static synchronized void addField(Field field) {
        updateFields(DummyGeneralPluginDocument.class, Collections.singletonList(field));
    }

    public static synchronized List<DocumentField> getAllFields() {
        // Standard fields come first. Duplicates, as decided by DocumentField equality, keep their
        // first position.
        LinkedHashSet<DocumentField> fields = new LinkedHashSet<DocumentField>(DocumentField.ALL_STANDARD_FIELDS);
        for(Field field : instance.fieldsByCode.values()) {
            fields.add(field.asDocumentField());
        }
        return new ArrayList<DocumentField>(fields);
    }

    /**
     * Dummy document class under which fields that apply to all kinds of document are registered.
     */
    private static final class DummyGeneralPluginDocument extends AbstractPluginDocument {

        public String getName() {
            return null;
        }

        public String getDescription() {
            return null;
        }

        public String toHTML() {
            return null;
        }
    }

    /**
     * Query the manager to determine the fields that will be used.  The underlying list is immutable; you must
     * set fields using {@link #updateFields(Class, java.util.List)} if you wish to change the set of fields used.
     *
     * @param aClass document class to request.  default must have a constructor that takes no arguments.
     * @return an unmodifiable List of {@link Field}s used to display and query data in documents of class aClass.
     */
    public static synchronized List<Field> getFields(Class<? extends PluginDocument> aClass) {
        // Copied, so later merges into the saved list do not show through the returned list.
        return Collections.unmodifiableList(new ArrayList<Field>(instance.getSavedFields(aClass)));
    }

    public static synchronized List<Field> getDefaultFields(Class<? extends PluginDocument> aClass) {
        return Collections.unmodifiableList(new ArrayList<Field>(instance.loadDefaultFields(aClass)));
    }

    public static synchronized Field getField(String fieldCode) {
        return instance.getFieldByCode(fieldCode);
    }

    // Class name to list of fields
    private Map<String, List<Field>> savedFields = new HashMap<String, List<Field>>();

    // Class name to default list of fields
    private Map<String, List<Field>> defaultFields = new HashMap<String, List<Field>>();

    /**
     * Last put wins. The constructor adds the standard fields after loading, so for a shared code
     * the standard definition replaces a stored one.
     */
    private Map<String, Field> fieldsByCode = new HashMap<String, Field>();

    /**
     * Defaults are merged into a class's list only once for each instance.
     */
    private Set<String> loadedClasses = new HashSet<String>();

    private static final String HIDDEN_FOLDER_NAME = "displayableFields";

    private DisplayableFieldsManager() {

        loadFields();

        for(DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            fieldsByCode.put(field.getCode(), new Field(field));
        }
    }


    private void mergeFields(Class<? extends PluginDocument> aClass, List<Field> fields) {
        fields = filterFields(fields);
        String name = aClass.getName();
        // Saves only when the list changed, but the filtered fields always replace the code index
        // entries.
        if(mergeInto(fields, getSavedFields(aClass))) {   // Only need to save if fields were added or changed
            Logs.fine("saving displayable fields for " + name);
            saveFields(name);
        }
        putFields(fields);
    }

    private void removeFieldsByCode(Class<? extends PluginDocument> aClass, List<String> fieldsToRemove) {
        String name = aClass.getName();
        List<Field> fields = getSavedFields(aClass);

        Set<Field> fieldsToRemoveSet = new HashSet<Field>();
        for(Field field : fields) {
            if(fieldsToRemove.contains(field.getCode())) {
                fieldsToRemoveSet.add(field);
            }
        }
        // Removes from the saved list itself. It saves even when no code matched.
        fields.removeAll(fieldsToRemoveSet);

        saveFields(name);
    }

    /**
     * Merges mergeIn into list, adding any fields that mergeIn contains but list doesnt.
     * @param mergeIn the fields which should be merged into list.
     * @param list the fields to be merged in to.
     * @return true if modified list, false if left unchanged.
     */
    private boolean mergeInto(List<Field> mergeIn, List<Field> list) {
        boolean changed = false;
        for(Field field : mergeIn) {
            // Equal fields are skipped. Otherwise the first field with the same code is removed
            // and the new one is appended, so a changed field moves to the end. Removing inside
            // the loop is fine only because the loop breaks right after.
            if(!list.contains(field)) { // Replace any existing field with the same code by the new one.
                for(Field existingField : list) {
                    if(existingField.getCode().equals(field.getCode())) {
                        list.remove(existingField);
                        break;
                    }
                }
                list.add(field);
                changed = true;
            }
        }
        return changed;
    }


    private List<Field> getSavedFields(Class<? extends PluginDocument> aClass) {
        String name = aClass.getName();
        List<Field> fieldList = savedFields.get(name);
        if(fieldList == null) {
            // No saved fields for this class yet, so start with an empty list
            fieldList = new ArrayList<Field>();
            savedFields.put(name, fieldList);
            putFields(fieldList);
        }

        //First time we access a particular class we want to load the defaults for that type,
        //and update the list
        if(!loadedClasses.contains(name)) {
            loadedClasses.add(name);
            List<Field> defaultFields = loadDefaultFields(aClass);
            mergeInto(defaultFields, fieldList);
        }
        return fieldList;
    }

    /**
     * Returns the default fields for a given class. Gets the default fields from the PluginDocument with getDisplayableFields()
     */
    private List<Field> loadDefaultFields(Class<? extends PluginDocument> aClass) {
        String name = aClass.getName();
        List<Field> fieldList = defaultFields.get(name);
        if( fieldList == null) {
            // Built once per class name and cached unmodifiable, so callers cannot change the
            // defaults.
            fieldList = Collections.unmodifiableList(createDefaultFields(aClass));

            // Cache the field list for the class
            defaultFields.put(name, fieldList);
        }
        return fieldList;
    }

    /**
     * A field counts as derived when it reuses the modified-date name (ignoring case) or the
     * description or percent GC code without being exactly that standard field. Such fields are
     * never kept.
     */
    private static boolean isDerivedField(Field field) {
        return (field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName()) && !field.asDocumentField().equals(PluginDocument.MODIFIED_DATE_FIELD))
                || (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) && !field.asDocumentField().equals(DocumentField.DESCRIPTION_FIELD))
                || (field.getCode().equals(OligoSequenceDocument.PERCENT_GC_FIELD.getCode()) && !field.asDocumentField().equals(OligoSequenceDocument.PERCENT_GC_FIELD));
    }

    private static List<Field> filterFields(List<Field> fields) {

        // A mates count field with a non-standard description is replaced by the standard field,
        // and derived fields are dropped.
        List<Field> newList = new ArrayList<Field>();

        for(Field field : fields) {
            if(field.getCode().equals(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT.getCode()) && !field.getDescription().equals(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT.getDescription())) {
                field = new Field(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            }

            if(!isDerivedField(field)) {
                newList.add(field);
            }
        }
        return newList;
    }

    private static List<Field> createDefaultFields(Class<? extends PluginDocument> aClass) {
        List<Field> fields = new ArrayList<Field>();
        try {
            // Needs a public no-argument constructor. Any failure is swallowed, which leaves only
            // the fields from DocumentClassFields.
            PluginDocument pluginDocument = aClass.newInstance();
            List<DocumentField> displayableFields = pluginDocument.getDisplayableFields();        // Ask the plugin document what it wants
            if(displayableFields != null) {
                for(DocumentField field : displayableFields) {
                    final Field newField = new Field(field);
                    if(isDerivedField(newField)) {
                        // Skip derived fields
                        continue;
                    }
                    fields.add(newField);
                }
            }
        } catch (Exception ignore) {
        }
        // These are added without the derived-field filter and without checking for duplicates.
        List<DocumentField> classFields = com.nordedex.geneious.common.DocumentClassFields.getFields(aClass);

        for (DocumentField documentField : classFields) {
            fields.add(new Field(documentField));
        }
        return fields;
    }

    private static WritableDatabaseService getDatabaseService() {
        return DatabaseServiceUtilities.getLocalDatabase();
    }

    private static WritableDatabaseService getHiddenFolder(WritableDatabaseService localTransientDB) throws DatabaseServiceException {
        if(localTransientDB != null) {
            // Without a local database there is no storage, and callers get null.
            return localTransientDB.getHiddenFolder(HIDDEN_FOLDER_NAME, false);
        }
        else {
            return null;
        }
    }

    private void saveFields(final String name) {
        final List<Field> fields = savedFields.get(name);
        // The XML is built now, under the class lock, from the list as it is at this moment. Only
        // the database write runs later on another thread.
        final Element element = DocumentSerializer.fieldsToXML(Geneious.getMajorVersion(), HIDDEN_FOLDER_NAME, fields);
        Utils.execute(new Runnable() {
            public void run() {
                WritableDatabaseService localTransientDB = getDatabaseService();
                try {
                    WritableDatabaseService hiddenFolder = getHiddenFolder(localTransientDB);
                    if(hiddenFolder != null) {
                        hiddenFolder.addHiddenElement(name, element, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    // Failures during shutdown are dropped. In tests they are rethrown, and
                    // otherwise they are reported.
                    if(localTransientDB != null && localTransientDB.hasShutdownOrStartedShuttingDown()) {
                        return; // We may be in the middle of shutdown.
                    }
                    e.printStackTrace();
                    if(TestGeneious.isRunningTest()) {
                        throw new RuntimeException(e);
                    }
                    ErrorUtilities.reportError("Failed to save document field definitions", e);
                }
            }
        });
    }

    private void loadFields() {
        try {
            WritableDatabaseService localTransientDB = getDatabaseService();
            WritableDatabaseService hiddenFolder = getHiddenFolder(localTransientDB);
            if(hiddenFolder == null) {
                if(!TestGeneious.isRunningTest()) {
                    // Outside tests, a missing database is an error. In tests the manager runs
                    // with only the standard fields.
                    throw new IllegalStateException("Local database must be initialized first. Possibly the plugin triggering this should return Collections.singletonList(GeneiousPlugin.PLUGIN_NAME_LOCAL_DOCUMENTS) from GeneiousPlugin.getDependencies()");
                }
                return;
            }

            for(String name : hiddenFolder.getHiddenElementNames()) {
                // Each hidden element is named after a document class, matching the keys used by
                // saveFields. Loaded fields pass the same filter as merged ones.
                List<Field> fields = DocumentSerializer.fieldsFromXML(hiddenFolder.getHiddenElement(name, ProgressListener.EMPTY));
                fields = filterFields(fields);
                savedFields.put(name, fields);
                putFields(fields);
            }
        } catch (DatabaseServiceException | XMLSerializationException e) {
            e.printStackTrace();
            if(TestGeneious.isRunningTest()) {
                throw new RuntimeException(e);
            }
            ErrorUtilities.reportError("Failed to load document field definitions", e);
        }
    }

    private void putFields(List<Field> fieldsList) {
        for(Field field : fieldsList) {
            fieldsByCode.put(field.getCode(), field);
        }
    }

    private Field getFieldByCode(String fieldCode) {
        return fieldsByCode.get(fieldCode);
    }
}
