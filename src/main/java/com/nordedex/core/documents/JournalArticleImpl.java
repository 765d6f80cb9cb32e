/*
 * Stores a journal article's metadata as field values keyed by the string constants at the bottom
 * of the class, and reads them back through typed getters that turn a missing integer into -1.
 * toHTML builds a citation block from those getters and passes each value through escapeHtml.
 * linkToScholar wraps caller text in a Google Scholar title-phrase search for the article title.
 * The static block passes journalArticleKey and this class's name to
 * DocumentSerializer.addBackwardsCompatibilityName.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JournalArticleImpl extends AbstractPluginDocument implements JournalArticleDocument {
    static {
        // Runs once, when the class is initialised; journalArticleKey is a compile-time constant
        // String, so it can be read here even though it is declared further down.
        DocumentSerializer.addBackwardsCompatibilityName(JournalArticleImpl.journalArticleKey, JournalArticleImpl.class.getName());
    }

    public JournalArticleImpl() {
    }

    /**
     * @param values must be a map of key -> value, where the keys are Strings equal to one of the static
     *               keys defined in this class.
     */
    public JournalArticleImpl(Map<String, Object> values) {
        super();
        // Stored values must match the getters' casts: String for the text keys, Integer for
        // startPage, endPage and publicationYear, Date for publicationDate and a List of Author
        // for authors; any other type makes the matching getter throw ClassCastException.
        setFieldValues(values);
    }

    public String getJournalTitle() {
        return (String)getFieldValue(journalTitleKey);
    }

    public String getVolume() {
        return (String)getFieldValue(volumeKey);
    }

    public int getStartPage() {
        Object startPage = getFieldValue(startPageKey);
        // -1 marks an unset page: no value gives -1, and a stored 12 gives 12.
        return startPage == null ? -1 : (Integer) startPage;
    }

    public int getEndPage() {
        Object endPage = getFieldValue(endPageKey);
        return endPage == null ? -1 : (Integer) endPage;
    }

    public String getPageCode() {
        return (String) getFieldValue(pageCodeKey);
    }

    public String getPagesString() {
        return (String) getFieldValue(pagesStringKey);
    }

    public int getPublicationYear() {
        Object publicationYear = getFieldValue(publicationYearKey);
        // The -1 returned here is what formatPublicationYear turns into its "unknown" text.
        if(publicationYear == null) {
            return -1;
        }
        return (Integer) publicationYear;
    }

    public String getAffiliation() {
        return (String)getFieldValue(affiliationKey);
    }

    public String getAbstract() {
        return (String)getFieldValue(abstractKey);
    }

    /**
     * The name shown for the document is the article title, and it can be null when no title is
     * set.
     */
    public String getName() {
        return getTitle();
    }

    public String getDescription() {
        return null;
    }

    public String getTitle() {
        return (String)getFieldValue(titleKey);
    }

    public Date getPublicationDate() {
        return (Date)getFieldValue(publicationDateKey);
    }

    @SuppressWarnings({"unchecked"})
    public List<Author> getAuthors() {
        return (List<Author>)getFieldValue(authorsKey);
    }

    public String toHTML() {
        StringBuilder out = new StringBuilder("");

        String pages = getPagesString();
        String volume = getVolume();

        // Citation line: with journal "J", no year, volume "7" and no pages string, this gives "J.
        // publication year unknown. <b>7</b>."; without a volume the bold part is left out, and
        // with pages "3-9" it ends ":3-9." instead of ".".
        out.append(escapeHtml(getJournalTitle())).append(". ").append(formatPublicationYear()).append(". ").
                append(volume != null? "<b>"+escapeHtml(getVolume())+"</b>" : "").append(pages != null? ":" + escapeHtml(getPagesString())+"." : ".");
        out.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");
        List<Author> authors = getAuthors();
        // Authors are joined with commas and an escaped ampersand before the last one: [A, B, C]
        // gives "A, B &amp; C", [A, B] gives "A &amp; B", and [A] gives just "A", because the loop
        // covers only the indexes from 1 to length-2.
        if(authors != null && authors.size() != 0) {
            Object[] list = authors.toArray();
            out.append(escapeHtml(list[0]));
            for (int i=1; i<list.length -1; i++) {
                out.append(", ").append(escapeHtml(list[i]));
            }
            if(list.length > 1) {
                out.append(" &amp; ").append(escapeHtml(list[list.length-1]));
            }
        }
        // These tags are appended even when there are no authors, which gives an empty bold
        // paragraph.
        out.append(".</b></p><p>");
        out.append(escapeHtml(getAffiliation()));
        out.append("</p><p>");
        out.append(escapeHtml(getAbstract()));
        out.append("</p>");
        return out.toString();
    }

    /**
     * A null becomes "", and any other object goes through String.valueOf, so Author values print
     * via toString; for example "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeHtml(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String formatPublicationYear() {
        // Only positive years are printed, so both 0 and the -1 used for a missing year give the
        // fallback text.
        if(getPublicationYear() > 0) {
            return ""+getPublicationYear();
        }
        return "publication year unknown";
    }


    /**
     * A null title searches for an empty phrase. The title is URL-encoded as UTF-8, so spaces
     * become "+". The text argument is appended as given, so it may carry markup.
     */
    public String linkToScholar(String text) {
        String query = getTitle() == null ? "" : getTitle();
        try {
            String queryEncoded = URLEncoder.encode(query, "UTF-8");
            String scholarQuery = "http://scholar.google.com/scholar?as_epq=";
            String querySuffix = "&as_occt=title";
            StringBuilder sb = new StringBuilder();
            sb.append("<a href=\"");
            sb.append(scholarQuery).append(queryEncoded).append(querySuffix);
            sb.append("\">").append(text).append("</a>");
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public List<DocumentField> getDisplayableFields() {
        // Each entry pairs a display label and description with the key that holds the value.
        // Authors is the only custom field and is typed as Author. A new fixed-size list is built
        // on every call.
        return Arrays.asList(
                DocumentField.createStringField("Abstract", "The abstract",    abstractKey),
                DocumentField.createStringField("Title",    "The title",       titleKey),
                DocumentField.createStringField("Publication Date", "The publication date", publicationDateKey),
                DocumentField.createStringField("Publication Year", "The publication year", publicationYearKey),
                DocumentField.createCustomField("Authors",  "The authors",     authorsKey, Author.class),
                DocumentField.createStringField("Journal Title", "The journal title", journalTitleKey),
                DocumentField.createStringField("Volume", "The volume", volumeKey),
                DocumentField.createStringField("Start Page", "The start page", startPageKey),
                DocumentField.createStringField("End Page", "The end page", endPageKey),
                DocumentField.createStringField("Page Code", "The page code", pageCodeKey),
                DocumentField.createStringField("Pages String", "The page code", pagesStringKey),
                DocumentField.createStringField("Affiliation", "The author's affiliation", affiliationKey));
    }

    /**
     * Used only by the static block's backwards compatibility registration, not as a field key.
     */
    public final static String journalArticleKey = "journalArticle";
    //Meta data fields.
    //the fields on the joural itself
    public final static String journalTitleKey = "journalTitle";
    public final static String volumeKey = "volume";

    //the fields on the part of the journal the document occupies
    public final static String startPageKey = "startPage";
    public final static String endPageKey = "endPage";
    public final static String pageCodeKey = "pageCode";
    public final static String pagesStringKey = "pagesString";
    /**
     * Read as an Integer by getPublicationYear, and separate from publicationDateKey, which holds
     * a Date.
     */
    public final static String publicationYearKey = "publicationYear";

    //The fields on the author
    public final static String affiliationKey = "affiliation";

    //The fields on the paper itself
    public final static String abstractKey = "abstract";
    public final static String titleKey = "title";
    public final static String publicationDateKey = "publicationDate";
    public final static String authorsKey = "authors";
}
