/*
 * Represents one entry of a document's history as an ordered list of fields, built either fresh or
 * from stored XML. A fresh entry starts with date, current-user and application-version fields,
 * and callers then append their own fields, option values or referenced documents, all through
 * insertField. An entry loaded from XML keeps a clone of its source element and returns it from
 * toXML until the first edit clears it, so unchanged entries round-trip exactly. If the stored
 * entry requires a newer application version, its fields are replaced by a single notice and every
 * later edit is refused.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.VersionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocumentHistoryEntryImplementation extends DocumentHistoryEntryPrivateInterface {
   /**
    * Ordered fields: index 0 holds the date field for new entries, and the Created field after
    * markAsCreationEntry.
    */
   private final ArrayList<DocumentHistoryEntryField> fields = new ArrayList();
   private static final DocumentHistoryEntryField geneiousVersionField;
   /**
    * Cached user field shared across entries; it is replaced under the class lock in
    * getCurrentUserField when the user name changes.
    */
   private static DocumentHistoryEntryField userField;
   /**
    * Clone of the stored XML, or null for new or edited entries; when set, toXML returns a copy of
    * it instead of serializing the fields.
    */
   private Element sourceElement;
   /**
    * True when the stored entry requires a newer version; insertField then refuses every edit.
    */
   private boolean fromFutureVersion = false;
   private static final String MIN_GENEIOUS_VERSION_ATTRIBUTE = "minGeneiousVersion";
   public static final String FIELD_KEY = "DocumentHistoryEntryField";

   private static DocumentHistoryEntryField createUserField() {
      return new DocumentHistoryEntryFieldImplementation("com.nordedex.user", "User", buildUserName());
   }

   private static String buildUserName() {
      // Appends a marker when running on the server, so the same user's name differs between
      // desktop and server sessions.
      return DocumentHistory.getUserName() + (Geneious.isServer() ? " (On Geneious Server)" : "");
   }

   private static synchronized DocumentHistoryEntryField getCurrentUserField() {
      // Rebuilds the field only when the name differs from the cached value, so entries created
      // under the same user share one field object.
      if (!userField.getFieldValue().equals(buildUserName())) {
         userField = createUserField();
      }

      return userField;
   }

   public DocumentHistoryEntryImplementation(String dateFieldName) {
      // The date value is the current time in milliseconds since the epoch, as a decimal string;
      // the caller chooses its display name.
      DocumentHistoryEntryField dateField = new DocumentHistoryEntryFieldImplementation("com.nordedex.date", dateFieldName, "" + System.currentTimeMillis());
      this.fields.add(dateField);
      this.fields.add(getCurrentUserField());
      // The version field is one static instance shared by every new entry.
      this.fields.add(geneiousVersionField);
   }

   void markAsCreationEntry() {
      DocumentHistoryEntryField dateField = null;
      Iterator iterator = this.fields.iterator();

      while(iterator.hasNext()) {
         DocumentHistoryEntryField field = (DocumentHistoryEntryField)iterator.next();
         if ("com.nordedex.date".equals(field.getFieldCode())) {
            dateField = field;
            break;
         }
      }

      // Replaces the date field with one named Created that keeps the original timestamp and moves
      // it to index 0; it goes through insertField directly, so the reserved-code check in
      // addField does not apply.
      this.fields.remove(dateField);
      this.insertField(0, new DocumentHistoryEntryFieldImplementation("com.nordedex.date", "Created", dateField.getFieldValue()));
   }

   // Entries that need a newer version are kept as stored and can no longer be edited.
   protected DocumentHistoryEntryImplementation(Element entryElement) {
      // Cloning keeps the caller's element independent of this entry.
      this.sourceElement = (Element)entryElement.clone();
      String minVersion = entryElement.getAttributeValue(MIN_GENEIOUS_VERSION_ATTRIBUTE);
      // When the running version is older than the stored minimum, compare returns a negative
      // value and the entry shows only the notice field.
      if (minVersion != null && VersionComparator.compare(Geneious.getVersion(), minVersion) < 0) {
         this.fields.add(new DocumentHistoryEntryFieldImplementation("newerVersion", "Modified in newer version", "This history entry requires version " + minVersion + " or later to view it."));
         this.fromFutureVersion = true;
      } else {
         Iterator iterator = entryElement.getChildren().iterator();

         while(iterator.hasNext()) {
            Element element = (Element)iterator.next();
            DocumentHistoryEntryField field = DocumentHistoryEntryFieldImplementation.createFromElement(element);
            // Child elements that createFromElement cannot turn into a field yield null and are
            // skipped, but sourceElement still keeps them for toXML.
            if (field != null) {
               this.fields.add(field);
            }
         }

      }
   }

   public Element toXML() {
      if (this.sourceElement != null) {
         return (Element)this.sourceElement.clone();
      } else {
         // Reached only for new or edited entries; each field is serialized with FIELD_KEY as its
         // key.
         Element entryElement = new Element("entryFields");
         Iterator iterator = this.fields.iterator();

         while(iterator.hasNext()) {
            DocumentHistoryEntryField field = (DocumentHistoryEntryField)iterator.next();
            entryElement.addContent(XMLSerializer.classToXML(FIELD_KEY, field));
         }

         return entryElement;
      }
   }

   public void fromXML(Element element) throws XMLSerializationException {
      // Entries are loaded through the protected Element constructor instead.
      throw new UnsupportedOperationException();
   }

   public String toString() {
      return this.fields.toString();
   }

   public List<DocumentHistoryEntryField> getFields() {
      // Read-only view, so every change goes through the add and set methods, which clear
      // sourceElement and respect the future-version lock.
      return Collections.unmodifiableList(this.fields);
   }

   public void addField(String fieldCode, String fieldName, String fieldValue) {
      // Codes in RESERVED_FIELD_CODES are rejected with IllegalArgumentException before anything
      // is added.
      if (DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
         throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldCode);
      } else {
         this.insertField(null, new DocumentHistoryEntryFieldImplementation(fieldCode, fieldName, fieldValue));
      }
   }

   private void insertField(@Nullable Integer index, DocumentHistoryEntryField field) {
      // Edits to a future-version entry are dropped with a warning; with assertions enabled, the
      // assert below throws AssertionError.
      if (this.fromFutureVersion) {
         Logs.warning("Ignoring attempt to edit history entry from future version: " + field.getFieldCode());

         assert false;

      } else {
         // A null index appends the field; a given index inserts it there and shifts the later
         // fields right.
         if (index != null) {
            this.fields.add(index, field);
         } else {
            this.fields.add(field);
         }

         // Any edit discards the stored XML, so toXML serializes the current fields.
         this.sourceElement = null;
      }
   }

   public void addField(DocumentHistoryEntryField field) {
      String fieldCode = field.getFieldCode();
      if (DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
         throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldCode);
      } else {
         this.insertField(null, field);
      }
   }

   public void setOptionsValues(Options userOptions) {
      if (userOptions != null) {
         // Stores the option values as pretty-printed XML with text preserved, as the field's
         // string value; null options add nothing.
         String contents = (new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE))).outputString(userOptions.valuesToXML("options"));
         this.insertField(null, new DocumentHistoryEntryFieldImplementation("com.nordedex.optionsValues", "Options", contents));
      }
   }

   public void setReferencedAnnotatedDocuments(String entryFieldName, List<AnnotatedPluginDocument> documentsToReference) {
      this.insertField(null, new DocumentHistoryReferencedDocumentsEntryField(entryFieldName, documentsToReference));
   }

   public static String getStringRepresentation(List<? extends UrnWithRevisionNumber> urnWithRevisionNumbers) {
      List<String> documentReferenceStrings = new ArrayList();
      Iterator iterator = urnWithRevisionNumbers.iterator();

      while(iterator.hasNext()) {
         UrnWithRevisionNumber documentReference = (UrnWithRevisionNumber)iterator.next();
         StringBuilder sb = new StringBuilder();
         // Each reference becomes urn@revision, and they are joined by a comma and a space:
         // references at revisions 3 and 5 give "<urn1>@3, <urn2>@5".
         sb.append(documentReference.getUrn().toString()).append("@").append(documentReference.getRevisionNumber());
         documentReferenceStrings.add(sb.toString());
      }

      return StringUtilities.join(", ", documentReferenceStrings);
   }

   public void trimToSize() {
      // Shrinks the backing list's capacity to its current size.
      this.fields.trimToSize();
   }

   public List<UrnWithRevisionNumber> getReferencedAnnotatedDocumentsUrnAndRevisionNumbers() {
      // Returns the references of the first referenced-documents field only; an entry without one
      // yields an immutable empty list.
      Iterator iterator = this.fields.iterator();

      while(iterator.hasNext()) {
         DocumentHistoryEntryField field = (DocumentHistoryEntryField)iterator.next();
         if (field instanceof DocumentHistoryReferencedDocumentsEntryField) {
            return ((DocumentHistoryReferencedDocumentsEntryField)field).getReferences();
         }
      }

      return Collections.emptyList();
   }

   static {
      // Runs once at class load, fixing the version field for the process and seeding userField
      // before getCurrentUserField compares against it.
      geneiousVersionField = new DocumentHistoryEntryFieldImplementation("com.nordedex.geneiousVersion", "Geneious Version", Geneious.getVersion());
      userField = createUserField();
   }
}
