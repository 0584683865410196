/*
 * Builds the sale price line as one spanned string: a shrunken, struck, muted first price, the
 * accented second price, and a percent shown as a rounded badge. The badge is drawn by PillSpan,
 * which measures and paints its text at a smaller size. The shared paint is changed during
 * measuring and drawing and is restored to its size and color before either returns.
 */
package view.store;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;

import androidx.core.graphics.ColorUtils;

/**
 * Canvas-drawn sale price: struck original + accent current + a pill discount
 * badge drawn by a ReplacementSpan.
 */
final class StorePriceText {

    private StorePriceText() {
    }

    /**
     * Segments are separated by two spaces; the struck price is at 80% size, and only the last
     * segment is replaced by the badge.
     */
    static CharSequence sale(String was, String now, String off, int accent,
                             int muted, float density) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int start = builder.length();
        builder.append(was);
        builder.setSpan(new StrikethroughSpan(), start, builder.length(), 33);
        builder.setSpan(new ForegroundColorSpan(muted), start, builder.length(), 33);
        builder.setSpan(new RelativeSizeSpan(0.8f), start, builder.length(), 33); // struck original recedes
        builder.append("  ");
        start = builder.length();
        builder.append(now);
        builder.setSpan(new ForegroundColorSpan(accent), start, builder.length(), 33);
        builder.append("  ");
        start = builder.length();
        builder.append(off);
        builder.setSpan(new PillSpan(accent, density), start, builder.length(), 33);
        return builder;
    }

    /** Rounded badge in the accent's own hue -- fill derived from the ONE accent. */
    static final class PillSpan extends ReplacementSpan {
        /**
         * Badge text is drawn at 72% of the surrounding text size.
         */
        private static final float SIZE = 0.72f;
        private final int accent;
        private final float padX;
        private final float padY;
        private final RectF rect = new RectF();

        PillSpan(int accent, float density) {
            this.accent = accent;
            padX = 6f * density;
            padY = 2f * density;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            // Fills fm with the main font's metrics, so the badge never changes the line height.
            if (fm != null) paint.getFontMetricsInt(fm);
            float mainSize = paint.getTextSize();
            // Measures at the badge size, then restores the size because the paint is shared with
            // the rest of the line.
            paint.setTextSize(mainSize * SIZE);
            float width = paint.measureText(text, start, end);
            paint.setTextSize(mainSize);
            return Math.round(width + padX * 2);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            float mainSize = paint.getTextSize();
            int color = paint.getColor();
            Paint.FontMetrics mainMetrics = paint.getFontMetrics();
            // Middle of the main text's glyphs, which is the line the pill is centered on.
            float baseline = y + (mainMetrics.ascent + mainMetrics.descent) / 2f; // center on the text, never the descent
            paint.setTextSize(mainSize * SIZE);
            Paint.FontMetrics small = paint.getFontMetrics();
            float textWidth = paint.measureText(text, start, end);
            float height = (small.descent - small.ascent) / 2f + padY;
            rect.set(x, baseline - height, x + textWidth + padX * 2, baseline + height);
            // A translucent tint of the accent fills the pill, and the label uses the opaque
            // accent.
            paint.setColor(ColorUtils.setAlphaComponent(accent, 46));
            canvas.drawRoundRect(rect, height, height, paint);
            paint.setColor(accent);
            canvas.drawText(text, start, end, x + padX,
                    baseline - (small.ascent + small.descent) / 2f, paint);
            // Size and color are restored so text drawn after the span is unaffected.
            paint.setTextSize(mainSize);
            paint.setColor(color);
        }
    }
}
