package objects;

import androidx.core.graphics.ColorUtils;

/**
 * The colours of the redesigned views, derived from the user's primary colour, the media
 * (bottom) colour and the dark/light flag. Text and surface levels are the theme's ink (white
 * on dark, black on light) at falling opacity; the page gradient and the sheets take a trace of
 * the media colour, or of the primary one when no media colour is set. The widget colour only
 * colours the home-screen widget, so it changes nothing here.
 */
public class DesignPalette {

    /** Used while no primary colour is stored (0); the same teal as the att_color resource. */
    private static final int DEFAULT_PRIMARY = 0xFF26A69A;

    public final int primary, onPrimary, primaryText;
    public final int fg, fg2, fg3;
    public final int s1, s2, s3;
    public final int sheet, line, nav;
    public final int glow, base, ground;

    public DesignPalette(int primary, int bottom, int widget, boolean dark) {
        this.primary = primary == 0 ? DEFAULT_PRIMARY : ColorUtils.setAlphaComponent(primary, 0xFF);
        // White on the primary fill when it reaches the large-text contrast, else near-black.
        onPrimary = ColorUtils.calculateContrast(0xFFFFFFFF, this.primary) >= 3.0 ? 0xFFFFFFFF : 0xFF101015;
        // Accent-coloured text: lifted on dark pages, deepened on light ones.
        primaryText = ColorUtils.blendARGB(this.primary, dark ? 0xFFFFFFFF : 0xFF000000, dark ? 0.30f : 0.25f);
        int ink = dark ? 0xFFFFFFFF : 0xFF000000;
        fg = alpha(ink, dark ? 0.92f : 0.87f);
        fg2 = alpha(ink, dark ? 0.66f : 0.60f);
        fg3 = alpha(ink, dark ? 0.42f : 0.38f);
        s1 = alpha(ink, 0.06f);
        s2 = alpha(ink, 0.10f);
        s3 = alpha(ink, 0.16f);
        line = alpha(ink, 0.12f);
        int tone = bottom != 0 ? ColorUtils.setAlphaComponent(bottom, 0xFF) : this.primary;
        sheet = dark ? ColorUtils.blendARGB(tone, 0xFF1C1C21, 0.90f) : 0xFFFFFFFF;
        nav = dark ? ColorUtils.blendARGB(tone, 0xFF131317, 0.92f) : 0xFFFAFAFC;
        glow = ColorUtils.blendARGB(tone, dark ? 0xFF0E0E12 : 0xFFFFFFFF, dark ? 0.62f : 0.72f);
        base = ColorUtils.blendARGB(tone, dark ? 0xFF0E0E12 : 0xFFF7F7FA, 0.90f);
        ground = dark ? 0xFF0A0A0D : 0xFFF2F2F5;
    }

    /** The colour with its alpha set to {@code alpha} (0..1). */
    public static int alpha(int color, float alpha) {
        return ColorUtils.setAlphaComponent(color, Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f));
    }
}
