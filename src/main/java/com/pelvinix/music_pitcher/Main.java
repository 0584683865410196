/*
 * Runs the app's main screen. onCreate reads the settings store for theme, colours and
 * orientation, inflates the layout, and links the toolbar, both players and the menu to one shared
 * extra view container. It then registers a local music receiver and a network receiver, starts
 * the music service, and either asks for media permissions or starts the song scan. The pager and
 * its pages are built later in initFragmentPager, so pages stays null until then and every
 * lifecycle method that touches it checks for that. Most shared state sits in static Constants
 * fields and in MusicService.localDataBase, and onDestroy undoes the registrations made in
 * onCreate.
 */
package com.pelvinix.music_pitcher;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.ImagesHelper;
import managers.UI.PlayerUiHelper;
import managers.background.ArtistArtFetcher;
import managers.background.NetworkChangeReceiver;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAmbientColorChange;
import managers.callbacks.OnExtraViewShowListener;
import managers.callbacks.OnPlayerUIChangedListener;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.TabsManager;
import managers.other.BillingHelper;
import managers.other.IntentManager;
import managers.receivers.LocalMusicBroadcastReceiver;

import objects.Constants;
import objects.Song;

import view.containers.ExtraViewContainer;
import view.containers.InnerContainerView;
import view.containers.SlidingUpPanelLayout;
import view.custom.BigPlayerView;
import view.custom.CustomCountDownView;
import view.custom.PlayerView;
import view.custom.ToolbarHeaderView;
import view.custom.menu.MenuView;
import view.pages.AlbumsPage;
import view.pages.ArtistsPage;
import view.pages.BasePage;
import view.pages.FoldersPage;
import view.pages.GenrePage;
import view.pages.MainPage;
import view.pages.PlayListPage;
import view.pages.RadioPage;

/**
 * The main screen. The pager holds one page per Constants.TYPE_FRAGMENT value from ALL_SONGS (0)
 * to RADIO (6), in that order, so a page's type is its pager position. The mini and big players
 * sit in the sliding panel, the side menu in the sliding layer, and panels such as the tag editor
 * open in the extra view container on top of everything.
 */
public class Main extends AppCompatActivity implements MusicCallback, OnPlayerUIChangedListener,
        OnAmbientColorChange, OnExtraViewShowListener, CustomCountDownView.OnCountDownListener {

    /**
     * Used for logging and passed as the caller name to helpers that take one, such as
     * startMusicService and isRadioActive.
     */
    private static final String TAG = Main.class.getName();

    public ViewPager viewPager;
    public SlidingUpPanelLayout slidingLayout;
    public InnerContainerView innerContainerView;
    public ExtraViewContainer extraViewContainer;
    public ToolbarHeaderView toolbarHeaderView;
    public PlayerView playerView;
    public BigPlayerView bigPlayerView;
    public MenuView menuView;
    public SlidingLayer slidingMenuLayer;
    public ImageView backgroundImage;
    public BillingHelper billingManager;
    public ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    public MainPage mainPage;
    public AlbumsPage albumsPage;
    public ArtistsPage artistsPage;
    public GenrePage genrePage;
    public PlayListPage playListPage;
    public FoldersPage foldersPage;
    public RadioPage radioPage;
    /**
     * Indexed by pager position. It is null until initFragmentPager runs, which is why onResume,
     * onPause and onNewIntent test it first.
     */
    private BasePage[] pages;

    /**
     * Both receivers are kept in fields so onDestroy can unregister the same instances it
     * registered.
     */
    private LocalMusicBroadcastReceiver localMusicBroadcastReceiver;
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the settings store, the app folders and the stored sort, shuffle, repeat and
        // keep-screen values; the theme below reads the store.
        MusicPlayingHelper.initBasicConfigurations(getApplicationContext());
        // A stored theme value of 0 picks night mode and any other value day mode. It is set
        // before super.onCreate and setContentView, so the layout inflates in that mode.
        getDelegate().setLocalNightMode(MusicService.localDataBase.getInt("main_theme_color") == 0
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Registering here, during creation, meets the AndroidX rule that result launchers are
        // registered before the activity starts. Every picked image arrives in onImagePicked.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onImagePicked);

        // The colours are loaded before applyDefaultGradientBackground below, which reads
        // Constants.primaryColor.
        Constants.primaryColor = MusicService.localDataBase.getInt(this, "primary_color");
        Constants.primaryBottomColor = MusicService.localDataBase.getInt("bottom_primary_color");
        Constants.primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
        initConfig();

        setContentView(R.layout.activity_main);
        backgroundImage = findViewById(R.id.main_background_image);
        slidingLayout = findViewById(R.id.main_sliding_layout);
        toolbarHeaderView = findViewById(R.id.main_toolbar_header);
        viewPager = findViewById(R.id.main_view_pager);
        innerContainerView = findViewById(R.id.main_inner_container);
        playerView = findViewById(R.id.main_player_view);
        bigPlayerView = findViewById(R.id.main_big_player_view);
        slidingMenuLayer = findViewById(R.id.main_sliding_menu_layer);
        menuView = findViewById(R.id.main_menu_view);
        extraViewContainer = findViewById(R.id.main_extra_view_container);

        // A non-empty stored path loads that image as the background; an empty string falls back
        // to the theme gradient.
        String background = MusicService.localDataBase.getString("background_image");
        if (background.length() > 0) {
            showBackgroundImage(background);
        } else {
            applyDefaultGradientBackground();
        }

        // The toolbar, mini player and menu all open panels through the same extraViewContainer,
        // and this activity, as its listener, tracks whether one is showing.
        toolbarHeaderView.setExtraViewContainer(extraViewContainer);
        toolbarHeaderView.setSlidingMenuLayer(slidingMenuLayer);
        toolbarHeaderView.decideMoreButton();
        toolbarHeaderView.decideFoldersIndicator();
        playerView.setExtraViewContainer(extraViewContainer);
        // The big player gets the mini player so it can update the mini player's text and play
        // button, as playToggle and pauseToggle rely on.
        bigPlayerView.setSmallPlayerView(playerView);
        bigPlayerView.initDetails();
        extraViewContainer.setOnExtraViewShowListener(this);
        menuView.setExtraViewContainer(extraViewContainer);
        AudioPlayer432.setOnPlayerUIChangedListener(this);

        // The receiver holds the activity only through a weak reference, so it does not keep a
        // destroyed activity reachable.
        localMusicBroadcastReceiver = new LocalMusicBroadcastReceiver(new WeakReference<>(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(localMusicBroadcastReceiver, new IntentFilter(Constants.BROADCAST_INTENT_ACTION));
        networkChangeReceiver = new NetworkChangeReceiver();
        // The activity is the receiver's MusicCallback; continueLoad's NETWORK_CHANGED branch
        // refreshes the toolbar's network indicator.
        networkChangeReceiver.setEventCallback(this);
        // ContextCompat requires an exported flag for receivers registered at run time; the
        // connectivity broadcast comes from the system and still arrives.
        ContextCompat.registerReceiver(this, networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        StorageHelper.saveOrUpdateLastProCheckDate();
        billingManager = new BillingHelper(new WeakReference<>(this));
        IntentManager.startMusicService(this, TAG);

        // API 33 and later ask only for READ_MEDIA_AUDIO; older versions ask for external storage
        // read and write. While the request is open the scan waits, and onRequestPermissionsResult
        // starts it.
        if (StorageHelper.permissionsNeeded(this)) {
            String[] permissions = Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.READ_MEDIA_AUDIO}
                    : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, Constants.APP_RUNTIME_PERMISSION_REQUEST);
        } else {
            startSongScan();
        }
    }

    /**
     * The scan runs in AsyncManager; its SONG_SCAN broadcast reaches finishScanningMedia, which
     * builds the pages. With songs already loaded the pages are built at once.
     */
    private void startSongScan() {
        Constants.now = System.currentTimeMillis();
        toolbarHeaderView.showLoadingIndicatorContainer();
        IntentManager.startUISongsScan(new WeakReference<>(this));
    }

    public void reloadSongs() {
        // A fresh empty list means the scan rebuilds the songs from nothing rather than adding to
        // the old list.
        MusicService.songsList = new LinkedList<>();
        toolbarHeaderView.decideFoldersIndicator();
        startSongScan();
    }

    /**
     * Lets the panel that asked for it close, and file changes settle, before the rescan.
     */
    public void reloadSongsDelay() {
        // Posting on the pager's handler runs the rescan on the main thread one second (1000 ms)
        // later.
        viewPager.postDelayed(this::reloadSongs, 1000);
    }

    /**
     * Each call creates all seven pages and a new adapter; rebuildPagerForTabChange simply runs it
     * again. The array order must match the TYPE_FRAGMENT values, because isInFoldersPage and page
     * selection use the pager position as the type.
     */
    public void initFragmentPager() {
        Log.d(TAG, "initFragmentPager");
        mainPage = new MainPage(this);
        albumsPage = new AlbumsPage(this);
        artistsPage = new ArtistsPage(this);
        genrePage = new GenrePage(this);
        playListPage = new PlayListPage(this);
        foldersPage = new FoldersPage(this);
        radioPage = new RadioPage(this);
        pages = new BasePage[]{mainPage, albumsPage, artistsPage, genrePage, playListPage, foldersPage, radioPage};

        // A limit equal to the page count keeps every page attached, so switching tabs does not
        // rebuild a page's views.
        viewPager.setOffscreenPageLimit(pages.length);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a view matches only
                // when it is that same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TabsManager.getTabTitle(Main.this, position);
            }
        });
        toolbarHeaderView.setViewPager(viewPager, new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The inner list belongs to the page that opened it; a page that had one open
                // opens it again in onResume.
                innerContainerView.hide();
                // Only the newly selected page refreshes on a swipe; onPause pauses every page.
                pages[position].onResume();
            }
        });
        toolbarHeaderView.decideLoadingIndicatorContainer();
        mainPage.restartViews();
        // Reads back what onPause stored through saveLastUIState.
        StorageHelper.loadLastUIState(new WeakReference<>(this));

        // A file handed to the app at launch is opened once the pages exist. Clearing the data
        // stops a later initFragmentPager call, such as a tab change rebuild, from opening it
        // again.
        Uri data = getIntent().getData();
        if (data != null) {
            getIntent().setData(null);
            StorageHelper.initSpecificFileFromDevice(this, data);
        }
    }

    public void rebuildPagerForTabChange() {
        initFragmentPager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets getIntent see the new intent. If the pages are not built yet, the data
        // stays on it and initFragmentPager opens the file later.
        setIntent(intent);
        if (intent.getData() != null && pages != null) {
            StorageHelper.initSpecificFileFromDevice(this, intent.getData());
            intent.setData(null);
        }
    }

    @Override
    public void continueLoad(int what, Object object) {
        // Dispatches on the TYPE_CALLBACK value and ignores any other value. The SHOW_META and
        // ADD_REMOVE_QUEUE branches cast the data to Song.
        if (what == Constants.TYPE_CALLBACK.SHOW_META.getValue()) {
            extraViewContainer.initMetaDataView(null, (Song) object);
        } else if (what == Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue()) {
            // Adds or removes the song by its id, then the next-song view recomputes what plays
            // next, since the queue may have changed.
            ArrayHelper.addRemoveSongFromQueue(new WeakReference<>(this), ((Song) object).getId(), bigPlayerView.nextSongView);
            bigPlayerView.nextSongView.decideNextSong();
        } else if (what == Constants.TYPE_CALLBACK.CHANGE_VISUALISER.getValue()) {
            PlayerUiHelper.notifyAdaptersSpecific(new WeakReference<>(this));
            PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
        } else if (what == Constants.TYPE_CALLBACK.NETWORK_CHANGED.getValue()) {
            toolbarHeaderView.decideNetworkIndicator(NetworkHelper.isNetworkOffline(this));
        }
    }

    /**
     * A song started (or playback resumed): the players show it and the list shows it selected.
     */
    public void playToggle() {
        // The players are updated first, then the extra media info and the colours taken from the
        // song, and last the list selection.
        bigPlayerView.handleSmallPlayerTextUI();
        bigPlayerView.initDetails();
        MusicPlayingHelper.getExtraMediaInfo(new WeakReference<>(this));
        decideLayoutColorsAccordingToSong();
        selectCurrentSongInRelevantList(TAG);
    }

    public void pauseToggle() {
        bigPlayerView.handleSmallPlayerPlayButtonUi(true);
    }

    public void selectCurrentSongInRelevantList(String tag) {
        Log.d(TAG, "selectCurrentSongInRelevantList from " + tag);
        PlayerUiHelper.handleSongSelected(new WeakReference<>(this));
    }

    public boolean isInFoldersPage() {
        // This holds only while the folders page sits at the pager position equal to
        // TYPE_FRAGMENT.FOLDERS, which the pages array order ensures.
        return viewPager.getCurrentItem() == Constants.TYPE_FRAGMENT.FOLDERS.getValue();
    }

    public InnerContainerView getInnerContainerView() {
        return innerContainerView;
    }

    /**
     * The collapsed panel shows exactly the mini player.
     */
    public void setFullPlayer() {
        slidingLayout.setPanelHeight(playerView.height);
    }

    /**
     * Orientation follows the landscape setting; the screen stays on when asked to.
     */
    public void initConfig() {
        // When landscape_off is true the screen is locked to portrait; otherwise the user's
        // rotation setting applies.
        setRequestedOrientation(MusicService.localDataBase.getBoolean("landscape_off")
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_USER);
        if (Constants.isKeepScreen) {
            // The flag is only ever added here; nothing in this class clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // This build carries no ad view (BuildConfig.ADS is false), so there is nothing to show or hide.
    public void hideAdIfNeeded() {
    }

    public void initAdIfNeeded() {
    }

    /**
     * Re-applies the Constants colours to the players, the menu and the list on show.
     */
    public void setColors() {
        playerView.initPlayerColor();
        bigPlayerView.initFooterDesign(Constants.primaryColor);
        menuView.initColors();
        PlayerUiHelper.notifyAdaptersSpecific(new WeakReference<>(this));
    }

    /**
     * Without a background image the screen shows the theme colour fading into the dark or light
     * base.
     */
    public void applyDefaultGradientBackground() {
        // The top of the gradient is the primary colour blended halfway into the base colour. For
        // example, red 0xFFFF0000 on the dark base black gives 255×0.5 = 127.5, truncated to
        // 0xFF7F0000, fading to pure black at the bottom.
        int base = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.BLACK : Color.WHITE;
        backgroundImage.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ColorUtils.blendARGB(Constants.primaryColor, base, 0.5f), base}));
    }

    private void showBackgroundImage(String path) {
        // The time-based signature gives each load a new cache key, so a file overwritten at the
        // same path, as background_image.jpg is, shows its new content.
        Glide.with(this).load(path).centerCrop().signature(new ObjectKey(System.currentTimeMillis())).into(backgroundImage);
    }

    public void decideLayoutColorsAccordingToSong() {
        // The activity is passed twice: weakly as the screen, and as the OnAmbientColorChange
        // listener that receives the colour callbacks below.
        ImagesHelper.decideLayoutColorsAccordingToSong(new WeakReference<>(this), this);
    }

    @Override
    public void onBackColorChange(int color) {
        // With adaptive colours on, the song's colours are now in Constants.
        if (MusicService.localDataBase.getBoolean("adaptive_colors")) setColors();
    }

    @Override
    public void onPrimaryColorChange(int color) {
        bigPlayerView.decidePrimaryColorsAccordingToSong(color);
    }

    @Override
    public void onSecondaryColorChange(int color) {
        bigPlayerView.decideSecondaryColorsAccordingToSong(color);
    }

    @Override
    public void onTrackProgressChanged(long duration, long position, double fraction) {
        // Both players get the same tick; the fraction is not used here.
        playerView.initDurations(duration, position);
        bigPlayerView.initDurations(duration, position);
    }

    /**
     * The sleep timer ran out.
     */
    @Override
    public void onCountDownFinished() {
        // Selecting radio stops the station through pauseRadioEvent; any other song goes through
        // the normal pause event.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            MusicEventsManager.pauseRadioEvent(this);
        } else {
            MusicEventsManager.pauseEvent(this, true, false);
        }
    }

    /**
     * Panels are added invisible; they show here, and back closes them first.
     */
    @Override
    public void showExtraView(View from, View v) {
        Constants.extraViewShown = true;
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideExtraView(View from, View v) {
        // Only the flag is cleared; hiding the view is left to the container.
        Constants.extraViewShown = false;
    }

    /**
     * Picked images: a song cover for the tag editor (7331), the selected artist's image (6789),
     * the screen background (27786) or the thumbnail of songs without art (68772).
     */
    private void onImagePicked(Uri uri) {
        // PickVisualMedia returns null when the user backs out without picking, so nothing is
        // saved.
        if (uri == null) return;
        try {
            // The launcher carries no request code, so the target is read from the static
            // Constants field, set before pickMedia is launched.
            switch (Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE) {
                case Constants.IMAGE_PICK_REQUEST_CODE:
                    extraViewContainer.getMetaDataView().newArtworkFromLocalOrNetwork(
                            StorageHelper.saveLocalImageToStorage(this, uri, "picked_album_art.jpg"));
                    break;
                case Constants.ARTIST_IMAGE_REQUEST_CODE:
                    // The lower-cased name is used for both the saved file name and the fetcher
                    // task, so both refer to the same artist key.
                    String artist = Constants.currentlySelectedArtist.toLowerCase();
                    ArtistArtFetcher.saveArtistAlbumArtTask(this, artist, StorageHelper.saveLocalImageToStorage(this, uri,
                            SongsMetaDataHelper.generateArtistArtFileName(artist, false)));
                    break;
                case Constants.BACK_IMAGE_REQUEST_CODE:
                    // The background is always saved to the same file name, which is why
                    // showBackgroundImage adds a changing signature.
                    String background = StorageHelper.saveLocalImageToStorage(this, uri, "background_image.jpg");
                    MusicService.localDataBase.putString(Constants.CUSTOM_BACKGROUND_URI, background);
                    showBackgroundImage(background);
                    break;
                case Constants.THUMB_IMAGE_REQUEST_CODE:
                    MusicService.localDataBase.putString(Constants.CUSTOM_ICON_URI,
                            StorageHelper.saveLocalImageToStorage(this, uri, "432_default_image.jpg"));
                    // Every adapter is redrawn, so rows that show the default thumbnail pick up
                    // the new image.
                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.APP_RESTORE_PERMISSION_REQUEST) {
            // A cancelled restore clears the loading indicator and stops there.
            if (resultCode != RESULT_OK) {
                toolbarHeaderView.hideLoadingIndicatorContainer();
                return;
            }
            // The folder the user picked grants access; the restore itself reads the backup
            // folder, as on older versions.
            ThreadPoolManager.getThreadPoolManager().runTask(() -> {
                StorageHelper.restoreFolders(this);
                StorageHelper.loadSharedPreferencesFromFile(this);
                StorageHelper.loadPlaylistsFromFile(this);
                runOnUiThread(() -> {
                    toolbarHeaderView.hideLoadingIndicatorContainer();
                    AlertHelper.showRestoreSuccess(this);
                });
            });
        } else if ((requestCode == Constants.APP_PERMISSION_REQUEST && Settings.System.canWrite(this))
                || (requestCode == Constants.APP_METADATA_PERMISSION_REQUEST && resultCode == RESULT_OK)) {
            // The ringtone or tag change that asked for the grant is repeated by the user.
            Toast.makeText(this, R.string.main_permission_granted_retry, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array, as from an interrupted request, counts
        // as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            StorageHelper.createFoldersIfNeeded(this);
        } else {
            Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
        }
        // The scan starts whether or not access was granted, so the screen still reaches its
        // loaded state.
        if (requestCode == Constants.APP_RUNTIME_PERMISSION_REQUEST) {
            startSongScan();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: a panel, then the menu, the lyrics, the expanded
        // player, the inner list, and the folders page's own back navigation. Only when none of
        // these applies does the exit question appear.
        if (Constants.extraViewShown) {
            extraViewContainer.hideCurrentView();
        } else if (slidingMenuLayer.isOpened()) {
            slidingMenuLayer.closeLayer(true);
        } else if (bigPlayerView.songLyricsView.getVisibility() == View.VISIBLE) {
            bigPlayerView.songLyricsView.hideLyrics();
        } else if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (innerContainerView.getVisibility() == View.VISIBLE) {
            // tempWhichFragment records which list opened the inner view. Albums, artists and
            // genres return to their full lists; any other value is treated as a playlist, so the
            // selected playlist is cleared and the playlists page restarts.
            int inner = innerContainerView.tempWhichFragment;
            if (inner == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                PlayerUiHelper.setAlbums(this, true);
            } else if (inner == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                PlayerUiHelper.setArtists(this, Constants.TYPE_FRAGMENT.ARTISTS.getValue());
            } else if (inner == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                PlayerUiHelper.setGenres(this, true);
            } else {
                Constants.currentlySelectedPlayList = null;
                innerContainerView.hide();
                playListPage.restartViews();
            }
        } else if (!(isInFoldersPage() && foldersPage.onBackPressed())) {
            AlertHelper.exitQuestion(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.isActivityRunning = true;
        AudioPlayer432.setOnPlayerUIChangedListener(this);
        if (pages != null) {
            // Only the visible page resumes, the same way the page-change listener resumes only
            // the selected page.
            pages[viewPager.getCurrentItem()].onResume();
        }
        // On return, the players and list selection are brought back in line with the song that is
        // still selected.
        if (Constants.selectedSongToPlay != null) {
            playToggle();
        }
    }

    @Override
    protected void onPause() {
        Constants.isActivityRunning = false;
        // The state saved here is read back by loadLastUIState when the pager is next built.
        StorageHelper.saveLastUIState();
        if (pages != null) {
            for (BasePage page : pages) page.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate and releases the billing helper before
        // the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localMusicBroadcastReceiver);
        unregisterReceiver(networkChangeReceiver);
        billingManager.onDestroy();
        super.onDestroy();
    }
}
