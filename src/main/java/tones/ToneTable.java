/*
 * Turns per-value pixel counts for one channel into running totals. It then answers rank lookups
 * by scanning for the first value whose running total reaches the requested share of all pixels.
 */
package tones;

/**
 * Tone distribution of one source colour channel, kept as a 256-bin cumulative histogram. It
 * answers which channel value sits at a given rank, which is all histogram matching needs.
 */
public class ToneTable {
    private final long[] cumulative = new long[256];

    /**
     * Builds the table from per-value pixel counts (histogram[v] = number of pixels with value v).
     */
    public ToneTable(int[] histogram) {
        // A long sum cannot overflow here, even for images with billions of pixels. Each bin holds
        // the count of pixels at or below v.
        long sum = 0;
        for (int v = 0; v < 256; v++) {
            sum += histogram[v];
            cumulative[v] = sum;
        }
    }

    /**
     * The smallest channel value whose cumulative share reaches quantile (0..1).
     */
    public int valueAtRank(float quantile) {
        long total = cumulative[255];
        // Example: cumulative[0]=2, cumulative[1]=5, total 10, quantile 0.5 gives target 5, so the
        // method returns 1. The minimum of 1 makes quantile 0 return the first value that actually
        // occurs.
        long target = Math.max(1, (long) Math.ceil(quantile * (double) total));
        for (int v = 0; v < 256; v++) {
            if (cumulative[v] >= target) return v;
        }
        // Reached only when no bin meets the target, for example an empty histogram with total 0
        // against target 1.
        return 255;
    }
}
