package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinix.music_pitcher.MusicService;

import objects.Constants;
import objects.DesignPalette;

/**
 * App-side design shell: builds {@link DesignPalette} plus the shared drawable
 * factories and small helpers (tinting, typography, guarded backgrounds).
 * Everything derives from the user's primary color.
 */
public final class Design {

    private static DesignPalette cached;
    private static int cachedKey;

    private Design() {
    }

    /** The active palette, rebuilt only when a themed constant changes. */
    public static DesignPalette palette() {
        boolean dark = isDark();
        // The key folds the three colors and the dark flag; a change in any of them yields a new
        // key and a rebuild. Two different combinations can collide on the same key and keep a
        // stale palette.
        int key = ((Constants.primaryColor * 31 + Constants.primaryBottomColor) * 31
                + Constants.primaryWidgetColor) + (dark ? 1 : 0);
        // Null check covers the first call, before cachedKey holds anything meaningful.
        if (cached == null || cachedKey != key) {
            cached = new DesignPalette(Constants.primaryColor, Constants.primaryBottomColor,
                    Constants.primaryWidgetColor, dark);
            cachedKey = key;
        }
        return cached;
    }

    /** A missing database or a read failure counts as dark. */
    public static boolean isDark() {
        try {
            // Only a stored value of 0 for main_theme_color selects dark; any other value is
            // light.
            return MusicService.localDataBase == null
                    || MusicService.localDataBase.getInt("main_theme_color") == 0;
        } catch (Exception e) {
            // A read failure falls back to dark, matching the missing-database case.
            return true;
        }
    }

    public static float dp(Context c, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
    }

    public static int dpi(Context c, float dp) {
        // Rounds to the nearest pixel; at density 2.75, 22 dp gives 60.5 and becomes 61.
        return Math.round(dp(c, dp));
    }

    public static GradientDrawable rounded(Context c, int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable outlined(Context c, int fill, int stroke, float radiusDp,
                                            float strokeDp) {
        GradientDrawable d = rounded(c, fill, radiusDp);
        // Stroke is at least 1 px so a very thin dp width still draws on low-density screens.
        d.setStroke(Math.max(1, dpi(c, strokeDp)), stroke);
        return d;
    }

    /** Fully rounded pill. */
    public static GradientDrawable pill(Context c, int fill) {
        // 999 dp exceeds any realistic half-height, so both ends become fully round.
        return rounded(c, fill, 999f);
    }

    /** A bottom sheet: rounded top corners, square bottom, filled with given color. */
    public static GradientDrawable sheet(Context c, int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        float r = dp(c, radiusDp);
        // Radii come in x,y pairs for top-left, top-right, bottom-right, bottom-left; only the top
        // two are rounded.
        d.setCornerRadii(new float[]{r, r, r, r, 0f, 0f, 0f, 0f});
        return d;
    }

    /** The full-screen page background: a top-lit vertical gradient. */
    public static GradientDrawable page(DesignPalette p) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{p.glow, p.base, p.ground});
        d.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return d;
    }

    /**
     * Wrap a static content background in the standard press ripple. The mask
     * matches the content's corners, so the highlight stays inside the surface.
     */
    public static Drawable pressable(Drawable content, DesignPalette p) {
        GradientDrawable mask = new GradientDrawable();
        // The mask only needs to be opaque; its color never shows.
        mask.setColor(0xffffffff);
        if (content instanceof GradientDrawable) {
            try {
                // Copies per-corner radii when set, else the uniform radius; either call may throw
                // and is skipped on its own.
                mask.setCornerRadii(((GradientDrawable) content).getCornerRadii());
            } catch (Exception ignored) {
            }
            try {
                if (((GradientDrawable) content).getCornerRadii() == null) {
                    mask.setCornerRadius(((GradientDrawable) content).getCornerRadius());
                }
            } catch (Exception ignored) {
            }
        }
        return new RippleDrawable(ColorStateList.valueOf(p.s3), content, mask);
    }

    /** The bare icon-button ripple, without content or mask. */
    public static Drawable iconRipple(DesignPalette p) {
        return new RippleDrawable(ColorStateList.valueOf(p.s3), null, null);
    }

    /** Tint an ImageView's drawable. Null views are skipped. */
    public static void tint(ImageView v, int color) {
        if (v == null) {
            return;
        }
        v.setImageTintList(ColorStateList.valueOf(color));
    }

    /** Device medium weight. */
    public static Typeface medium() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface bold() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /** Set the text color without touching size or style. Null views are skipped. */
    public static void text(TextView v, int color) {
        if (v == null) {
            return;
        }
        v.setTextColor(color);
    }

    /** Set a background. Null views are skipped. */
    public static void background(View v, Drawable d) {
        if (v == null) {
            return;
        }
        v.setBackground(d);
    }
}
