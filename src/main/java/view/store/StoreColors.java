package view.store;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

import objects.Constants;

/**
 * Store color policy: an opaque accent fill (lightening only near-black accents)
 * and a label color picked by WCAG contrast.
 */
public final class StoreColors {

    /**
     * The WCAG large-text AA ratio.
     */
    private static final double MIN_LABEL_CONTRAST = 3.0d;

    private StoreColors() {
    }

    /** Accent for fills and accent text on the current surface -- always opaque. */
    public static int accent(Context context) {
        // A primary color of 0 means unset, so the resource accent is used.
        int accent = Constants.primaryColor == 0
                ? ContextCompat.getColor(context, R.color.att_color)
                : Constants.primaryColor;
        accent = ColorUtils.setAlphaComponent(accent, 0xFF);
        // Lighten an accent that would otherwise vanish on a dark surface, keeping its hue.
        if (ColorUtils.calculateLuminance(accent) < 0.18) {
            accent = ColorUtils.blendARGB(accent, 0xFFFFFFFF, 0.45f);
        }
        return accent;
    }

    /**
     * White when it reaches AA-large contrast against the accent, otherwise a
     * near-black label.
     */
    public static int onAccent(int accent) {
        double onWhite = ColorUtils.calculateContrast(Color.WHITE, accent);
        // Below 3:1 against white, the fixed near-black label is used.
        return onWhite >= MIN_LABEL_CONTRAST ? Color.WHITE : 0xFF101015;
    }
}
