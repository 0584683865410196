/*
 * Stand-in for the FastScroll library's scroller (com.l4digital.fastscroll.FastScroller): draws a
 * handle on a RecyclerView's right edge that follows the scroll position and can be dragged to
 * jump through the list; while dragging, a bubble shows the adapter's section text when the
 * adapter is a SectionIndexer.
 */
package com.l4digital.fastscroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }

    private final RecyclerView recycler;
    private final float dp;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragging;
    private int position;

    FastScroller(RecyclerView recycler) {
        this.recycler = recycler;
        dp = recycler.getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setHandleColor(int color) {
        handlePaint.setColor(color);
        recycler.invalidate();
    }

    void setBubbleColor(int color) {
        bubblePaint.setColor(color);
        recycler.invalidate();
    }

    private boolean scrollable() {
        return recycler.computeVerticalScrollRange() > recycler.computeVerticalScrollExtent();
    }

    private float handleTop() {
        int range = recycler.computeVerticalScrollRange() - recycler.computeVerticalScrollExtent();
        return (recycler.getHeight() - 48 * dp) * recycler.computeVerticalScrollOffset() / range;
    }

    /**
     * The handle is drawn whenever the list can scroll; the library by default hides the scrollbar
     * after scrolling stops.
     */
    void draw(Canvas canvas) {
        if (!scrollable()) {
            return;
        }
        float right = recycler.getWidth() - 2 * dp;
        float top = handleTop();
        canvas.drawRoundRect(right - 6 * dp, top, right, top + 48 * dp, 3 * dp, 3 * dp, handlePaint);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        if (dragging && adapter instanceof SectionIndexer) {
            String text = ((SectionIndexer) adapter).getSectionText(position);
            if (text != null && !text.isEmpty()) {
                float cx = right - 48 * dp;
                float cy = Math.max(28 * dp, top + 24 * dp);
                canvas.drawCircle(cx, cy, 28 * dp, bubblePaint);
                canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }
    }

    /** Handles a touch on the handle strip; returns false for touches the list should take. */
    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scrollable() || event.getX() < recycler.getWidth() - 32 * dp) {
                    return false;
                }
                dragging = true;
                // falls through: the press already moves the list
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                recycler.invalidate();
                return true;
            default:
                return dragging;
        }
    }

    private void scrollTo(float y) {
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (count == 0) {
            return;
        }
        float fraction = Math.max(0, Math.min(1, y / recycler.getHeight()));
        position = Math.min(count - 1, (int) (fraction * count));
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recycler.scrollToPosition(position);
        }
        recycler.invalidate();
    }
}
