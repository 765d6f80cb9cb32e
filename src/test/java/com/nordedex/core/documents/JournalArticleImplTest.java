/*
 * Builds a journal article from a map of field values, checks the HTML it renders, then
 * round-trips it through the document serializer. After the round trip it checks that the HTML,
 * the date and the document name survive. The article is wrapped as an annotated document, and its
 * plugin XML is taken apart and fed back through an in-memory element provider, because the
 * serializer reads the two separately. A second test renders an article with only a title, to show
 * what unset fields turn into.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.iseek.application.StartedProgram;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A journal article's fields and HTML, kept through its XML. */
class JournalArticleImplTest extends StartedProgram {

    /**
     * Builds an Author by reading a minimal XML element with only a name child; this is how the
     * test sets the name.
     */
    private static Author author(String name) throws Exception {
        Author author = new Author();
        author.fromXML(new Element("author").addContent(new Element("name").setText(name)));
        return author;
    }

    @Test
    void fieldsAndHtmlKeptThroughXml() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // The angle brackets in the title and the ampersand in the abstract show that toHTML
        // escapes text: the expected HTML has &lt;, &gt; and &amp; in their place.
        values.put(JournalArticleImpl.titleKey, "Genes <and> proteins");
        values.put(JournalArticleImpl.journalTitleKey, "Nature");
        values.put(JournalArticleImpl.volumeKey, "12");
        values.put(JournalArticleImpl.pagesStringKey, "3-9");
        values.put(JournalArticleImpl.publicationYearKey, 2001);
        values.put(JournalArticleImpl.publicationDateKey, new Date(978307200000L));
        // With three authors, the expected HTML joins the first two with a comma and puts an
        // ampersand before the last.
        values.put(JournalArticleImpl.authorsKey, List.of(author("A. Smith"), author("B. Jones"), author("C. Brown")));
        values.put(JournalArticleImpl.affiliationKey, "University");
        values.put(JournalArticleImpl.abstractKey, "We show that A & B.");
        String html = "Nature. 2001. <b>12</b>:3-9.<h2>Genes &lt;and&gt; proteins</h2><p><b>A. Smith, B. Jones &amp; C. Brown.</b></p>"
                + "<p>University</p><p>We show that A &amp; B.</p>";
        JournalArticleImpl article = new JournalArticleImpl(values);
        assertEquals(html, article.toHTML());

        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) DocumentUtilities.createAnnotatedPluginDocument(article);
        Element pluginXml = document.getPluginDocumentXml(ProgressListener.EMPTY);
        // The annotated document's XML and its separately taken plugin XML are joined again under
        // a fresh local URN.
        AnnotatedPluginDocument read = DocumentSerializer.documentFromXML(DocumentSerializer.documentToXML(document),
                new InMemoryElementProvider(pluginXml), URN.generateUniqueLocalURN());
        JournalArticleImpl readArticle = (JournalArticleImpl) read.getDocument();
        assertEquals(html, readArticle.toHTML());
        assertEquals(new Date(978307200000L), readArticle.getPublicationDate());
        // The document name comes from the article title, without the escaping used in the HTML.
        assertEquals("Genes <and> proteins", read.getName());

        // Loading a class by journalArticleKey, which the message calls the old name, must still
        // give this class.
        assertEquals(JournalArticleImpl.class, DocumentSerializer.loadClass(JournalArticleImpl.journalArticleKey), "the old name");
    }

    @Test
    void anArticleWithOnlyATitleShowsNothingForItsUnsetFields() {
        JournalArticleImpl article = new JournalArticleImpl(Map.of(JournalArticleImpl.titleKey, "Genes"));
        // Unset fields render as empty text between the separators, and the year is replaced by
        // "publication year unknown".
        assertEquals(". publication year unknown. .<h2>Genes</h2><p><b>.</b></p><p></p><p></p>", article.toHTML());
        // With no pages string, the start page and end page are both -1.
        assertEquals(-1, article.getStartPage());
        assertEquals(-1, article.getEndPage());
    }
}
