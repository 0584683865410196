/*
 * Builds and shows a themed dialog that offers a list of labels as single-choice rows, under a
 * header with a sort icon and the title. The row whose index equals `selected` gets a tinted
 * background, a bold label and a visible check mark. Tapping any row dismisses the dialog and
 * reports that index through `OnPick`, but only when it differs from `selected`. The rows sit in a
 * `ScrollView`, the window background is a rounded, inset sheet, and the window width is capped
 * once the dialog is showing.
 */
package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

import java.util.List;

import objects.DesignPalette;

/**
 * Themed single-choice sort sheet. Rows are highlighted list rows with the active
 * choice marked by a check glyph.
 */
public final class SortSheet
{
    /** Receives the picked index; invoked after the sheet dismisses, only on a real change. */
    public interface OnPick
    {
        void onPick(int index);
    }

    private SortSheet() {}

    /**
     * Returns the dialog already shown, so the caller can dismiss it later. If `selected` matches
     * no index (for example -1), no row is marked active and a tap on any row fires `onPick`.
     */
    public static Dialog show(Context ctx, String title, List<String> labels, int selected,
            OnPick onPick)
    {
        final DesignPalette p = Design.palette();
        final Dialog sheet = new Dialog(ctx);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Design.dpi(ctx, 16), Design.dpi(ctx, 20), Design.dpi(ctx, 16),
                Design.dpi(ctx, 12));

        /* Header: primary pill icon followed by the title. */
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(Design.dpi(ctx, 4), 0, 0, Design.dpi(ctx, 12));

        final ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.ms_sort);
        icon.setColorFilter(p.onPrimary);
        final int padH = Design.dpi(ctx, 9);
        icon.setPadding(padH, padH, padH, padH);
        icon.setBackground(Design.pill(ctx, p.primary));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final int side = Design.dpi(ctx, 40);
        header.addView(icon, new LinearLayout.LayoutParams(side, side));

        final TextView titleTv = new TextView(ctx);
        titleTv.setText(title);
        titleTv.setTextColor(p.fg);
        titleTv.setTypeface(Design.bold());
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleLp.setMarginStart(Design.dpi(ctx, 14));
        header.addView(titleTv, titleLp);
        root.addView(header);

        // With an empty `labels` list the loop adds nothing, so the sheet shows only the header.
        for (int i = 0; i < labels.size(); i++)
        {
            // The click listener captures this per-row final copy rather than the changing loop
            // counter.
            final int index = i;
            final boolean active = index == selected;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(Design.dpi(ctx, 16), 0, Design.dpi(ctx, 12), 0);
            row.setBackground(Design.pressable(active
                    ? Design.rounded(ctx, DesignPalette.alpha(p.primary, 0.20f), 16)
                    : Design.rounded(ctx, Color.TRANSPARENT, 16), p));
            row.setSelected(active);

            TextView label = new TextView(ctx);
            label.setText(labels.get(index));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setTextColor(active ? p.primaryText : p.fg);
            label.setTypeface(active ? Design.bold() : Design.medium());
            label.setSingleLine(true);
            row.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            final ImageView check = new ImageView(ctx);
            // `ContextCompat` returns null when the drawable cannot be loaded; the `ImageView`
            // then simply shows nothing.
            Drawable checkD = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ms_check);
            if (checkD != null)
            {
                // Drawables loaded from the same resource can share state, so the drawable is
                // mutated first to keep this tint from changing the check icon elsewhere.
                checkD = checkD.mutate();
                checkD.setTint(p.primaryText);
            }
            check.setImageDrawable(checkD);
            // `INVISIBLE` rather than `GONE` keeps the 22dp slot in every row, so all labels get
            // the same width whether or not the row is active.
            check.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final int checkSize = Design.dpi(ctx, 22);
            row.addView(check, new LinearLayout.LayoutParams(checkSize, checkSize));

            // The decorative icons are hidden from accessibility, so the row itself carries the
            // label as its spoken description.
            row.setContentDescription(labels.get(index));
            row.setOnClickListener(v ->
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The sheet is dismissed before the callback runs. Re-tapping the current choice
                // only closes the sheet.
                sheet.dismiss();
                if (onPick != null && index != selected) onPick.onPick(index);
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Design.dpi(ctx, 52));
            rowLp.topMargin = Design.dpi(ctx, 4);
            root.addView(row, rowLp);
        }

        ScrollView scroll = new ScrollView(ctx);
        // Stretches `root` to at least the scroll view's height when there are only a few rows.
        scroll.setFillViewport(true);
        scroll.addView(root);
        sheet.setContentView(scroll);
        sheet.setCanceledOnTouchOutside(true);

        final Window w = sheet.getWindow();
        if (w != null)
        {
            final int inset = Design.dpi(ctx, 22);
            final int insetV = Design.dpi(ctx, 32);
            // The rounded sheet colour is drawn inset by 22dp on the sides and 32dp at the top and
            // bottom, leaving a margin inside the window.
            w.setBackgroundDrawable(new InsetDrawable(
                    Design.rounded(ctx, p.sheet, 28), inset, insetV, inset, insetV));
        }
        sheet.show();
        if (w != null)
        {
            // Width is the smaller of the screen width and 460dp: a screen narrower than 460dp
            // uses its full width, while wider screens get exactly 460dp.
            final int cap = Design.dpi(ctx, 460);
            final int maxW = Math.min(ctx.getResources().getDisplayMetrics().widthPixels, cap);
            w.setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return sheet;
    }
}
