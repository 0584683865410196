package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.AbsLovelyDialog;

import objects.DesignPalette;

/**
 * Makes the lovely dialogs match the app's own presentation. It installs the
 * library's {@link AbsLovelyDialog.Styler} hook once; every dialog the library
 * opens then becomes a card themed from the live palette.
 */
public final class DialogStyler implements AbsLovelyDialog.Styler {

    // Primary buttons get the primary fill, the rest a tonal surface.
    private static final int[] BIG_BUTTONS = {R.id.ld_btn_yes, R.id.ld_btn_confirm};
    private static final int[] SOFT_BUTTONS = {R.id.ld_btn_no, R.id.ld_btn_neutral,
            R.id.ld_btn_cancel, R.id.ld_btn_negative};

    /** Install once per process. */
    public static void install() {
        // A static hook on the library, so a second call just replaces the styler with an
        // equivalent one.
        AbsLovelyDialog.styler = new DialogStyler();
    }

    @Override
    public void style(AbsLovelyDialog<?> lovelyDialog, Dialog dialog, View root) {
        if (dialog == null || root == null) {
            return;
        }
        Context ctx = root.getContext();
        DesignPalette p = Design.palette();

        // A window that is already transparent is left alone; otherwise it
        // gets a rounded, inset card background in the palette's sheet color.
        Window w = dialog.getWindow();
        // A null or fully transparent decor background means the dialog already styles itself;
        // then the card background is not applied.
        boolean libraryDecided = w != null && isTransparent(
                w.getDecorView().getBackground());
        if (!libraryDecided && w != null) {
            int inset = Design.dpi(ctx, 22);
            // 22 dp side and 32 dp top and bottom inset keep the card off the screen edges; root
            // gets the same 28 dp rounding and clips to it.
            w.setBackgroundDrawable(new InsetDrawable(
                    Design.rounded(ctx, p.sheet, 28), inset, Design.dpi(ctx, 32), inset, Design.dpi(ctx, 32)));
            root.setBackground(Design.rounded(ctx, p.sheet, 28));
            root.setClipToOutline(true);
        }
        // Themed dialogs are the self-styled ones; only non-themed cards get their default text
        // colors re-inked at the end.
        boolean themed = libraryDecided;

        // The colored header box loses its background and is collapsed when
        // neither a title nor an icon carries actual content.
        View colorArea = root.findViewById(R.id.ld_color_area);
        if (colorArea != null) {
            colorArea.setBackground(null);
            View topTitle = root.findViewById(R.id.ld_top_title);
            View topIcon = root.findViewById(R.id.ld_icon);
            // The icon counts only when it is visible and actually has a drawable; a visible empty
            // ImageView does not keep the header.
            boolean headerHasContent = (topTitle != null && topTitle.getVisibility() == View.VISIBLE)
                    || (topIcon instanceof ImageView && topIcon.getVisibility() == View.VISIBLE
                    && ((ImageView) topIcon).getDrawable() != null);
            if (!headerHasContent) {
                colorArea.setVisibility(View.GONE);
            }
            // Padding is set even when the header is collapsed, so it applies if the header later
            // becomes visible.
            int breathe = Design.dpi(ctx, 20);
            colorArea.setPadding(colorArea.getPaddingLeft(), breathe,
                    colorArea.getPaddingRight(), Design.dpi(ctx, 4));
        }

        // Header icon: plain icons become a round chip; album-art icons keep
        // their image natural.
        styleIcon(ctx, p, root.findViewById(R.id.ld_icon));

        // Type ramp: header title and subtitle, body title, message.
        text(root, R.id.ld_top_title, p.fg, 19, true);
        text(root, R.id.ld_top_subtitle, p.fg2, 14, false);
        text(root, R.id.ld_title, p.fg, 18, true);
        text(root, R.id.ld_message, p.fg2, 14.5f, false);

        // Buttons: three or more visible buttons get tighter padding.
        int visibleButtons = 0;
        // Counts both groups first, because the compact decision must be known before any button
        // is styled.
        for (int id : BIG_BUTTONS) visibleButtons += visible(root.findViewById(id));
        for (int id : SOFT_BUTTONS) visibleButtons += visible(root.findViewById(id));
        // Three or more visible buttons drop horizontal padding from 20 dp to 12 dp so they fit in
        // one row.
        boolean compact = visibleButtons >= 3;
        int diameterDp = compact ? 12 : 20;
        for (int id : BIG_BUTTONS) {
            pill(ctx, root.findViewById(id), p.primary, p.onPrimary, diameterDp);
        }
        for (int id : SOFT_BUTTONS) {
            pill(ctx, root.findViewById(id), p.s2, p.fg, diameterDp);
        }

        // Restyled cards only: re-ink default-colored text onto the palette.
        if (!themed) {
            recolorDefaults(root, p);
        }
    }

    /** A missing or fully transparent color background counts as transparent. */
    private static boolean isTransparent(Drawable bg) {
        if (bg == null) {
            return true;
        }
        if (bg instanceof ColorDrawable) {
            return Color.alpha(((ColorDrawable) bg).getColor()) == 0;
        }
        return false;
    }

    private static void styleIcon(Context ctx, DesignPalette p, View raw) {
        // Hidden or non-image icon views are left untouched.
        if (!(raw instanceof ImageView) || raw.getVisibility() != View.VISIBLE) {
            return;
        }
        ImageView icon = (ImageView) raw;
        Drawable d = icon.getDrawable();
        if (d == null || isArt(ctx, d)) {
            return; // art stays as it is
        }
        // A plain icon: a round chip in the primary color.
        int pad = Design.dpi(ctx, 12);
        icon.setPadding(pad, pad, pad, pad);
        icon.setBackground(Design.pill(ctx, p.primary));
        // Only untinted icons get the color filter; an existing tint list is kept.
        if (icon.getImageTintList() == null) {
            // Icons with their own tint keep it; the rest get on-primary.
            icon.setColorFilter(p.onPrimary);
        }
    }

    // Rounded bitmaps, or plain bitmaps at least 56 dp wide, count as art.
    private static boolean isArt(Context ctx, Drawable d) {
        if (d instanceof RoundedBitmapDrawable) {
            return true;
        }
        // The 56 dp threshold separates cover images from small glyphs; a bitmap narrower than
        // that is treated as an icon and chipped.
        return d instanceof BitmapDrawable
                && d.getIntrinsicWidth() >= Design.dpi(ctx, 56);
    }

    private static void text(View root, int id, int color, float sp, boolean bold) {
        View v = root.findViewById(id);
        if (!(v instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) v;
        tv.setTextColor(color);
        tv.setTypeface(bold ? Design.bold() : Typeface.DEFAULT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private static int visible(View button) {
        return button != null && button.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private static void pill(Context ctx, View button, int fill, int text, int hPadDp) {
        if (!(button instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) button;
        // Clearing the tint list first stops a theme tint from recoloring the pill fill.
        tv.setBackgroundTintList(null);
        tv.setBackground(Design.pressable(Design.pill(ctx, fill), Design.palette()));
        tv.setTextColor(text);
        tv.setAllCaps(false);
        tv.setLetterSpacing(0f);
        tv.setTypeface(Design.medium());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        tv.setPadding(Design.dpi(ctx, hPadDp), 0, Design.dpi(ctx, hPadDp), 0);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(Design.dpi(ctx, 42));
        // Both setters are called because TextView and View keep separate minimum heights.
        tv.setMinimumHeight(Design.dpi(ctx, 42));
        if (tv.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            // Wide, non-compact buttons get 6 dp side margins, compact ones 3 dp.
            int side = Design.dpi(ctx, hPadDp >= 20 ? 6 : 3);
            lp.setMargins(side, Design.dpi(ctx, 8), side, Design.dpi(ctx, 14));
            tv.setLayoutParams(lp);
        }
    }

    // -- Recolor onto the palette --------------------------

    static void recolorDefaults(View v, DesignPalette p) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                recolorDefaults(g.getChildAt(i), p);
            }
            return;
        }
        if (!(v instanceof TextView) || v instanceof Button
                || v.getBackground() != null) {
            // Buttons and views with their own background are left alone.
            return;
        }
        TextView t = (TextView) v;
        // Alpha is masked off, so semi-transparent white or black text is also re-inked.
        int hex = t.getCurrentTextColor() & 0xffffff;
        // White or black text is re-inked to the primary text color.
        if (hex == 0xffffff || hex == 0x000000) {
            t.setTextColor(p.fg);
        }
    }
}
