package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.VersionComparator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Adds, strips and checks the "geneiousVersion" attribute on the root element of documents supplied by
 * ElementProviders.
 *
 */
public class VersionedElementProviders {

    private static final String VERSION_ATTRIBUTE = "geneiousVersion";

    /**
     * Returns a new map and leaves the given map untouched. Null providers and the
     * "DocumentHistory" entry are kept as they are. Every other provider is wrapped so that its
     * elements carry the running version.
     */
    public static Map<String, ElementProvider> addVersionStamps(Map<String, ElementProvider> elementProviderMap) {
        Map<String, ElementProvider> newProviders = new HashMap<String, ElementProvider>();
        for (Map.Entry<String, ElementProvider> entry : elementProviderMap.entrySet()) {
            ElementProvider provider = entry.getValue();
            boolean shouldBeSkipped = (provider == null || "DocumentHistory".equals(entry.getKey()));
            newProviders.put(entry.getKey(), shouldBeSkipped ? provider : new VersionStampingProvider(provider));
        }
        return newProviders;
    }

    /**
     * Keeps only entries whose root element is not stamped with a version newer than the running
     * one. Each provider builds its element once here, with no progress shown. The same element is
     * built again when the document is actually read.
     */
    public static Map<String, ElementProvider> filterNewerVersions(Map<String, ElementProvider> elementProviderMap) {
        Map<String, ElementProvider> newProviders = new HashMap<String, ElementProvider>();
        for (final Map.Entry<String, ElementProvider> entry : elementProviderMap.entrySet()) {
            try {
                ElementProvider provider = entry.getValue();
                // A null provider or an unstamped root is kept.
                if(provider == null || !isNewerThanGeneious(provider.getElement(ProgressListener.EMPTY))) {
                    newProviders.put(entry.getKey(), entry.getValue());
                }
            } catch (IOException e) {
                e.printStackTrace();
                newProviders.put(entry.getKey(), entry.getValue()); // its reader then meets the error
            }
        }
        return newProviders;
    }

    /**
     * The returned provider gives a copy of the delegate's root without the version attribute. A
     * null root passes through as null.
     */
    static ElementProvider stripVersionAttribute(final ElementProvider provider) {
        return new ElementProvider() {
            public Element getElement(ProgressListener progress) throws IOException {
                Element root = provider.getElement(progress);
                if(root != null) {
                    // Works on a clone so the element the delegate returned is never changed.
                    root = (Element)root.clone();
                    root.removeAttribute(VERSION_ATTRIBUTE);
                }
                return root;
            }
        };
    }

    private static class VersionStampingProvider implements ElementProvider {
        private ElementProvider delegate;

        private VersionStampingProvider(ElementProvider delegate) {
            this.delegate = delegate;
        }

        public Element getElement(ProgressListener progress) throws IOException {
            Element element = delegate.getElement(progress);
            if (element != null) {
                // Stamps a clone, leaving the delegate's element without the attribute.
                element = (Element) element.clone();
                element.setAttribute(VERSION_ATTRIBUTE, Geneious.getVersion());
            }
            return element;
        }
    }

    /**
     * A missing root or missing attribute counts as not newer, so unstamped documents always pass
     * the filter.
     */
    private static boolean isNewerThanGeneious(Element root) {
        String value = root == null ? null : root.getAttributeValue(VERSION_ATTRIBUTE);
        if (value == null) return false;
        return VersionComparator.compareIgnoringMinorVersionNumbers(value, Geneious.getVersion()) > 0;
    }
}
