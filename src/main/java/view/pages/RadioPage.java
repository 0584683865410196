/*
 * Runs the radio tab as a loop of requests and callbacks. restartViews mostly starts
 * StreamingHelper loads, and each answer comes back through continueLoad, which moves to the main
 * thread and lets handleLoad send it to one row by callback type. Taps and search results go
 * through playStation, which turns a station into a Song, starts it through MediaActionHelper and
 * records it in recents and stats. Now-playing data has its own cycle: loadNowPlaying asks,
 * RADIO_DATA_CHANGED answers, and the shared nowPlayingRunnable is queued again every 15 seconds
 * until the station stops or pauses.
 */
package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.List;

import managers.UI.AlertHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import managers.stream.RadioApiHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.custom.RadioHorizontalRecyclerView;
import view.custom.RadioListeningStatsView;
import view.custom.RadioStationView;

/**
 * Radio page: rows of stations from the radio-browser directory (favourites, recents, top voted,
 * top clicked, newest, and the country, language and codec filter rows), plus the listening stats
 * card. The rows are fed through continueLoad by StreamingHelper; a tap plays the station.
 */
public class RadioPage extends BasePage {

    private String TAG = RadioPage.class.getName();

    /** How often the now-playing data of a running station is asked for again. */
    private static final long NOW_PLAYING_POLL_MS = 15000;

    /**
     * Static, so it outlives this page instance; in this page only playStation sets it, and
     * startRadioByService and loadNowPlaying read it to find the playing station.
     */
    public static StreamingPlaylistItem currentStreamingPlaylistItem;

    public RadioHorizontalRecyclerView favoritesHorizontalRecyclerView, recentsHorizontalRecyclerView;
    private RadioHorizontalRecyclerView topHorizontalRecyclerView, topClickedHorizontalRecyclerView, topNewHorizontalRecyclerView;
    private RadioHorizontalRecyclerView countryHorizontalRecyclerView, languageHorizontalRecyclerView, codecHorizontalRecyclerView;
    /**
     * All eight rows in one array; the spinner, refresh, notify and vote loops walk this array, so
     * a new row must be added here too.
     */
    private RadioHorizontalRecyclerView[] rows;
    private RadioListeningStatsView radioListeningStatsView;

    /**
     * One shared Runnable, so removeCallbacks can cancel exactly the pending poll; because the
     * only postDelayed is preceded by a removeCallbacks, at most one poll is ever queued.
     */
    private final Runnable nowPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            loadNowPlaying();
        }
    };

    /**
     * Every constructor ends with initRadioViews, so the rows exist whether the page is built in
     * code or inflated from XML.
     */
    public RadioPage(Context context) {
        super(context);
        initRadioViews();
    }

    public RadioPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadioViews();
    }

    public RadioPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadioViews();
    }

    /**
     * The rows take the place of the base page's list, inside its card.
     */
    private void initRadioViews() {
        try {
            // The base list is hidden rather than removed, and page_radio is inflated into the
            // list's own parent, as a sibling of it.
            recyclerContainer.setVisibility(GONE);
            inflate(getContext(), R.layout.page_radio, (ViewGroup) recyclerContainer.getParent());
            radioListeningStatsView = findViewById(R.id.radio_listening_stats);
            favoritesHorizontalRecyclerView = findViewById(R.id.radio_favourites);
            recentsHorizontalRecyclerView = findViewById(R.id.radio_recents);
            topHorizontalRecyclerView = findViewById(R.id.radio_top_voted);
            topClickedHorizontalRecyclerView = findViewById(R.id.radio_top_clicked);
            topNewHorizontalRecyclerView = findViewById(R.id.radio_top_new);
            countryHorizontalRecyclerView = findViewById(R.id.radio_by_country);
            languageHorizontalRecyclerView = findViewById(R.id.radio_by_language);
            codecHorizontalRecyclerView = findViewById(R.id.radio_by_codec);
            rows = new RadioHorizontalRecyclerView[]{favoritesHorizontalRecyclerView, recentsHorizontalRecyclerView,
                    topHorizontalRecyclerView, topClickedHorizontalRecyclerView, topNewHorizontalRecyclerView,
                    countryHorizontalRecyclerView, languageHorizontalRecyclerView, codecHorizontalRecyclerView};

            topHorizontalRecyclerView.setTitle(getStringByVersion(R.string.top_100));
            topClickedHorizontalRecyclerView.setTitle(getStringByVersion(R.string.top_clicked));
            topNewHorizontalRecyclerView.setTitle(getStringByVersion(R.string.top_new));
            // The filter rows know their kind by comparing the title with these exact strings.
            countryHorizontalRecyclerView.setTitle(getContext().getString(R.string.by_country));
            languageHorizontalRecyclerView.setTitle(getContext().getString(R.string.by_language));
            codecHorizontalRecyclerView.setTitle(getContext().getString(R.string.by_codec));
            for (RadioHorizontalRecyclerView row : rows) {
                row.setContainerColor(0.1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every row: the top lists (skipped while they already hold stations), the filters,
     * favourites and recents, and the stats card.
     */
    @Override
    public void restartViews() {
        Log.d(TAG, "Radio Fragment Visible");
        try {
            // These calls only start loading; their results arrive later through continueLoad with
            // the matching RADIO_* callback type.
            StreamingHelper.updateDnsList(getContext(), this, topHorizontalRecyclerView.getRadioStations());
            StreamingHelper.loadRadioFilters(getContext(), this);
            StreamingHelper.initFavouritesIfNeeded(favoritesHorizontalRecyclerView, this);
            StreamingHelper.initRecentsIfNeeded(recentsHorizontalRecyclerView, this);
            updateRadioStatsCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks come from worker threads, so the views are changed on the main thread.
     */
    @Override
    public void continueLoad(final int type, final Object data) {
        // Loaders call back from worker threads; each result is posted as its own task, and an
        // exception is caught inside that task instead of reaching the main looper.
        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleLoad(type, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void handleLoad(int type, Object data) {
        Log.d(TAG, "continueLoad: " + type);
        // The callback type picks both the row and how data is cast: top and loaded-filter types
        // carry a StreamingPlaylist, RADIO_FILTERS_* a List of filter names, RADIO_SELECTED a
        // single item.
        if (type == Constants.TYPE_CALLBACK.RADIO_TOP.getValue()) {
            topHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_TOP_CLICK.getValue()) {
            topClickedHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_TOP_NEW.getValue()) {
            topNewHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue() || type == Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue()) {
            // Loading and changing favourites are handled alike; both also refresh the big
            // player's favourite state.
            showSavedStations(favoritesHorizontalRecyclerView, R.string.favourite_stations, "hide_radio_favourites", (StreamingPlaylist) data);
            ((Main) getContext()).bigPlayerView.initFavorites();
        } else if (type == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue() || type == Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue()) {
            showSavedStations(recentsHorizontalRecyclerView, R.string.recent_stations, "hide_radio_recent", (StreamingPlaylist) data);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_COUNTRY.getValue()) {
            // A filter row receives two kinds of callback: its filter names here, and in a
            // separate LOADED_FILTER_FOR_RADIO_* callback the stations for a filter.
            countryHorizontalRecyclerView.setFilters((List<String>) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_LANGUAGE.getValue()) {
            languageHorizontalRecyclerView.setFilters((List<String>) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_CODEC.getValue()) {
            codecHorizontalRecyclerView.setFilters((List<String>) data, this);
        } else if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue()) {
            countryHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue()) {
            languageHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue()) {
            codecHorizontalRecyclerView.setRadioStations((StreamingPlaylist) data, this);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue()) {
            playStation((StreamingPlaylistItem) data);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_VOTED.getValue()) {
            // From the context menu the voted item comes back; from a card, a broadcast with its id.
            reVote(data instanceof StreamingPlaylistItem ? ((StreamingPlaylistItem) data).getId() : ((String[]) data)[0]);
        } else if (type == Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue()) {
            ((Main) getContext()).bigPlayerView.handleSmallPlayerTextUI();
            ((Main) getContext()).playerView.updateRadio(Constants.selectedSongToPlay);
            // Each data update cancels any queued poll and queues the next only while the station
            // is active and not paused, so polling runs every 15 seconds and ends on its own after
            // a stop or pause.
            removeCallbacks(nowPlayingRunnable);
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                postDelayed(nowPlayingRunnable, NOW_PLAYING_POLL_MS);
            }
        }
    }

    /**
     * Favourites and recents: shown with their stations, hidden when there are none or their menu
     * switch is off.
     */
    private void showSavedStations(RadioHorizontalRecyclerView row, int titleId, String hideKey, StreamingPlaylist playlist) {
        // Every colon in the title string is removed; a title of "Favourites:" becomes
        // "Favourites".
        row.setTitle(getStringByVersion(titleId).replace(":", ""));
        // The stations are handed to the row before the visibility is decided, so a hidden row
        // still holds them.
        row.setRadioStations(playlist, this);
        // A null playlist, null items and an empty list all count as empty; the menu switch stored
        // under hideKey hides the row even when it has stations.
        boolean empty = playlist == null || playlist.getPlaylistItems() == null || playlist.getPlaylistItems().isEmpty();
        row.setVisibility(empty || MusicService.localDataBase.getBoolean(hideKey) ? GONE : VISIBLE);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        try {
            // Adapters are compared by identity, so only the row that owns the tapped card shows
            // its spinner, even when the same station appears in other rows; stopProgressIfNeeded
            // clears it later.
            for (RadioHorizontalRecyclerView row : rows) {
                if (row.getRadioStationsRecycler().getAdapter() == adapter) {
                    row.progressBar.setVisibility(VISIBLE);
                }
            }
            playStation((StreamingPlaylistItem) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        try {
            AlertHelper.showRadioContextMenu(getContext(), this, (StreamingPlaylistItem) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when the menu fails to open, so the long press is always consumed.
        return true;
    }

    /**
     * The station becomes the selected song (id = station uuid, path = stream URL) and the service
     * plays it; tapping the playing station again pauses it. It is also put in the recents.
     */
    private void playStation(StreamingPlaylistItem item) {
        // A RADIO_SELECTED callback or a search with no item ends here without touching the
        // current playback.
        if (item == null) {
            return;
        }
        Log.d(TAG, "playStation: " + item.getItemName());
        currentStreamingPlaylistItem = item;
        // The radio tab is recorded as the current source both in Constants and in localDataBase
        // under which_fragment.
        Constants.whichFragment = Constants.TYPE_FRAGMENT.RADIO.getValue();
        MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);

        // The Song is built from the item's name, URL and tags; the id, icon link, bitrate and
        // votes are copied in afterwards.
        Song station = new Song("", item.getItemName(), "", item.getItemUrl(), item.getItemTags());
        station.setId(item.getId());
        station.setAlbumArtLink(item.getItemIcon());
        station.setBitrate(item.getItemBitRate());
        station.setVotes(item.getItemVotes());
        MediaActionHelper.playSong(getContext(), station, false);

        // This page is passed as the callback target for the recents update, and the stats count
        // the station by its name.
        StorageHelper.putRecentRadioStation(getContext(), item, this);
        RadioListeningStatsView.recordStationPlayed(item.getItemName());
    }

    public void setStreamingSearchedPlaylist(StreamingPlaylistItem streamingPlaylistItem) {
        // A station picked from search takes the same path as a tap on a card.
        playStation(streamingPlaylistItem);
    }

    /**
     * Plays the selected station again through the service.
     */
    public void startRadioByService(boolean showProgress) {
        Log.d(TAG, "startRadioByService");
        // Returns at once unless the selected song is a live radio object.
        if (!MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
            return;
        }
        if (showProgress) {
            for (RadioHorizontalRecyclerView row : rows) {
                // Only rows that hold stations are checked, and a row shows its spinner when its
                // items contain the current station.
                if (row.getRadioStations() != null && row.getRadioStations().getPlaylistItems().contains(currentStreamingPlaylistItem)) {
                    row.progressBar.setVisibility(VISIBLE);
                }
            }
        }
        // Set before the intent is sent, so the flag is already in place when the service handles
        // HANDLE_PLAYER.
        Constants.onlyPreparePlayer = false;
        IntentManager.startMusicServiceWithExtra(getContext(), Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());
    }

    public void stopRadioByService() {
        Log.d(TAG, "stopRadioByService");
        MusicEventsManager.pauseRadioEvent(getContext());
    }

    public void startRadioUI(boolean refreshRows) {
        Log.d(TAG, "startRadioUI");
        ((Main) getContext()).bigPlayerView.radioStartUI();
        // With refreshRows false, only the big player and the now-playing request are updated.
        if (refreshRows) {
            notifyRows();
        }
        // Starts the now-playing cycle at once instead of waiting 15 seconds; the following polls
        // are queued by RADIO_DATA_CHANGED.
        loadNowPlaying();
    }

    public void stopRadioUI() {
        Log.d(TAG, "stopRadioUI");
        // Cancelled first, so no poll queued before the stop runs afterwards.
        removeCallbacks(nowPlayingRunnable);
        ((Main) getContext()).bigPlayerView.radioStopUI();
        notifyRows();
    }

    public void stopProgressIfNeeded() {
        for (RadioHorizontalRecyclerView row : rows) {
            // Clears the spinner of every row, whichever row started one.
            row.progressBar.setVisibility(GONE);
        }
    }

    /**
     * Now-playing data: from RadioAPI when the station is known there, otherwise from the stream's
     * ICY tags. The answer comes back as RADIO_DATA_CHANGED.
     */
    private void loadNowPlaying() {
        try {
            // A stopped station asks for nothing, which also ends a poll that fires after playback
            // stopped.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                return;
            }
            // The ICY path runs only when RadioApiHelper returns false, so each poll uses a single
            // source.
            if (!RadioApiHelper.loadRadioApiMetaDataIfPossible(getContext(), currentStreamingPlaylistItem, this)) {
                StreamingHelper.loadExtraRadioMetaDataIfNeeded(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every row from the stations it holds, in the current sort.
     */
    public void refreshAllAdapters() {
        for (RadioHorizontalRecyclerView row : rows) {
            // Rows that have never received stations are skipped.
            if (row.getRadioStations() != null) {
                row.refreshAdapter(this);
            }
        }
    }

    private void notifyRows() {
        for (RadioHorizontalRecyclerView row : rows) {
            // Redraws the cards already bound, without loading stations again; a row that has no
            // adapter yet is skipped.
            if (row.getRadioStationsRecycler().getAdapter() != null) {
                row.getRadioStationsRecycler().getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The vote already raised the count of the item the card holds; the cards of that station
     * show it again.
     */
    private void reVote(String stationId) {
        for (RadioHorizontalRecyclerView row : rows) {
            // Only the card views attached to each recycler are scanned, so a station shown in
            // several rows has each of its cards updated.
            RecyclerView recycler = row.getRadioStationsRecycler().getRecycler();
            for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
                // The card is looked up inside each child view; children without one are skipped
                // by the null check.
                RadioStationView card = recycler.getChildAt(i).findViewById(R.id.radio_station_view);
                if (card != null && card.getStreamingPlaylistItem() != null && stationId.equals(card.getStreamingPlaylistItem().getId())) {
                    card.reVote();
                }
            }
        }
    }

    /**
     * The stats card shows unless its close button set "hide_recent".
     */
    public void updateRadioStatsCard() {
        // The flag is read again on every call, so restartViews brings the card back once the flag
        // is cleared.
        if (MusicService.localDataBase.getBoolean("hide_recent")) {
            radioListeningStatsView.setVisibility(GONE);
        } else {
            radioListeningStatsView.setVisibility(VISIBLE);
            radioListeningStatsView.refreshStats();
        }
    }

    public void makeSubscribed() {
        // After a subscription every row with stations is rebuilt, so its cards are redrawn.
        refreshAllAdapters();
    }
}
