package view.store;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A price that fits its card: the text keeps {@code maxPx} while it fits and
 * shrinks one sp per pass only when it would overflow, never below a 10sp floor.
 */
public class StorePriceView extends AppCompatTextView {

    private static final float MIN_SP = 10f;

    private final TextPaint probe = new TextPaint();
    private final float maxPx;

    public StorePriceView(Context context) { this(context, null); }

    public StorePriceView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StorePriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Captured once at construction as the largest size; later shrinks never raise this
        // ceiling.
        maxPx = getTextSize(); // whatever the card styled, px either way
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec)
                - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Measuring without a real width skips fitting and keeps the current size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0) {
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f,
                    getResources().getDisplayMetrics());
            float floorPx = MIN_SP * sp;
            float size = maxPx;
            // desiredWidth is padding-free, so the comparison is exactly "does the
            // glyph run fit the content area".
            probe.set(getPaint());
            probe.setTextSize(size);
            // Each pass drops one sp and stops at the first size that fits or at the 10sp floor.
            // Text that still overflows at 10sp is left as it is.
            while (size - sp >= floorPx
                    && Layout.getDesiredWidth(getText(), probe) > available) {
                size -= sp;
                probe.setTextSize(size);
            }
            // Sizes are set only when they change by more than half a pixel, which avoids a layout
            // loop from a setTextSize on every measure.
            if (Math.abs(getTextSize() - size) > 0.5f) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
