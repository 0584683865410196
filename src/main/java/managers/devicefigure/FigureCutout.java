package managers.devicefigure;

/**
 * Decides which pixels of a studio photo belong to the product.
 *
 * <p>The background of a studio photo is connected to the frame's edge, so
 * the photo is flood-filled from its border and whatever near-white or
 * transparent area is reachable is cut out. Pixels bordering the cut-out keep
 * their colour but get a lowered alpha, so the edge stays soft.
 *
 * <p>Assets that are already cut out (transparent border) are returned as-is.
 *
 * <p>Pure Java: no {@code android.*}.
 */
public final class FigureCutout {

    /**
     * Static helpers only; not instantiable.
     */
    private FigureCutout() {}

    /**
     * Background for {@link #isBackground}: near-white AND grey. Used by
     * {@link #isStudioShot}.
     */
    static final int WHITE_FLOOR = 232;
    /**
     * Maximum channel difference; with floor 232, (240,235,250) passes, (240,232,250) fails the
     * spread.
     */
    static final int WHITE_SPREAD = 14;

    /** Background the flood fill may walk through; tighter than {@link #WHITE_FLOOR}. */
    static final int FILL_FLOOR = 244;
    /**
     * Stricter than WHITE_*, so a light grey product edge stops the fill even though it counts as
     * background for isStudioShot.
     */
    static final int FILL_SPREAD = 10;

    /** Alpha below which a pixel counts as transparent. */
    static final int CLEAR_ALPHA = 32;

    /** Share of border pixels that must be transparent (or background) for the border test to pass. */
    static final double STUDIO_BORDER_SHARE = 0.85;

    /** A picture with more than this share of near-white is not a studio photo of a product. */
    static final double MAX_BACKGROUND_SHARE = 0.97;

    static boolean isBackground(int argb) {
        if ((argb >>> 24) < CLEAR_ALPHA) return true;
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int min = Math.min(r, Math.min(g, b));
        int max = Math.max(r, Math.max(g, b));
        return min >= WHITE_FLOOR && (max - min) <= WHITE_SPREAD;
    }

    /**
     * True when the photo's border is already transparent - the asset was cut
     * out upstream.
     */
    public static boolean hasTransparentBorder(int[] px, int w, int h) {
        // Too-small or short buffers count as not cut out, which sends figure() to
        // removeBackground.
        if (px == null || w < 8 || h < 8 || px.length < w * h) return false;
        int total = 0, clear = 0;
        for (int x = 0; x < w; x++) {
            // Corner pixels belong to the top or bottom row only; the column loop skips them, so
            // nothing is counted twice.
            total += 2;
            if ((px[x] >>> 24) < CLEAR_ALPHA) clear++;
            if ((px[(h - 1) * w + x] >>> 24) < CLEAR_ALPHA) clear++;
        }
        for (int y = 1; y < h - 1; y++) {
            total += 2;
            if ((px[y * w] >>> 24) < CLEAR_ALPHA) clear++;
            if ((px[y * w + w - 1] >>> 24) < CLEAR_ALPHA) clear++;
        }
        return clear >= total * STUDIO_BORDER_SHARE;
    }

    /**
     * A pixel the fill is allowed to walk through: transparent, or near-white
     * grey within {@link #FILL_FLOOR} and {@link #FILL_SPREAD}.
     */
    static boolean isFillable(int argb) {
        if ((argb >>> 24) < CLEAR_ALPHA) return true;
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int min = Math.min(r, Math.min(g, b));
        int max = Math.max(r, Math.max(g, b));
        return min >= FILL_FLOOR && (max - min) <= FILL_SPREAD;
    }

    /**
     * The figure of a picture: an asset that is already cut out is returned as
     * an unchanged copy, anything else gets its background removed.
     */
    public static int[] figure(int[] px, int w, int h) {
        // The clone keeps the caller's array and the result independent in both branches.
        return hasTransparentBorder(px, w, h) ? px.clone() : removeBackground(px, w, h);
    }

    /**
     * True when the picture is a studio shot: near-white around the whole
     * border, but not almost entirely near-white. A cropped product photo (one
     * that runs off an edge) fails the border test; a nearly blank picture
     * fails the share test.
     */
    public static boolean isStudioShot(int[] px, int w, int h) {
        if (px == null || w < 8 || h < 8 || px.length < w * h) return false;
        int total = 0, background = 0;
        for (int x = 0; x < w; x++) {
            // The two-deep ring: rows 0,1,h-2,h-1 over the full width, then columns 0,1,w-2,w-1
            // over the remaining rows.
            for (int y : new int[]{0, 1, h - 2, h - 1}) {
                total++;
                if (isBackground(px[y * w + x])) background++;
            }
        }
        for (int y = 2; y < h - 2; y++) {
            for (int x : new int[]{0, 1, w - 2, w - 1}) {
                total++;
                if (isBackground(px[y * w + x])) background++;
            }
        }
        // Border two pixels deep must be mostly background.
        if (background < total * STUDIO_BORDER_SHARE) return false;

        background = 0;
        total = w * h;
        for (int i = 0; i < total; i++) if (isBackground(px[i])) background++;
        // On an 100x100 picture, up to 9700 background pixels still pass.
        return background <= total * MAX_BACKGROUND_SHARE;
    }

    /**
     * Returns a copy with the photo's studio background made transparent.
     *
     * <p>Fillable pixels reachable from the frame's edge become fully
     * transparent. Remaining pixels next to them keep their colour and get an
     * alpha lowered according to how light they are (never below 96, never
     * above their own alpha).
     */
    public static int[] removeBackground(int[] px, int w, int h) {
        // Has no size guard of its own, unlike the two checks above; px must hold at least w*h
        // entries.
        int n = w * h;
        int[] out = px.clone();
        boolean[] clear = new boolean[n];
        // Each pixel is pushed at most once, because seed marks it first, so n slots are always
        // enough.
        int[] stack = new int[n];
        int top = 0;
        // Seed the fill from every pixel on the frame's border.
        for (int x = 0; x < w; x++) {
            top = seed(px, clear, stack, top, x);
            top = seed(px, clear, stack, top, (h - 1) * w + x);
        }
        // The corners are seeded again here; the clear flag makes that a no-op.
        for (int y = 0; y < h; y++) {
            top = seed(px, clear, stack, top, y * w);
            top = seed(px, clear, stack, top, y * w + w - 1);
        }
        while (top > 0) {
            int i = stack[--top];
            int x = i % w, y = i / w;
            if (x > 0) top = seed(px, clear, stack, top, i - 1);
            if (x < w - 1) top = seed(px, clear, stack, top, i + 1);
            if (y > 0) top = seed(px, clear, stack, top, i - w);
            if (y < h - 1) top = seed(px, clear, stack, top, i + w);
        }
        // Reads clear[] only after the fill has finished, so halo alpha never depends on visiting
        // order.
        for (int i = 0; i < n; i++) {
            if (clear[i]) {
                out[i] = 0;
                continue;
            }
            int x = i % w, y = i / w;
            if ((x > 0 && clear[i - 1]) || (x < w - 1 && clear[i + 1])
                    || (y > 0 && clear[i - w]) || (y < h - 1 && clear[i + w])) {
                int a = px[i] >>> 24;
                // Darkness times 4: channel min 220 gives (255-220)*4=140; min 180 gives 300,
                // capped at 255.
                int bg = Math.min(255, (255 - Math.min((px[i] >> 16) & 0xff,
                        Math.min((px[i] >> 8) & 0xff, px[i] & 0xff))) * 4);
                // Only alpha changes; RGB is kept, so light fringes fade while dark edges stay
                // opaque.
                out[i] = (Math.min(a, Math.max(96, bg)) << 24) | (px[i] & 0x00ffffff);
            }
        }
        return out;
    }

    private static int seed(int[] px, boolean[] clear, int[] stack, int top, int i) {
        if (!clear[i] && isFillable(px[i])) {
            clear[i] = true;
            stack[top++] = i;
        }
        return top;
    }

    /**
     * Bounding box {@code {x0, y0, x1, y1}} of pixels with alpha at least
     * {@link #CLEAR_ALPHA}. Null when nothing survives.
     */
    public static int[] contentBounds(int[] px, int w, int h) {
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((px[y * w + x] >>> 24) >= CLEAR_ALPHA) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        // Exclusive right and bottom edges: a single pixel at (3,5) gives {3,5,4,6}.
        return x1 < 0 ? null : new int[]{x0, y0, x1 + 1, y1 + 1};
    }
}
