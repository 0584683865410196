/*
 * Wraps a list screen in one layout: a collapsing app bar holding a list header and a recent-songs
 * strip, above a fast-scroll RecyclerView, plus a placeholder text and an add-items button. Each
 * show method leaves exactly one of the list, the placeholder and the button visible. Callers
 * attach an adapter through showRecycler and can save and restore the scroll position through a
 * Bundle. The header and the recent strip are set up from settings in MusicService.localDataBase.
 * The nested layout managers catch exceptions thrown while laying out children instead of letting
 * them propagate.
 */
package view.containers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;

import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.MusicPlayingHelper;

import objects.Constants;

import view.adapters.list.AdvancedArrayAdapter;
import view.custom.CustomButton;
import view.custom.ListHeaderView;
import view.custom.ObservableFastScrollRecyclerView;
import view.custom.RecentView;
import view.custom.ToolbarHeaderView;

public class RecyclerContainer extends RelativeLayout {


    private static String TAG = RecyclerContainer.class.getName();
    /**
     * Holds whatever adapter was last given to setAdapter or showRecycler. setAdapter only stores
     * it, while showRecycler also attaches it to the list.
     */
    public RecyclerView.Adapter<?> adapter;
    public TextView placeHolder;
    public CustomButton addItems;
    public ListHeaderView listHeaderView;

    private ToolbarHeaderView topScrollableView;
    public RecentView recentView;
    private View bottomScrollableView;
    public ObservableFastScrollRecyclerView recycler;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    public int scrollPosition = 0;
    private int lastScrollY = 0;

    public CollapsingToolbarLayout collapsingToolbarLayout;

    public AppBarLayout appBarLayout;


    /**
     * In the layout editor (isInEditMode) init is skipped, so every bound view field stays null
     * there. The other two constructors follow the same rule.
     */
    public RecyclerContainer(Context context) {
        super(context);
        if (!isInEditMode())
            init();
    }

    public RecyclerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init();
    }

    public RecyclerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            init();
    }

    /**
     * Inflates the container and binds the child views. The list starts with a
     * WrapContentLinearLayoutManager, so layout exceptions are caught from the first pass on.
     */
    private void init() {
        inflate(getContext(), R.layout.view_recycler_container, this);

        appBarLayout = findViewById(R.id.list_header_container);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        listHeaderView = findViewById(R.id.list_header_view);
        recentView = findViewById(R.id.recent_view);
        //Set custom linear layout manager.

        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        placeHolder = findViewById(R.id.placeholder);
        addItems = findViewById(R.id.add_items);
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity, and returns null if the context
     * is null or no Activity is found.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return adapter;
    }

    public ObservableFastScrollRecyclerView getRecycler() {
        return recycler;
    }

    /**
     * Expects a Bundle made by saveState. A null bundle is ignored, and any failure, such as a
     * missing layout manager, is printed and leaves the scroll position unchanged.
     */
    public void restoreState(Bundle bundleRecyclerViewState) {
        if (bundleRecyclerViewState != null) {
            try {
                Log.d(TAG, "restoreState");
                Parcelable listState = bundleRecyclerViewState.getParcelable(Constants.KEY_RECYCLER_STATE);
                recycler.getLayoutManager().onRestoreInstanceState(listState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the layout manager's state stored under Constants.KEY_RECYCLER_STATE, or null if
     * reading it threw. A null result can be passed straight to restoreState, which ignores it.
     */
    public Bundle saveState() {
        // Save list state
        Bundle mBundleRecyclerViewState = null;
        try {
            Log.d(TAG, "saveState");
            mBundleRecyclerViewState = new Bundle();
            Parcelable listState = recycler.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(Constants.KEY_RECYCLER_STATE, listState);
        } catch (Exception e) {
            e.printStackTrace();
            mBundleRecyclerViewState = null;
        }

        return mBundleRecyclerViewState;
    }


    /**
     * Only stores the adapter; the list itself does not change until showRecycler is called.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setBottomScrollableView(View bottomScrollableView) {
        this.bottomScrollableView = bottomScrollableView;
    }

    /**
     * Fills the header from kind and adapter, gives it the extra container, and makes it visible.
     * If any step throws, the exception is printed and the remaining steps are skipped, so the
     * header can keep its previous visibility.
     */
    public void setListHeaderView(final int kind, final OnAdapterItemClickListener onItemClickListener, final AdvancedArrayAdapter adapter, ExtraViewContainer extraViewContainer) {
        Log.d(TAG, "setListHeaderView");

        try {
            listHeaderView.initViewData(kind, adapter);
            listHeaderView.setExtraViewContainer(extraViewContainer);
            listHeaderView.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPanelLayout(final SlidingUpPanelLayout slidingUpPanelLayout) {
        this.slidingUpPanelLayout = slidingUpPanelLayout;
    }

    /**
     * Does the same work as setListHeaderView, step for step.
     */
    public void setPlayListHeaderView(final int kind, final OnAdapterItemClickListener onItemClickListener, final AdvancedArrayAdapter adapter, ExtraViewContainer extraViewContainer) {
        Log.d(TAG, "setListHeaderView");

        try {
            listHeaderView.initViewData(kind, adapter);
            listHeaderView.setExtraViewContainer(extraViewContainer);
            listHeaderView.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the strip when the orientation reported for the Main context is anything but 1, when
     * "recent_songs_ids" is null or empty, or when "hide_recent" is true. It shows the strip only
     * when there is more than one id, so with exactly one id and orientation 1 neither branch runs
     * and visibility stays as it was. For example, three ids, orientation 1 and hide_recent false
     * set the grid adapter with the force flag and show the strip. If anything throws, including
     * the cast when the context is not Main, the strip is hidden.
     */
    public void setRecentView(boolean force) {
        Log.d(TAG, "setRecentView");
        try {
            if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) != 1
                    || MusicService.localDataBase.getList("recent_songs_ids") == null
                    || MusicService.localDataBase.getList("recent_songs_ids").size() == 0
                    || MusicService.localDataBase.getBoolean("hide_recent")) {
                recentView.setVisibility(GONE);
                invalidate();
                Log.d(TAG, "setRecentView - hide");
            } else if (MusicService.localDataBase.getList("recent_songs_ids").size() > 1 &&
                    MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == 1) {
                recentView.setRecentGridAdapter(force);
                recentView.setVisibility(VISIBLE);
                Log.d(TAG, "setRecentView - show");
            }
        } catch (Exception e) {
            e.printStackTrace();
            recentView.setVisibility(GONE);
        }
    }

    public void setRecycler(ObservableFastScrollRecyclerView recycler) {
        this.recycler = recycler;
    }

    public void setTopScrollableView(ToolbarHeaderView topScrollableView) {
        this.topScrollableView = topScrollableView;
    }

    /**
     * Hides the list and the placeholder, then tints the button with Constants.primaryBottomColor.
     * A click asks the callback to continue loading with the UPDATE_ACTION value and null data;
     * with a null callback the click does nothing. Each call replaces the previous click listener.
     */
    public void showAddItems(final MusicCallback musicCallback, final String title) {
        recycler.setVisibility(GONE);
        placeHolder.setVisibility(GONE);
        addItems.setVisibility(VISIBLE);
        addItems.getBackground().setTint(Constants.primaryBottomColor);
        addItems.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicCallback != null)
                    musicCallback.continueLoad(Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(), null);
            }
        });
    }

    /**
     * Shows the given text and hides both the list and the add-items button.
     */
    public void showPlaceHolder(String holderText) {
        placeHolder.setText(holderText);
        recycler.setVisibility(GONE);
        placeHolder.setVisibility(VISIBLE);
        addItems.setVisibility(GONE);
    }

    /**
     * A fresh WrapContentLinearLayoutManager is set on every call, so earlier scroll state is
     * lost; call restoreState afterwards to bring it back. Item animations are switched off, and
     * the fast-scroll bubble and handle are colored with Constants.primaryColor. The list is
     * returned so the caller can set it up further.
     */
    public RecyclerView showRecycler(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        recycler.setVisibility(VISIBLE);
        recycler.setBubbleColor(Constants.primaryColor);
        recycler.setHandleColor(Constants.primaryColor);
        placeHolder.setVisibility(GONE);
        addItems.setVisibility(GONE);
        return recycler;
    }

    /**
     * Same as the one-argument form, but with the caller's layout manager, for example one of the
     * nested WrapContent managers for a grid.
     */
    public RecyclerView showRecycler(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
        this.adapter = adapter;
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        recycler.setVisibility(VISIBLE);
        recycler.setBubbleColor(Constants.primaryColor);
        recycler.setHandleColor(Constants.primaryColor);
        placeHolder.setVisibility(GONE);
        addItems.setVisibility(GONE);
        return recycler;
    }

    /**
     * Only switches visibility; the adapter and the layout manager stay as they were.
     */
    public void showRecycler() {
        recycler.setVisibility(VISIBLE);
        placeHolder.setVisibility(GONE);
        addItems.setVisibility(GONE);
    }

    /**
     * Wrap content LinearLayoutManager. If recycler has mismatch exception.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Catches any Exception from the normal layout pass, not only the mismatch case, and
         * prints it. The error therefore never reaches the RecyclerView or the app.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wrap content StaggeredGridLayoutManager. If recycler has mismatch exception.
     */
    public static class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

        /**
         * Constructor with span count.
         *
         * @param spanCount  span count.
         * @param orientation gird orientation see #{@link StaggeredGridLayoutManager#VERTICAL}.
         */
        public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
            super(spanCount, orientation);
        }

        public WrapContentStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Same catch-and-print wrapper as the linear manager, applied to the staggered grid's
         * layout pass.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wrap content GridLayoutManager. If recycler has mismatch exception.
     */
    public static class WrapContentGridLayoutManager extends GridLayoutManager {

        /**
         * Uses spanCount columns in GridLayoutManager's default vertical orientation.
         */
        public WrapContentGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Same catch-and-print wrapper as the other two managers, applied to the grid's layout
         * pass.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
