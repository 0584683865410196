/*
 * Shows a single non-wrapping row of tappable labels that scrolls sideways. Callers describe each
 * label with a Pill and pass the list to setPills. setPills discards the current labels, builds a
 * styled TextView per Pill into the inner strip, and hides the row when the list is empty.
 */
package view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import managers.UI.Design;

import objects.DesignPalette;

/**
 * A horizontal-scroll row of radio query pills that does not wrap. Quiet pills are
 * outlined, the others filled; a pill may carry a leading icon.
 */
public class RadioPillRow extends HorizontalScrollView {

    /** One pill: its label plus the action to run when tapped. */
    public static final class Pill {
        final String text;
        /**
         * An iconRes of 0 means no leading icon.
         */
        final int iconRes;
        /**
         * Quiet pills get an outline and the secondary text color; the others get a filled s2
         * background and the main text color.
         */
        final boolean quiet;
        final View.OnClickListener click;
        final View.OnLongClickListener longClick;

        public Pill(String text, int iconRes, boolean quiet, View.OnClickListener click,
                    View.OnLongClickListener longClick) {
            this.text = text;
            this.iconRes = iconRes;
            this.quiet = quiet;
            this.click = click;
            this.longClick = longClick;
        }
    }

    /**
     * A HorizontalScrollView holds a single child, so every chip goes into this strip and the
     * strip scrolls as one piece.
     */
    private final LinearLayout strip;

    public RadioPillRow(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Lets chips scroll through the side padding, while the first chip still rests 12dp from
        // the edge.
        setClipToPadding(false);
        int dp12 = Design.dpi(context, 12);
        setPadding(dp12, Design.dpi(context, 4), dp12, Design.dpi(context, 8));

        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rebuilds the row from {@code pills}, hiding the whole row when empty. */
    public void setPills(List<Pill> pills) {
        // The list must not be null, because its size is read. Pass an empty list to hide the row.
        strip.removeAllViews();
        Context context = getContext();
        DesignPalette p = Design.palette();
        int dp36 = Design.dpi(context, 36);
        int gap = Design.dpi(context, 8);
        for (int i = 0; i < pills.size(); i++) {
            Pill pill = pills.get(i);
            TextView chip = new TextView(context);
            chip.setText(pill.text);
            chip.setSingleLine(true);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setTypeface(Design.medium());
            chip.setTextColor(pill.quiet ? p.fg2 : p.fg);
            int padding = Design.dpi(context, 16);
            // A chip with an icon starts with 12dp instead of 16dp of padding, since the icon and
            // its 6dp gap already add space on that side.
            chip.setPadding(pill.iconRes != 0 ? Design.dpi(context, 12) : padding, 0, padding, 0);
            boolean quiet = pill.quiet;
            Drawable bg = quiet
                    ? Design.outlined(context, 0, p.line, 18, 1)
                    : Design.pill(context, p.s2);
            chip.setBackground(Design.pressable(bg, p));
            if (pill.iconRes != 0) {
                Drawable icon = ContextCompat.getDrawable(context, pill.iconRes);
                if (icon != null) {
                    // mutate() keeps the tint on this chip's copy of the drawable, not on other
                    // users of the same resource.
                    icon = icon.mutate();
                    icon.setTint(p.fg2);
                    int dp18 = Design.dpi(context, 18);
                    icon.setBounds(0, 0, dp18, dp18);
                    chip.setCompoundDrawablesRelative(icon, null, null, null);
                    chip.setCompoundDrawablePadding(Design.dpi(context, 6));
                }
            }
            chip.setOnClickListener(view -> {
                // Haptic feedback fires on every tap, even for a pill whose click action is null.
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (pill.click != null) pill.click.onClick(view);
            });
            // A long-click handler is only set when one is given, so other chips do not consume
            // long presses.
            if (pill.longClick != null) chip.setOnLongClickListener(pill.longClick);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, dp36);
            // The 8dp gap goes only between chips, never before the first.
            if (i > 0) lp.setMarginStart(gap);
            strip.addView(chip, lp);
        }
        setVisibility(pills.isEmpty() ? GONE : VISIBLE);
    }
}
