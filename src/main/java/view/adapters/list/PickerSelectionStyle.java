package view.adapters.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.R;

import objects.Constants;

/**
 * Shared visual treatment for picker-only selected list rows.
 *
 * Gives selected rows a tinted rounded background.
 */
class PickerSelectionStyle {
    private PickerSelectionStyle() {
    }

    /**
     * Apply the checked picker tint to a row background.
     *
     * Uses the user-selected Constants.primaryColor, falling back to gray.
     */
    static void applySelected(Context context, View songMainLayout) {
        try {
            // 0 means no user color chosen, so the fixed gray is used.
            int accentColor = Constants.primaryColor != 0 ? Constants.primaryColor : 0xff969494;
            Drawable selectedBackground = ContextCompat.getDrawable(context, R.drawable.white_rounded);
            if (selectedBackground != null && songMainLayout != null) {
                // Mutating first keeps the tint from spreading to other views sharing the same
                // drawable.
                Drawable target = DrawableCompat.wrap(selectedBackground.mutate());
                // Alpha 46 of 255, roughly 18 percent, keeps the row text readable over the tint.
                DrawableCompat.setTint(target, ColorUtils.setAlphaComponent(accentColor, 46));
                songMainLayout.setBackground(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
