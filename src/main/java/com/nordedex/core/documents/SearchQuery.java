/*
 * Models search queries as field conditions, similarity searches on a sequence alphabet, plain
 * text or browse searches, and AND/OR combinations that can nest. SearchQueryFactory builds each
 * kind, and every implementation writes itself to a JDOM element in toXML and restores itself in
 * fromXML. Subclasses call the superclass method first and then add or read their own child
 * elements. A map of extended options rides along with most queries and is read through
 * getExtendedOptionValue, which is how flags such as the browse marker or includeSubfolders reach
 * the code that runs the search.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * SearchQuery represents any search query (although in most situations you want a FieldQuery!).
 *
 */
public interface SearchQuery extends AdvancedSearchQueryTerm {
    
    /**
     * Wraps DocumentField.ALL; every SimilarityQuery is built on this field, so a similarity
     * search is never tied to a single named field.
     */
    Field ALL_DOCUMENT_FIELD = new Field(DocumentField.ALL);

    /**
     * Holds only static builders; the private constructor keeps it from being instantiated.
     */
    class SearchQueryFactory {
        private SearchQueryFactory() {
        }

        public static SearchQuery createFieldQuery(Field field, Condition condition, Object[] values) {
            // Passes a new empty map rather than null, so queries built here always have a
            // non-null options map, and equals and hashCode compare an empty map.
            return new FieldQuery(new HashMap<String, Object>(), field, condition, values);
        }

        public static SearchQuery createFieldQueryWithOptions(Field field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            // The caller's map is stored by reference, and a null map is allowed; FieldQuery
            // checks for null before using it.
            return new FieldQuery(extendedOptions, field, condition, values);
        }

        public static BasicSearchQuery createBasicQuery(String searchText, Map<String, Object> extendedOptions) {
            return new BasicQueryWithExtendedOptions(extendedOptions, searchText);
        }

        /**
         * SearchQuery for the cases where the browse button has been pressed
         *
         * @return a SearchQuery that represents a browsing (vs a keyword search)
         */
        public static BasicSearchQuery createBrowseQuery() {
            // The browse marker is carried only as an extended option; the search text is empty
            // because browsing has no keyword.
            Map<String, Object> browseOption = new HashMap<String, Object>();
            // isBrowse checks only that this key has a non-null value, so the Boolean stored here
            // is never inspected.
            browseOption.put(BasicQuery.BROWSE_OPTION_CODE, true);
            return new BasicQueryWithExtendedOptions(browseOption, "");
        }

        public static Query createDocumentTypeQuery(boolean includeSubfolders) {
            Map<String, Object> extendedOptions = new HashMap<String, Object>();
            // Stored under a plain string key; whoever runs the query reads it back through
            // getExtendedOptionValue("includeSubfolders").
            extendedOptions.put("includeSubfolders", includeSubfolders);
            return Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL,
                    new Object[]{DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName}, extendedOptions);
        }


        public static Query createAndQuery(Query[] subQueries, Map<String, Object> extendedOptions) {
            // With one sub-query there is nothing to combine, so that query comes back unchanged
            // and the extendedOptions argument is dropped. For example, createAndQuery of [q] with
            // options returns q itself. An empty array still produces a compound query with no
            // children.
            if(subQueries.length == 1) {
                return subQueries[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, subQueries, CompoundSearchQuery.Operator.AND);
        }

        public static SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String searchText, Map<String, Object> extendedOptions) {
            // The sequence text becomes the single value of a CONTAINS condition on the all-fields
            // field, and the alphabet is kept separately.
            return new SimilarityQuery(extendedOptions, alphabet, Condition.CONTAINS, new String[]{searchText});
        }

        public static Query createOrQuery(Query[] subQueries, Map<String, Object> extendedOptions) {
            // Same single-child shortcut as createAndQuery: the lone sub-query is returned and the
            // options are ignored.
            if(subQueries.length == 1) {
                return subQueries[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, subQueries, CompoundSearchQuery.Operator.OR);
        }

        /**
         * Given a CompoundQuery, repeatedly finds the first sub query of the first child recursively until it finds a
         * type that is not a CompoundQuery. It will return the result of call getValues() on that Field/Advanced query
         * term or call getSearchText() on a BasicSearchQuery
         *
         * @param compoundQuery The CompoundQuery to find a value of
         * @return The value of the leafmost child.
         */
        public static Object[] getFirstChildValues(CompoundSearchQuery compoundQuery) {
            // Follows only the first child at each level. For AND(OR(F1, F2), F3) it descends into
            // the OR, reaches F1 and returns F1.getValues(). A compound with no children makes
            // get(0) throw.
            Query child = compoundQuery.getChildren().get(0);
            if(child instanceof CompoundSearchQuery) {
                return getFirstChildValues((CompoundSearchQuery)child);
            } else if(child instanceof AdvancedSearchQueryTerm) {
                return ((AdvancedSearchQueryTerm)child).getValues();
            } else if(child instanceof BasicSearchQuery) {
                return new Object[]{((BasicSearchQuery)child).getSearchText()};
            } else {
                // Any leaf that is neither an advanced term nor a basic query stops the walk with
                // this exception rather than returning null.
                throw new IllegalArgumentException("Unkown compound query term class");
            }
        }
    }

    /**
     * Base for text searches; it holds no options, so getExtendedOptionValue is null and isBrowse
     * is false unless a subclass overrides the lookup.
     */
    abstract static class BasicQuery implements BasicSearchQuery {
        private String searchText;

        public BasicQuery() {
        }

        BasicQuery(String searchText) {
            this.searchText = searchText;
        }

        public String getSearchText() {
            return searchText;
        }

        /**
         * The XML form is a SimpleQuery element with the search text in a SearchOption child;
         * fromXML expects the same shape.
         */
        public Element toXML() {
            Element root = new Element("SimpleQuery");

            Element searchOption = new Element("SearchOption");
            searchOption.setText(searchText);
            root.addContent(searchOption);

            return root;
        }

        public void fromXML(Element root) throws XMLSerializationException {
            // A root without a SearchOption child makes getChild return null, and the next line
            // then throws a NullPointerException.
            Element searchOption = root.getChild("SearchOption");
            searchText = searchOption.getText();
        }

        public String toString() {
            return "Basic search for '"+searchText+"'";
        }

        public Object getExtendedOptionValue(String optionCode) {
            return null;
        }

        static final String BROWSE_OPTION_CODE = "isBrowse";

        public boolean isBrowse() {
            // Goes through the overridable getExtendedOptionValue, so only subclasses that store
            // options can report a browse.
            return getExtendedOptionValue(BROWSE_OPTION_CODE) != null;
        }
    }

    /**
     * A specialisation of SearchQuery which represents the case where a search is being
     * done based on a specific field e.g. name, description, bin, or creation date.
     */
    public static class FieldQuery implements SearchQuery {

        private Map<String, Object> extendedOptions;
        private Field field;
        private Condition condition;
        private Object[] values;

        /**
         * Private, but SearchQueryFactory and SimilarityQuery can call it because they are nested
         * in the same interface.
         */
        private FieldQuery(Map<String, Object> extendedOptions, Field field, Condition condition, Object[] values) {
            this.extendedOptions = extendedOptions;
            this.field = field;
            this.condition = condition;
            this.values = values;
        }

        public FieldQuery() {
        }

        public DocumentField getField() {
            // Converts the stored Field to a DocumentField on every call instead of caching the
            // result.
            return field.asDocumentField();
        }

        public Condition getCondition() {
            return condition;
        }

        public Object[] getValues() {
            // Returns a copy so callers cannot rearrange or replace the stored values; the
            // elements themselves are shared.
            Object[] toReturn = new Object[values.length];
            System.arraycopy(values, 0, toReturn, 0, toReturn.length);
            return toReturn;
        }

        public String toString() {
            // Builds text such as field "Name", condition "contains", values {"a","b"} giving Name
            // contains 'a',  'b' with two spaces after the comma, because ", " is followed by "
            // '".
            StringBuilder queryText = new StringBuilder(field.getName()+" "+condition.name);
            for (int i=0; i < values.length; i++) {
                queryText.append(" '" + values[i] + "'");
                if (i + 1 < values.length) {
                    queryText.append(", ");
                }
            }
            return queryText.toString();
        }


        public Element toXML() {
            Element root = new Element("FieldQuery");
            Geneious.MajorVersion version = Geneious.getMajorVersion();
            root.addContent(XMLSerializerImplementation.classToXML(version, "field", field, ProgressListener.EMPTY));
            root.addContent(XMLSerializerImplementation.enumToXML(version, "condition", condition));
            root.addContent(XMLSerializerImplementation.arrayToXML(version, "values", values));
            // Options are left out of the XML when null; fromXML then leaves extendedOptions
            // unset.
            if (extendedOptions != null) {
                root.addContent(XMLSerializerImplementation.mapToXML(version, "extendedOptions", extendedOptions));

            }
            return root;
        }

        /**
         * Restores field, condition and values in the order toXML wrote them; missing field,
         * condition or values elements make getChild return null and the reads fail.
         */
        public void fromXML(Element root) throws XMLSerializationException {
            field = (Field) XMLSerializerImplementation.classFromXML(Field.class,
                    root.getChild("field"), ProgressListener.EMPTY);
            condition = Condition.valueOf(root.getChild("condition").getText());
            values = XMLSerializerImplementation.arrayFromXML(root.getChild("values"));
            Element child = root.getChild("extendedOptions");
            if (child != null) {
                extendedOptions = XMLSerializerImplementation.mapFromXML(child);
            }
        }


        public Object getExtendedOptionValue(String optionCode) {
            if (extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(optionCode);
        }

        /**
         * Always false for field queries, even if the options map holds the browse key.
         */
        public boolean isBrowse() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Uses instanceof, so a SimilarityQuery can equal a plain FieldQuery with the same
            // four fields; the alphabet is not compared.
            if (!(o instanceof FieldQuery)) {
                return false;
            }

            FieldQuery that = (FieldQuery) o;

            if (condition != that.condition) {
                return false;
            }
            // Null-aware comparison: two null maps match, and a null map never equals a non-null
            // one.
            if (extendedOptions != null ? !extendedOptions.equals(that.extendedOptions) : that.extendedOptions != null) {
                return false;
            }
            if (!field.equals(that.field)) {
                return false;
            }
            // Compares the values arrays element by element rather than by identity.
            if (!Arrays.equals(values, that.values)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, using the usual multiply-by-31
            // mixing, so equal queries get equal hash codes.
            int result = extendedOptions != null ? extendedOptions.hashCode() : 0;
            result = 31 * result + field.hashCode();
            result = 31 * result + condition.hashCode();
            result = 31 * result + Arrays.hashCode(values);
            return result;
        }
    }

    public static class SimilarityQuery extends FieldQuery {
        private SequenceDocument.Alphabet alphabet;

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        public SimilarityQuery(Map<String, Object> extendedOptions, SequenceDocument.Alphabet alphabet, Condition condition, Object[] values) {
            // The field is fixed to ALL_DOCUMENT_FIELD; only the alphabet, condition, values and
            // options vary.
            super(extendedOptions, ALL_DOCUMENT_FIELD, condition, values);
            this.alphabet = alphabet;
        }

        public SimilarityQuery() {
        }

        public Element toXML() {
            Element root = super.toXML();

            Element alphabetElement = new Element("sequenceType");
            // Stores the enum constant name so fromXML can turn it back with Alphabet.valueOf.
            alphabetElement.setText("" + alphabet.name());
            root.addContent(alphabetElement);

            return root;
        }

        public void fromXML(Element root) throws XMLSerializationException {
            // The superclass fields have to be restored first; the sequenceType element is then
            // read from the same root.
            super.fromXML(root);

            alphabet = SequenceDocument.Alphabet.valueOf(root.getChild("sequenceType").getText());
        }

    }

    /**
     * A CompoundQuery is the result when search options are "ANDed" or "ORed" together.
     *
     */
    abstract static class CompoundQuery implements CompoundSearchQuery {
        private List<Query> children;
        private Operator operator;

        /**
         * The list is an unmodifiable view over the caller's array, so callers cannot add or
         * remove children through getChildren.
         */
        private CompoundQuery(Query[] childQueries, Operator childOperator) {
            this.children = Collections.unmodifiableList(Arrays.asList(childQueries));
            this.operator = childOperator;
        }

        public CompoundQuery() {
        }

        public Element toXML() {
            Element root = new Element("CompoundQuery");
            Geneious.MajorVersion version = Geneious.getMajorVersion();
            for (Query child : children) {
                root.addContent(XMLSerializerImplementation.classToXML(version, "childQuery", child, ProgressListener.EMPTY));
            }

            root.addContent(XMLSerializerImplementation.enumToXML(version, "operator", operator));

            return root;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Replaced with a new modifiable list, so a deserialized query no longer shares an
            // array with anyone.
            children = new ArrayList<Query>();
            operator = Operator.valueOf(element.getChild("operator").getText());
            // Scans every child element in document order and keeps only childQuery entries that
            // deserialize to a Query; anything else is skipped without an error, so child order is
            // preserved.
            for (Object childObject : element.getChildren()) {
                if (childObject instanceof Element) {
                    final Element childElement = (Element) childObject;
                    if (childElement.getName().equals("childQuery")) {
                        Object child = XMLSerializerImplementation.classFromXML(null, childElement, ProgressListener.EMPTY);
                        if (child instanceof Query) {
                            children.add((Query) child);
                        }
                    }
                }
            }
        }

        public List<? extends Query> getChildren() {
            return children;
        }

        public Operator getOperator() {
            return operator;
        }

        public String toString() {
            // Joins the children's own strings around the operator, e.g. two field queries under
            // AND become "A AND B".
            return StringUtilities.join(" " + operator + " ", children);
        }

        /**
         * Compound queries carry no options here; CompoundQueryWithExtendedOptions overrides this
         * lookup.
         */
        public Object getExtendedOptionValue(String optionCode) {
            return null;
        }

        public boolean isBrowse() {
            return false;
        }
    }

    public static class BasicQueryWithExtendedOptions extends BasicQuery {

        private Map<String, Object> extendedOptions;

        public BasicQueryWithExtendedOptions() {
        }

        @Override
        public Object getExtendedOptionValue(String optionCode) {
            if (extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(optionCode);
        }

        public BasicQueryWithExtendedOptions(Map<String, Object> extendedOptions, String searchText) {
            super(searchText);
            this.extendedOptions = extendedOptions;
        }

        public void fromXML(Element root) throws XMLSerializationException {
            super.fromXML(root);
            Element child = root.getChild("extendedOptions");
            // A missing extendedOptions element resets the map to null, so a reused instance does
            // not keep earlier options.
            extendedOptions =  child != null ? XMLSerializerImplementation.mapFromXML(child) : null;
        }

        public Element toXML() {
            Element root = super.toXML();
            if (extendedOptions != null) {
                root.addContent(XMLSerializerImplementation.mapToXML(Geneious.getMajorVersion(), "extendedOptions", extendedOptions));
            }
            return root;
        }
    }

    public static class CompoundQueryWithExtendedOptions extends CompoundQuery {
        private Map<String, Object> extendedOptions;

        public CompoundQueryWithExtendedOptions() {
        }

        public CompoundQueryWithExtendedOptions(Map<String, Object> extendedOptions, Query[] childQueries, Operator childOperator) {
            super(childQueries, childOperator);
            this.extendedOptions = extendedOptions;
        }

        public Element toXML() {
            Element root = super.toXML();
            // Unlike BasicQueryWithExtendedOptions, the map is written without a null check.
            root.addContent(XMLSerializerImplementation.mapToXML(Geneious.getMajorVersion(), "extendedOptions", extendedOptions));
            return root;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
            Element child = element.getChild("extendedOptions");
            // A missing element gives an empty map rather than null, so lookups after
            // deserialization return null instead of throwing.
            if(child == null) {
                extendedOptions = new HashMap<String, Object>();
            } else {
                extendedOptions = XMLSerializerImplementation.mapFromXML(child);
            }
        }

        public Object getExtendedOptionValue(String optionCode) {
            // Reads the map directly with no null check; the map is set by the full constructor or
            // by fromXML.
            return extendedOptions.get(optionCode);
        }
    }
}
