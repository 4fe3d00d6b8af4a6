/*
 * Samples a frame down to a 128×64 luminance grid stored column by column as [x * NY + y].
 * classify measures mostly-black runs from each edge, their pure-black share and the brightness of
 * a fixed centre slab to give a verdict for one frame. Latch turns a stream of these verdicts into
 * a debounced on/off bar state. classify returns the default BLACK_UNKNOWN result for a null or
 * wrongly sized grid.
 */
package com.briralor.android;

/**
 * Classifies a downsampled luminance grid of a frame as showing movie
 * pillarbox bars or not.
 *
 * Frame verdicts:
 * MOVIE
 *   Left and right runs of mostly-black columns of similar width within
 *   [MIN_RUN, MAX_RUN], mostly pure black, with a lit centre slab.
 * BLACK_UNKNOWN
 *   Centre slab almost entirely black; no reliable decision possible.
 * HOLD_BARS
 *   Dark bands on both sides that don't meet the movie criteria.
 * NO_BARS
 *   Ordinary frame.
 */
final class MovieBarDetector {

    /** Grid size: NX columns by NY rows. */
    static final int NX = 128;
    static final int NY = 64;

    /** Luminance at or below which a cell counts as black. */
    static final int BLACK_LUM = 8;
    /** Luminance at or below which a cell counts as pure black. */
    static final int PURE_LUM = 2;
    /** Allowed bar width in grid columns. */
    static final int MIN_RUN = 3;
    static final int MAX_RUN = 18;
    /** Allowed left/right bar width difference. */
    static final int MAX_ASYM = 2;
    /** Minimum fraction of pure-black cells in each bar. */
    static final double MIN_PURITY = 0.5;
    /** A column counts as a bar column when at least this fraction of its
     *  cells is black. */
    static final double COL_BLACK_FRAC = 0.7;
    /** Luminance above which a centre-slab pixel counts as lit. */
    static final int CENTRE_LIT_LUM = 24;
    /** Minimum lit fraction and mean luminance of the centre slab. */
    static final double MIN_CENTRE_LIT = 0.20;
    static final double MIN_CENTRE_MEAN = 16.0;

    enum Frame { MOVIE, NO_BARS, HOLD_BARS, BLACK_UNKNOWN }

    static final class Result {
        /**
         * Left unchanged when classify rejects the grid.
         */
        Frame frame = Frame.BLACK_UNKNOWN;
        int left, right;              // bar column widths
        double purityL, purityR;      // fraction of the bar's cells ≤ PURE_LUM
        double centreLit;             // fraction of the centre slab above CENTRE_LIT_LUM
        double centreMean;            // centre-slab luminance mean (0–255)
        @Override public String toString() {
            return frame + " L=" + left + " R=" + right
                    + " purity=" + Math.round(purityL * 100) + "/" + Math.round(purityR * 100)
                    + " centre-lit=" + Math.round(centreLit * 100) + "%"
                    + " centre-mean=" + Math.round(centreMean);
        }
    }

    /** 0.299R+0.587G+0.114B (integer) of an ARGB pixel. */
    static int luminance(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // The weights sum to 1000, so the result stays in 0..255; alpha is ignored. Example: white
        // gives 255.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /** Build the NX×NY luminance grid from an ARGB frame of any size
     *  (nearest sampling). Layout: [x * NY + y]. */
    static int[] gridFromArgb(int[] argb, int w, int h) {
        int[] grid = new int[NX * NY];
        for (int x = 0; x < NX; x++) {
            // Samples the centre of each cell; for w = 1920, x = 0 maps to 7. The min guards the
            // last column against stepping past the edge.
            int sx = Math.min(w - 1, (int) ((x + 0.5) * w / NX));
            for (int y = 0; y < NY; y++) {
                int sy = Math.min(h - 1, (int) ((y + 0.5) * h / NY));
                grid[x * NY + y] = luminance(argb[sy * w + sx]);
            }
        }
        return grid;
    }

    static Result classify(int[] grid) {
        Result r = new Result();
        if (grid == null || grid.length != NX * NY) return r;

        // per-column black fraction
        double[] colBlack = new double[NX];
        for (int x = 0; x < NX; x++) {
            int dark = 0;
            for (int y = 0; y < NY; y++) {
                if (grid[x * NY + y] <= BLACK_LUM) dark++;
            }
            colBlack[x] = dark / (double) NY;
        }
        // bar widths: runs of mostly-black columns from each edge
        int l = 0;
        while (l < NX && colBlack[l] >= COL_BLACK_FRAC) l++;
        // Each run stops at the first column below 70% black; an all-black frame gives 128 on both
        // sides, beyond MAX_RUN.
        int rr = 0;
        while (rr < NX && colBlack[NX - 1 - rr] >= COL_BLACK_FRAC) rr++;
        r.left = l;
        r.right = rr;
        r.purityL = purity(grid, 0, l);
        // A zero-width bar gets purity 0, so it can never count as pure.
        r.purityR = purity(grid, NX - rr, NX);

        // centre-slab brightness & mean
        int lit = 0, slabCells = 0;
        long sum = 0;
        // The slab is columns 32..95 by rows 12..50, a fixed 2496 cells regardless of bar width.
        for (int x = NX / 4; x < 3 * NX / 4; x++) {      // centre columns
            for (int y = 12; y < 51; y++) {              // middle rows
                slabCells++;
                int v = grid[x * NY + y];
                sum += v;
                if (v > CENTRE_LIT_LUM) lit++;
            }
        }
        r.centreLit = slabCells > 0 ? lit / (double) slabCells : 0;
        r.centreMean = slabCells > 0 ? sum / (double) slabCells : 0;

        // Example: l = 10 and rr = 12 pass with a difference of 2; l = 10 and rr = 13 fail.
        boolean pairedBars = l >= MIN_RUN && l <= MAX_RUN
                && rr >= MIN_RUN && rr <= MAX_RUN
                && Math.abs(l - rr) <= MAX_ASYM;
        boolean pureBars = pairedBars && r.purityL >= MIN_PURITY
                && r.purityR >= MIN_PURITY;
        boolean centreLit = r.centreLit >= MIN_CENTRE_LIT
                && r.centreMean >= MIN_CENTRE_MEAN;

        // Order matters: MOVIE is tested first, and the near-black test comes before HOLD_BARS so
        // dark menus and fades are not reported as bars.
        if (pureBars && centreLit) {
            r.frame = Frame.MOVIE;
        } else if (r.centreMean < 8 && r.centreLit < 0.02) {
            // near-totally black: menus, loads, fades — unclassifiable
            r.frame = Frame.BLACK_UNKNOWN;
        } else if (l >= MIN_RUN && rr >= MIN_RUN) {
            r.frame = Frame.HOLD_BARS;
        } else {
            r.frame = Frame.NO_BARS;
        }
        return r;
    }

    /** Fraction of cells in x∈[x0,x1) with luminance ≤ PURE_LUM. */
    private static double purity(int[] grid, int x0, int x1) {
        // An empty range returns 0 rather than dividing by zero.
        if (x1 <= x0) return 0;
        int pure = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < NY; y++) {
                if (grid[x * NY + y] <= PURE_LUM) pure++;
            }
        }
        return pure / (double) ((x1 - x0) * NY);
    }

    /** Debounce: ON after POS_N consecutive Frame.MOVIE frames; OFF after
     *  NEG_N NO_BARS frames without an intervening MOVIE frame, or BLACK_N
     *  consecutive BLACK_UNKNOWN frames. HOLD_BARS frames only reset the
     *  black count. */
    static final class Latch {
        static final int POS_N = 3;
        static final int NEG_N = 4;
        static final int BLACK_N = 30;

        private boolean on;
        private int pos, neg, black;

        boolean isOn() { return on; }

        void reset() { on = false; pos = neg = black = 0; }

        /** @return true iff bar state changed this tick */
        boolean feed(Frame v) {
            // Example: MOVIE three times switches on at the third call and returns true. HOLD_BARS
            // keeps pos and neg, so MOVIE, HOLD_BARS, MOVIE, MOVIE also switches on. BLACK_UNKNOWN
            // leaves neg intact, so NO_BARS frames split by black frames still count towards
            // NEG_N.
            boolean was = on;
            switch (v) {
                case MOVIE:
                    pos++; neg = 0; black = 0; break;
                case NO_BARS:
                    neg++; pos = 0; black = 0; break;
                case BLACK_UNKNOWN:
                    black++; pos = 0; break;
                default:
                    black = 0; break;
            }
            if (!on && pos >= POS_N) on = true;
            if (on && (neg >= NEG_N || black >= BLACK_N)) on = false;
            return on != was;
        }
    }
}
