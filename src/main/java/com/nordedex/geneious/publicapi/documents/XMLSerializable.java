package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An object that can be written to XML and read back. Implementations have either a public empty constructor
 * (then {@link #fromXML(Element)} is called) or a constructor taking a single Element.
 */
public interface XMLSerializable {

    /**
     * @return this object as XML. The element may be named "XMLSerialisableRootElement", in which case the
     * serializer renames it and adds a "type" attribute.
     */
    Element toXML();

    /**
     * Restores this object from XML produced by {@link #toXML()}.
     *
     * @param element the XML to restore from
     * @throws XMLSerializationException if the XML can't be read
     */
    void fromXML(Element element) throws XMLSerializationException;

    /**
     * The kinds of version information an {@link OldVersionCompatible} object reports.
     */
    enum VersionSupportType {
        /** The oldest version that can read this object's XML when it is written for that version. */
        OldestVersionSerializableTo,
        /** The version in which this object's format was last extended in a way older versions can ignore. */
        FormatLastExtended,
        /** The version in which this object's format last changed in a way older versions can't read. */
        FormatLastChanged;

        /**
         * @param object the object to examine
         * @return the version the object reports for this kind, or the running version when the object can't
         * report one because it is not {@link OldVersionCompatible}
         */
        public Geneious.MajorVersion getVersionSupport(XMLSerializable object) {
            // An object that isn't OldVersionCompatible reports the running version for every
            // kind.
            if (object instanceof OldVersionCompatible) {
                return ((OldVersionCompatible) object).getVersionSupport(this);
            }
            return Geneious.getMajorVersion();
        }
    }

    /**
     * An XMLSerializable that can also write itself in the format of an older major version.
     */
    interface OldVersionCompatible extends XMLSerializable {

        /**
         * @param versionSupportType which version information to report
         * @return the version for the given kind of version information; by default 6.0, for a format that has not
         * changed since
         */
        default Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
            // An implementation whose format changed or was extended after 6.0 overrides this to
            // report the version of that change.
            return Geneious.MajorVersion.Version6_0;
        }

        /**
         * @param version the major version to write for
         * @param progressListener reports progress and cancellation
         * @return this object as XML readable by the given version; by default its only XML, {@link #toXML()}
         */
        default Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
            // The default ignores both version and progressListener and returns the current XML.
            // An implementation whose format changed overrides this to write the older format.
            return toXML();
        }
    }
}
