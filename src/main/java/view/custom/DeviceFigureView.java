package view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The Bluetooth device's figure in the cast sheet: the device's picture when one is bound,
 * otherwise a plain round figure, grey at rest and green while connected, with the device name
 * under it when labels are shown.
 */
public class DeviceFigureView extends View {

    private static final int REST_COLOR = 0xFF9E9E9E;
    private static final int CONNECTED_COLOR = 0xFF4CAF50;

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean labelsVisible = true;
    private boolean connected;
    private String label;
    private Bitmap figure;

    public DeviceFigureView(Context context) {
        this(context, null);
    }

    public DeviceFigureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabelsVisible(boolean visible) {
        labelsVisible = visible;
        invalidate();
    }

    /** Shows the connected state, keeping the bound name and picture. */
    public void bindConnected() {
        connected = true;
        invalidate();
    }

    /** Binds a device name and picture (either may be null) in the resting state. */
    public void bind(String name, Bitmap picture) {
        connected = false;
        label = name;
        figure = picture;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        boolean withLabel = labelsVisible && label != null;
        float labelSpace = withLabel ? textPaint.getTextSize() * 1.5f : 0;
        float size = Math.min(w, h - labelSpace);
        if (size <= 0) return;
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop();
        if (figure != null && !figure.isRecycled()) {
            canvas.drawBitmap(figure, null, new RectF(left, top, left + size, top + size), null);
        } else {
            shapePaint.setColor(connected ? CONNECTED_COLOR : REST_COLOR);
            canvas.drawCircle(left + size / 2f, top + size / 2f, size / 2f, shapePaint);
        }
        if (withLabel) {
            textPaint.setColor(connected ? CONNECTED_COLOR : REST_COLOR);
            Rect bounds = new Rect();
            textPaint.getTextBounds(label, 0, label.length(), bounds);
            canvas.drawText(label, getPaddingLeft() + w / 2f, top + size + labelSpace - bounds.bottom, textPaint);
        }
    }
}
