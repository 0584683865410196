/*
 * Splits finger-up events on a text view by where they land. Over the left or right compound
 * drawable, the event goes to that side's listener and is consumed; elsewhere the base TextView
 * handles it.
 */
package view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that reports taps on its left and right compound drawables to separate listeners. A tap
 * anywhere else is a normal click.
 */
public class DrawableTextView extends AppCompatTextView {

    public interface DrawableLeftClickListener {
        void onDrawableLeftClickListener(View view);
    }

    public interface DrawableRightClickListener {
        void onDrawableRightClickListener(View view);
    }

    private DrawableLeftClickListener drawableLeftClickListener;
    private DrawableRightClickListener drawableRightClickListener;

    public DrawableTextView(Context context) {
        super(context);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableLeftClickListener(DrawableLeftClickListener listener) {
        drawableLeftClickListener = listener;
    }

    public void setDrawableRightClickListener(DrawableRightClickListener listener) {
        drawableRightClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up is tested, so the down and move events of the gesture always go to
        // the base class.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom, so indexes 0 and 2 are the
            // two side drawables.
            Drawable left = drawables[0];
            Drawable right = drawables[2];
            // The touch area of a drawable is its width plus the padding on its side.
            if (left != null && drawableLeftClickListener != null
                    && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
                // The left test comes first, so on a view narrow enough for both areas to overlap,
                // the left listener wins.
                drawableLeftClickListener.onDrawableLeftClickListener(this);
                return true;
            }
            // For a 300 px view with 16 px right padding and a 24 px drawable, taps at x >= 260 go
            // to the right listener.
            if (right != null && drawableRightClickListener != null
                    && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                drawableRightClickListener.onDrawableRightClickListener(this);
                return true;
            }
        }
        // With no drawable, no listener, or a tap outside both areas, the event is handled as a
        // normal TextView touch.
        return super.onTouchEvent(event);
    }
}
