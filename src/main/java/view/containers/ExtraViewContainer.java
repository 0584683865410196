/*
 * Hosts one temporary overlay panel at a time inside the inflated extra_layout: credits,
 * equalizer, folder selection, metadata editor, playlist creation, playlists, song search, cast
 * sheet or countdown. Each init method first calls removeAll, which drops the previous panel and
 * its reference. It then builds the new view with this container passed in, hands it to showView,
 * and for most panels then loads its data. showView records the opening view and the panel, so
 * hideCurrentView can later report that pair to the single OnExtraViewShowListener, which receives
 * both show and hide events.
 */
package view.containers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.countdownview.core.TimerConstants;

import java.util.List;

import managers.UI.AlertHelper;
import managers.callbacks.OnExtraViewShowListener;

import objects.PlayList;
import objects.Song;

import view.custom.CastSheetView;
import view.custom.CreditsView;
import view.custom.CustomCountDownView;
import view.custom.EqualizerControlsView;
import view.custom.FoldersSelectionScanView;
import view.custom.MetaDataView;
import view.custom.PlaylistCreationView;
import view.custom.SongSearchView;
import view.pages.PlayListPage;

public class ExtraViewContainer extends RelativeLayout {


    private static String TAG = ExtraViewContainer.class.getName();
    private FoldersSelectionScanView foldersSelectionScanView;
    private FoldersSelectionScanView foldersSelectionPlaylistView;
    private PlaylistCreationView playlistCreationView;
    private CreditsView creditsView;
    private MetaDataView metaDataView;
    private PlayListPage playListPage;
    private SongSearchView songSearchView;
    private CustomCountDownView countDownView;
    private EqualizerControlsView equalizerControlsView;
    /**
     * The child layout from view_extra_container that actually holds the panels. All add and
     * remove calls go through it, not through this container.
     */
    public RelativeLayout extraLayout;

    private OnExtraViewShowListener onExtraViewShow;
    /**
     * localFromView and localView remember the last pair passed to showView. removeAll does not
     * clear them.
     */
    private View localFromView;
    private View localView;


    public ExtraViewContainer(Context context) {
        super(context);
        Log.d(TAG, "ExtraViewContainer constructor 1-arg - initial visibility: " + getVisibility());
        init();
    }

    public ExtraViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "ExtraViewContainer constructor 2-arg - initial visibility: " + getVisibility());
        init();
    }

    public ExtraViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so extraLayout is bound before any init method can add a
     * panel to it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_extra_container, this);
        extraLayout = findViewById(R.id.extra_layout);
        Log.d(TAG, "ExtraViewContainer init() - visibility: " + getVisibility());
        Log.d(TAG, "ExtraViewContainer init() - background: " + getBackground());
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. It
     * returns null for a null context, or for a chain that ends without an Activity.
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
     * The panel background is dark when the stored "main_theme_color" is 0 and light otherwise,
     * read from MusicService.localDataBase, which must already exist. The panel is added
     * INVISIBLE, and nothing in this class makes it visible, so revealing it is left to the
     * listener or to the panel itself.
     */
    private void showView(final View fromView, View view) {
        if (MusicService.localDataBase.getInt("main_theme_color") == 0)
            view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        else
            view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
        view.setVisibility(INVISIBLE);
        localFromView = fromView;
        localView = view;
        extraLayout.addView(view);
        if (onExtraViewShow != null)
            onExtraViewShow.showExtraView(fromView, view);
    }

    @Nullable
    public CreditsView getCreditsView() {
        return creditsView;
    }

    @Nullable
    public EqualizerControlsView getEqualizerControlsView() {
        return equalizerControlsView;
    }

    @Nullable
    public FoldersSelectionScanView getFoldersSelectionPlaylistView() {
        return foldersSelectionPlaylistView;
    }

    @Nullable
    public FoldersSelectionScanView getFoldersSelectionScanView() {
        return foldersSelectionScanView;
    }

    @Nullable
    public MetaDataView getMetaDataView() {
        return metaDataView;
    }

    @Nullable
    public PlaylistCreationView getPlaylistCreationView() {
        return playlistCreationView;
    }

    @Nullable
    public SongSearchView getSongSearchView() {
        return songSearchView;
    }

    /**
     * Notifies the listener only if some panel has been shown, using the remembered pair, then
     * clears everything. Because removeAll leaves localView set, a second call reports the same
     * pair again.
     */
    public void hideCurrentView() {
        if (onExtraViewShow != null && localView != null)
            onExtraViewShow.hideExtraView(localFromView, localView);
        removeAll();
    }

    /**
     * Like hideCurrentView, but it reports the pair the caller passes in, even if that is not the
     * panel currently shown.
     */
    public void hideView(View fromView, View view) {
        if (onExtraViewShow != null)
            onExtraViewShow.hideExtraView(fromView, view);
        removeAll();
    }

    public void initCastSheetView(final View fromView) {
        Log.d(TAG, "initCastSheetView");
        removeAll();
        showView(fromView, new CastSheetView(getContext(), this));
    }

    /**
     * The log call with a new Exception prints the current call stack at debug level; nothing is
     * thrown. If TimerConstants says a timer is running, the view starts from its current millis
     * and counts down. Otherwise it starts at 0 and stays stopped.
     */
    public void initCountDownView(final View fromView) {
        Log.d(TAG, "initCountDownView CALLED!");
        Exception e = new Exception("Stack trace");
        Log.d(TAG, "initCountDownView stack trace", e);
        removeAll();

        countDownView = new CustomCountDownView(getContext(), this);

        if (!TimerConstants.isTimerRunning) {
            countDownView.setInitialTime(0L);
        } else {
            countDownView.setInitialTime(TimerConstants.currentMillis);
            countDownView.start();
        }

        // Only a Main context can serve as the countdown listener. With any other context the view
        // is built but never added or reported to the listener.
        if (getContext() instanceof Main) {
            countDownView.setListener((Main) getContext());
            showView(fromView, countDownView);
        }

    }

    public void initCreditsView(final View fromView) {
        Log.d(TAG, "initCreditsView");
        removeAll();
        creditsView = new CreditsView(getContext(), this);
        showView(fromView, creditsView);
    }

    public void initEqualizerControlsView(final View fromView) {
        Log.d(TAG, "initEqualizerControlsView");
        removeAll();
        equalizerControlsView = new EqualizerControlsView(getContext(), this);
        // showView runs before initEqualizer, so the panel is already attached to extraLayout when
        // its equalizer is set up.
        showView(fromView, equalizerControlsView);
        equalizerControlsView.initEqualizer();
    }

    /**
     * Uses the same FoldersSelectionScanView class as initFolderSelectionView, but stores it in a
     * separate field and passes the playlist. initFolderSelectionView passes null instead.
     */
    public void initFolderSelectionPlaylistView(final View fromView, PlayList playList) {
        Log.d(TAG, "initFolderSelectionPlaylistView");
        removeAll();
        foldersSelectionPlaylistView = new FoldersSelectionScanView(getContext(), this);
        showView(fromView, foldersSelectionPlaylistView);
        foldersSelectionPlaylistView.initFoldersSelection(playList);
    }

    public void initFolderSelectionView(final View fromView) {
        Log.d(TAG, "initFolderSelectionView");
        removeAll();
        foldersSelectionScanView = new FoldersSelectionScanView(getContext(), this);
        showView(fromView, foldersSelectionScanView);
        foldersSelectionScanView.initFoldersSelection(null);
    }

    public void initMetaDataView(final View fromView, Song song) {
        Log.d(TAG, "initMetaDataView CALLED!");
        removeAll();
        metaDataView = new MetaDataView(getContext(), this);
        showView(fromView, metaDataView);
        metaDataView.setExistMetaData(song);
    }

    /**
     * With isRearrange true this goes straight to the creation panel in rearrange mode. Otherwise
     * AlertHelper shows a dialog, and this method adds no panel.
     */
    public void initPlaylistCreationDialog(final View fromView, PlayList playList, boolean isRearrange) {
        Log.d(TAG, "initPlaylistCreationDialog");
        removeAll();
        if (isRearrange)
            initPlaylistCreationView(fromView, playList, true);
        else
            AlertHelper.showPlaylistCreationDialog(fromView, this, playList);
    }

    public void initPlaylistCreationView(final View fromView, PlayList playList, boolean isRearrange) {
        Log.d(TAG, "initPlaylistCreationView");
        removeAll();
        playlistCreationView = new PlaylistCreationView(getContext(), this);
        showView(fromView, playlistCreationView);
        playlistCreationView.initPlayListView(playList, isRearrange);
    }

    /**
     * Unlike the other panels, the playlist page is loaded and switched into add-songs mode before
     * showView attaches it. removeAll does not clear playListPage.
     */
    public void initPlaylistsView(final View fromView, final List<String> songs) {
        Log.d(TAG, "initPlaylistsView");
        removeAll();

        playListPage = new PlayListPage(getContext(), this);
        playListPage.initPlayLists();
        playListPage.showAsAddSongsDialog(songs);

        showView(fromView, playListPage);
    }

    public void initSongSearchView(final View fromView) {
        Log.d(TAG, "initSongSearchView");
        removeAll();
        songSearchView = new SongSearchView(getContext(), this);
        showView(fromView, songSearchView);
        songSearchView.implementSearch();
    }

    /**
     * Opens the subscription screen through AlertHelper without touching extraLayout or the
     * listener.
     */
    public void initSubscriptionView() {
        Log.d(TAG, "initSubscriptionView");
        AlertHelper.showSubscriptionView(getContext());
    }

    /**
     * Delegates to the no-argument form.
     */
    public void initSubscriptionView(String from) {
        initSubscriptionView();
    }

    /**
     * Nulls every panel reference and removes all children of extraLayout without telling the
     * listener. Callers that need a hide event use hideView or hideCurrentView.
     */
    public void removeAll() {
        creditsView = null;
        metaDataView = null;
        songSearchView = null;
        playlistCreationView = null;
        foldersSelectionPlaylistView = null;
        foldersSelectionScanView = null;
        countDownView = null;
        equalizerControlsView = null;
        extraLayout.removeAllViews();
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns notifications off.
     */
    public void setOnExtraViewShowListener(OnExtraViewShowListener onExtraViewShow) {
        this.onExtraViewShow = onExtraViewShow;
    }
}
