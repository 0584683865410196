/*
 * Draws a ten-band equalizer response as a smooth curve over a dB grid and lets the user drag a
 * band point up or down to set its gain. Three parallel arrays hold per-band state: gains is what
 * gets drawn, to is the target, and from is the start of a glide. setGains animates gains from
 * from toward to. setGain, touch-down and detach copy to into gains when they cancel a running
 * glide. layoutPlot turns the view size into the plot rectangle and band x positions, and yFor and
 * dbFor convert between dB and pixel rows with maxDb as the half-height. Drags report each
 * whole-dB change through OnBandDragListener, and the content description is rebuilt from to.
 */
package view.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.graphics.ColorUtils;

public class EqCurveView extends View {

    /**
     * Sizes every per-band array; LABELS and SPOKEN each hold exactly this many entries.
     */
    public static final int BANDS = 10;

    /**
     * Fired only from dragging; setGain and setGains never call it.
     */
    public interface OnBandDragListener {
        void onBandDragged(int band, double gainDb);
    }

    private static final String[] LABELS = {"32", "64", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"};
    private static final String[] SPOKEN = {
        "32 Hz", "64 Hz", "125 Hz", "250 Hz", "500 Hz", "1 kHz",
        "2 kHz", "4 kHz", "8 kHz", "16 kHz"
    };

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path curve = new Path();
    private final Path area = new Path();
    private final RectF plot = new RectF();
    private final RectF rect = new RectF();
    /**
     * Pixel position of each band point: xs is filled by layoutPlot, and ys is recomputed from
     * gains on every draw.
     */
    private final float[] xs = new float[BANDS];
    private final float[] ys = new float[BANDS];
    /**
     * gains is drawn, from is the snapshot a glide starts from, and to is the target that the
     * description announces.
     */
    private final double[] gains = new double[BANDS];
    private final double[] from = new double[BANDS];
    private final double[] to = new double[BANDS];

    private OnBandDragListener listener;
    private ValueAnimator glide;
    private Shader fillShader;
    /**
     * Fingerprint of plot top, plot bottom and accent, so the fill gradient is rebuilt only when
     * one of them changes.
     */
    private int shaderKey;
    private DashPathEffect dash;
    /**
     * Symmetric range: +maxDb maps to the plot top and -maxDb to the plot bottom.
     */
    private double maxDb = 15d;
    private int accent = 0xFFC724B4;
    private int ink = 0xFFFFFFFF;
    private int surface = 0xFF15111C;
    /**
     * -1 means no drag is in progress, so no point is highlighted and no bubble is shown.
     */
    private int dragBand = -1;

    public EqCurveView(Context context) {
        super(context);
        init();
    }

    public EqCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Strokes scale by density, but text sizes use scaledDensity so the labels follow the user's
     * font scale.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2.5f * density);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(8f * density);
        glow.setStrokeCap(Paint.Cap.ROUND);
        glow.setStrokeJoin(Paint.Join.ROUND);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(1f * density);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(9.5f * getResources().getDisplayMetrics().scaledDensity);
        bubble.setTextAlign(Paint.Align.CENTER);
        bubble.setFakeBoldText(true);
        bubble.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setOnBandDragListener(OnBandDragListener listener) {
        this.listener = listener;
    }

    public void setMaxDb(double maxDb) {
        // Zero or negative values are ignored, so the previous range stays; gains already stored
        // are not re-clamped.
        if (maxDb > 0) this.maxDb = maxDb;
        invalidate();
    }

    public void setColors(int accent, int ink, int surface) {
        // Forces the alpha byte to opaque, because alpha is applied separately for the fill, glow
        // and disabled states.
        this.accent = accent | 0xFF000000;
        this.ink = ink;
        this.surface = surface;
        fillShader = null;
        invalidate();
    }

    /**
     * Missing entries become 0 dB and extra entries are ignored; without layout or visibility the
     * gains jump straight to the targets.
     */
    public void setGains(double[] values, boolean animate) {
        if (values == null) return;
        if (glide != null) glide.cancel();
        for (int index = 0; index < BANDS; index++) {
            // Snapshots the gains as currently drawn, possibly mid-glide, so a new glide starts
            // from the visible curve without a jump.
            from[index] = gains[index];
            to[index] = index < values.length ? clamp(values[index]) : 0d;
        }
        if (animate && isLaidOut() && isShown()) {
            glide = ValueAnimator.ofFloat(0f, 1f);
            glide.setDuration(320);
            glide.setInterpolator(new DecelerateInterpolator(1.6f));
            glide.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                for (int index = 0; index < BANDS; index++) {
                    // Linear blend per band: from 0 to 6 dB at progress 0.5 draws 3 dB.
                    gains[index] = from[index] + (to[index] - from[index]) * progress;
                }
                invalidate();
            });
            glide.start();
            // The description uses to, so it announces the final values at once rather than the
            // gliding ones.
            updateDescription();
        } else {
            System.arraycopy(to, 0, gains, 0, BANDS);
            updateDescription();
            invalidate();
        }
    }

    public void setGain(int band, double value) {
        if (band < 0 || band >= BANDS) return;
        // Lands the other bands on their targets first, otherwise they would freeze mid-glide.
        if (glide != null && glide.isRunning()) {
            glide.cancel();
            System.arraycopy(to, 0, gains, 0, BANDS);
        }
        gains[band] = clamp(value);
        // Keeps to in step so a later cancel that copies to into gains cannot undo this value.
        to[band] = gains[band];
        updateDescription();
        invalidate();
    }

    public double getGain(int band) {
        return band >= 0 && band < BANDS ? gains[band] : 0d;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling ends any drag, so the highlighted point and the bubble disappear.
        if (!enabled) dragBand = -1;
        invalidate();
    }

    protected void onDetachedFromWindow() {
        // Snaps to the targets so the view shows final values if it is attached again.
        if (glide != null && glide.isRunning()) {
            glide.cancel();
            System.arraycopy(to, 0, gains, 0, BANDS);
        }
        super.onDetachedFromWindow();
    }

    private double clamp(double v) {
        return Math.max(-maxDb, Math.min(maxDb, v));
    }

    private void updateDescription() {
        StringBuilder description = new StringBuilder();
        for (int index = 0; index < BANDS; index++) {
            if (index > 0) description.append(", ");
            description.append(SPOKEN[index]).append(' ').append(formatDb(to[index]));
        }
        setContentDescription(description.toString());
    }

    // Formatage arrondi au dB avec signe moins typographique
    public static String formatDb(double gainDb) {
        // Rounds half up: 2.5 gives "+3 dB", -2.5 gives −2 dB, and -0.4 gives "0 dB" with no sign.
        long rounded = Math.round(gainDb);
        if (rounded == 0L) return "0 dB";
        return (rounded > 0L ? "+" : "\u2212") + Math.abs(rounded) + " dB";
    }

    private float yFor(double db) {
        // With the plot spanning rows 100 to 300 and maxDb 15, the center is 200 and the
        // half-height 100, so +7.5 dB maps to row 150.
        return (float) (plot.centerY() - (db / maxDb) * (plot.height() / 2f));
    }

    private double dbFor(float y) {
        // Inverse of yFor: with the same plot, row 250 gives -(50/100)*15 = -7.5 dB, and rows
        // outside the plot clamp to the range.
        return clamp(-((y - plot.centerY()) / (plot.height() / 2f)) * maxDb);
    }

    /**
     * Runs from both onDraw and touch-down, so touch mapping always uses the same geometry as the
     * drawing. It leaves 14dp insets and a label strip at the bottom.
     */
    private void layoutPlot() {
        float density = getResources().getDisplayMetrics().density;
        float labelHeight = label.getTextSize() + 8f * density;
        plot.set(
            getPaddingLeft() + 14f * density,
            getPaddingTop() + 14f * density,
            getWidth() - getPaddingRight() - 14f * density,
            getHeight() - getPaddingBottom() - labelHeight
        );
        // Spreads the ten bands evenly, end to end: a 900px wide plot gives a 100px step.
        float step = plot.width() / (BANDS - 1);
        for (int index = 0; index < BANDS; index++) {
            xs[index] = plot.left + index * step;
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        layoutPlot();
        // Padding larger than the view leaves an empty plot, and nothing is drawn.
        if (plot.height() <= 0 || plot.width() <= 0) return;

        boolean enabled = isEnabled();
        // When disabled, the accent is blended 75% toward grey.
        int renderedAccent = enabled ? accent : ColorUtils.blendARGB(accent, 0xFF8A8A8A, 0.75f);

        if (dash == null) dash = new DashPathEffect(new float[] {3f * density, 4f * density}, 0f);
        grid.setPathEffect(dash);
        grid.setColor(ColorUtils.setAlphaComponent(ink, 0x1A));
        // Dashed guides at the full and half range; the solid zero line is drawn last, stronger
        // than the verticals.
        for (double db : new double[] {maxDb, maxDb / 2, -maxDb / 2, -maxDb}) {
            float y = yFor(db);
            canvas.drawLine(plot.left - 8f * density, y, plot.right + 8f * density, y, grid);
        }
        grid.setPathEffect(null);
        grid.setColor(ColorUtils.setAlphaComponent(ink, 0x12));
        for (float x : xs) canvas.drawLine(x, plot.top - 6f * density, x, plot.bottom + 6f * density, grid);
        grid.setColor(ColorUtils.setAlphaComponent(ink, 0x3C));
        float zero = plot.centerY();
        canvas.drawLine(plot.left - 8f * density, zero, plot.right + 8f * density, zero, grid);

        for (int index = 0; index < BANDS; index++) ys[index] = yFor(gains[index]);

        // Catmull-Rom converti en segments de Bézier cubiques
        curve.reset();
        curve.moveTo(xs[0], ys[0]);
        for (int index = 0; index < BANDS - 1; index++) {
            // Where a neighbour is missing at either end, the endpoint stands in for it, which
            // shortens the end tangents.
            float prevX = index > 0 ? xs[index - 1] : xs[index];
            float prevY = index > 0 ? ys[index - 1] : ys[index];
            float nextX = index + 2 < BANDS ? xs[index + 2] : xs[index + 1];
            float nextY = index + 2 < BANDS ? ys[index + 2] : ys[index + 1];
            // Each control point moves one sixth of the gap between the neighbouring points; with
            // a 100px step, an inner x offset is 200/6, about 33px.
            curve.cubicTo(
                xs[index] + (xs[index + 1] - prevX) / 6f,
                ys[index] + (ys[index + 1] - prevY) / 6f,
                xs[index + 1] - (nextX - xs[index]) / 6f,
                ys[index + 1] - (nextY - ys[index]) / 6f,
                xs[index + 1],
                ys[index + 1]
            );
        }

        // Closes the copied curve along the zero line, so the fill covers the area between the
        // curve and 0 dB on either side.
        area.set(curve);
        area.lineTo(xs[BANDS - 1], zero);
        area.lineTo(xs[0], zero);
        area.close();
        // Integer truncation means sub-pixel layout changes do not rebuild the gradient.
        int key = (int) plot.top * 31 + (int) plot.bottom * 17 + renderedAccent;
        if (fillShader == null || shaderKey != key) {
            // Dégradé vertical de remplissage, point médian exprimé en fraction de hauteur
            float mid = (zero - plot.top) / Math.max(1f, plot.height());
            // Dense (alpha 0x96) at both edges and nearly clear (alpha 14) at the zero line, so
            // the fill grows stronger with distance from 0 dB. The middle stop is clamped so that
            // the three stops stay in order.
            fillShader = new LinearGradient(
                0f, plot.top, 0f, plot.bottom,
                new int[] {
                    ColorUtils.setAlphaComponent(renderedAccent, 0x96),
                    ColorUtils.setAlphaComponent(renderedAccent, 14),
                    ColorUtils.setAlphaComponent(renderedAccent, 0x96)
                },
                new float[] {0f, Math.max(0.01f, Math.min(0.99f, mid)), 1f},
                Shader.TileMode.CLAMP
            );
            shaderKey = key;
        }
        fill.setShader(fillShader);
        canvas.drawPath(area, fill);

        // Halo lumineux tracé sous la courbe
        glow.setColor(ColorUtils.setAlphaComponent(renderedAccent, enabled ? 0x2E : 0x14));
        canvas.drawPath(curve, glow);
        line.setColor(renderedAccent);
        canvas.drawPath(curve, line);

        // Idle points are surface-filled with an accent ring; the dragged point is larger,
        // accent-filled, with a near-white ring.
        for (int index = 0; index < BANDS; index++) {
            boolean active = index == dragBand;
            float radius = (active ? 6.5f : 3.6f) * density;
            dot.setStyle(Paint.Style.FILL);
            dot.setColor(active ? renderedAccent : surface);
            canvas.drawCircle(xs[index], ys[index], radius, dot);
            dot.setStyle(Paint.Style.STROKE);
            dot.setStrokeWidth((active ? 2.5f : 1.8f) * density);
            dot.setColor(active ? ColorUtils.setAlphaComponent(0xFFFFFFFF, 0xE6) : renderedAccent);
            canvas.drawCircle(xs[index], ys[index], radius, dot);
        }

        label.setColor(ColorUtils.setAlphaComponent(ink, enabled ? 150 : 90));
        // Places the baseline inside the label strip that layoutPlot reserved below the plot.
        float baseline = getHeight() - getPaddingBottom() - 3f * density;
        for (int index = 0; index < BANDS; index++) canvas.drawText(LABELS[index], xs[index], baseline, label);

        if (dragBand >= 0) drawBubble(canvas, density, renderedAccent);
    }

    /**
     * Draws a pill above the dragged point, clamped 2dp inside the view edges horizontally, and
     * moved below the point if it would pass above the top margin.
     */
    private void drawBubble(Canvas canvas, float density, int renderedAccent) {
        String text = formatDb(gains[dragBand]);
        float width = bubble.measureText(text);
        float height = bubble.getTextSize() + 10f * density;
        float halfWidth = (width + 14f * density) / 2f;
        float centerX = Math.max(halfWidth + 2f * density, Math.min(getWidth() - halfWidth - 2f * density, xs[dragBand]));
        float top = ys[dragBand] - height - 14f * density;
        if (top < 2f * density) top = ys[dragBand] + 14f * density;
        rect.set(centerX - halfWidth, top, centerX + halfWidth, top + height);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(renderedAccent);
        canvas.drawRoundRect(rect, height / 2f, height / 2f, dot);
        // Uses dark text on light accents (luminance above 0.55) and white text otherwise.
        bubble.setColor(ColorUtils.calculateLuminance(renderedAccent) > 0.55 ? 0xFF1A1420 : 0xFFFFFFFF);
        Paint.FontMetrics metrics = bubble.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically in the pill.
        canvas.drawText(text, centerX, rect.centerY() - (metrics.ascent + metrics.descent) / 2f, bubble);
    }

    /**
     * Lets ACTION_UP route through the standard click path so accessibility services treat a drag
     * as a click.
     */
    public boolean performClick() {
        return super.performClick();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener or while disabled, no drag starts and default handling applies.
        if (!isEnabled() || listener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                layoutPlot();
                float step = plot.width() / (BANDS - 1);
                if (step <= 0) return false;
                // Chooses the nearest band by x: with a 100px step, an x 149px right of plot.left
                // gives 1.49, which rounds to band 1, and touches outside the plot clamp to the
                // end bands.
                dragBand = Math.max(0, Math.min(BANDS - 1, Math.round((event.getX() - plot.left) / step)));
                // Keeps a scrolling parent from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Finishes any glide so the drag starts from the target values.
                if (glide != null && glide.isRunning()) {
                    glide.cancel();
                    System.arraycopy(to, 0, gains, 0, BANDS);
                }
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the band chosen at touch-down moves; later x positions are ignored.
                if (dragBand >= 0) dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                dragBand = -1;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragBand = -1;
                invalidate();
                return true;
        }
        return true;
    }

    private void dragTo(float y) {
        // Snaps to whole dB within ±floor(maxDb): with maxDb 12.5 the limits are ±12, and a row
        // that gives 12.4 dB becomes 12.
        double snapped = Math.max(-Math.floor(maxDb), Math.min(Math.floor(maxDb), Math.round(dbFor(y))));
        // The listener and description update only on a real change, and the haptic tick fires on
        // landing exactly on 0 dB.
        if (snapped != gains[dragBand]) {
            if (snapped == 0d) performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
            gains[dragBand] = snapped;
            to[dragBand] = snapped;
            updateDescription();
            listener.onBandDragged(dragBand, snapped);
        }
        invalidate();
    }
}
