package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

/**
 * The options of setting the data type of sequences. Stored with the documents an operation made, so they can be
 * read back from XML.
 */
public class SetDataTypeOptions extends Options implements XMLSerializable {

    /**
     * Public no-argument constructor; passing its own class to super ties the stored option values
     * to this class.
     */
    public SetDataTypeOptions() {
        super(SetDataTypeOptions.class);
    }

    public Element toXML() {
        // Keep this root element name stable, because the XML is stored with documents and read
        // back through fromXML.
        return valuesToXML("XMLSerialisableRootElement");
    }

    public void fromXML(Element element) {
        // Reads the values into this instance instead of building a new one.
        valuesFromXML(element);
    }
}
