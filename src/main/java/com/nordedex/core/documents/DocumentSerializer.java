/*
 * Converts documents, field-value maps and single values to and from JDOM XML elements, and maps
 * old class names to current ones when reading. Writing goes appendMapToXML → objectToXML, which
 * recurses into lists and maps and tags each value with an xclass attribute. Reading goes
 * readFieldValues → objectFromXML → valueFromXML, which rebuilds each value from the Field's
 * declared type or from the class attributes in the XML. Class names from XML pass through
 * resolveClassName and loadClass, which share the static rename map and a class cache. The
 * SimpleDateFormat instances are static and shared, so each use locks on the instance.
 */
package com.nordedex.core.documents;

import com.nordedex.fileimportexport.SetDataTypeOptions;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.AlignmentDocumentContainingSequences;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.structure.CmlDocument;
import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.GprDocument;
import com.nordedex.geneious.publicapi.implementations.structure.HinDocument;
import com.nordedex.geneious.publicapi.implementations.structure.MolDocument;
import com.nordedex.geneious.publicapi.implementations.structure.NwoDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.implementations.structure.XyzDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.importers.PileUpImportedSequence;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

/**
 * Converts documents, field values and other objects to and from XML, and maps old class names
 * to their current names so that older XML can still be read.
 */

public class DocumentSerializer {

    /**
     * Both formats are shared across threads, and SimpleDateFormat keeps mutable state while
     * formatting and parsing, so every use in this class synchronizes on the instance.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Renders the day, the abbreviated month name and the four-digit year separated by spaces,
     * with the month name taken from the default locale.
     */
    public static String formatDisplayDate(Date date) {
        synchronized (displayDateFormat) {
            return displayDateFormat.format(date);
        }
    }

    /**
     * Writes year, month and day as eight digits with no separators, the same pattern
     * parseCompactDate reads back.
     */
    public static String formatCompactDate(Date date) {
        synchronized (compactDateFormat) {
            return compactDateFormat.format(date);
        }
    }

    /**
     * Parses the eight-digit form. SimpleDateFormat is lenient by default, so an out-of-range part
     * such as month 13 rolls over instead of failing, while text that does not match at all throws
     * ParseException.
     */
    public static Date parseCompactDate(String s) throws ParseException {
        synchronized (compactDateFormat) {
            return compactDateFormat.parse(s);
        }
    }

    /**
     * Puts each document's XML inside one "documents" element in list order; an empty list yields
     * an empty element, not null.
     */
    public static Element documentListToXML(AnnotatedDocumentList list) {
        Element result = new Element("documents");

        for (int i = 0; i < list.size(); i++) {

            result.addContent(documentToXML(list.getDocument(i)));
        }
        return result;
    }

    public static Element documentToXML(AnnotatedPluginDocument document) {
        // The cast requires the document to be an AnnotatedDocumentImplementation; any other
        // AnnotatedPluginDocument fails here with ClassCastException.
        AnnotatedDocumentImplementation impl = (AnnotatedDocumentImplementation) document;
        return impl.toXmlIncludingDisplayable(false);
    }

    /**
     * Returns null rather than an empty element when no entry produced XML, for example when every
     * value is null or was excluded as incompatible with targetVersion.
     */
    public static Element mapToXML(Geneious.MajorVersion targetVersion, String name, List<Field> fields, Map<String, Object> map, boolean excludeIfNotCompatibleWithRequiredVersion) {
        return appendMapToXML(targetVersion, new Element(name), name, fields, map, excludeIfNotCompatibleWithRequiredVersion);
    }

    /**
     * Adds one child per map entry to the given element, looking up each key's Field so
     * objectToXML can use the declared type. Returns element only if at least one child was added,
     * otherwise null, leaving element unchanged.
     */
    public static Element appendMapToXML(Geneious.MajorVersion targetVersion, Element element, String name, List<Field> fields, Map<String, Object> map, boolean excludeIfNotCompatibleWithRequiredVersion) {
        int writeCount = 0;
        String[] keys;
        Object[] values;
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (map) {
            keys = map.keySet().toArray(new String[0]);
            values = map.values().toArray();
        }

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object object = values[i];
            // A key with no matching Field gets null here, so its value is written using its
            // runtime class instead of a declared type.
            Field f = findFieldByCode(key, fields);
            Element xml = objectToXML(targetVersion, key, f, object, excludeIfNotCompatibleWithRequiredVersion);
            // Null values and values objectToXML excludes come back as null and are skipped
            // without counting toward writeCount.
            if (xml != null) {
                element.addContent(xml);
                writeCount++;
            }
        }
        return writeCount > 0 ? element : null;
    }

    /**
     * Linear search that returns the first Field whose code equals code; a null list or no match
     * gives null. Each Field's code must be non-null, since equals is called on it.
     */
    protected static Field findFieldByCode(String code, List<Field> fields) {

        if(fields == null) {
            return null;
        }

        for (Field f : fields) {

            String fieldCode = f.getCode();

            if (fieldCode.equals(code)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Rebuilds map from element's children. Each child's key is its code attribute when present,
     * which objectToXML adds when the key is not a legal element name, otherwise the element's own
     * name.
     */
    public static void readFieldValues(Element element, List<Field> fields, Map<String, Object> map) throws XMLSerializationException {

        // Cleared first, so if a later child throws, map is left holding only the entries read
        // before the failure.
        map.clear();

        for (Object o : element.getChildren()) {

            if (o instanceof Element) {

                Element e = (Element) o;
                String code;
                if (e.getAttributeValue("code") != null) {
                    code = e.getAttributeValue("code");
                } else {
                    code = e.getName();
                }

                Field f = null;
                if (fields != null) {
                    // With a matching Field, its declared type decides how the child is parsed;
                    // without one, objectFromXML falls back to the class attributes in the child.
                    f = findFieldByCode(code, fields);
                }
                try {
                    map.put(code, objectFromXML(e, f));
                } catch (XMLSerializationException xException) {
                    // A value whose class can no longer be loaded is dropped with a warning so the
                    // rest of the map still loads; any other read failure aborts the whole read.
                    if (xException.getCause() instanceof ClassNotFoundException) {
                        Logs.warning("Ignoring ClassNotFoundException for field field from xml: " + xException);
                    } else {
                        throw xException;
                    }
                }
            }
        }
    }

    /**
     * Copies a value by writing it at the running major version under the name "temp" and reading
     * it back with no Field, so the type comes from the xclass attribute written on the way out. A
     * null object gives null, because objectToXML returns null and objectFromXML maps null to
     * null.
     */
    public static Object roundTripObject(Object object) throws XMLSerializationException {
        return objectFromXML(objectToXML(Geneious.getMajorVersion(), "temp", null, object, false), null);
    }

    /**
     * Returns the newest version any of the objects needs, never older than Version6_0; with no
     * objects the floor itself is returned.
     */
    public static Geneious.MajorVersion maxVersionRequired(XMLSerializable.VersionSupportType versionCompatibilityType, Object... objects) {
        Geneious.MajorVersion maxVersion = Geneious.MajorVersion.Version6_0;
        for (Object obj : objects) {
            maxVersion = Geneious.MajorVersion.max(maxVersion, maxVersionOf(versionCompatibilityType, obj));
        }
        return maxVersion;
    }


    /**
     * Objects that declare their version support answer for themselves. Lists and maps take the
     * maximum over their members, with map keys not examined, and any other plain value such as a
     * String or Integer needs only Version6_0.
     */
    private static Geneious.MajorVersion maxVersionOf(XMLSerializable.VersionSupportType versionCompatibilityType, Object object) {
        if (object instanceof XMLSerializable.OldVersionCompatible) {
            return ((XMLSerializable.OldVersionCompatible) object).getVersionSupport(versionCompatibilityType);
        }

        if (object instanceof XMLSerializable) {
            // With assertions enabled this fails; otherwise the object is treated as needing the
            // running major version, the strictest answer.
            assert false : object + " of type " + object.getClass() + " is XMLSerializable, but not XMLSerializable.OldVersionCompatible. " +
                    "This means any document using this field will not be importable into previous versions of Geneious.";
            return Geneious.getMajorVersion();
        }

        Geneious.MajorVersion maxVersion = Geneious.MajorVersion.Version6_0;
        if (object instanceof List) {
            for (Object member : (List) object) {
                maxVersion = Geneious.MajorVersion.max(maxVersion, maxVersionOf(versionCompatibilityType, member));
            }
        }
        if (object instanceof Map) {
            for (Object member : ((Map) object).values()) {
                maxVersion = Geneious.MajorVersion.max(maxVersion, maxVersionOf(versionCompatibilityType, member));
            }
        }
        return maxVersion;
    }

    /**
     * Marks an empty slot inside a list or map so its position survives; isNullElement checks
     * exactly this attribute value and objectFromXML turns it back into null.
     */
    private static Element createNullElement(String name) {
        Element nullElement = new Element(name);
        nullElement.setAttribute("isNull", "true");
        return nullElement;
    }

    private static boolean isNullElement(Element element) {
        return "true".equals(element.getAttributeValue("isNull"));
    }

    /**
     * Turns one value into an element named name, or returns null for a null value or for an
     * XMLSerializable that may not be written for targetVersion. Lists and maps recurse; anything
     * else is written according to its type, taken from field when given and from the runtime
     * class otherwise. objectFromXML reads each form produced here.
     */
    public static Element objectToXML(Geneious.MajorVersion targetVersion, String name, Field field, Object object, boolean excludeIfNotCompatibleWithRequiredVersion) {
        if (object == null) {
            return null;
        }

        Element f;

        // checkElementName returns null for a legal element name and a reason otherwise. A key
        // such as "my code" cannot be an element name, so it is written as <field code="my code">,
        // and readFieldValues reads the code attribute before the element name.
        if (Verifier.checkElementName(name) != null) {
            f = new Element("field");
            f.setAttribute("code", name);
        } else {
            f = new Element(name);
        }

        // ListOnDisk is excluded, so such lists fall through to the type-based branches instead of
        // being expanded item by item.
        if (object instanceof List && !(object instanceof ListOnDisk)) {
            f.setAttribute(XMLSerializerImplementation.XCLASS_KEY, "list");
            // Each item is written under the same name as the list element, and objectFromXML
            // reads items by that name. For ["a", null] under "tags" the result is <tags
            // xclass="list"><tags>a</tags><tags isNull="true"/></tags>.
            for (Object o : (List) object) {
                Element child = objectToXML(targetVersion, name, field, o, excludeIfNotCompatibleWithRequiredVersion);
                if (child == null) {
                    child = createNullElement(name);
                }
                f.addContent(child);
            }
            return f;
        } else if (object instanceof Map) {

            Map map = (Map) object;

            f.setAttribute(XMLSerializerImplementation.XCLASS_KEY, "map");

            // Each entry becomes an entry element with one key and one value child; a null key or
            // value is written as an isNull element so every entry keeps both parts.
            for (Object o : map.entrySet()) {
                //noinspection unchecked
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) o;
                Element keyElement = objectToXML(targetVersion, "key", field, entry.getKey(), excludeIfNotCompatibleWithRequiredVersion);
                Element valueElement = objectToXML(targetVersion, "value", field, entry.getValue(), excludeIfNotCompatibleWithRequiredVersion);

                Element entryElement = new Element("entry");
                entryElement.addContent(keyElement != null ? keyElement : createNullElement("key"));
                entryElement.addContent(valueElement != null ? valueElement : createNullElement("value"));

                f.addContent(entryElement);
            }

            return f;

        }

        Class c;
        // A Field's declared type takes precedence over the value's runtime class in choosing
        // which branch below writes the value.
        c = field != null ? field.getType() : object.getClass();

        //hmm probably want to take this out and make a static helper method
        if (AnnotatedDocumentImplementation.class.isAssignableFrom(c)) {
            AnnotatedDocumentImplementation impl = (AnnotatedDocumentImplementation) object;
            f.addContent(impl.toXmlIncludingDisplayable(false));
            return f;
        }

        String objectExtra = "";

        // String values get no xclass attribute; objectFromXML treats a missing class as String,
        // so plain text round-trips without one.
        if (c != String.class) {
            f.setAttribute(XMLSerializerImplementation.XCLASS_KEY, XMLSerializerImplementation.getCompactName(c));
        }

        if (c == String.class) {
            objectExtra = (String) object;
        } else if (c == Integer.class) {
            objectExtra += object.toString();
        } else if (c == Long.class) {
            objectExtra += object.toString();
        } else if (c == Double.class) {
            objectExtra += object.toString();
        } else if (c == Float.class) {
            objectExtra += object.toString();
        } else if (c == Date.class || c == java.sql.Date.class) {
            // Dates are written as milliseconds since the epoch, so a Date 1500 ms after the epoch
            // becomes "1500"; valueFromXML tries this numeric form first.
            objectExtra += "" + ((Date) object).getTime();
        } else if (c == URN.class) {
            objectExtra += object.toString();
        } else if (c == URL.class) {
            objectExtra += object.toString();
        } else if (IntList.class.isAssignableFrom(c)) {
            objectExtra += object.toString();
        } else if (c == Boolean.class) {
            objectExtra += ((Boolean) object).booleanValue() ? "true" : "false";
        } else if (XMLSerializable.class.isAssignableFrom(c)) {
            XMLSerializable serializable = (XMLSerializable) object;
            // Writing is allowed if the target is the running major version, if exclusion was not
            // requested, or if the object reports an oldest serializable version no newer than
            // targetVersion. An XMLSerializable that is not OldVersionCompatible therefore passes
            // only under the first two conditions.
            boolean isCompatible = targetVersion == Geneious.getMajorVersion() || !excludeIfNotCompatibleWithRequiredVersion ||
                    (serializable instanceof XMLSerializable.OldVersionCompatible &&
                            ((XMLSerializable.OldVersionCompatible) serializable).getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo).compareTo(targetVersion) <= 0);
            if(!isCompatible) {
                Logs.warning("Can't serialize object of class " + object.getClass() + " to version " + targetVersion + " so excluding it");
                return null;
            }
            // classToXML builds the whole element under name; ProgressListener.EMPTY means no
            // progress is reported.
            return XMLSerializerImplementation.classToXML(targetVersion, name, serializable, ProgressListener.EMPTY);
        } else if (c == List.class) {
            objectExtra += "ENUM TYPE";
        } else if (c == Element.class) {
            // The value element becomes the only content of f; valueFromXML with Element.class
            // reads back the first child.
            f.setContent((Element) object);
            return f;
        } else {
            // Any other type is rejected rather than written as text, so a new value type needs a
            // branch here and a matching one in valueFromXML.
            throw new IllegalArgumentException("Field type for field, " + name + ", is unknown: " + c.toString());
        }
        // Characters that XML cannot hold are replaced first, so JDOM accepts the text.
        f.setText(replaceInvalidXmlChars(objectExtra));
        return f;
    }

    static String replaceInvalidXmlChars(String text) {
        if (Verifier.checkCharacterData(text) == null) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Verifier.isXMLCharacter(ch)) {
                result.append('?');
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Loads through loadClass, so renamed classes resolve. The cast to a PluginDocument subclass
     * is unchecked, so this method itself does not verify the type.
     */
    public static Class<? extends PluginDocument> getPluginDocumentClass(String className) throws ClassNotFoundException {
        return (Class<? extends PluginDocument>) loadClass(className);
    }

    /**
     * Expands the name with getFullName, rewrites the first "publicapi.impl." segment to
     * "publicapi.implementations.", then follows the rename map until a name has no entry. For
     * example "com.nordedex.geneious.publicapi.impl.X" becomes
     * "com.nordedex.geneious.publicapi.implementations.X" before the map is consulted.
     */
    public static String resolveClassName(String className) {
        className = XMLSerializerImplementation.getFullName(className);
        className = className.replaceFirst("publicapi\\.impl\\.", "publicapi.implementations.");
        // Follow backwards compatibility names, including chains of renames.
        while (true) {
            String newName = backwardsCompatibilityNames.get(className);
            if (newName != null) {
                className = newName;
            } else {
                return className;
            }
        }
    }

    /**
     * Keyed by the name as requested and, when it differs, by the resolved name too, so repeat
     * lookups skip both renaming and class loading. Only classes found by the main loader are
     * stored here.
     */
    private static Map<String, Class> classCache = new ConcurrentHashMap<String, Class>();
    /**
     * Pattern for the text form of dates that valueFromXML accepts when the text is not a
     * millisecond count.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Loads the given class using appropriate class loaders.  Also translates names which have been changed to
     * keep backwards compatibility.
     *
     * @param className the name of the class to find as found in the XML files.
     * @return the Class represented by <code>className</code>
     * @throws ClassNotFoundException if class is not found
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        if (className.contains("com.nordedex.iseek.application.LocalDatabaseExporterImporterVersionCompatibilityTest$MyCustomFieldValue")
                && Geneious.getMajorVersion() == Geneious.MajorVersion.Version6_0) {
            Logs.info("Throwing test class not found hack");
            throw new ClassNotFoundException("test failure class isn't there");
        }
        // The cache is checked before renaming, so a cached name keeps returning its class even if
        // a rename for it is added later.
        Class cachedClass = classCache.get(className);
        if (cachedClass != null) {
            return cachedClass;
        }

        String fullClassName = resolveClassName(className);

        //Try the main class loader first.
        Class mainClass = loadClassOrNull(fullClassName);
        if(mainClass != null) {
            classCache.put(className, mainClass);
            if(!fullClassName.equals(className)) {
                classCache.put(fullClassName, mainClass);
            }
            return mainClass;
        }

        //try other class loaders
        return classFinder.findClass(fullClassName);
    }

    /**
     * Turns a ClassNotFoundException from this class's loader into null so loadClass can try the
     * finder next.
     */
    private static Class loadClassOrNull(String className) {
        try {
            return Class.forName(className, true, DocumentSerializer.class.getClassLoader());
        } catch(ClassNotFoundException e) {
            return null;
        }
    }


    /**
     * Builds a document from its element. For an element named "document" the class comes from the
     * xclass attribute, else the class attribute, and is resolved through resolveClassName. Any
     * other element name is looked up in the rename map directly, e.g. "nucleotideSequence" gives
     * DefaultNucleotideSequence's name.
     */
    public static AnnotatedPluginDocument documentFromXML(Element documentElement, ElementProvider provider, URN goodURN) throws XMLSerializationException {
        String className;
        String elementName = documentElement.getName();
        if (elementName.equals(DOCUMENT_ELEMENT_NAME)) {
            className = documentElement.getAttributeValue("xclass");
            if (className == null) {
                className = documentElement.getAttributeValue("class");
            }
            className = resolveClassName(className);
        } else {
            className = backwardsCompatibilityNames.get(elementName);
            Logs.fine("element =" + elementName + " class =" + className);
        }

        try {
            // The element, provider and goodURN are handed to createDocument unchanged.
            return AnnotatedDocumentImplementation.createDocument(documentElement, className, provider, goodURN);
        } catch (ClassNotFoundException ce) {
            // When the document's class cannot be loaded, a DummyDocument is built from the same
            // element so loading still yields a document. Only if that class is missing too is the
            // original error reported, as XMLSerializationException.
            try {
                return AnnotatedDocumentImplementation.createDocument(documentElement, "com.nordedex.core.documents.DummyDocument", provider, goodURN);
            } catch (ClassNotFoundException ignored) {
                throw new XMLSerializationException(ce.getMessage());
            }
        } catch (NoClassDefFoundError ce) {
            throw ce;
        }
    }

    /**
     * Reads one value written by objectToXML. A null element or an isNull element gives null, and
     * the list and map markers recurse. Otherwise the type comes from the Field's declared type
     * or, failing that, from the xclass, class or className attribute; with none of these the text
     * comes back as a String.
     */
    public static Object objectFromXML(Element field, Field layout) throws XMLSerializationException {

        if (field == null) {
            return null;
        }

        if (isNullElement(field)) {
            return null;
        }

        String className = null;
        boolean isList = false;

        String elementName = field.getName();

        //hmm this should look at elementName possibly

        String jlistStr = field.getAttributeValue("jlist");
        // Either marker means list: jlist="true" or xclass="list".
        isList = jlistStr != null && jlistStr.equals("true");

        String xclass = field.getAttributeValue(XMLSerializerImplementation.XCLASS_KEY);
        if (xclass != null && xclass.equals("list")) {
            isList = true;
        }

        if (isList) {

            List result = new ArrayList();

            // Only children that share the parent's name are items, matching how objectToXML names
            // them. Each item is read with the same layout, so a declared Field type applies to
            // every element of the list.
            for (Element e : (List<Element>) field.getChildren(elementName)) {
                result.add(objectFromXML(e, layout));
            }

            return result;

        } else if (xclass != null && xclass.equals("map")) {

            // LinkedHashMap keeps entries in document order. Keys and values are read with no
            // layout, so their types come from their own class attributes. A duplicate key keeps
            // the later value, and a missing key or value child reads as null.
            Map result = new LinkedHashMap();

            for (Element e : (List<Element>) field.getChildren("entry")) {
                Element keyElement = e.getChild("key");
                Element valueElement = e.getChild("value");

                Object key = objectFromXML(keyElement, null);
                Object value = objectFromXML(valueElement, null);

                result.put(key, value);
            }

            return result;
        }
        else if (layout != null && layout.getType().isAssignableFrom(AnnotatedDocumentImplementation.class)) {
            if (field.getChildren().size() == 0) {
                throw new XMLSerializationException("AnnotatedDocumentImplementation missing for field, " + field.getName() + ", in element: " + elementName);
            } else {
                throw new RuntimeException("RT: I don't think this should happen");
            }
        } else if (layout != null && layout.getType().isAssignableFrom(Note.class) && elementName.equals("annotations")) {
            if (field.getChildren().size() == 0) {
                throw new XMLSerializationException("Annotation missing for field, " + field.getName() + ", in element: " + elementName);
            } else {
                Note note = new Note();
                try {
                    note.fromXML((Element)field.getChildren().get(0));
                } catch (XMLSerializationException e) {
                    throw new XMLSerializationException("failed to read note", e);
                }
                return note;
            }
        }


        Class c = null;
        // The layout's declared type takes precedence over any class attribute in the XML.
        if (layout != null) {
            c = layout.getType();
        } else {
            className = field.getAttributeValue(XMLSerializerImplementation.XCLASS_KEY);

            // Immutable sequences and sequence char sequences are rebuilt by their own readers
            // before any class is loaded; a failure there is rethrown as an unchecked
            // RuntimeException, not XMLSerializationException.
            if (XMLSerializerImplementation.isImmutableSequenceName(className)) {
                try {
                    return ImmutableSequence.immutableSequenceFromXML(field);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            } else if (XMLSerializerImplementation.isSequenceCharSequenceName(className)) {
                try {
                    return SequenceCharSequence.fromXml(field);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }

            // The attributes are tried in turn, xclass, then class, then className, and a blank
            // value counts as absent.
            if (className == null || className.equals("")) {
                className = field.getAttributeValue("class");
            }

            if (className == null || className.equals("")) {
                className = field.getAttributeValue("className");
            }

            try {

                if (className != null) {
                    c = loadClass(className);
                }

            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded becomes XMLSerializationException with the
                // ClassNotFoundException as its cause, which readFieldValues checks to skip the
                // field.
                throw new XMLSerializationException("Class '" + className + "' not found.", e);
            }

        }

        // With no declared type and no class attribute the text is taken as a String, matching
        // objectToXML, which writes strings without xclass.
        if (c == null) {
            c = String.class;
        }

        return valueFromXML(field, c);
    }

    private static final DateFormat xmlDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);

    /**
     * Parses field's text as type c, matching exact classes except in the XMLSerializable branch.
     * A type that is neither listed nor XMLSerializable yields null. Errors parsing numbers,
     * dates, URNs and URLs become XMLSerializationException carrying the original cause.
     */
    public static Object valueFromXML(Element field, Class c) throws XMLSerializationException {
        String s = field.getText();
        Object result = null;

        try {

            if (c == Element.class) {
                // The first child element is the value, mirroring objectToXML's Element branch.
                result = field.getChildren().get(0);
            } else if (c == String.class) {
                result = s;
            } else if (c == Integer.class) {
                result = Integer.parseInt(s);
            } else if (c == Long.class) {
                result = Long.parseLong(s);
            } else if (c == Double.class) {
                result = Double.parseDouble(s);
            } else if (c == Float.class) {
                result = Float.parseFloat(s);
            } else if (c == Date.class || c == java.sql.Date.class) {
                // The text is first read as epoch milliseconds, the form objectToXML writes, so
                // "1500" gives a Date 1500 ms after the epoch; only non-numeric text falls back to
                // the DATE_TIME_FORMAT pattern, under the format's lock.
                try {
                    result = new Date(Long.parseLong(s));
                } catch (NumberFormatException e) {
                    synchronized (xmlDateFormat) {
                        result = xmlDateFormat.parse(s);
                    }
                }
            } else if (c == URN.class) {
                result = new URN(s);
            } else if (c == URL.class) {
                result = new URL(s);
            } else if (c == IntList.class) {
                result = IntList.fromString(s);
            } else if (c == Boolean.class) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false, never an error.
                result = Boolean.valueOf(s);
            } else if (c == Field.class) {
                // Field is matched before the general XMLSerializable branch and is read as
                // Field.class.
                result = XMLSerializerImplementation.classFromXML(Field.class, field, ProgressListener.EMPTY);
            } else if (XMLSerializable.class.isAssignableFrom(c)) {
                result = XMLSerializerImplementation.classFromXML(c, field, ProgressListener.EMPTY);
            }

        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Unable to convert number in field, type=[" + c + "] text=[" + s + "]" + e, e);
        } catch (ParseException e) {
            throw new XMLSerializationException("Unable to parse date in field, " + e, e);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException("Unable to parse URN in field, " + e, e);
        } catch (MalformedURLException e) {
            throw new XMLSerializationException("Unable to parse URL in field, " + e, e);
        }

        return result;
    }

    private static final String DOCUMENT_ELEMENT_NAME = "document";
    private static final String nucleotideSequenceElementName = "nucleotideSequence";

    /**
     * The default finder calls Class.forName with the loader that defined this class;
     * setClassFinder replaces it for all later loadClass calls.
     */
    private static ClassFinder classFinder = new ClassFinder() {
        @Override
        public Class findClass(String className) throws ClassNotFoundException {
            return Class.forName(className);
        }
    };

    /**
     * The last lookup loadClass tries when this class's own loader cannot find a name; an
     * implementation signals absence by throwing ClassNotFoundException.
     */
    public interface ClassFinder {
        Class findClass(String className) throws ClassNotFoundException;
    }

    /**
     * Replaces the finder for all later loadClass calls, then asks the new finder for two logging
     * classes at once. If the first cannot be found, the second is not tried, and the exception is
     * ignored either way.
     */
    public static void setClassFinder(ClassFinder classFinder) {
        DocumentSerializer.classFinder = classFinder;
        
        // Load the logging classes through the new finder; failures are ignored.
        try {
            classFinder.findClass("org.apache.commons.logging.impl.LogFactoryImpl");
            classFinder.findClass("org.apache.log4j.Logger");
        } catch(ClassNotFoundException e) {
            // ignore
        }
    }


    /**
     * Writes the fields as one array element through XMLSerializerImplementation; fieldsFromXML
     * reads it back.
     */
    public static Element fieldsToXML(Geneious.MajorVersion targetVersion, String elementName, Collection<Field> fields) {
        return XMLSerializerImplementation.arrayToXML(targetVersion, elementName, fields.toArray());
    }


    /**
     * Keeps only the Field entries from the array, in array order, dropping nulls and objects of
     * any other type.
     */
    public static List<Field> fieldsFromXML(Element fieldsElement) throws XMLSerializationException {
        Object[] obarray = XMLSerializerImplementation.arrayFromXML(fieldsElement);
        List<Field> fields = new ArrayList<Field>();
        for (Object o : obarray) {
            if (o instanceof Field) {
                fields.add((Field) o);
            }
        }
        return fields;
    }

    /**
     * Maps old class names or old element names to current full class names; each old name may
     * point to only one target.
     */
    public static class NameMap extends HashMap<String, String> {
        
        /**
         * Adding an identical mapping again is allowed and changes nothing; the
         * DirectoryRepositorySearchIndex$DocumentTypeSearchField entry is registered twice below.
         * Mapping an existing old name to a different target throws RuntimeException and keeps the
         * first entry.
         */
        public void addBackwardsCompatibilityName(String oldName, String newClassName) {
            String already = get(oldName);
            if (already != null && !already.equals(newClassName)) {
                throw new RuntimeException("name (" + oldName + ") already exists for " + get(oldName) + ". can not assigned to " + newClassName + " also");
            }
            put(oldName, newClassName);
        }
       
        /**
         * Class.getName gives the binary name with '$' for nested classes, the same form the
         * string entries use.
         */
        public void addBackwardsCompatibilityName(String oldName, Class newClass) {
            addBackwardsCompatibilityName(oldName, newClass.getName());
        }

    }

    
    /**
     * Builds the rename table once, during static initialization. Keys are full class names or
     * element names from older XML, and a target may itself be a key, forming a chain that
     * resolveClassName follows. Entries given as class literals need those classes to be loadable
     * when this class is initialized.
     */
    private static NameMap createBackwardsCompatibilityNames() {
        
        NameMap map = new NameMap();

        map.addBackwardsCompatibilityName("com.nordedex.plugins.geneiouscloud.actions.ManageSharingOptions", "com.nordedex.plugins.geneiouscloud.permissions.ManageSharingOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.geneiouscloud.actions.PermissionOptions", "com.nordedex.plugins.geneiouscloud.permissions.PermissionOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.geneiouscloud.actions.PermissionOptions$RightLabelOption", "com.nordedex.plugins.geneiouscloud.permissions.PermissionOptions$RightLabelOption");



        map.addBackwardsCompatibilityName("com.nordedex.plugins.textImporter.TextDocument", "com.nordedex.geneious.publicapi.implementations.TextDocument");


        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.OperationManagerCallbackImplementation", "com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.GeneiousServerDocumentOperation$Job", "com.nordedex.iseek.plugin.operations.GeneiousServerDocumentOperation$Job");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.RemoteServiceOperationOptions", "com.nordedex.iseek.plugin.operations.RemoteServiceOperationOptions");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.TestConcatenateOperation$TestOptions", "com.nordedex.iseek.plugin.operations.TestConcatenateOperation$TestOptions");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.OperationCategoryManager$CategoryOptions", "com.nordedex.iseek.plugin.operations.OperationCategoryManager$CategoryOptions");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.OperationCategoryManager$CategoryOperation$NotAvailableOptions", "com.nordedex.iseek.plugin.operations.OperationCategoryManager$CategoryOperation$NotAvailableOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack$AnnotationColorer", "com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack$NumericAnnotationColorer", "com.nordedex.plugins.sequenceviewer.annotations.NumericAnnotationColorer");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.extractAnnotations.TypeOptions", "com.nordedex.plugins.extractAnnotations.CompareAnnotationsOptionsTypes");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.SaltConcentrationOptionsTwo",
                "com.nordedex.plugins.primerDesign.TmOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.extensionExtensionButtonOption",
                "com.nordedex.plugins.primerDesign.extension.ExtensionButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.DesignOptions$AdvancedOptions$ExtensionButtonOption",
                "com.nordedex.plugins.primerDesign.extension.ExtensionButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.documents.GenBankContigSequence",
                "com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence",
                "com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence",
                "com.nordedex.plugins.ncbi.documents.GenBankContigSummaryNucleotideSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.workflows.WorkflowForEachElement",
                "com.nordedex.plugins.workflows.WorkflowElementForEach");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.workflows.WorkflowCombineWithEarlierDocuments",
                "com.nordedex.plugins.workflows.WorkflowElementCombineWithEarlierDocuments");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.workflows.WorkflowCopyField",
                "com.nordedex.plugins.workflows.WorkflowElementCopyField");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.workflows.WorkflowGroupingElement",
                "com.nordedex.plugins.workflows.WorkflowElementGroupDocuments");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.workflows.WorkflowAddInputDocument",
                "com.nordedex.plugins.workflows.WorkflowElementAddInputDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.NonFolderCreatingSequenceSearchRetrieveCallback",
                "com.nordedex.plugins.sequenceSearchOperation.BinningSequenceSearchRetrieveCallback");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.DesignOptions$ExtensionChildOptions$ExtensionButtonOption",
                "com.nordedex.plugins.primerDesign.DesignOptions$AdvancedOptions$ExtensionButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.DesignOptions$ExtensionChildOptions",
                "com.nordedex.plugins.primerDesign.DesignOptions$AdvancedOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.AdvancedOptions",
                "com.nordedex.plugins.primerDesign.DesignCharacteristicsOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.fileimportexport.csvExporter.CSVExporter$CSVOptions", "com.nordedex.plugins.fileimportexport.csvExporter.CsvOptions");
        map.addBackwardsCompatibilityName("com.nordedex.importers.QualityConverter$QualityOptionValue", "com.nordedex.plugins.fileimportexport.fastq.QualityOptions$QualityOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.importers.QualityConverter$QualityOptions", "com.nordedex.plugins.fileimportexport.fastq.QualityOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.microsatellite.viewers.traces.TracesViewerOptions", "com.nordedex.plugins.microsatellite.viewers.traces.options.TracesViewerOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.microsatellite.data.BinsDocument", "com.nordedex.plugins.microsatellite.data.LocusDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions",
                "com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions",
                "com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductFirstRunOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions$",
                "com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductFirstRunOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.GenomeSummaryDocument", "com.nordedex.plugins.ncbi.genome.GenomeSummaryDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ucscAnnotation.UCSCAnnotationOptions", "com.nordedex.plugins.ucscAnnotation.options.UCSCAnnotationOptions");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.DocumentValidator$ValidityCheckOptionValue","com.nordedex.iseek.plugin.fileimport.DocumentValidator$ValidityCheckOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.DocumentValidator$DocumentValidationOptions","com.nordedex.iseek.plugin.fileimport.DocumentValidator$DocumentValidationOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.gateway.attbpcr.AttBSiteOptions$AttBSiteOptionValue","com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.FileSourceOptionValue","com.nordedex.fileimportexport.annotationimporter.FileSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SelectedFolderSourceOptionValue","com.nordedex.fileimportexport.annotationimporter.SelectedFolderSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SelectedDocumentsSourceOptionValue","com.nordedex.fileimportexport.annotationimporter.SelectedDocumentsSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.NoSourceOptionValue","com.nordedex.fileimportexport.annotationimporter.NoSourceOptionValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.sequenceselector.SourceOptions","com.nordedex.fileimportexport.annotationimporter.SourceOptions");
        map.addBackwardsCompatibilityName("com.nordedex.utilities.IntegerDisplayedAsBytes", "com.nordedex.utilities.LongDisplayedAsBytes");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.gff.SequenceSelector$SourceOptions","com.nordedex.fileimportexport.annotationimporter.SourceOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.AminoAcidGenbankDocument","com.nordedex.plugins.ncbi.documents.GenBankAminoAcidSequence");
        // This target is itself renamed to GenBankContigSummaryNucleotideSequence by an entry
        // above, so resolveClassName takes two steps for this old name.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.NucleotideSummaryGenbankDocument","com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.NucleotideGenbankDocument","com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence");

        
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$UneditableAminoAcidSequenceDocument", "com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$PdbAminoAcidSequenceWithEditableAnnotations");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$UneditableNucleotideSequenceDocument", "com.nordedex.geneious.publicapi.implementations.structure.PdbDocument$PdbNucleotideSequenceWithEditableAnnotations");
        map.addBackwardsCompatibilityName("com.nordedex.iseek.plugin.OperationCallbackImplementation", "com.nordedex.iseek.plugin.OperationManagerCallbackImplementation");
        map.addBackwardsCompatibilityName("com.nordedex.components.SliderOption", "com.nordedex.options.SliderOption");
        map.addBackwardsCompatibilityName("com.nordedex.components.ColorOption", "com.nordedex.options.ColorOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.assembly.SequenceValue", "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.batchRename.RenameField","com.nordedex.plugins.batchRename.renamefield.RenameField");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.AlignmentOptions$AlignmentType",
                "com.nordedex.geneious.common.GeneiousAlignmentOptions$AlignmentType");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.AlignmentOptions",
                "com.nordedex.geneious.common.GeneiousAlignmentOptions");
        
        map.addBackwardsCompatibilityName("com.nordedex.fileimportexport.SequenceDuplicatesTracker$DuplicateOptions","com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateOptions");
        map.addBackwardsCompatibilityName("com.nordedex.fileimportexport.fasta.DuplicateOptions","com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceviewer.actions.ChangeNumberingAction$ChangeNumberingOptions","com.nordedex.plugins.sequenceviewer.actions.LinearChangeNumberingOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.removeDuplicates.FindDuplicatesPlugin$RemoveDuplicatesOptions","com.nordedex.plugins.removeDuplicates.FindDuplicatesOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.QueryInputOptions$TypeValue",
                "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceTypeOptionValue");
        
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimOptionsForAssembly", "com.nordedex.plugins.alignment.assembly.TrimOptionsForAssembly");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.SequenceValue", "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions", "com.nordedex.plugins.alignment.assembly.AssemblyOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyReportDocument", "com.nordedex.plugins.alignment.assembly.AssemblyReportDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption",
                "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.DatabaseAndProgramOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions$ButtonOption",
                "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions$ButtonOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOptions",
                "com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument",
                "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$AminoAcidSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument",
                "com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps$NucleotideSequenceOfGapsDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenatedSequence",
                "com.nordedex.geneious.common.sequenceconcatenation.ConcatenatedSequence");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions",
                "com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.documentorderingoption.DocumentOrderingOption",
                "com.nordedex.geneious.common.sequenceconcatenation.DocumentOrderingOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceConcatenation.ConcatenationOptions$OriginValue",
                "com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions$OriginValue");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions$OriginValue",
                "com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions$OriginValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.AssemblyOptions$SequenceValue",
                "com.nordedex.plugins.alignment.assembly.PotentialReferenceSequenceValue");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOptions",
                "com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions.AddDatabaseOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument",
                "com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastSummaryDocument");


        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value",
                "com.nordedex.plugins.cloning.EnzymeSetDocumentOption$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption",
                "com.nordedex.plugins.cloning.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.cloning.insertoperation.InsertOptions",
                "com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastHitDocument",
                "com.nordedex.plugins.timelogic.SearchHitDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicBlastOptions",
                "com.nordedex.plugins.timelogic.options.TimeLogicBlastOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.timelogic.TimeLogicSmithWatermanOptions",
                "com.nordedex.plugins.timelogic.options.TimeLogicSmithWatermanOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.LocalBlastSummaryDocument",
                "com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.alignment.TrimAnnotationGenerator$TrimOptions",
                "com.nordedex.plugins.alignment.trimannotations.TrimOptions");


        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableAminoAcidSequenceDocument",
                "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.common.documents.CombinedAlignmentAndEditableNucleotideSequenceDocument",
                "com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption$Value",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.DigestOptions",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentTable$Value",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentTable$Value");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.EnzymeSetDocumentOption",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeSetDocumentOption");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.RestrictionSiteFinderOptions",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionSiteFinderOptions");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.options.TableSelectionOption",
                "com.nordedex.plugins.cloning.restrictionanalysis.options.TableSelectionOption");

        map.addBackwardsCompatibilityName("com.nordedex.core.documents.ReferenceDocument","com.nordedex.geneious.common.documents.ReferenceDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.restrictionAnalysis.EnzymeSetDocument","com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PubmedDocument","com.nordedex.geneious.common.pubmed.PubmedDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BibtexDocument","com.nordedex.geneious.common.pubmed.BibtexDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.PubmedDocument","com.nordedex.geneious.common.pubmed.PubmedDocument");



        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProteinDocument",
                "com.nordedex.plugins.uniprot.UniProtProteinDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProtienDocument",
                "com.nordedex.plugins.uniprot.UniProtProteinDocument");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField",
                "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");

        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.blast.BlastSummaryDocument",
                "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.BlastSummaryDocument",
                "com.nordedex.plugins.ncbi.blast.NcbiBlastSummaryDocument");

        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.DefaultMolecularStructureDocument",
                DefaultMolecularStructureDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.GprDocument", GprDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.NwoDocument", NwoDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.PdbDocument", PdbDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.DefaultTreesDocumentSameTaxa",
                DefaultSameTaxaTreesDocument.class);
        // Values recorded under this old type name are now read as plain strings.
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DocumentField.EnumerationOptions",
                String.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceAnnotation",
                SequenceAnnotation.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TextDocument",
                "com.nordedex.plugins.ncbi.HtmlDocument");
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.SearchQuery$CompoundQuery",
                SearchQuery.CompoundQueryWithExtendedOptions.class);
        // Element-name key whose target is renamed again to GenBankAminoAcidSequence, so
        // resolveClassName follows two steps.
        map.addBackwardsCompatibilityName("aminoAcidNucleotideSequence",
                "com.nordedex.plugins.ncbi.AminoAcidGenbankDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TaxonomyDocument",
                "com.nordedex.plugins.ncbi.TaxonomyPluginDocument");
        // resolveClassName carries "pubmedJournalArticle" to
        // "com.nordedex.plugins.ncbi.PubmedDocument" and then on to
        // "com.nordedex.geneious.common.pubmed.PubmedDocument".
        map.addBackwardsCompatibilityName("pubmedJournalArticle", "com.nordedex.plugins.ncbi.PubmedDocument");
        // Renamed to TaxonomyDocument, which the entry above renames again to
        // TaxonomyPluginDocument.
        map.addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PluginTaxonomyDocument",
                "com.nordedex.plugins.ncbi.TaxonomyDocument");

        map.addBackwardsCompatibilityName("am", DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("ab", DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.NucleotideSequenceImpl",
                DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.documents.AminoAcidSequenceImpl",
                DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("bX", "com.nordedex.plugins.endnoteImporter.Endnote8Publication");
        map.addBackwardsCompatibilityName("fr", "com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");
        map.addBackwardsCompatibilityName("genbankNucleotideSequence",
                "com.nordedex.plugins.ncbi.NucleotideGenbankDocument");
        map.addBackwardsCompatibilityName("article", "com.nordedex.plugins.ncbi.PmcDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.viewers.trees.TreeBuilderDocument",
                "com.nordedex.plugins.TreeBuilder.TreeBuilderDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultPhylogenyDocument",
                DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.PDFPluginDocument",
                "com.nordedex.plugins.PDFdocument.PDFPluginDocument");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.SameTaxaTreeSetDocument",
                DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreeDocument",
                DefaultTreeDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.AlignmentDocumentContainingSequences",
                AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.AlignmentDocumentContainingSequences",
                AlignmentDocumentContainingSequences.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreesDocument",
                DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("journalArticle", JournalArticleImpl.class);
        // documentFromXML looks up element names such as this one directly when the element is not
        // named "document".
        map.addBackwardsCompatibilityName("nucleotideSequence", DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.URN", URN.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Percentage", Percentage.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.core.Author", Author.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence",
                DefaultAminoAcidSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultTreesDocumentCompatible",
                DefaultSameTaxaTreesDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.XyzDocument", XyzDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.CmlDocument", CmlDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.HinDocument", HinDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence",
                DefaultNucleotideSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.documents.DefaultPhylogenyDocument", DefaultPhylogenyDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument",
                DefaultAlignmentDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.MolDocument", MolDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.sequence.structure.PdbDocument", PdbDocument.class);
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumewntType",
                "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");
        map.addBackwardsCompatibilityName("com.nordedex.geneious.publicapi.implementations.PileUpImportedSequence",
                PileUpImportedSequence.class);
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.Agent", "com.nordedex.iseek.standard.agents.Agent");
        map.addBackwardsCompatibilityName("com.nordedex.core.agents.QueryAgent", "com.nordedex.iseek.standard.agents.QueryAgent");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.lucene.DirectoryRepositorySearchIndex$DocumentTypeSearchField",
                "com.nordedex.plugins.local.DirectoryRepositorySearchIndex$DocumentTypeSearchField");
        map.addBackwardsCompatibilityName("com.nordedex.plugins.groupSequences.SetDataTypeOptions", SetDataTypeOptions.class);

        return map;
    }

    /**
     * Shared by resolveClassName, documentFromXML and the public add and view methods; it is a
     * plain HashMap with no locking of its own.
     */
    private static NameMap backwardsCompatibilityNames = createBackwardsCompatibilityNames();
    
    /**
     * Adds a rename at runtime that later resolveClassName and documentFromXML calls see, though a
     * name already in classCache keeps its cached class. A conflicting target throws
     * RuntimeException, and the new entry must not close a cycle.
     */
    public static void addBackwardsCompatibilityName(String previousClassName, String currentClassName) {
        backwardsCompatibilityNames.addBackwardsCompatibilityName(previousClassName, currentClassName);
    }
    
    /**
     * Read-only view of the live map, so it reflects renames added later, while callers cannot
     * change the map through it.
     */
    public static Map<String, String> getBackwardsCompatibilityNames() {
        return Collections.unmodifiableMap(backwardsCompatibilityNames);
    }
}
