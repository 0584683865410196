/*
 * Builds one inflated tab view per adapter page in a horizontal LinearLayout and wires it both
 * ways: a tab click calls setCurrentItem on the pager, and an internal page listener marks the
 * matching tab selected and scrolls to it. The internal listener also forwards every callback to
 * the optional outside listener, so callers register here rather than on the pager. The strip is
 * built only inside setViewPager, so a later change in page count needs another call.
 */
package view.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontal strip of tabs, one per pager page, titled from the adapter's page titles. A tap
 * selects the page; a page change marks its tab as selected, scrolls it into view and is passed on
 * to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    /**
     * Must be set through setCustomTabView before setViewPager, because populateTabStrip inflates
     * this layout for every page.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The listener this view added to the pager, kept so it can be removed when the pager is
     * replaced.
     */
    private ViewPager.OnPageChangeListener pagerListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        // Removing the old listener stops a previously attached pager from still moving the
        // selection in this strip.
        if (this.viewPager != null && pagerListener != null) this.viewPager.removeOnPageChangeListener(pagerListener);
        this.viewPager = viewPager;
        // A null pager leaves the strip empty with nothing attached.
        if (viewPager == null) return;
        pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
            }
        };
        viewPager.addOnPageChangeListener(pagerListener);
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter yet there are no tabs; setViewPager must be called again once the pager
        // has one.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView title = tabView.findViewById(tabViewTextViewId);
            if (title != null) title.setText(adapter.getPageTitle(i));
            // Each click handler captures its own copy of the loop index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for a position outside the strip, for example any position while
        // it is empty, so no scroll happens then.
        View selected = tabStrip.getChildAt(position);
        if (selected != null) smoothScrollTo(selected.getLeft(), 0);
    }
}
