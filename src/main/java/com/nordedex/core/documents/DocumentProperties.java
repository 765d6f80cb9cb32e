package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Provides access to document properties. Each property is identified by a key; the keys of properties
 * belonging to a DocumentField are the {@link DocumentField#getCode()}s.
 */
public interface DocumentProperties {

    /**
     * Retrieves the property of a document for a given key.
     *
     * @param document a document
     * @param key      a key identifying this property
     * @return the value of the property
     */
    Object getProperty(AnnotatedPluginDocument document, String key);

    /**
     * Retrieves all properties of a document.
     *
     * @param document a document
     * @return a map of the document's properties
     */
    Map<String, Object> getProperties(AnnotatedPluginDocument document);

    /**
     * Sets a property onto the specified document.
     *
     * @param document a document
     * @param key      a key identifying this property
     * @param value    the value of the property
     * @see #setPropertyFields
     */
    void setProperty(AnnotatedPluginDocument document, String key, Object value);

    /**
     * Add a batch of properties to a document
     *
     * @param document  a document
     * @param keyValues a map of properties to set to the document
     * @see #setProperty
     * @see #setPropertyFields
     */
    void setProperties(AnnotatedPluginDocument document, Map<String, Object> keyValues);

    /**
     * Declares document property fields for use in document searches and 'group by' tasks.
     *
     * @param propertyFields the document property fields to declare.
     * @param defaultGrouping what default field to group results by
     */
    void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultGrouping);

    /**
     * Retrieves all the property fields that have been declared.
     * These are fields that can be used for searching documents and 'group by' results.
     */
    List<DocumentField> getSearchResultPropertyFields();

    /**
     * Gets the property field which is the default sorting order when this document class is displayed
     */
    DocumentField getDefaultSortingField();

    /**
     * Adds a listener to be called whenever the document property fields change.
     */
    void addPropertyFieldsChangedListener(SimpleListener changeListener);

    /**
     * Removes a listener previously added with {@link #addPropertyFieldsChangedListener}.
     */
    void removePropertyFieldsChangedListener(SimpleListener changeListener);
}
