package com.nordedex.geneious.common.privateapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A binning profile: how sequences with quality values are sorted into the High, Medium and Low bins,
 * by the percentage of their bases that are of high quality. One profile is current: the one
 * documents are binned with.
 */
public final class BinningOptions {

    /** The profiles offered, the first being the default. */
    static final List<BinningOptions> PROFILES = Collections.unmodifiableList(Arrays.asList(
            new BinningOptions("Standard", 80, 50),
            new BinningOptions("Strict", 95, 80),
            new BinningOptions("Lenient", 60, 30)));

    /** The quality value from which a base counts as high quality (Phred 30: one error in a thousand). */
    public static final int HIGH_QUALITY = 30;

    /**
     * Standard, the first profile, until setCurrent is called; volatile so a change is seen by
     * every thread.
     */
    private static volatile BinningOptions current = PROFILES.get(0);

    private final String name;
    private final int highBinMinimumPercent;
    private final int mediumBinMinimumPercent;

    /**
     * @param highBinMinimumPercent   the lowest percentage of high-quality bases of a sequence in the High bin
     * @param mediumBinMinimumPercent the lowest percentage of high-quality bases of a sequence in the Medium bin
     */
    private BinningOptions(String name, int highBinMinimumPercent, int mediumBinMinimumPercent) {
        this.name = name;
        this.highBinMinimumPercent = highBinMinimumPercent;
        this.mediumBinMinimumPercent = mediumBinMinimumPercent;
    }

    /**
     * @return the profile documents are binned with
     */
    public static BinningOptions getCurrent() {
        return current;
    }

    public static void setCurrent(BinningOptions options) {
        current = options;
    }

    /**
     * @param highQualityBases the number of bases of at least {@link #HIGH_QUALITY}
     * @param bases            the number of bases with a quality value, more than 0
     * @return "High", "Medium" or "Low": the bin of sequences with those bases under this profile
     */
    public String getBin(int highQualityBases, int bases) {
        // Example under Standard: 85 of 100 bases give 85%, High; 60 give 60%, Medium; 40 give
        // 40%, Low. Each bound is inclusive, so exactly 80% is High.
        final double percent = 100.0 * highQualityBases / bases;
        if (percent >= highBinMinimumPercent) {
            return "High";
        }
        return percent >= mediumBinMinimumPercent ? "Medium" : "Low";
    }

    /**
     * @return true if the other profile would bin some sequence differently
     */
    public boolean isDifferentFrom(BinningOptions other) {
        // The name is left out: two profiles with the same bounds bin every sequence alike.
        return highBinMinimumPercent != other.highBinMinimumPercent || mediumBinMinimumPercent != other.mediumBinMinimumPercent;
    }

    @Override
    public String toString() {
        return name + " (High: " + highBinMinimumPercent + "% high-quality bases, Medium: " + mediumBinMinimumPercent + "%)";
    }
}
