package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Writes {@link XMLSerializable} objects to XML and reads them back, recording each object's class in the XML.
 * The work is done by the ClassSerializer installed at start-up
 * ({@code XMLSerializerImplementation.setImplementation()}).
 */
public final class XMLSerializer {

    /**
     * The implementation behind the facade.
     */
    public interface ClassSerializer {

        Element classToXML(Geneious.MajorVersion exportedVersion, String elementName, XMLSerializable xmlSerializable, ProgressListener progressMonitor);

        <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass, ProgressListener progressMonitor) throws XMLSerializationException;

        /**
         * Replaces, throughout the element, each URN that is a key of the map by its value.
         */
        void translateUrns(Element element, Map<URN, URN> oldUrnToNewUrn);
    }

    /**
     * volatile, so the implementation installed at start-up is seen by every thread without
     * locking.
     */
    private static volatile ClassSerializer implementation;

    private XMLSerializer() {
    }

    /**
     * Installs the implementation; called once at start-up.
     */
    public static void setImplementation(ClassSerializer classSerializer) {
        implementation = classSerializer;
    }

    private static ClassSerializer getImplementation() {
        // Read once into a local variable, so the null check and the return see the same value.
        ClassSerializer current = implementation;
        if (current == null) {
            // Fails at once with a message naming the missing start-up call, instead of a bare
            // NullPointerException later.
            throw new IllegalStateException("XMLSerializer has no implementation: XMLSerializerImplementation.setImplementation() has not been called");
        }
        return current;
    }

    /**
     * @param elementName the name of the element to create
     * @return the object as XML for the running version, naming its class, or null if the object is null
     */
    public static Element classToXML(String elementName, XMLSerializable xmlSerializable) {
        // Always writes for the running version, with no progress reporting.
        return getImplementation().classToXML(Geneious.getMajorVersion(), elementName, xmlSerializable, ProgressListener.EMPTY);
    }

    /**
     * @param element XML written by {@link #classToXML(String, XMLSerializable)}
     * @param expectedClass the class (or a superclass or interface of the class) the object must have
     * @return the object read back
     * @throws XMLSerializationException if the XML can't be read or holds an object of another class
     */
    public static <T extends XMLSerializable> T classFromXML(Element element, Class<? extends T> expectedClass) throws XMLSerializationException {
        return getImplementation().classFromXML(element, expectedClass, ProgressListener.EMPTY);
    }

    /**
     * @return a copy of the object made by writing it to XML and reading it back
     */
    @SuppressWarnings("unchecked")
    public static <T extends XMLSerializable> T clone(T xmlSerializable) throws XMLSerializationException {
        // The element name is arbitrary because the element is only read back here.
        Element element = classToXML("clone", xmlSerializable);
        // Expecting the object's own runtime class makes classFromXML reject XML that reads back
        // as a class not assignable to it, which is what the unchecked cast to T relies on.
        return (T) classFromXML(element, xmlSerializable.getClass());
    }
}
