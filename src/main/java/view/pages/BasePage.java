/*
 * Base view for the app's pages. Each constructor inflates a shared layout and binds its header,
 * recycler container and playlist areas. The header back arrow walks the context wrappers up to
 * the Activity and presses back. Accessors cast the context to Main to reach views shared across
 * the screen. onPause saves the recycler scroll state into bundleRecyclerViewState, and onResume
 * calls restartViews, which subclasses override to rebuild their lists and restore that state. The
 * default click, long-click, load and autoPlay hooks do nothing or return false.
 */
package view.pages;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.material.appbar.AppBarLayout;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

import view.containers.CustomCardView;
import view.containers.ExtraViewContainer;
import view.containers.InnerContainerView;
import view.containers.RecyclerContainer;
import view.containers.SlidingUpPanelLayout;
import view.custom.FoldersSelectionScanView;
import view.custom.PlaylistCreationView;
import view.custom.ToolbarHeaderView;

public class BasePage extends RelativeLayout implements OnAdapterItemClickListener, MusicCallback {
    private String TAG = BasePage.class.getName();

    //Views
    public CustomCardView baseFragmentCard;
    public LinearLayout fragmentHeader;
    public ImageView fragmentHeaderBack;
    public TextView fragmentHeaderTitle;
    public RecyclerContainer recyclerContainer;
    public AppBarLayout playlistContainer;
    public FrameLayout playlistRearrangeContainer;
    public LovelyCustomDialog lovelyCustomDialog;

    public ExtraViewContainer extraViewContainer;

    //Objects
    public Bundle bundleRecyclerViewState;

    public BasePage(Context context) {
        super(context);
        init();

    }

    public BasePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, before a subclass's own field initializers have run, so an
     * override must not rely on subclass fields.
     */
    protected void init() {
        try {
            // Attaches the shared layout to this view. Every findViewById below depends on it
            // running first.
            inflate(getContext(), R.layout.fragment_base_container, this);
            baseFragmentCard = findViewById(R.id.base_fragment_card);
            fragmentHeader = findViewById(R.id.fragment_base_header);
            fragmentHeaderBack = findViewById(R.id.fragment_base_back);
            fragmentHeaderTitle = findViewById(R.id.fragment_base_title);
            recyclerContainer = findViewById(R.id.recycler_container);
            playlistContainer = findViewById(R.id.playlist_header_container);
            playlistRearrangeContainer = findViewById(R.id.playlist_rearrange_container);

            fragmentHeaderBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // scanForActivity can return null. The resulting exception is caught and
                        // printed, and no back action happens.
                        scanForActivity(getContext()).onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    public InnerContainerView getInnerContainerView() {
        // Returns null when the context is not a Main. Callers such as setAlbumListAdapter then
        // fail and fall back.
        try {
            return ((Main) getContext()).innerContainerView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the accessors wrapped in try/catch, this one and the two below throw
     * ClassCastException to the caller when the context is not a Main.
     */
    public ViewPager getFragmentViewPager() {
        return ((Main) getContext()).viewPager;
    }

    public SlidingUpPanelLayout getSlidingUpPanel() {
        return ((Main) getContext()).slidingLayout;
    }

    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ToolbarHeaderView getToolbarHeaderView() {
        return ((Main) getContext()).toolbarHeaderView;
    }

    public FoldersSelectionScanView getFoldersSelectionScanView() {
        // Throws a NullPointerException to the caller when getExtraViewContainer returns null.
        return getExtraViewContainer().getFoldersSelectionScanView();
    }

    public PlaylistCreationView getPlaylistCreationView() {
        return getExtraViewContainer().getPlaylistCreationView();
    }

    public Activity scanForActivity(Context cont) {
        //Scan for nearest containing Activity
        Context context = cont;
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * Hook that onResume calls. Subclasses override it to rebuild their content and restore scroll
     * state.
     */
    public void restartViews() {

    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {

    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        //DO NOTHING BY DEFAULT!
        return false;
    }

    public void selectSong() {
        // Both a selected song and a current song list must exist, or nothing is selected. TAG is
        // passed to identify the caller.
        if (Constants.selectedSongToPlay != null && MusicService.currentSongsList != null) {
            Log.d(TAG, "selectSong");
            ((Main) getContext()).selectCurrentSongInRelevantList(TAG);
        }
    }

    public void onPause(){
        try {//<-- Save scroll state onPause
            // Stored for subclasses to pass to recyclerContainer.restoreState after rebuilding.
            if (recyclerContainer != null) bundleRecyclerViewState = recyclerContainer.saveState();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void onResume(){
        restartViews();
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Swipe distance in pixels that a horizontal fling must exceed.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        /**
         * Swipe velocity in pixels per second that a horizontal fling must exceed.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // The swipe must be more horizontal than vertical and pass both thresholds. For
                // example, dx 150, dy 40 and velocityX 300 logs a right swipe and returns true,
                // while dx 80 returns false.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0)
                        Log.d(TAG, "Swipe Right");
                    else
                        Log.d(TAG, "Swipe Left");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void continueLoad(int howMuch, Object object) {

    }

    public boolean autoPlay() {
        return false;
    }

    public String getStringByVersion(@StringRes int id) {
        // replaceAll treats the player name string as a regular expression and replaces every
        // match with the radio header string.
        String result = getContext().getString(id).replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));
        // Replaces every "432" with "528" only when whichPitch equals the LOVE value and not the
        // NONE value.
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()
                && Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            result = result.replaceAll("432", "528");
        }
        return result;
    }

}
