/*
 * Acts only on clicked links; when the desktop can't browse, or the link can't be parsed or
 * opened, it logs a warning and the click does nothing.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens the links a user clicks in an HTML text component in the system's web browser.
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // ENTERED and EXITED events come from hovering and are ignored.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Logs.warning("Can't open link " + e.getDescription() + ": no web browser is available");
            return;
        }
        try {
            // getURL() is null when the href could not form a URL, so the raw description text is
            // parsed instead; a malformed one lands in the catch below.
            URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(e.getDescription());
            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException | IOException ex) {
            Logs.warning("Can't open link " + e.getDescription() + ": " + ex.getMessage());
        }
    }
}
