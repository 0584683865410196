/*
 * Draws a four-tab selector for the tuning reference and forwards taps to the player UI. refresh
 * reads the bypass state and target frequency and asks TuningSegment which index is selected and
 * what the fourth tab shows, then restyles all four TextViews. When the fourth tab has no label,
 * refresh creates two icons once, and dispatchDraw paints them over that tab. A tap passes through
 * TuningSegment.onTap, whose result opens the picker, commits a frequency or toggles bypass via
 * the player's button, and a delayed refresh follows. Actions cast the context to Main inside try
 * blocks, so a failure is only logged.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.Design;

import objects.Constants;
import objects.DesignPalette;
import objects.TuningSegment;

/**
 * Four equal tuning tabs: 440, 432, 528 (marked PRO without entitlement) and a 4th
 * slot that shows the current non-preset target or, with none, opens the picker.
 * A long-press on any tab opens the picker too.
 */
public class TuningSegmentView extends LinearLayout {
    private static final String TAG = "TuningSegmentView";

    /** Segment order = {@link TuningSegment} indices 0–3. */
    private final TextView[] segments = new TextView[4];
    /** Icons drawn over the 4th segment while it shows no frequency; null otherwise. */
    private Drawable[] moreGlyphs;

    public TuningSegmentView(Context context) { this(context, null); }

    public TuningSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // One 4dp value serves as both the container padding and the gap before each tab after the
        // first.
        final int pad = Design.dpi(context, 4);
        setPadding(pad, pad, pad, pad);
        for (int i = 0; i < 4; i++) {
            final TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setTextSize(15f);
            tv.setTypeface(Design.medium());
            // Zero width with weight 1 splits the row into four equal tabs.
            final LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) lp.setMarginStart(pad);
            final int seg = i;
            tv.setOnClickListener(v -> onSegment(seg));
            // Returning true consumes the long press, so no click follows it.
            tv.setOnLongClickListener(v -> { openPicker(); return true; });
            addView(tv, lp);
            segments[i] = tv;
        }
        // Tabs 1 and 2 rely on their text for accessibility; tab 3's description is set in
        // refresh.
        segments[0].setContentDescription(context.getString(R.string.ds_tuning_off));
        refresh();
    }

    /** Repaint the tabs from the current bypass state and target frequency. */
    public void refresh() {
        try {
            final DesignPalette p = Design.palette();
            final boolean bypassed = isBypassed();
            final float target = currentTarget();
            final int selected = TuningSegment.selected(bypassed, target);
            final boolean pro = Constants.isProEntitled();

            setBackground(Design.outlined(getContext(), 0x14FFFFFF, 0x1AFFFFFF, 26f, 1f));
            for (int i = 0; i < 4; i++) {
                final TextView tv = segments[i];
                final boolean sel = i == selected;
                tv.setBackground(sel
                        ? Design.pill(getContext(), p.primary)
                        : Design.pressable(Design.pill(getContext(), Color.TRANSPARENT), p));
                tv.setTextColor(sel ? p.onPrimary : 0xB8FFFFFF);
                tv.setTypeface(sel ? Typeface.create("sans-serif", Typeface.BOLD) : Design.medium());
                // Clears compound drawables on every repaint; the fourth tab's icons are drawn in
                // dispatchDraw instead.
                tv.setCompoundDrawablesRelative(null, null, null, null);
                tv.setSelected(sel);
            }

            segments[0].setText(label("440", false));
            segments[1].setText(label("432", false));
            // 528 carries the PRO mark unless entitled or already selected.
            segments[2].setText(label("528", !pro && selected != 2));
            final String more = TuningSegment.moreLabel(bypassed, target);
            if (more != null) {
                // While a frequency label shows, dropping the icons makes dispatchDraw skip them.
                moreGlyphs = null;
                segments[3].setText(label(more, false));
                segments[3].setContentDescription(more + " Hz");
            } else {
                segments[3].setText("");
                // The icons are created once and reused until a label is shown again.
                if (moreGlyphs == null) {
                    moreGlyphs = new Drawable[]{
                            icon(R.drawable.ms_tune),
                            icon(R.drawable.ms_more_horiz)
                    };
                }
                segments[3].setContentDescription(getContext().getString(R.string.ds_more_tunings));
            }
            // Forces dispatchDraw to run again so the icons follow the new state even when no
            // child changed.
            invalidate();
        } catch (Exception e) {
            Log.e(TAG, "refresh", e);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        try {
            final TextView more = segments[3];
            // Skips drawing until the tab is laid out (width 0) and while it is hidden.
            if (moreGlyphs == null || more == null || more.getVisibility() != VISIBLE || more.getWidth() == 0) return;
            final int tuneSize = Design.dpi(getContext(), 19);
            final int moreSize = Design.dpi(getContext(), 22);
            final int gap = Design.dpi(getContext(), 4);
            final int cx = more.getLeft() + more.getWidth() / 2;
            final int cy = more.getTop() + more.getHeight() / 2;
            // Both icons side by side, centered as a pair in the 4th tab.
            final int step = gap + tuneSize;
            final int left = cx - (step + moreSize) / 2;
            moreGlyphs[0].setBounds(left, cy - tuneSize / 2, left + tuneSize, cy - tuneSize / 2 + tuneSize);
            final int left2 = left + step;
            moreGlyphs[1].setBounds(left2, cy - moreSize / 2, left2 + moreSize, cy - moreSize / 2 + moreSize);
            moreGlyphs[0].draw(canvas);
            moreGlyphs[1].draw(canvas);
        } catch (Exception e) {
            Log.e(TAG, "draw", e);
        }
    }

    private Drawable icon(int res) {
        final Drawable base = ContextCompat.getDrawable(getContext(), res);
        // A missing drawable becomes a transparent placeholder, so the tint and draw calls need no
        // null checks; mutate keeps the tint off other users of the same resource.
        final Drawable d = (base != null ? base : new ColorDrawable(Color.TRANSPARENT)).mutate();
        d.setTint(0xB8FFFFFF);
        return d;
    }

    /** Frequency numeral at full size, the "Hz" unit smaller beside it, and
     *  optionally a small superscript PRO mark after. */
    private CharSequence label(String numeral, boolean proBristle) {
        // Example: ("528", true) yields "528 Hz PRO", with " Hz" at 72% size and " PRO" at 50%
        // size, raised as superscript.
        final SpannableStringBuilder sb = new SpannableStringBuilder(numeral);
        int s = sb.length();
        sb.append(" Hz");
        sb.setSpan(new RelativeSizeSpan(0.72f), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (proBristle) {
            s = sb.length();
            sb.append(" PRO");
            sb.setSpan(new RelativeSizeSpan(0.5f), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new SuperscriptSpan(), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private void onSegment(int seg) {
        try {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // TuningSegment decides the action from the tapped index, the current state and the
            // entitlement; this method only carries it out.
            final TuningSegment.Tap tap = TuningSegment.onTap(seg, isBypassed(), currentTarget(), Constants.isProEntitled());
            // Cast after the haptic tick; a context that is not Main throws here and the exception
            // is caught below.
            final Main a = (Main) getContext();
            if (tap.openPicker) { openPicker(); return; }
            // A commitHz of 0 or less means the frequency is left unchanged.
            if (tap.commitHz > 0f && a.menuView != null) a.menuView.commitTargetFrequency(tap.commitHz);
            // Bypass and unbypass both click the same player button, so the toggle goes through
            // that button's own handler.
            if ((tap.bypass || tap.unbypass)
                    && a.playerView != null && a.playerView.bypass != null) {
                a.playerView.bypass.performClick();
            }
            postDelayed(this::refresh, 250L); // repaint once the change has applied
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPicker() {
        try {
            final Main a = (Main) getContext();
            if (a.menuView != null) a.menuView.openTargetFrequencyDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isBypassed() {
        try {
            // A missing player, or a throw, counts as not bypassed.
            return MusicService.player != null && MusicService.player.isBypassedPitch();
        } catch (Exception e) {
            return false;
        }
    }

    private static float currentTarget() {
        return TuningSegment.targetHz(Constants.useCustomPitch, Constants.customTargetHz, Constants.whichPitch, false);
    }
}
