package com.nordedex.blast;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jebl.evolution.align.scores.Scores;

/**
 * A BLAST-like similarity search of one query sequence against subject sequences, one at a time.
 * Words of the settings' word size that the query and a subject share exactly seed a hit; each seed
 * is extended without gaps in both directions, scoring residue pairs with the score matrix, until
 * the score falls more than the X-drop below its best. A subject's score is that of its best
 * extension.
 */
public class GeneiousBlast {

    /** The score matrix covers characters below this. */
    private static final int MATRIX_SIZE = 127;

    private final BlastSettings settings;
    private final Scores scores;
    private final String query;
    private final float threshold;
    private final Map<String, List<Integer>> queryWords = new HashMap<>();

    /**
     * @param settings  the word size and X-drop
     * @param scores    scores residue pairs
     * @param query     the query sequence
     * @param threshold the lowest score a subject must reach to be a hit
     * @throws DocumentOperationException if the query is empty
     */
    public GeneiousBlast(BlastSettings settings, Scores scores, String query, float threshold) throws DocumentOperationException {
        if (query.isEmpty()) {
            throw new DocumentOperationException("Enter a sequence to search for.");
        }
        this.settings = settings;
        this.scores = scores;
        // Query and subject are both upper-cased, so word matching ignores case; Locale.ROOT keeps
        // the mapping the same in every default locale.
        this.query = query.toUpperCase(Locale.ROOT);
        this.threshold = threshold;
        int wordSize = settings.getWordSize();
        // Indexes every query word by its start positions, in ascending order; for query "ACGAC"
        // and word size 2: AC -> [0, 3], CG -> [1], GA -> [2].
        for (int i = 0; i + wordSize <= this.query.length(); i++) {
            queryWords.computeIfAbsent(this.query.substring(i, i + wordSize), word -> new ArrayList<>()).add(i);
        }
    }

    /**
     * @param subject the sequence to compare with the query
     * @return the subject's best hit, or null if it scores below the threshold
     */
    public Hit search(String subject) {
        String s = subject.toUpperCase(Locale.ROOT);
        int wordSize = settings.getWordSize();
        // Starts at negative infinity, so a subject that shares no word with the query fails any
        // finite threshold and yields null.
        float best = Float.NEGATIVE_INFINITY;
        // per diagonal (subject position - query position), the subject position the last extension reached
        Map<Integer, Integer> extendedTo = new HashMap<>();
        for (int j = 0; j + wordSize <= s.length(); j++) {
            List<Integer> queryPositions = queryWords.get(s.substring(j, j + wordSize));
            if (queryPositions == null) {
                continue;
            }
            for (int i : queryPositions) {
                Integer reached = extendedTo.get(j - i);
                // Subject positions are scanned in ascending order, so a seed starting before the
                // point an earlier extension on the same diagonal reached is already covered by
                // it.
                if (reached != null && j < reached) {
                    continue; // this seed lies inside an extension already made
                }
                float[] extension = extend(s, i, j);
                best = Math.max(best, extension[0]);
                // The end position travels in a float, which holds whole numbers exactly only up
                // to 16,777,216.
                extendedTo.put(j - i, (int)extension[1]);
            }
        }
        // The threshold is inclusive: a subject scoring exactly the threshold is a hit.
        return best >= threshold ? new Hit(best) : null;
    }

    /**
     * Extends the seed at query position i and subject position j without gaps.
     *
     * @return the extension's score and the subject position just past its end
     */
    private float[] extend(String subject, int i, int j) {
        int wordSize = settings.getWordSize();
        float xDrop = settings.getXDrop();
        // The seed is scored with the matrix as well, so an exact word match can still add a low
        // or negative amount.
        float seed = 0;
        for (int k = 0; k < wordSize; k++) {
            seed += score(query.charAt(i + k), subject.charAt(j + k));
        }

        float running = 0;
        // Both sides start at 0, so an extension never lowers the score below the seed's own; a
        // side that never rises above 0 adds nothing.
        float bestRight = 0;
        int bestRightLength = 0;
        for (int k = wordSize; i + k < query.length() && j + k < subject.length(); k++) {
            running += score(query.charAt(i + k), subject.charAt(j + k));
            if (running > bestRight) {
                bestRight = running;
                // The number of residues past the seed up to the best point, not up to where the
                // loop stopped.
                bestRightLength = k - wordSize + 1;
            } else if (running < bestRight - xDrop) {
                break;
            }
        }

        running = 0;
        float bestLeft = 0;
        // The left side starts at the residue just before the seed and runs until either sequence
        // begins.
        for (int k = 1; i - k >= 0 && j - k >= 0; k++) {
            running += score(query.charAt(i - k), subject.charAt(j - k));
            if (running > bestLeft) {
                bestLeft = running;
            } else if (running < bestLeft - xDrop) {
                break;
            }
        }
        // Example: seed 10, left best 4, right best 6 over 3 residues from j = 20 with word size
        // 11 gives score 20 and end 34.
        return new float[]{seed + bestLeft + bestRight, j + wordSize + bestRightLength};
    }

    private float score(char a, char b) {
        // Characters at or above the matrix size score 0 instead of indexing past it.
        return a < MATRIX_SIZE && b < MATRIX_SIZE ? scores.getScore(a, b) : 0;
    }

    /**
     * A subject that scored at or above the threshold. Hits sort best (highest score) first.
     */
    public static class Hit implements Comparable<Hit> {
        /** The subject's position in the caller's list; set by the caller. */
        public int index;
        /** The score of the subject's best extension. */
        public final float score;

        /**
         * Only search creates hits.
         */
        private Hit(float score) {
            this.score = score;
        }

        @Override
        public int compareTo(Hit other) {
            // Arguments are reversed, so a higher score sorts first.
            return Float.compare(other.score, score);
        }
    }
}
