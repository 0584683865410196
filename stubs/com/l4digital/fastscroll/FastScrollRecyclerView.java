/*
 * Stand-in for the FastScroll library's RecyclerView (com.l4digital.fastscroll): a RecyclerView
 * with a FastScroller drawn over it, inflatable from XML, with settable handle and bubble colours.
 */
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {

    private final FastScroller fastScroller = new FastScroller(this);

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    /**
     * attrs is only passed to RecyclerView; the library's fast-scroll XML attributes, such as the
     * handle colour, are not read.
     */
    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBubbleColor(int color) {
        fastScroller.setBubbleColor(color);
    }

    public void setHandleColor(int color) {
        fastScroller.setHandleColor(color);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return fastScroller.onTouch(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouch(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        fastScroller.draw(canvas);
    }
}
