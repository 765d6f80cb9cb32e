/*
 * Converts XMLSerializable objects to and from JDOM elements, and rewrites URNs inside XML that
 * has already been serialized. classToXML calls the object's own toXML and emits one of two forms:
 * a renamed root element with a "type" attribute, or a wrapper element whose "class" attribute
 * names the type of its single child. classFromXML reads either form, turns compact type names
 * back into class names through two static maps, and builds the object through reflective
 * constructors cached per class. List, array and map helpers build on these methods or on
 * DocumentSerializer, and the URN translators walk descendants with JDOM filters and also
 * substitute text inside CDATA. setImplementation installs these static methods as the backing
 * implementation of XMLSerializer.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.google.common.collect.BiMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

/**
 * Unchecked warnings are suppressed because raw Class and List types are used, and reflectively
 * built objects are cast to generic types.
 */
@SuppressWarnings("unchecked")
public class XMLSerializerImplementation {
    /**
     * A null value gives a null element, so callers must check for null before adding the result
     * to a parent. The constant's name() is stored rather than toString(), so reading it back must
     * look the constant up by name.
     */
    public static Element enumToXML(Geneious.MajorVersion exportVersion, String fieldName, Enum value) {
        if (value == null) {
            return null;
        }
        Element out = new Element(fieldName);
        out.setText(value.name());
        return out;
    }

    /**
     * compactNames and fullNames are exact inverses. addNameMapping is their only writer and is
     * called only from the static initializer, so both maps are complete by the time any other
     * method reads them.
     */
    private static Map<String, String> compactNames = new HashMap<String, String>();
    private static Map<String, String> fullNames = new HashMap<String, String>();

    /**
     * These strings double as compact type names. The three sequence names and the IntList name
     * are also registered in the maps below.
     */
    private static final String nucleotideSequenceName = "DefaultNucleotideSequence";
    private static final String aminoAcidSequenceName = "DefaultAminoAcidSequence";
    private static final String nucleotideGraphSequenceName = "DefaultNucleotideGraphSequence";
    private static final String intListName = "IntList";
    /**
     * Neither this name nor immutableSequenceName is registered in the maps, so compactTypeName
     * and classFromXML handle both by explicit checks.
     */
    private static final String sequenceCharSequenceName = "SequenceCharSequence";
    private static final String immutableSequenceName = "ImmutableSequence";

    /**
     * Both directions are stored together so that getCompactName and getFullName stay symmetric. A
     * repeated acronym or class name would overwrite the earlier entry in one direction only.
     */
    private static void addNameMapping(String acronym, String className) {
        fullNames.put(acronym, className);
        compactNames.put(className, acronym);
    }

    /**
     * The full class name is kept so that isSequenceCharSequenceName also accepts XML that
     * recorded the full name instead of the compact one.
     */
    private static final String sequenceCharSequenceClassName = SequenceCharSequence.class.getName();

    /**
     * The attribute that marks the root-element form. Its absence makes classFromXML fall back to
     * the wrapper form with a "class" attribute.
     */
    public static String XCLASS_KEY = "type";

    static {
        addNameMapping("bytes", LongDisplayedAsBytes.class.getName());
        addNameMapping("percent", Percentage.class.getName());
        addNameMapping("int", Integer.class.getName());
        addNameMapping("long", Long.class.getName());
        addNameMapping("double", Double.class.getName());
        addNameMapping("float", Float.class.getName());
        addNameMapping("date", Date.class.getName());
        addNameMapping("urn", URN.class.getName());
        addNameMapping("url", URL.class.getName());
        addNameMapping("boolean", Boolean.class.getName());
        addNameMapping("note", Note.class.getName());
        addNameMapping(nucleotideSequenceName, DefaultNucleotideSequence.class.getName());
        addNameMapping(aminoAcidSequenceName, DefaultAminoAcidSequence.class.getName());
        addNameMapping(nucleotideGraphSequenceName, DefaultNucleotideGraphSequence.class.getName());
        addNameMapping(intListName, IntList.class.getName());
    }

    /**
     * The map matches exact class names only, so this check sends every IntList subclass to the
     * single compact name "IntList" instead of its own full class name.
     */
    public static String getCompactName(Class clazz) {
        if (IntList.class.isAssignableFrom(clazz)) {
            return intListName;
        }
        return getCompactName(clazz.getName());
    }

    /**
     * Unknown names pass through unchanged: Integer's name becomes "int", while any unregistered
     * class keeps its full name in the XML.
     */
    public static String getCompactName(String fullName) {
        String mapping = compactNames.get(fullName);
        if (mapping == null) {
            return fullName;
        } else return mapping;
    }

    /**
     * This is the inverse of getCompactName, and unknown names pass through unchanged. A null
     * argument finds no entry and comes back as null, which classFromXML relies on to detect a
     * missing "class" attribute.
     */
    public static String getFullName(String compactName) {
        String mapping = fullNames.get(compactName);
        if (mapping == null) {
            return compactName;
        } else return mapping;
    }

    /**
     * getDeclaredMethod only looks at methods declared on realClass itself, not inherited ones,
     * which is why invokeToXML climbs superclasses with it.
     */
    private static boolean hasDeclaredMethod(Class<?> realClass, String methodName, Class<?>... parameterTypes) {
        try {
            realClass.getDeclaredMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * XMLSerializationException is checked, so toXML implementations can only raise it wrapped in
     * a RuntimeException. This unwrapping gives callers the checked exception back, and any other
     * RuntimeException is rethrown unchanged.
     */
    public static Element invokeToXMLOnPluginDocument(final Geneious.MajorVersion exportedVersion, final PluginDocument pluginDocument, final ProgressListener progressMonitor) throws XMLSerializationException {
        try {
            return invokeToXML(exportedVersion, pluginDocument, progressMonitor);
        } catch (RuntimeException e) {
            // we don't care about any other exception, just deal with the XMLSerializationException if it is wrapped in a RuntimeException
            Throwable cause = e.getCause();
            if (cause instanceof XMLSerializationException) {
                throw (XMLSerializationException) cause;
            }
            throw e;
        }
    }

    /**
     * When exporting for a version other than the running one, the object must implement
     * XMLSerializable.OldVersionCompatible, otherwise this cast throws ClassCastException.
     */
    public static Element invokeToXML(Geneious.MajorVersion version, XMLSerializable xmlSerializable, ProgressListener progressListener) {
        if (version != Geneious.getMajorVersion()) {//exporting for another version
            return ((XMLSerializable.OldVersionCompatible) xmlSerializable).toXML(version, progressListener);
        }
        if (xmlSerializable instanceof XMLSerializableWithProgress) {
            Class realClass = xmlSerializable.getClass();
            // Climbs to the nearest class that itself declares toXML(), which is the most derived
            // override of the plain form. Some class in the chain is expected to declare it.
            while (!hasDeclaredMethod(realClass, "toXML")) {
                realClass = realClass.getSuperclass();
            }

            // The progress form is used only if that same class also declares
            // toXML(ProgressListener). A subclass that overrides only toXML() therefore gets its
            // own override called, not a progress version inherited from a superclass.
            if (hasDeclaredMethod(realClass, "toXML", ProgressListener.class)) {
                return ((XMLSerializableWithProgress) xmlSerializable).toXML(progressListener);
            }
        }
        // In all other cases, or if it's an XMLSerializable with progress but does not implement the long form XML method
        return xmlSerializable.toXML();
    }

    /**
     * A null object gives a null element, and a null result from toXML is treated as an error. For
     * example, a root element named XMLSerialisableRootElement comes back renamed to elementName
     * and carrying type="DefaultNucleotideSequence". Any other element is nested inside a new
     * elementName wrapper with class="..." set.
     */
    public static Element classToXML(Geneious.MajorVersion exportedVersion, String elementName, XMLSerializable xmlSerializable, final ProgressListener progressMonitor) {
        if (xmlSerializable == null) {
            return null;
        }
        Element element = invokeToXML(exportedVersion, xmlSerializable, progressMonitor);
        if (element == null) {
            throw new NullPointerException("null toXml for " + elementName + ": " + xmlSerializable.getClass());
        }
        // A JDOM element can have only one parent, so an element that toXML returned while still
        // attached elsewhere is cloned before it is renamed or added to the wrapper.
        if (element.getParent() != null) {
            element = (Element) element.clone();
        }
        if (element.getName().equals("XMLSerialisableRootElement")) {
            element.setName(elementName);
            // On this form "type" is the reserved marker that classFromXML reads, so an object
            // that set it itself would be misread on the way back.
            if (element.getAttributeValue(XCLASS_KEY) != null) {
                throw new RuntimeException("classes that serialize with a name of XMLSerializable.ROOT_ELEMENT_NAME must not define a type attribute. This attribute name is reserved. See XMLSerializable documentation. class=" + xmlSerializable.getClass());
            }
            element.setAttribute(XCLASS_KEY, compactTypeName(xmlSerializable));
            return element;
        } else {//the returned element is different to the one passed in
            Element wrapper = new Element(elementName);

            wrapper.setAttribute("class", compactTypeName(xmlSerializable));
            wrapper.setContent(element);
            return wrapper;
        }
    }

    /**
     * The instanceof checks come first so that subclasses of these types are written under the
     * fixed names that classFromXML recognises.
     */
    private static String compactTypeName(XMLSerializable xmlSerializable) {
        if (xmlSerializable instanceof IntList) {
            return intListName;
        } else if (xmlSerializable instanceof ImmutableSequence) {
            return immutableSequenceName;
        } else if (xmlSerializable instanceof SequenceCharSequence) {
            return sequenceCharSequenceName;
        } else {
            return getCompactName(getSerializedClassName(xmlSerializable));
        }
    }

    /**
     * A name such as DynGeneratedClass_com.example.Foo_3 becomes com.example.Foo: the prefix is
     * dropped and then everything from the last underscore. The part after the prefix must contain
     * an underscore, otherwise substring receives -1 and throws.
     */
    private static String getSerializedClassName(XMLSerializable xmlSerializable) {
        String className = xmlSerializable.getClass().getName();
        final String dynClassName = "DynGeneratedClass_";
        if (className.startsWith(dynClassName)) {
            String realClassName = className.substring(dynClassName.length());
            className = realClassName.substring(0, realClassName.lastIndexOf("_"));
        }
        return className;
    }

    /**
     * A dynamically generated expected class is swapped for its superclass, because what is read
     * back is the real serialized class. Passing XMLSerializable.class accepts any result, and any
     * other mismatch raises XMLSerializationException.
     */
    public static <T extends XMLSerializable> T classFromXML(Element root, Class<? extends T> expectedClass, final ProgressListener progressMonitor) throws XMLSerializationException {
        if (expectedClass.getName().startsWith("DynGeneratedClass_")) {
            expectedClass = (Class<? extends T>) expectedClass.getSuperclass();
        }
        XMLSerializable object = classFromXML(null, root, progressMonitor);
        if (!(expectedClass == XMLSerializable.class || expectedClass == object.getClass() || expectedClass.isAssignableFrom(object.getClass()))) {
            throw new XMLSerializationException("found a class =" + object.getClass() + " but expected class =" + expectedClass.getName());
        }
        return (T) object;
    }

    /**
     * A null or empty list gives null rather than an empty element. Since listFromXML turns a null
     * element into an empty list, an empty list survives the round trip. Every item is written
     * with an empty progress listener.
     */
    public static Element listToXML(Geneious.MajorVersion exportedVersion, String listElementName, String elementName, List<? extends XMLSerializable> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        Element listElement = new Element(listElementName);
        for (XMLSerializable xmlSerializable : list) {
            listElement.addContent(classToXML(exportedVersion, elementName, xmlSerializable, ProgressListener.EMPTY));
        }
        return listElement;
    }

    /**
     * Each child element is deserialized and checked against classOfCollection, and the first
     * failure aborts the whole list with XMLSerializationException.
     */
    public static <T extends XMLSerializable> List<T> listFromXML(Element listElement, Class<? extends T> classOfCollection) throws XMLSerializationException {
        List<T> list = new ArrayList<T>();
        if (listElement == null) {
            return list;
        }
        for (Object content : listElement.getChildren()) {
            if (content instanceof Element) {
                list.add(classFromXML((Element) content, classOfCollection, ProgressListener.EMPTY));
            }
        }
        return list;
    }

    /**
     * The copy is made by XMLSerializer.clone, and its checked exception is wrapped in a
     * RuntimeException so callers need no throws clause.
     */
    public static <T extends XMLSerializable> T cloneAndFlushFileDataToDisk(T xmlSerializable) {
        try {
            return XMLSerializer.clone(xmlSerializable);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the three constructor shapes classFromXML can use for one class. Any of them may be
     * null, but getConstructors guarantees at least one is set.
     */
    private static class Constructors {

        Constructor noArgConstructor;
        Constructor elementConstructor;
        Constructor elementProgressConstructor;
    }

    /**
     * Keys are held weakly, so cached entries do not keep classes alive. The map is not
     * thread-safe by itself, so every access synchronizes on it.
     */
    private static final WeakHashMap<Class, Constructors> constructorsCache = new WeakHashMap<Class, Constructors>();

    /**
     * Looks up constructors once per class and caches them. Lookups that fail validation throw
     * before the put, so nothing is cached for them and each later call throws again.
     */
    private static Constructors getConstructors(Class<?> clazz) throws XMLSerializationException {
        synchronized (constructorsCache) {
            Constructors constructors = constructorsCache.get(clazz);
            if (constructors == null) {
                String className = clazz.getName();

                if (!XMLSerializable.class.isAssignableFrom(clazz)) {
                    throw new RuntimeException("class " + className + " is not XMLSerializable");
                }

                // A non-static member class has no constructor of the plain shapes looked up
                // below, because its constructors take the enclosing instance as a hidden first
                // argument.
                if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
                    throw new RuntimeException("class " + className + "is a non-static member class.  You must make your class static");
                }

                constructors = new Constructors();
                try {
                    constructors.noArgConstructor = clazz.getDeclaredConstructor();
                    // setAccessible lets private or package-private constructors be used, so
                    // serializable classes need not expose them publicly.
                    constructors.noArgConstructor.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    constructors.noArgConstructor = null;
                }

                try {
                    constructors.elementConstructor = clazz.getDeclaredConstructor(Element.class);
                    constructors.elementConstructor.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    constructors.elementConstructor = null;
                }

                // For classes with progress support the (Element, ProgressListener) constructor is
                // mandatory, not optional like the other two.
                if (XMLSerializableWithProgress.class.isAssignableFrom(clazz)) {
                    try {
                        constructors.elementProgressConstructor = clazz.getDeclaredConstructor(Element.class, ProgressListener.class);
                        constructors.elementProgressConstructor.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("XMLSerializableWithProgress class " + className + " must have a constructor that takes an Element and a ProgressListener as parameters.");
                    }
                }

                if (constructors.noArgConstructor == null && constructors.elementConstructor == null && constructors.elementProgressConstructor == null) {
                    throw new RuntimeException("XMLSerializable class " + className + " must have either an empty constructor or a constructor that takes a single Element parameter." + " Constructors found are: " + StringUtilities.join(", ", Arrays.asList(clazz.getDeclaredConstructors())));
                }
                constructorsCache.put(clazz, constructors);
            }
            return constructors;
        }
    }

    /**
     * Handles two XML forms. With a "type" attribute, the element itself is the payload: the three
     * sequence types are built with new and then fromXML, while ImmutableSequence and
     * SequenceCharSequence use their static factories. Otherwise the "class" attribute names the
     * type and the first child element is the payload. These sequence shortcuts return before
     * classToUse is ever consulted.
     */
    public static XMLSerializable classFromXML(Class classToUse, Element element, ProgressListener progressMonitor) throws XMLSerializationException {
        if (element == null) {
            throw new XMLSerializationException("element is null");
        }
        String className = null;
        String xType = element.getAttributeValue(XCLASS_KEY);
        if (xType != null) {
            XMLSerializable sequence = null;
            //first check if it is one of the Sequence types
            if (nucleotideSequenceName.equals(xType)) {
                sequence = new DefaultNucleotideSequence();
            } else if (nucleotideGraphSequenceName.equals(xType)) {
                sequence = new DefaultNucleotideGraphSequence();
            } else if (aminoAcidSequenceName.equals(xType)) {
                sequence = new DefaultAminoAcidSequence();
            }
            if (sequence != null) {
                sequence.fromXML(element);
                return sequence;
            } else if (isImmutableSequenceName(xType)) {
                return ImmutableSequence.immutableSequenceFromXML(element);
            } else {
                // The class name is resolved before the SequenceCharSequence check because that
                // check accepts both the compact and the full name.
                className = getFullName(xType);
                if (isSequenceCharSequenceName(xType)) {
                    return SequenceCharSequence.fromXml(element);
                }

            }
        } else {
            className = element.getAttributeValue("class");
            className = getFullName(className);
            if (className == null) {
                Logs.warning("Element class name is null:" + StringUtilities.formatElement(element));
                throw new XMLSerializationException("Element class name is null");
            }

            //pick off the first element
            List children = element.getChildren();
            if (children.size() == 0 || !(children.get(0) instanceof Element)) {
                throw new XMLSerializationException("element has no children");
            }
            // From here on, element refers to the payload child, not the wrapper, so the
            // constructors and fromXML never see the "class" attribute.
            element = (Element) children.get(0);
        }

        // A non-null classToUse overrides the loaded class. className still comes from the XML and
        // then only appears in error messages.
        Class clazz = classToUse;
        try {
            if (clazz == null) {
                clazz = DocumentSerializer.loadClass(className);
            }
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("class not found " + className);
        }

        Constructors constructors = getConstructors(clazz);
        // The progress constructor, when present, is always tried first and either returns or
        // throws.
        if (constructors.elementProgressConstructor != null) {
            try {
                return (XMLSerializable) constructors.elementProgressConstructor.newInstance(element, progressMonitor);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // rethrowCause throws on every path, so a failure in the progress constructor
                // never falls through to the other constructors.
                rethrowCause(className, e);
                // no other path allowed
            }
        }

        XMLSerializable constructed = null;
        // Any exception from the no-arg constructor, including InvocationTargetException, is
        // tolerated when an Element constructor exists to fall back on.
        if (constructors.noArgConstructor != null) {
            try {
                constructed = (XMLSerializable) constructors.noArgConstructor.newInstance((Object[]) null);
            }
            catch (Exception e) {
                if (constructors.elementConstructor == null) {
                    throw new RuntimeException("XMLSerializable class " + className + " threw an exception in its empty constructor and it does not implement the alternative system which is a constructor that takes a single element.", e);
                }
                // else continue
            }
        }

        try {
            // if the empty constructor worked
            if (constructed != null) {
                try {
                    // If fromXML throws anything other than UnsupportedOperationException, it
                    // propagates out of this method as is.
                    constructed.fromXML(element);
                    return constructed;
                }
                catch (UnsupportedOperationException e) {
                    // we allow UnsupportedOperationException if their is another means of constructing
                    if (constructors.elementConstructor == null) {
                        throw new RuntimeException("XMLSerializable class " + className + " threw an UnsupportedOperationException in fromXML. If it does this it must implement a constructor that takes a single Element as a parameter instead", e);
                    }
                }
            }

            // Reaching this point means there was no no-arg constructor, it threw, or fromXML was
            // unsupported, and each of those cases is already guarded by a check that
            // elementConstructor is non-null. The only other case, both being null, has a progress
            // constructor that returned or threw above.
            assert (constructors.elementConstructor != null);
            return (XMLSerializable) constructors.elementConstructor.newInstance(element);
        } catch (InvocationTargetException e) {
            rethrowCause(className, e);
            throw new IllegalStateException("shouldn't get here since above method always throws something");
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // this code will never return, since the cause is always of a type that can't be ignored
    private static void rethrowCause(String className, InvocationTargetException e) throws XMLSerializationException {
        // The order matters: a wrapped XMLSerializationException must be checked before plain
        // RuntimeException, or it would be rethrown still wrapped. Runtime exceptions and errors
        // pass through, and only checked causes get a new XMLSerializationException.
        Throwable cause = e.getCause();
        if (cause instanceof XMLSerializationException) {
            throw (XMLSerializationException) cause;
        }
        // unwrap an XMLSerializationException wrapped in a RuntimeException
        if (cause instanceof RuntimeException && (cause.getCause() instanceof XMLSerializationException)) {
            throw (XMLSerializationException) cause.getCause();
        }
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new XMLSerializationException("XML deserialization for " + className + " failed", e);
    }

    /**
     * Accepts the compact name or the full class name, so XML written with either name is
     * recognised.
     */
    public static boolean isSequenceCharSequenceName(String typeName) {
        return sequenceCharSequenceName.equals(typeName) || sequenceCharSequenceClassName.equals(typeName);
    }

    public static boolean isImmutableSequenceName(String typeName) {
        return immutableSequenceName.equals(typeName);
    }

    /**
     * Every entry becomes a child named "value". The array must be non-null, and the element type
     * of each entry is recorded by DocumentSerializer.
     */
    public static Element arrayToXML(Geneious.MajorVersion version, String fieldName, Object[] value) {
        Element element = new Element(fieldName);
        for (Object o : value) {
            element.addContent(DocumentSerializer.objectToXML(version, "value", null, o, false));
        }
        return element;
    }

    /**
     * Null results are dropped, so [a, null, b] comes back as [a, b] with later indices shifted.
     * The result is always Object[], whatever the original component type was.
     */
    public static Object[] arrayFromXML(Element root) throws XMLSerializationException {
        List list = new ArrayList();
        for (Object content : root.getChildren()) {
            if (content instanceof Element) {
                Object o = DocumentSerializer.objectFromXML((Element) content, (Field) null);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list.toArray();
    }

    /**
     * Keys become element names, so they must be valid XML element names; mapToXmlSafe avoids that
     * limit by storing keys as text.
     */
    public static Element mapToXML(Geneious.MajorVersion version, String fieldName, Map<String, ?> value) {
            Element element = new Element(fieldName);
            for (String key : value.keySet()) {
                element.addContent(DocumentSerializer.objectToXML(version, key, null, value.get(key), false));
            }
            return element;
        }

    /**
     * Keys come from the child element names, so if two children share a name, the later one wins.
     */
    public static Map<String, Object> mapFromXML(Element root) throws XMLSerializationException {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Object content : root.getChildren()) {
                if (content instanceof Element) {
                    Element child = (Element) content;
                    // note there is a bug here, where if a value is null
                    // when it is returned from the XML it will not be present
                    // in the map at all
                    Object o = DocumentSerializer.objectFromXML(child, (Field) null);
                    if (o != null) {
                        map.put(child.getName(), o);
                    }
                }
            }
            return map;
        }

    /**
     * Each pair becomes <entry><key/><value/></entry> with both sides in CDATA. Any string can
     * therefore be used as a key, unlike in mapToXML.
     */
    public static Element mapToXmlSafe(String mapName, Map<String, String> map) {
            Element element = new Element(mapName);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Element currentElement = new Element("entry");
                Element key = new Element("key");
                key.setContent(new org.jdom.CDATA(entry.getKey()));
                currentElement.addContent(key);
                Element value = new Element("value");
                value.setContent(new org.jdom.CDATA(entry.getValue()));
                currentElement.addContent(value);
                element.addContent(currentElement);
            }
            return element;
        }

    /**
     * A null element gives an empty map. Every child must contain "key" and "value" children, and
     * a later duplicate key overwrites an earlier one.
     */
    public static Map<String, String> mapFromXmlSafe(Element mapElement) {
            Map<String, String> map = new HashMap<String, String>();
            if (mapElement == null) {
                return map;
            }
            for (Object elementObj : mapElement.getChildren()) {
                Element child = (Element) elementObj;
                String key = child.getChild("key").getText();
                String value = child.getChild("value").getText();
                map.put(key, value);
            }
            return map;
        }

    /**
     * Only URNs already present in the map are replaced, the map is left unmodified, and the
     * result tells whether anything in the XML changed.
     */
    public static boolean translateUrns(Element element, Map<URN, URN> oldUrnToNewUrnMap) {
        return translateUrnsInElement(element, oldUrnToNewUrnMap, false);
    }

    /**
     * Unmapped local URNs get freshly generated URNs, and those pairs are added to the caller's
     * map, so the same map then holds every replacement made.
     */
    public static boolean translateUrnsAssigningNewUrnsToUnknownUrns(Element element, BiMap<URN, URN> oldUrnToNewUrn) {
        return translateUrnsInElement(element, oldUrnToNewUrn, true);
        }

    /**
     * Works in three passes over the same tree: elements typed as URN, option text inside
     * operation-record documents, and URNs embedded as text inside CDATA sections. An empty map
     * with no URN assignment can change nothing, so it returns early.
     */
    private static boolean translateUrnsInElement(Element element, Map<URN, URN> oldUrnToNewUrn, boolean assignNewUrnsToUnknownUrns) {
        if (element == null) {
            return false;
        }
        if (oldUrnToNewUrn.isEmpty() && !assignNewUrnsToUnknownUrns) {
            return false;
        }

        boolean madeChanges = false;

        // translate urn elements
        for (Element urnElement : getDescendantElements(element, urnElementFilter)) {
            String oldUrnString = urnElement.getText();
            String newUrnString = translateUrnString(oldUrnString, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);
            // Only real replacements are written, so madeChanges stays false when every URN maps
            // to itself.
            if (newUrnString != null && !newUrnString.equals(oldUrnString)) {
                urnElement.setText(newUrnString);
                madeChanges = true;
            }
        }

        // fix sequence operation records
        if (element.getAttribute("class") != null && element.getAttribute("class").getValue().endsWith("OperationRecordDocument")) {
            for (Iterator it = element.getDescendants(recreatingOptionsFilter); it.hasNext(); ) {
                Element parent = (Element) it.next();
                for (Element urnOptionElement : getDescendantElements(parent, urnOptionFilter)) {
                    String text = urnOptionElement.getText();
                    String updatedUrn;
                    // Option text that starts with "urn" is a single URN. Anything else may
                    // contain serialized XML with embedded URN elements, so it is scanned for
                    // markers instead.
                    if (text.startsWith("urn")) {
                        updatedUrn = translateUrnString(text, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);
                    } else {
                        updatedUrn = mapUrnsInText(text, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);
                    }
                    if (!text.equals(updatedUrn)) {
                        urnOptionElement.setText(updatedUrn);
                        madeChanges = true;
                    }
                }
            }
        }

        // fix note urns
        for (Iterator it = element.getDescendants(cdataContentFilter); it.hasNext(); ) {
            CDATA cdata = (CDATA) it.next();
            String originalNote = cdata.getText();
            if (originalNote == null) {
                continue;
            }
            String processedNote = mapUrnsInText(originalNote, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);
            // Notes can also carry vectorOption options written as raw XML inside the CDATA text,
            // so those markers are scanned after the generic URN markers.
            processedNote = translateUrnsBetweenMarkers(processedNote, oldUrnToNewUrn, "<option name=\"vectorOption\">", "</option>", assignNewUrnsToUnknownUrns);

            if (!originalNote.equals(processedNote)) {
                cdata.setText(processedNote);
                madeChanges = true;
            }
        }
        return madeChanges;
    }

    /**
     * Empty strings, text that is not a URN, and malformed URNs all come back unchanged. Non-URN
     * text also trips an assertion when assertions are enabled. The prefix test trims the text,
     * but the URN is parsed from the untrimmed string.
     */
    private static String translateUrnString(String oldUrnString, Map<URN, URN> oldUrnToNewUrn, boolean assignNewUrnsToUnknownUrns) {
        if (oldUrnString.isEmpty()) {
            return oldUrnString;
        }
        if (!oldUrnString.trim().startsWith("urn:")) {
            assert false: "Invalid URN: " + oldUrnString;
            return oldUrnString;
        }
        try {
            URN oldUrn = new URN(oldUrnString);
            URN newUrn = translateUrn(oldUrn, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);
            return newUrn.toString();
        }
        catch (MalformedURNException e) {
            return oldUrnString;
        }
    }

    /**
     * Matches elements whose "class" attribute, or "type" attribute when class is absent, names
     * URN by full or compact name. That covers both the wrapper form and the root-element form.
     */
    private static final Filter urnElementFilter = new Filter() {
        @Override
        public boolean matches(Object o) {
            if (!(o instanceof Element)) {
                return false;
            }
            Element element = (Element) o;
            String type = element.getAttributeValue("class");
            if (type == null) {
                type = element.getAttributeValue("type");
            }
            String urnClassName = URN.class.getName();
            return type != null && (type.equals(urnClassName) || type.equals(getCompactName(urnClassName)));
        }
    };

    /**
     * Gives a detached snapshot of the matches that callers can modify while looping over it.
     */
    private static List<Element> getDescendantElements(Element parent, Filter filter) {
        Iterator it = parent.getDescendants(filter);
        List<Element> elements = new LinkedList<Element>();
        while (it.hasNext()) {
            elements.add((Element) it.next());
        }
        return elements;
     }

    private static final ContentFilter cdataContentFilter = new ContentFilter(ContentFilter.CDATA);
    /**
     * Matches option elements named vectorOption or insertNames, as well as plain urn elements,
     * inside recreated-options blocks.
     */
    private static final Filter urnOptionFilter = new Filter() {
        @Override
        public boolean matches(Object o) {
            if (!(o instanceof Element)) {
                return false;
            }
            Element element = (Element) o;
            Attribute attribute = element.getAttribute("name");
            return (attribute != null && Arrays.asList("vectorOption", "insertNames").contains(attribute.getValue())
                    || (element.getName() != null && element.getName().equals("urn")));
        }
    };

    private static Filter recreatingOptionsFilter = new Filter() {
        @Override
        public boolean matches(Object obj) {
            if (!(obj instanceof Element)) {
                return false;
            }
            Element element = (Element) obj;
            return element.getName().equals("optionsForRecreatingDescendants");
        }
    };

    /**
     * The first pass handles URN elements whose XML was escaped into text, e.g.
     * class="urn"&gt;urn:...&lt;/. The second handles raw class="urn">urn:...</ markup.
     */
    public static String mapUrnsInText(String text, Map<URN, URN> oldUrnToNewUrn, boolean assignNewUrnsToUnknownUrns) {
        text = translateUrnsBetweenMarkers(text, oldUrnToNewUrn, "class=\"urn\"&gt;", "&lt;/", assignNewUrnsToUnknownUrns);
        text = translateUrnsBetweenMarkers(text, oldUrnToNewUrn, "class=\"urn\">", "</", assignNewUrnsToUnknownUrns);
        return text;
    }

    /**
     * Scans repeatedly for a left marker and the first right marker after it, and treats the text
     * between them as a URN. For left "L>" and right "</" on "L>urn:a</", the text urn:a spans 2
     * to 7. If it maps to urn:bb, the string becomes "L>urn:bb</" and the scan resumes at
     * 2+6+2=10. It stops when either marker is missing.
     */
    private static String translateUrnsBetweenMarkers(String input, Map<URN, URN> oldUrnToNewUrn, String textOnLeftOfUrn, String textOnRightOfUrn, boolean assignNewUrnsToUnknownUrns) {
        int leftIndex = 0;
        while (true) {
            int startIndexOfLeft = input.indexOf(textOnLeftOfUrn, leftIndex);
            if (startIndexOfLeft < 0) {
                return input;
            }
            int startIndexOfRight = input.indexOf(textOnRightOfUrn, startIndexOfLeft);
            if (startIndexOfRight < 0) {
                return input;
            }
            int endOfLeft = startIndexOfLeft + textOnLeftOfUrn.length();
            leftIndex = endOfLeft;
            String oldUrnString = input.substring(endOfLeft, startIndexOfRight);
            String newUrnString = translateUrnString(oldUrnString, oldUrnToNewUrn, assignNewUrnsToUnknownUrns);

            // The resume point is moved past the replacement and the right marker, so a new URN
            // that happens to contain a marker is not rescanned. When no replacement is made,
            // scanning resumes just after the left marker.
            if (newUrnString != null) {
                input = input.substring(0, endOfLeft) + newUrnString + input.substring(startIndexOfRight);
                leftIndex = endOfLeft + newUrnString.length() + textOnRightOfUrn.length();
            }
        }
    }

    /**
     * The BiMap may gain a new entry for an unmapped local URN, so callers see every assignment
     * made.
     */
    public static URN translateUrnAssigningNewUrnsToUnknownUrns(URN oldUrn, BiMap<URN, URN> oldUrnToNewUrn) {
        return translateUrn(oldUrn, oldUrnToNewUrn, true);
        }

    /**
     * An existing mapping always wins. Otherwise a new URN is generated only for local URNs that
     * are not excluded during import and are not already the target of some mapping. Example: with
     * {A→B}, translating B returns B unchanged, while an unmapped local C adds C→D and returns D.
     */
    private static URN translateUrn(URN oldUrn, Map<URN, URN> oldUrnToNewUrn, boolean assignNewUrnsToUnknownUrns) {
        if (oldUrnToNewUrn.containsKey(oldUrn)) {
            return oldUrnToNewUrn.get(oldUrn);
        }

        if (assignNewUrnsToUnknownUrns && oldUrn.isLocal() && !oldUrn.isExcludedDuringImportUrn()) {
            if (!oldUrnToNewUrn.containsValue(oldUrn)) {
                URN newUrn = URN.generateUniqueLocalURN();
                oldUrnToNewUrn.put(oldUrn, newUrn);
                return newUrn;
            }
        }
        return oldUrn;
    }

    /**
     * Registers an anonymous ClassSerializer whose methods delegate to this class and to
     * DocumentSerializer, so that XMLSerializer's static API runs through this code.
     */
    public static void setImplementation() {
        XMLSerializer.setImplementation(new XMLSerializer.ClassSerializer() {
            public Element classToXML(Geneious.MajorVersion exportedVersion, String elementName, XMLSerializable xmlSerializable, ProgressListener progressMonitor) {
                return XMLSerializerImplementation.classToXML(exportedVersion, elementName, xmlSerializable, progressMonitor);
            }

            public <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass, ProgressListener progressMonitor) throws XMLSerializationException {
                return XMLSerializerImplementation.classFromXML(element, expectedClass, progressMonitor);
            }

            public Element fieldValueToElement(Geneious.MajorVersion exportedVersion, String name, Object value) {
                return DocumentSerializer.objectToXML(exportedVersion, name, null, value, false);
            }

            public Element fieldValuesToElement(Geneious.MajorVersion version, String name, Map<String, Object> map, boolean silentlyExcludeXmlSerializableFieldsThatDontSupportThisVersion) {
                // A null field list is passed, so every entry of the map is written as a field
                // value with no field descriptors.
                return DocumentSerializer.mapToXML(version, name, (List) null, map, silentlyExcludeXmlSerializableFieldsThatDontSupportThisVersion);
            }

            public Object getFieldValue(Element element) throws XMLSerializationException {
                return DocumentSerializer.objectFromXML(element, (Field) null);

            }

            public void fieldsFromElement(Element element, Map<String, Object> fields) throws XMLSerializationException {
                DocumentSerializer.readFieldValues(element, null, fields);
            }

            public Class forName(String className) throws ClassNotFoundException {
                return DocumentSerializer.loadClass(className);
            }

            public Element pluginDocumentToXml(Geneious.MajorVersion exportedVersion, PluginDocument pluginDocument, ProgressListener progressMonitor) throws XMLSerializationException {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(exportedVersion, pluginDocument, progressMonitor);
            }

            public Geneious.MajorVersion getFieldValueToElementOldVersionSupport(XMLSerializable.VersionSupportType versionSupportType, Object... values) {
                return DocumentSerializer.maxVersionRequired(versionSupportType, values);
            }

            @Override
            public void translateUrns(Element element, Map<URN, URN> oldUrnToNewUrn) {
                // The changed-or-not result is dropped, because this interface method returns
                // void.
                XMLSerializerImplementation.translateUrns(element, oldUrnToNewUrn);
            }
        });
    }
}
