/*
 * Maps a stored resolution mode name to a render size for the current viewport, and builds the
 * list of modes worth offering there. Each method normalizes the name first, and renderSize always
 * works on the landscape orientation. resModes and effectiveMode call renderSize repeatedly and
 * compare modes only by the resulting width and height.
 */
package com.briralor.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Logical game res modes and their actual render size.
 *
 *   540   : landscape width capped at 960, height scaled to a multiple of 16
 *   720   : landscape width capped at 1280, height scaled to a multiple of 16
 *   h640  : height capped at 640, width scaled to keep the aspect ratio
 *   h720  : height capped at 720, width scaled to keep the aspect ratio
 *   h900  : height capped at 900, width scaled to keep the aspect ratio
 *   native: full viewport
 *
 * Legacy names are normalized once at the engine boundary: old "900" is h720,
 * and old "1080" is h900.
 */
final class RenderRes {
    static final String[] ALL = {"540", "720", "h640", "h720", "h900", "native"};

    private RenderRes() { }

    /**
     * Null or unrecognised names fall back to "720"; names already in ALL come back unchanged.
     */
    static String normalizeResMode(String m) {
        if ("900".equals(m)) return "h720";
        if ("1080".equals(m)) return "h900";
        for (String mode : ALL) {
            if (mode.equals(m)) return m;
        }
        return "720";
    }

    static int[] renderSize(String m, int w, int h) {
        // swap to landscape if needed
        int ww = Math.max(w, h), hh = Math.min(w, h);
        m = normalizeResMode(m);
        if ("540".equals(m) || "720".equals(m)) {
            int maxW = "540".equals(m) ? 960 : 1280;
            // Viewports no wider than the cap keep their full size.
            if (ww <= maxW) return new int[]{ww, hh};
            // scale height, rounded to a multiple of 16
            int oh = Math.round((float) hh * maxW / ww / 16.0F) * 16;
            oh = Math.max(16, oh);
            return new int[]{maxW, oh};
        }
        if ("native".equals(m)) return new int[]{ww, hh};

        int targetH = "h640".equals(m) ? 640 : "h720".equals(m) ? 720 : 900;
        // A cap at or above the real height leaves the full viewport, so on a 720-high screen h720
        // and h900 both equal native.
        if (targetH >= hh) return new int[]{ww, hh};

        // scale width with the capped height, kept even
        int ow = Math.round((float) ww * targetH / hh / 2.0F) * 2;
        return new int[]{Math.min(ow, ww), targetH};
    }

    static String[] resModes(int nativeW, int nativeH) {
        // Show one label per actual framebuffer size. Modes that render at the
        // native size are dropped, except native itself.
        List<String> picks = new ArrayList<>();
        int[] nativeMode = renderSize("native", nativeW, nativeH);
        // For a 1280x720 screen, 540 gives 960x544 and h640 gives 1138x640, while 720, h720 and
        // h900 equal native and are dropped, so the result is 540, h640, native. Among equal
        // sizes, the mode earliest in ALL is kept.
        for (String mode : ALL) {
            int[] size = renderSize(mode, nativeW, nativeH);
            if (!"native".equals(mode) &&
                    size[0] == nativeMode[0] && size[1] == nativeMode[1]) {
                continue;
            }
            boolean dup = false;
            for (String p : picks) {
                int[] s = renderSize(p, nativeW, nativeH);
                if (s[0] == size[0] && s[1] == size[1]) { dup = true; break; }
            }
            if (!dup) picks.add(mode);
        }
        // No size exceeds native in either dimension, so after this ascending area sort native is
        // last.
        picks.sort((a, b) -> {
            int[] sa = renderSize(a, nativeW, nativeH);
            int[] sb = renderSize(b, nativeW, nativeH);
            return Long.compare((long) sa[0] * sa[1], (long) sb[0] * sb[1]);
        });
        return picks.toArray(new String[0]);
    }

    /** Stored mode if offered, else an offered mode of the same size, else the largest option. */
    static String effectiveMode(String stored, int nativeW, int nativeH) {
        // The list always holds native, so the final fallback returns native. A stored mode
        // dropped as a duplicate, such as h900 on a 720-high screen, is matched by size instead.
        String m = normalizeResMode(stored);
        String[] modes = resModes(nativeW, nativeH);
        for (String x : modes) if (x.equals(m)) return x;
        int[] want = renderSize(m, nativeW, nativeH);
        for (String x : modes) {
            int[] s = renderSize(x, nativeW, nativeH);
            if (s[0] == want[0] && s[1] == want[1]) return x;
        }
        return modes[modes.length - 1];
    }
}
