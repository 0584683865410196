/*
 * Lays out two children and tracks a panel state in which only COLLAPSED is special, so EXPANDED
 * and ANCHORED both place the panel at the top. A drag is recognised in onInterceptTouchEvent, or
 * re-checked in onTouchEvent, moves the panel by translation while the finger moves, and on
 * release switches the state or snaps back; the final position always comes from a new layout
 * pass.
 */
package view.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two-child layout with a bottom panel that slides over the main content. The first child is the
 * main content, laid out above the collapsed panel; the second child is the panel, of which only
 * the top panelHeight pixels show while collapsed. A vertical drag on the panel (or on its
 * scrollable view once that is scrolled to the top) opens or closes it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private int panelHeight;
    private View scrollableView;

    /**
     * Minimum vertical movement in pixels before a move counts as a drag, scaled for the device.
     */
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        if (state == null || state == panelState) return;
        panelState = state;
        requestLayout();
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int height) {
        if (height == panelHeight) return;
        panelHeight = height;
        requestLayout();
    }

    /**
     * The panel only starts a drag inside this view when it cannot scroll further up.
     */
    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    private int panelTop() {
        // For example, with a measured height of 1000 and panelHeight 120, the collapsed panel
        // starts at 880; every other state starts at 0.
        return panelState == PanelState.COLLAPSED ? getMeasuredHeight() - panelHeight : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() > 0) {
            // The main content gets the height above the collapsed strip, floored at 0 when
            // panelHeight exceeds the layout height.
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 1) {
            // The panel is as tall as the whole layout, so at top 0 it covers the content.
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View main = getChildAt(0);
            main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int top = panelTop();
            // Clears any drag offset so the new top is not shifted by a translation left over from
            // the gesture.
            panel.setTranslationY(0);
            panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
    }

    private boolean isInPanel(MotionEvent ev) {
        return getChildCount() > 1 && ev.getY() >= panelTop();
    }

    private boolean isInScrollableThatCanScroll(MotionEvent ev) {
        if (scrollableView == null || !scrollableView.isShown()) return false;
        int[] loc = new int[2];
        int[] own = new int[2];
        scrollableView.getLocationInWindow(loc);
        getLocationInWindow(own);
        float x = ev.getX() + own[0];
        float y = ev.getY() + own[1];
        boolean inside = x >= loc[0] && x < loc[0] + scrollableView.getWidth()
                && y >= loc[1] && y < loc[1] + scrollableView.getHeight();
        // canScrollVertically(-1) is true while the content can still scroll up, so a downward
        // move there is left to that view instead of closing the panel.
        return inside && scrollableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Down is never intercepted, so children still receive the gesture until a drag is
                // recognised.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!isInPanel(ev) && panelState == PanelState.COLLAPSED) return false;
                float dy = ev.getY() - downY;
                boolean opening = panelState == PanelState.COLLAPSED && dy < -touchSlop;
                boolean closing = panelState != PanelState.COLLAPSED && dy > touchSlop && !isInScrollableThatCanScroll(ev);
                dragging = opening || closing;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claims a down inside the panel that no child consumed, so the later moves of that
        // gesture reach this method.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) return isInPanel(ev);
        // Once this view handles the gesture itself, moves arrive only here, so the same drag test
        // is run on them.
        if (!dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) onInterceptTouchEvent(ev);
        if (!dragging || getChildCount() < 2) return super.onTouchEvent(ev);
        View panel = getChildAt(1);
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The panel follows the finger between its collapsed and expanded positions.
                float min = -panelTop();
                float max = getMeasuredHeight() - panelHeight - panelTop();
                // Collapsed at top 880 of 1000 with panelHeight 120, the offset is held between
                // -880 and 0; open at top 0, between 0 and 880.
                panel.setTranslationY(Math.max(min, Math.min(max, dy)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Releasing past a quarter of the screen switches the state; otherwise it snaps
                // back.
                boolean farEnough = Math.abs(dy) > getMeasuredHeight() / 4f;
                // With a height of 1000 the threshold is 250 pixels: a drag of -300 expands, one
                // of +300 collapses, and an unchanged state is ignored.
                if (farEnough) {
                    setPanelState(dy < 0 ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                panel.setTranslationY(0);
                // The layout pass places the panel at the top for the current state, whether it
                // changed or not.
                requestLayout();
                return true;
        }
        return true;
    }
}
