package com.nordedex.geneious.publicapi.implementations;

/**
 * A phylogenetic tree, kept as its name and its Newick text and stored as XML.
 */
public class DefaultTreeDocument extends NamedTextDocument {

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
     * @return the number of tips of the (first) tree: one more than the commas outside quoted labels
     */
    private int countTips() {
        String newick = getText();
        if (newick == null || newick.isBlank()) {
            return 0;
        }
        // A non-blank tree has at least one tip, and each comma outside quotes adds one:
        // "((A,B),C);" has two commas and 3 tips.
        int tips = 1;
        boolean quoted = false;
        for (int i = 0; i < newick.length(); i++) {
            char c = newick.charAt(i);
            if (c == '\'') {
                // A doubled quote inside a quoted label toggles twice, leaving the state
                // unchanged.
                quoted = !quoted;
            } else if (!quoted && c == ',') {
                tips++;
            } else if (!quoted && c == ';') {
                // Stops at the first ";", so only the first of several trees counts.
                break;
            }
        }
        return tips;
    }
}
