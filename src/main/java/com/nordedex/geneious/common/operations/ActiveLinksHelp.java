package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Help on active links between documents: a page explaining them, linked from the text that mentions them.
 */
public final class ActiveLinksHelp {
    private static final String HELP_PAGE = "<html><head><title>Active links</title></head><body>"
            + "<h2>Active links</h2>"
            + "<p>When an operation makes new documents from a document, the new documents (its descendants) can stay"
            + " <b>actively linked</b> to it (their parent).</p>"
            + "<p>When you save changes to the parent, you can choose to run the operation again with the same"
            + " options, which updates the descendants (annotations added to a descendant are carried over to its"
            + " new version), or to deactivate the links.</p>"
            + "<p>Saving changes to a descendant deactivates its link to its parent. Deleting a document clears its"
            + " links.</p>"
            + "</body></html>";

    /**
     * Written at most once per run by getHelpPage; stays null until a write succeeds.
     */
    private static File helpPage;

    private ActiveLinksHelp() {
    }

    /**
     * @param text the text to link, e.g. "actively linked"
     * @return HTML linking the text to the help page on active links; the text alone if the page can't be written
     */
    public static String createHelpLink(String text) {
        File page = getHelpPage();
        // With no page the text stays plain, so callers always get something to show.
        return page == null ? text : "<a href=\"" + page.toURI() + "\">" + text + "</a>";
    }

    /**
     * Synchronized so that concurrent first calls write one file, not several.
     */
    private static synchronized File getHelpPage() {
        if (helpPage == null) {
            try {
                File page = File.createTempFile("activeLinksHelp", ".html");
                page.deleteOnExit();
                Files.write(page.toPath(), HELP_PAGE.getBytes(StandardCharsets.UTF_8));
                // Assigned only after the write succeeds, so a failed write leaves null and the
                // next call tries again.
                helpPage = page;
            } catch (IOException e) {
                Logs.warning("Can't write the help page on active links: " + e.getMessage());
            }
        }
        return helpPage;
    }
}
