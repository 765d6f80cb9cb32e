package com.nordedex.blast;

/**
 * The settings of a {@link GeneiousBlast} search: the length of the seed words and how far an
 * extension may fall below its best score before it stops (the X-drop), both per alphabet.
 */
public final class BlastSettings {

    /**
     * Extensions stop sooner for protein than for nucleotide: more than 16 below their best score
     * against more than 20.
     */
    private static final float NUCLEOTIDE_X_DROP = 20;
    private static final float PROTEIN_X_DROP = 16;

    private final int wordSize;
    private final float xDrop;

    private BlastSettings(int wordSize, float xDrop) {
        this.wordSize = wordSize;
        this.xDrop = xDrop;
    }

    /**
     * The word size is not checked; one longer than the query leaves the query with no words, so
     * no subject can seed a hit.
     */
    public static BlastSettings forNucleotide(int wordSize) {
        return new BlastSettings(wordSize, NUCLEOTIDE_X_DROP);
    }

    public static BlastSettings forProtein(int wordSize) {
        return new BlastSettings(wordSize, PROTEIN_X_DROP);
    }

    /**
     * @return the number of residues that query and subject must share exactly to seed a hit
     */
    public int getWordSize() {
        return wordSize;
    }

    /**
     * @return how far below its best score an extension may fall before it stops
     */
    public float getXDrop() {
        return xDrop;
    }
}
