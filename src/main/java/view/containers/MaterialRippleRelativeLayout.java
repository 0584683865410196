/*
 * Reads the theme's selectableItemBackground once in the constructor and installs it as the
 * foreground, so the press feedback is drawn above the children rather than behind them.
 */
package view.containers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws the theme's touch ripple over its children when pressed.
 */
public class MaterialRippleRelativeLayout extends RelativeLayout {

    public MaterialRippleRelativeLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setForeground(a.getDrawable(0));
        // The attribute array must be recycled once the drawable has been read.
        a.recycle();
    }
}
