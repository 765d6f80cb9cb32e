package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Simple implementation of DocumentProperties that just uses memory.
 *
 */
public class DocumentPropertyStore implements DocumentProperties {



    public DocumentPropertyStore() {
    }

    /**
     * Each document's map is copied into a LinkedHashMap, which keeps its key order. Later changes
     * to the argument do not reach this store.
     */
    public DocumentPropertyStore(Map<URN, Map<String, Object>> properties, List<DocumentField> searchResultFields, DocumentField defaultSortField) {
        for (Map.Entry<URN, Map<String, Object>> urnMapEntry : properties.entrySet()) {
            this.propertiesByUrn.put(urnMapEntry.getKey(), new LinkedHashMap<String, Object>(urnMapEntry.getValue()));
        }
        this.searchResultFields = new ArrayList<DocumentField>(searchResultFields);
        this.defaultSortingField = defaultSortField;
    }

    /**
     * Retrieves a property of an {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}.
     * @param annotatedDocument
     *        Document whose property is to be fetched
     * @param code
     *        The code for the property that is to be returned.
     * @return The value of the property.
     */
    public Object getProperty(AnnotatedPluginDocument annotatedDocument, String code) {
        // Returns null both when the document has no entry and when the code is absent.
        Map<String,Object> properties = propertiesByUrn.get(annotatedDocument.getURN());
        if (properties == null) {
            return null;
        }
        return properties.get(code);
    }

    /**
     * Set the property for a document to be specified values.
     *
     * @param annotatedDocument
     *        The document whose property is to be persisted (eg. db, file, memory).
     * @param properties
     *        The properties to set for the document
     */

    public void setProperties(AnnotatedPluginDocument annotatedDocument, Map<String, Object> properties) {
        // A null or empty map removes the entry entirely, so getProperties then returns null.
        if (properties == null || properties.isEmpty()) {
            propertiesByUrn.remove(annotatedDocument.getURN());
        } else {
            // The map is copied, so later changes to the caller's map are not stored.
            propertiesByUrn.put(annotatedDocument.getURN(), new HashMap<String, Object>(properties));
        }
    }

    /**
     * Sets a single additional property to persist for a document.
     * If a property code, value pair already exists, the value will be updated.
     *
     * @param annotatedDocument
     *        The document whose property is to be persisted (eg. db, file, memory).
     * @param propertyCode
     *        The key for the property
     * @param propertyValue
     *        The value for the property
     */
    public void setProperty(AnnotatedPluginDocument annotatedDocument, String propertyCode, Object propertyValue) {
        // The map for a document is created on its first write.
        Map<String,Object> properties = propertiesByUrn.get(annotatedDocument.getURN());
        if (properties == null) {
            properties = new HashMap<String, Object>();
            propertiesByUrn.put(annotatedDocument.getURN(), properties);
        }
        properties.put(propertyCode, propertyValue);
    }

    /**
     * Set the DocumentFields that should be retrieved when the DatabaseService searches.
     *
     * @param searchResultPropertyFields
     *        The extra DocumentFields to return in the search result.
     * @param defaultSortingField
     *        The default field to sort the table by
     */
    public void setPropertyFields(List<DocumentField> searchResultPropertyFields, DocumentField defaultSortingField) {
        // The list is kept as given.
        this.searchResultFields = searchResultPropertyFields;
        this.defaultSortingField = defaultSortingField;
    }

    /**
     * @return The list of the currently selected property fields
     */
    public List<DocumentField> getSearchResultPropertyFields() {
        return searchResultFields;
    }

    /**
     * @return The default field to sort search results by
     */
    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    public void addPropertyFieldsChangedListener(SimpleListener simpleListener) {
        // Changing property fields is not supported
    }

    public void removePropertyFieldsChangedListener(SimpleListener simpleListener) {
    // Changing property fields is not supported
    }

    /**
     * Get all currently persisted additional properties for the specified document.
     *
     * @param annotatedDocument
     *            The document whose property is to be persisted (eg. db, file, memory).
     * @return Any properties that are persisted for the document, or null if there are none
     */
    public Map<String, Object> getProperties(AnnotatedPluginDocument annotatedDocument) {
        // An empty map is reported as null, the same as no entry. Otherwise the stored map itself
        // is returned, so changes to it are written through.
        Map<String,Object> properties = propertiesByUrn.get(annotatedDocument.getURN());
        if(properties != null && properties.size() == 0) {
            properties = null;
        }
        return properties;
    }

    /**
     * Keyed by URN, so two document objects with the same URN share one property map.
     */
    private Map<URN, Map<String, Object>> propertiesByUrn = new HashMap<URN, Map<String, Object>>();  // and then by the
    // property code

    private List<DocumentField> searchResultFields = Collections.emptyList();

    private DocumentField defaultSortingField;

   
}
