/*
 * Holds the record of one operation as a plugin document: the operation id, the creation date, the
 * input and extra parent URNs, each output URN with its link flag, the options element for
 * re-running, extra text and the source intervals used per output. Methods that touch the outputs
 * map or the intervals list, and both XML methods, are synchronized on the record, so a reader
 * never sees them half changed. toXML writes every part as child elements, with URNs as weak
 * references; fromXML reads the same element names back, replacing the held state. getDescription
 * and toHTML build display text from the same fields.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Records an operation that created documents: the operation, its input documents, the options to run it again
 * and the documents it output. An output whose link is active is re-created from its inputs when they change.
 * The documents are referenced weakly: the record is complete without them.
 */
public class OperationRecordDocument implements PluginDocument {
    /**
     * Element and attribute names shared by toXML and fromXML; renaming one stops records already
     * written from being read back.
     */
    private static final String OPERATION_ID = "operationId";
    private static final String CREATED = "created";
    private static final String INPUTS = "inputDocuments";
    private static final String ADDITIONAL_PARENTS = "additionalParentDocuments";
    private static final String OUTPUTS = "outputDocuments";
    private static final String URN_ELEMENT = "urn";
    private static final String ACTIVE = "active";
    private static final String OPTIONS = "optionsForRecreatingDescendants";
    private static final String ADDITIONAL_INFORMATION = "additionalInformation";
    private static final String INTERVALS = "intervals";
    private static final String INVOLVED = "involved";
    private static final String TARGET = "target";
    private static final String SOURCE = "source";
    private static final String INTERVAL = "interval";

    /**
     * The only sequence types intervalFromXML can match by name; a stored name not listed here
     * reads back as a null type.
     */
    private static final SequenceType[] SEQUENCE_TYPES = {SequenceType.NUCLEOTIDE, SequenceType.AMINO_ACID, SequenceType.CODON};

    private String operationId;
    private Date creationDate;
    /**
     * Not final because fromXML replaces these lists; the getters wrap whichever list is held at
     * the time of the call.
     */
    private List<URN> inputDocuments = new ArrayList<URN>();
    private List<URN> additionalParentDocuments = new ArrayList<URN>();
    /** output document to whether its link is active */
    private final Map<URN, Boolean> outputDocuments = new LinkedHashMap<URN, Boolean>();
    /**
     * A single element: toXML writes a clone of it inside the options element, and fromXML keeps
     * only the first child found there.
     */
    private Element optionsForRecreatingDescendants;
    private String additionalInformation;
    /**
     * setIntervals replaces any earlier entry for the same target and source, so entries added
     * through it are one per pair; removeOutputDocument drops those whose target is removed.
     */
    private final List<Intervals> intervals = new ArrayList<Intervals>();

    /** The intervals of a source document involved in creating a target document. */
    private static final class Intervals {
        private final URN target;
        private final URN source;
        private final List<SequenceSelection.SelectionInterval> intervals;

        private Intervals(URN target, URN source, List<SequenceSelection.SelectionInterval> intervals) {
            this.target = target;
            this.source = source;
            // Copies the caller's list, so later changes to it do not alter the record.
            this.intervals = new ArrayList<SequenceSelection.SelectionInterval>(intervals);
        }
    }

    /** Required for XML serialization. */
    public OperationRecordDocument() {
    }

    public String getOperationId() {
        return operationId;
    }

    public List<URN> getInputDocuments() {
        return Collections.unmodifiableList(inputDocuments);
    }

    /**
     * @return documents the operation used besides its inputs (e.g. a reference sequence)
     */
    public List<URN> getAdditionalParentDocuments() {
        return Collections.unmodifiableList(additionalParentDocuments);
    }

    public synchronized List<URN> getOutputDocuments() {
        // Returns a copy in insertion order (LinkedHashMap), so callers can iterate after the lock
        // is released.
        return new ArrayList<URN>(outputDocuments.keySet());
    }

    public synchronized List<URN> getActiveOutputDocuments() {
        List<URN> active = new ArrayList<URN>();
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            // Unboxing is safe here because every value is put from a boolean, either in
            // setOutputDocumentActive or via Boolean.parseBoolean.
            if (entry.getValue()) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    public synchronized boolean hasAnyActiveLinks() {
        return outputDocuments.containsValue(Boolean.TRUE);
    }

    /**
     * @return true if the output's link changed
     */
    public synchronized boolean setOutputDocumentActive(URN output, boolean active) {
        Boolean old = outputDocuments.get(output);
        // An unknown output is not added, and an unchanged flag is not rewritten; e.g. an output
        // that is active gives false for true and true for false.
        if (old == null || old == active) {
            return false;
        }
        outputDocuments.put(output, active);
        return true;
    }

    public synchronized void setAllOutputDocumentsActive(boolean active) {
        // replaceAll keeps every key and its order and only swaps the flags.
        outputDocuments.replaceAll((urn, old) -> active);
    }

    public synchronized void removeOutputDocument(URN output) {
        outputDocuments.remove(output);
        // Interval entries that name the removed output as target go with it; entries naming it as
        // source stay.
        intervals.removeIf(involved -> involved.target.equals(output));
    }

    /**
     * @return the options (as XML) to run the operation again, or null
     */
    public Element getOptionsForRecreatingDescendants() {
        return optionsForRecreatingDescendants;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * Records (replacing any recorded before) the intervals of the source document involved in creating the target.
     */
    public synchronized void setIntervals(URN target, URN source, List<SequenceSelection.SelectionInterval> involvedIntervals) {
        // Removes the earlier entry for this pair, then appends the new one at the end; other
        // entries keep their order.
        intervals.removeIf(involved -> involved.target.equals(target) && involved.source.equals(source));
        intervals.add(new Intervals(target, source, involvedIntervals));
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        // Shows "null" in the name while operationId is unset.
        return "Operation record: " + operationId;
    }

    /**
     * @return null: a record has no URN of its own, its document gets one
     */
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public synchronized String getDescription() {
        // For example, id "x" with 2 inputs, 3 outputs and extra text "y" gives "Operation x on 2
        // document(s), creating 3. y".
        String description = "Operation " + operationId + " on " + inputDocuments.size() + " document(s), creating " + outputDocuments.size();
        return additionalInformation != null ? description + ". " + additionalInformation : description;
    }

    public String toHTML() {
        return "<h2>" + escape(getName()) + "</h2><p>" + escape(getDescription()) + "</p>";
    }

    private static String escape(String text) {
        // "&" is replaced first, so the ampersands added by "&lt;" and "&gt;" are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public synchronized Element toXML() {
        Element root = new Element("operationRecord");
        root.addContent(new Element(OPERATION_ID).setText(operationId));
        // Written as milliseconds since the epoch; fromXML turns it back into a Date with
        // Long.parseLong.
        root.addContent(new Element(CREATED).setText(Long.toString(creationDate.getTime())));
        root.addContent(urnsToXML(INPUTS, inputDocuments));
        root.addContent(urnsToXML(ADDITIONAL_PARENTS, additionalParentDocuments));
        Element outputs = new Element(OUTPUTS);
        for (Map.Entry<URN, Boolean> entry : outputDocuments.entrySet()) {
            // The active attribute is "true" or "false", which Boolean.parseBoolean reads back; a
            // missing attribute reads as false.
            outputs.addContent(entry.getKey().toXMLAsWeakReference(URN_ELEMENT).setAttribute(ACTIVE, entry.getValue().toString()));
        }
        root.addContent(outputs);
        if (optionsForRecreatingDescendants != null) {
            // Cloned because a JDOM element can have only one parent; the clone leaves the held
            // element free of this output tree.
            root.addContent(new Element(OPTIONS).addContent((Element) optionsForRecreatingDescendants.clone()));
        }
        if (additionalInformation != null) {
            root.addContent(new Element(ADDITIONAL_INFORMATION).setText(additionalInformation));
        }
        Element intervalsElement = new Element(INTERVALS);
        for (Intervals involved : intervals) {
            Element involvedElement = new Element(INVOLVED);
            involvedElement.addContent(involved.target.toXMLAsWeakReference(TARGET));
            involvedElement.addContent(involved.source.toXMLAsWeakReference(SOURCE));
            for (SequenceSelection.SelectionInterval interval : involved.intervals) {
                SequenceSelection.SequenceIndex index = interval.getSequenceIndex();
                Element intervalElement = new Element(INTERVAL);
                intervalElement.setAttribute("index", Integer.toString(index.getIndex()));
                // The attribute is left out for a null type, and intervalFromXML then finds no
                // match and restores null.
                if (index.getSequenceType() != null) {
                    intervalElement.setAttribute("sequenceType", index.getSequenceType().getName());
                }
                // Stored by enum constant name, which SequenceDocumentType.valueOf reads back.
                intervalElement.setAttribute("documentType", index.getDocumentType().name());
                intervalElement.setAttribute("from", Integer.toString(interval.getFrom()));
                intervalElement.setAttribute("to", Integer.toString(interval.getTo()));
                involvedElement.addContent(intervalElement);
            }
            intervalsElement.addContent(involvedElement);
        }
        root.addContent(intervalsElement);
        return root;
    }

    private static Element urnsToXML(String name, List<URN> urns) {
        Element element = new Element(name);
        for (URN urn : urns) {
            element.addContent(urn.toXMLAsWeakReference(URN_ELEMENT));
        }
        return element;
    }

    public synchronized void fromXML(Element element) throws XMLSerializationException {
        try {
            // getChildText gives null when the element is missing, so a record without an id reads
            // back with a null id.
            operationId = element.getChildText(OPERATION_ID);
            creationDate = new Date(Long.parseLong(element.getChildTextTrim(CREATED)));
            inputDocuments = urnsFromXML(element.getChild(INPUTS));
            additionalParentDocuments = urnsFromXML(element.getChild(ADDITIONAL_PARENTS));
            // Cleared first so the map holds only the outputs listed in this XML, not those from
            // an earlier state.
            outputDocuments.clear();
            Element outputs = element.getChild(OUTPUTS);
            if (outputs != null) {
                for (Object child : outputs.getChildren(URN_ELEMENT)) {
                    Element urnElement = (Element) child;
                    outputDocuments.put(URN.fromXML(urnElement), Boolean.parseBoolean(urnElement.getAttributeValue(ACTIVE)));
                }
            }
            Element options = element.getChild(OPTIONS);
            // A missing or empty options element gives null; otherwise the first child is cloned
            // to detach it from the parsed document.
            optionsForRecreatingDescendants = options == null || options.getChildren().isEmpty() ? null : (Element) ((Element) options.getChildren().get(0)).clone();
            additionalInformation = element.getChildText(ADDITIONAL_INFORMATION);
            // Cleared first, like the outputs map, so only the entries listed in this XML remain.
            intervals.clear();
            Element intervalsElement = element.getChild(INTERVALS);
            if (intervalsElement != null) {
                for (Object child : intervalsElement.getChildren(INVOLVED)) {
                    Element involvedElement = (Element) child;
                    List<SequenceSelection.SelectionInterval> involved = new ArrayList<SequenceSelection.SelectionInterval>();
                    for (Object intervalChild : involvedElement.getChildren(INTERVAL)) {
                        involved.add(intervalFromXML((Element) intervalChild));
                    }
                    intervals.add(new Intervals(URN.fromXML(involvedElement.getChild(TARGET)), URN.fromXML(involvedElement.getChild(SOURCE)), involved));
                }
            }
        } catch (MalformedURNException | RuntimeException e) {
            // A missing or bad date, bad interval numbers or an unknown document type raise
            // runtime exceptions that are wrapped here together with malformed URNs; fields
            // already assigned before the failure keep their new values.
            throw new XMLSerializationException("Bad operation record XML: " + e.getMessage(), e);
        }
    }

    private static List<URN> urnsFromXML(Element element) throws MalformedURNException {
        // A missing list element gives an empty list rather than null.
        List<URN> urns = new ArrayList<URN>();
        if (element != null) {
            for (Object child : element.getChildren(URN_ELEMENT)) {
                urns.add(URN.fromXML((Element) child));
            }
        }
        return urns;
    }

    private static SequenceSelection.SelectionInterval intervalFromXML(Element element) {
        SequenceType sequenceType = null;
        String typeName = element.getAttributeValue("sequenceType");
        // No break: each listed type is compared by name, and a null or unknown name leaves
        // sequenceType null.
        for (SequenceType type : SEQUENCE_TYPES) {
            if (type.getName().equals(typeName)) {
                sequenceType = type;
            }
        }
        // parseInt and valueOf throw on missing or bad attributes; fromXML turns these into
        // XMLSerializationException.
        SequenceSelection.SequenceIndex index = new SequenceSelection.SequenceIndex(Integer.parseInt(element.getAttributeValue("index")),
                sequenceType, SequenceSelection.SequenceDocumentType.valueOf(element.getAttributeValue("documentType")));
        return new SequenceSelection.SelectionInterval(index, Integer.parseInt(element.getAttributeValue("from")), Integer.parseInt(element.getAttributeValue("to")));
    }
}
