/*
 * A toolbar header for the music app's main screen, inflated from a layout whose child views are
 * looked up once in init and kept in fields. The host then wires behaviour through setters and
 * decide methods: setExtraViewContainer attaches the search, equalizer, cast and folder-filter
 * click handlers, while setSlidingMenuLayer followed by decideMoreButton lets the more button
 * toggle a sliding menu. The decide and show/hide methods read global flags in Constants and
 * stored settings in MusicService.localDataBase to switch indicators on or off. Several handlers
 * cast getContext() to Main, so the view expects to sit directly in that activity's context.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.wunderlist.slidinglayer.SlidingLayer;

import managers.background.NetworkHelper;
import managers.cast.engine.CastEngine;

import objects.Constants;

import org.adw.samples.discreteseekbar.DiscreteSeekBar;

import view.containers.ExtraViewContainer;
import view.containers.MaterialRippleRelativeLayout;
import view.containers.SlidingTabLayout;

public class ToolbarHeaderView extends RelativeLayout {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static String TAG = ToolbarHeaderView.class.getName();

    public LinearLayout headerContainer;
    public TextView mainTitle;

    public String title = "";
    private ImageView equalizerButton;
    public ProLabelView equalizerPro;
    public ProLabelView castPro;
    private ImageView castButton;

    private MaterialRippleRelativeLayout castButtonContainer;
    public MaterialRippleRelativeLayout batteryContainer;

    private LinearLayout loadingIndicatorContainer;
    private LinearLayout castIndicatorContainer;
    private TextView loadingIndicator;
    private TextView castingIndicator;


    public ImageView moreButton;
    private ImageView searchButton;


    /*
    Drawable and text left , right container indicator
     */
    private DrawableTextView networkIndicator;
    private DrawableTextView foldersFilterIndicator;
    private boolean castOn;

    /*
    Tabs
     */
    public SlidingTabLayout mSlidingTabLayout;

    private SlidingLayer slidingMenuLayer;
    private DiscreteSeekBar castVolume;


    public ToolbarHeaderView(Context context) {
        super(context);
        init();
    }

    public ToolbarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * All three constructors run this, so every instance inflates the same layout and fills the
     * same fields. Because one outer try wraps the whole body, an exception at any lookup skips
     * every later step and leaves those fields null; the public methods below then hit that null
     * inside their own try blocks, except setExtraViewContainer, which has none around its setup.
     */
    private void init() {

        try {

            // Inflating with this as the root attaches the layout's children to this view, which
            // is what lets the findViewById calls below find them.
            inflate(getContext(), R.layout.view_toolbar_header, this);

            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tab_header_view);

            // custom tab views layout
            mSlidingTabLayout.setCustomTabView(R.layout.item_header_tab, R.id.tab_title);

            try {
                // Only in the LOVE pitch mode, the substring "432" in the header_radio string is
                // replaced by "528" before it is shown. The local mainTitle hides the public field
                // of the same name, so the field stays unset.
                if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                    TextView mainTitle = (TextView) findViewById(R.id.main_title);
                    mainTitle.setText(getContext().getString(R.string.header_radio).replace("432", "528"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            moreButton = (ImageView) findViewById(R.id.more_button);

            castButtonContainer = (MaterialRippleRelativeLayout) findViewById(R.id.cast_button_container);
            batteryContainer = (MaterialRippleRelativeLayout) findViewById(R.id.battery_container);
            castButton = (ImageView) findViewById(R.id.casting_button);
            castPro = (ProLabelView) findViewById(R.id.casting_pro);

            searchButton = (ImageView) findViewById(R.id.search_button);
            equalizerButton = (ImageView) findViewById(R.id.equalizer_button);
            equalizerPro = (ProLabelView) findViewById(R.id.equalizer_pro);

            foldersFilterIndicator = (DrawableTextView) findViewById(R.id.folders_indicator);
            networkIndicator = (DrawableTextView) findViewById(R.id.network_indicator);


            loadingIndicatorContainer = (LinearLayout) findViewById(R.id.loading_indicator);
            loadingIndicator = (TextView) findViewById(R.id.loading_indicator_title);

            castIndicatorContainer = (LinearLayout) findViewById(R.id.casting_container);
            castingIndicator = (TextView) findViewById(R.id.casting_indicator);
            castVolume = (DiscreteSeekBar) findViewById(R.id.volume);


            // With this condition as written, the else branch runs and both pro labels are hidden.
            if (1 == 0 && 1 == 0) {
                castPro.setVisibility(VISIBLE);
            } else {
                castPro.setVisibility(GONE);
                equalizerPro.setVisibility(GONE);
            }


            /*
            Extras assigning
             */
            if (headerContainer == null) {
                headerContainer = (LinearLayout) findViewById(R.id.header_ll);
            }



            /*
             Running hidden
             */
            mSlidingTabLayout.setVisibility(GONE);
            ((ViewGroup) searchButton.getParent()).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Walks the ContextWrapper chain through getBaseContext recursively until it meets an
     * Activity, returning null for a null context or one that is neither an Activity nor a
     * wrapper.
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

    /**
     * The saved list of folders to scan decides the filter chip. With two folders and
     * hide_folder_filter false the chip is shown; with the flag true its visibility is left as it
     * already is; with a null or empty list it is hidden. The list is fetched again for each check
     * and for the log.
     */
    public void decideFoldersIndicator() {

        if (MusicService.localDataBase.getList("folders_to_scan") != null
                && MusicService.localDataBase.getList("folders_to_scan").size() > 0) {

            Log.d(TAG, "decideFoldersIndicator: " + MusicService.localDataBase.getList("folders_to_scan").size());
            if (!MusicService.localDataBase.getBoolean("hide_folder_filter")) {
                getFoldersFilterIndicator().setVisibility(VISIBLE);
            }
        } else {
            getFoldersFilterIndicator().setVisibility(GONE);
        }
    }

    /**
     * Passing null as the title makes the overload pick its own default text, so album search wins
     * over scanning when both flags are set, and with neither set the bar is hidden.
     */
    public void decideLoadingIndicatorContainer() {

        try {

            if (Constants.searchingAlbums || Constants.isScanning) {
                showLoadingIndicatorContainer(null);
            } else {
                hideLoadingIndicatorContainer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public LinearLayout getLoadingIndicatorContainer() {
        return loadingIndicatorContainer;
    }

    public TextView getFoldersFilterIndicator() {
        return foldersFilterIndicator;
    }
    /*
    Decide the more button and the container to open and be functional
     */


    public void decideMoreButton() {

        try {

            if (slidingMenuLayer != null) {
                // Opening fades the layer background from transparent to darken_screen_light over
                // 500 ms.
                final ColorDrawable[] backgroundColor = {
                        new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent)),
                        new ColorDrawable(ContextCompat.getColor(getContext(), R.color.darken_screen_light))
                };

                final TransitionDrawable openTransition = new TransitionDrawable(backgroundColor);

                // Both layers of the close transition are transparent, so closing clears the dim;
                // the 200 ms fade is between two identical colours.
                final ColorDrawable[] closeBackgroundColor = {
                        new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent)),
                        new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent))
                };

                final TransitionDrawable closeTransition = new TransitionDrawable(closeBackgroundColor);

                // The two transitions are built once per call and reused on every open and close,
                // with each startTransition running again from the first layer.
                slidingMenuLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
                    @Override
                    public void onOpen() {
                        try {
                            slidingMenuLayer.setBackground(openTransition);
                            openTransition.startTransition(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onShowPreview() {

                    }

                    @Override
                    public void onClose() {

                        try {
                            slidingMenuLayer.setBackground(closeTransition);
                            closeTransition.startTransition(200);
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onOpened() {

                    }

                    @Override
                    public void onPreviewShowed() {

                    }

                    @Override
                    public void onClosed() {

                    }
                });

            }


            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    try {

                        // An open menu always closes, but it opens only while Main's
                        // innerContainerView is GONE, so the menu cannot open over that inner
                        // container.
                        if (slidingMenuLayer != null && slidingMenuLayer.isOpened()) {
                            slidingMenuLayer.closeLayer(true);
                        } else if (slidingMenuLayer != null && ((Main) getContext()).innerContainerView.getVisibility() == View.GONE) {
                            slidingMenuLayer.openLayer(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The radio page views restart only on a change from visible to hidden: with the indicator
     * showing and false passed in, isVisible becomes true and restartViews runs; passing true or
     * hiding an already hidden indicator skips it.
     */
    public void decideNetworkIndicator(boolean isSlowNetworkAvailable) {

        try {

            boolean isVisible = false;
            if (isSlowNetworkAvailable) {
                networkIndicator.setVisibility(VISIBLE);
            } else {
                if (networkIndicator.getVisibility() == VISIBLE) {
                    isVisible = true;
                }
                networkIndicator.setVisibility(View.GONE);
            }

            if (isVisible) {
                ((Main) getContext()).radioPage.restartViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoadingIndicatorContainer() {

        try {
            loadingIndicatorContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The no-argument form always shows the media loading text with the dsb_progress_color tint,
     * whatever the flags say. It logs the title field, not a parameter.
     */
    public void showLoadingIndicatorContainer() {


        try {
            loadingIndicator.setText("Loading all Media and Data..");
            loadingIndicatorContainer.setVisibility(VISIBLE);
            Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getContext(), R.color.dsb_progress_color));

            loadingIndicatorContainer.setBackground(mDrawable);
            Log.d(TAG, "showLoadingIndicatorContainer: " + title);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * The text and tint follow the flags in order: album search first (att_color tint,
     * albums_art_automatically text), then scanning (dsb_progress_color tint), otherwise the
     * untinted gradient with the configurations text. A non-null title replaces the default text
     * in every branch.
     */
    public void showLoadingIndicatorContainer(String title) {


        try {


            if (Constants.searchingAlbums) {
                Log.d(TAG, "showLoadingIndicatorContainer");

                loadingIndicator.setText
                        (title != null ? title : getContext().getString(R.string.albums_art_automatically));
                loadingIndicatorContainer.setVisibility(VISIBLE);
                // The drawable is wrapped before tinting so setTint applies through DrawableCompat
                // on all API levels.
                Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
                DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getContext(), R.color.att_color));

                loadingIndicatorContainer.setBackground(mDrawable);

            } else if (Constants.isScanning) {

                loadingIndicator.setText
                        (title != null ? title : "Loading all Media and Data..");
                loadingIndicatorContainer.setVisibility(VISIBLE);

                Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
                DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getContext(), R.color.dsb_progress_color));
                loadingIndicatorContainer.setBackground(mDrawable);

            } else {
                loadingIndicator.setText
                        (title != null ? title : "Loading Configurations..");
                loadingIndicatorContainer.setVisibility(VISIBLE);
                Drawable mDrawable = ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient);
                loadingIndicatorContainer.setBackground(mDrawable);
            }

            Log.d(TAG, "showLoadingIndicatorContainer: " + title);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Call after construction: it dereferences the buttons found in init without a guard, and each
     * call replaces the previous listeners with ones bound to the given container.
     */
    public void setExtraViewContainer(final ExtraViewContainer extraViewContainer) {


        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    extraViewContainer.initSongSearchView(searchButton);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        equalizerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // As in init, this condition sends every tap to the else branch and the equalizer
                // controls.
                if (1 == 0 && 1 == 0) {
                    extraViewContainer.initSubscriptionView();
                } else {
                    try {
                        extraViewContainer.initEqualizerControlsView(equalizerButton);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        castButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CastSheetView.show(getContext());
                // The sheet made the engine; the player's play icon follows its device from now on.
                CastEngine.getInstance(getContext()).addListener(((Main) getContext()).playerView.castListener);
            }
        });
        // A tap on the chip body opens folder selection, anchored to the chip.
        foldersFilterIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    extraViewContainer.initFolderSelectionView(foldersFilterIndicator);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Tapping either drawable stores hide_folder_filter, which decideFoldersIndicator then
        // honours by no longer showing the chip, and hides the chip at once.
        foldersFilterIndicator.setDrawableRightClickListener(new DrawableTextView.DrawableRightClickListener() {
            @Override
            public void onDrawableRightClickListener(View view) {


                try {
                    MusicService.localDataBase.putBoolean("hide_folder_filter", true);
                    foldersFilterIndicator.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        foldersFilterIndicator.setDrawableLeftClickListener(new DrawableTextView.DrawableLeftClickListener() {
            @Override
            public void onDrawableLeftClickListener(View view) {


                try {
                    MusicService.localDataBase.putBoolean("hide_folder_filter", true);
                    foldersFilterIndicator.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


    }

    public void setSlidingMenuLayer(SlidingLayer slidingMenuLayer) {
        this.slidingMenuLayer = slidingMenuLayer;
    }

    /**
     * A null pager is ignored and the listener is not registered either, so the tabs keep any
     * earlier binding.
     */
    public void setViewPager(ViewPager fragmentPager, ViewPager.OnPageChangeListener onPageChangeListener) {
        if (fragmentPager != null) {
            mSlidingTabLayout.setViewPager(fragmentPager);
            mSlidingTabLayout.setOnPageChangeListener(onPageChangeListener);
        }
    }

    public void disablingWiFiDisplay() {

    }


    /**
     * Only writes a log line when NetworkHelper reports the device as offline; no view changes
     * here.
     */
    public void enablingWiFiDisplay() {

        if (NetworkHelper.isNetworkOffline(getContext())) {
            Log.i(TAG, "Network offline");
        }
    }


}
