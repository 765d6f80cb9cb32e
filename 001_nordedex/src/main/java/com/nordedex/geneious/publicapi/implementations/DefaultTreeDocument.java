package com.nordedex.geneious.publicapi.implementations;

import com.google.common.html.HtmlEscapers;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Collections;
import java.util.List;

/**
 * A phylogenetic tree, kept as its name and its Newick text and stored as XML.
 */
public class DefaultTreeDocument extends NamedTextDocument {

    /** The number of tips (taxa) of the tree. */
    private static final DocumentField NUMBER_OF_TIPS = DocumentField.createCustomField("# Tips", "The number of tips of the tree", "numberOfTips", Integer.class);

    /**
     * Creates an empty tree, to be read from XML.
     */
    public DefaultTreeDocument() {
    }

    /**
     * @param name   the name of the tree
     * @param newick the tree in Newick format, ending with ";"
     */
    public DefaultTreeDocument(String name, String newick) {
        super(name, newick);
    }

    /**
     * @return the number of tips of the tree
     */
    public String getDescription() {
        return "Tree of " + countTips() + " tips";
    }

    /**
     * @return the Newick text
     */
    protected String textToHTML() {
        return "<pre>" + HtmlEscapers.htmlEscaper().escape(getText()) + "</pre>";
    }

    /**
     * @return the number of tips
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.singletonList(NUMBER_OF_TIPS);
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if (NUMBER_OF_TIPS.getCode().equals(fieldCodeName)) {
            return countTips();
        }
        return super.getFieldValue(fieldCodeName);
    }

    /**
     * @return the number of tips of the (first) tree: one more than the commas outside quoted labels
     */
    private int countTips() {
        String newick = getText();
        if (newick == null || newick.isBlank()) {
            return 0;
        }
        int tips = 1;
        boolean quoted = false;
        for (int i = 0; i < newick.length(); i++) {
            char c = newick.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == ',') {
                tips++;
            } else if (!quoted && c == ';') {
                break;
            }
        }
        return tips;
    }
}
