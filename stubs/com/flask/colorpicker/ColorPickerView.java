/*
 * Stand-in for the ColorPicker library's wheel (com.flask.colorpicker.ColorPickerView): rings of
 * colour dots, hue by angle and saturation by distance from the centre, `density` rings deep.
 * A tap picks the nearest dot, marks it and tells the listener. FLOWER draws outer dots larger.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final WHEEL_TYPE wheelType;
    private final int density;
    private final OnColorSelectedListener listener;
    private int selectedColor;

    /**
     * This constructor is the stub's own; the library's view uses the standard View constructors
     * and takes wheel type, density, initial colour and listeners through setters.
     */
    public ColorPickerView(Context context, WHEEL_TYPE wheelType, int density, int initialColor,
                           OnColorSelectedListener listener) {
        super(context);
        this.wheelType = wheelType;
        this.density = Math.max(2, density);
        this.selectedColor = initialColor;
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private float step() {
        return getWidth() / 2f / (density + 0.5f);
    }

    /** The colour of dot k on ring r; ring 0 is the white centre. */
    private static int color(int ring, int k, int dots, int rings) {
        return Color.HSVToColor(new float[]{360f * k / dots, (float) ring / (rings - 1), 1f});
    }

    private static int dots(int ring) {
        return Math.max(1, ring * 6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = getWidth() / 2f, step = step();
        for (int r = 0; r < density; r++) {
            float radius = step * (wheelType == WHEEL_TYPE.FLOWER ? 0.2f + 0.25f * r / density : 0.4f);
            for (int k = 0, n = dots(r); k < n; k++) {
                double a = 2 * Math.PI * k / n;
                int color = color(r, k, n, density);
                float x = c + (float) (Math.cos(a) * r * step), y = c + (float) (Math.sin(a) * r * step);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawCircle(x, y, radius, paint);
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(radius / 3);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(x, y, radius * 1.2f, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) / step()));
        int n = dots(ring);
        double angle = (Math.atan2(dy, dx) + 2 * Math.PI) % (2 * Math.PI);
        selectedColor = color(ring, (int) Math.round(angle / (2 * Math.PI) * n) % n, n, density);
        invalidate();
        listener.onColorSelected(selectedColor);
        return true;
    }
}
