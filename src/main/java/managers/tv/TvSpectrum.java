/*
 * Turns magnitude bins into a small number of display bars. bandEdges splits the bin range into
 * one slice per bar, level turns one slice into a height from 0 to 1, and smooth eases the shown
 * height toward each new level.
 */
package managers.tv;

public final class TvSpectrum {

    private TvSpectrum() {}

    public static final int DEFAULT_BARS = 16;

    /**
     * Bar counts on offer, with the default in the middle.
     */
    public static final int[] BAR_COUNTS = {8, DEFAULT_BARS, 32};

    /**
     * Returns bars+1 edges, and bar i covers bins edges[i] up to edges[i+1]. Bar counts and minBin
     * below 1 are raised to 1. Linear case: 4 bars, lo 1, 5 bins gives 1,2,3,4,5. Log case: 2
     * bars, lo 1, 16 bins gives ratio 4 and edges 1,4,16.
     */
    public static int[] bandEdges(int numBars, int usefulBins, int minBin) {
        int bars = numBars < 1 ? 1 : numBars;
        int lo = minBin < 1 ? 1 : minBin;
        // Too few bins for log spacing: split them linearly
        if (usefulBins <= lo + bars) {
            int[] edges = new int[bars + 1];
            long span = usefulBins - lo;
            for (int i = 0; i <= bars; i++) {
                edges[i] = lo + (int) (span * i / bars);
            }
            edges[bars] = usefulBins;
            return edges;
        }
        // Log-spaced edges, each at least one bin past the previous one
        int[] edges = new int[bars + 1];
        double ratio = Math.pow((double) usefulBins / lo, 1.0 / bars);
        edges[0] = lo;
        for (int i = 1; i <= bars; i++) {
            int e = (int) Math.round(lo * Math.pow(ratio, i));
            edges[i] = Math.max(e, edges[i - 1] + 1);
        }
        edges[bars] = usefulBins;
        // The forward pass can push middle edges to or past the forced last edge, so this backward
        // pass pulls each one below its right neighbor.
        for (int i = bars - 1; i >= 1; i--) {
            if (edges[i] >= edges[i + 1]) edges[i] = edges[i + 1] - 1;
        }
        return edges;
    }

    /**
     * Averages mags over from up to min(to, length), takes the square root, multiplies by 3 and
     * clamps to 0..1. A mean of 0.01 gives sqrt 0.1 times 3, which is 0.3. Bad or empty ranges
     * give 0.
     */
    public static float level(float[] mags, int from, int to) {
        if (mags == null || from >= to || from < 0) return 0f;
        int n = Math.min(to, mags.length);
        if (n <= from) return 0f;
        double sum = 0;
        for (int i = from; i < n; i++) sum += mags[i];
        double v = Math.sqrt(sum / (n - from)) * 3.0;
        if (v < 0) v = 0;
        if (v > 1) v = 1;
        return (float) v;
    }

    // Rises quickly and falls slowly
    public static float smooth(float current, float target) {
        // Closes 55% of the gap going up and 18% going down: from 0 toward 1 gives 0.55, and from
        // 1 toward 0 gives 0.82.
        return current + (target - current) * (target > current ? 0.55f : 0.18f);
    }
}
