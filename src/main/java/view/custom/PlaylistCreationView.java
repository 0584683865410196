/*
 * Presents a song list panel with two modes, picked by initPlayListView: a picker that edits which
 * library songs belong to a playlist, and a rearrange list whose order is saved on Ok. In picker
 * mode every tap goes through addSong, which toggles a song and writes the insert or removal to
 * the stored playlist at once through PlayListsManager. unSelectedSongs keeps those removals so
 * Cancel can put them back. Stored ids load on a pool thread and return on the main thread to
 * finishLoadExistingSongs, which rebuilds localSongsList, the selection and the adapter, while the
 * search box refilters the library by title, artist or album. Ok and Cancel both end in
 * performFinish, and setVisibility(GONE) then clears the lists, playlist, adapter and each
 * selected song's flag.
 */
package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.bumptech.glide.R;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import managers.UI.ExtraViewThemeHandler;
import managers.UI.PickerSelectAllLogic;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;

import view.adapters.list.PlaylistCreationListAdapter;
import view.adapters.list.RearrangeableAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;
import view.dragDropHelper.OnStartDragListener;
import view.dragDropHelper.SimpleItemTouchHelperCallback;

/**
 * Serves as the click listener and drag listener handed to both list adapters as this.
 */
public class PlaylistCreationView extends RelativeLayout implements OnAdapterItemClickListener, OnStartDragListener {
    private static String TAG = PlaylistCreationView.class.getName();
    private RecyclerContainer playListRecycler;
    public RecyclerView.Adapter playListAdapter;
    private ItemTouchHelper itemTouchHelper;
    public SearchView searchView;
    private LinearLayout playListHeader;
    public TextView playListCancel;
    private TextView playListOk;
    private TextView playListAll;
    private TextView playListHeaderTitle;
    private TextView playListHeaderCount;
    private TextView playListHeaderSubTitle;
    /**
     * Ids of songs in the playlist during this session; addSong and removeSong keep it in step
     * with the stored playlist. It is null after the panel is hidden until a load or a tap
     * recreates it.
     */
    private LinkedList<String> selectedSongs;
    /**
     * Ids removed during this session, in removal order, which Cancel reinserts; re-adding a song
     * takes it back out of this list.
     */
    private LinkedList<String> unSelectedSongs;
    /**
     * Ids the list shows: the whole library or a search result in picker mode, and the playlist's
     * own order in rearrange mode, which Ok saves as it stands.
     */
    private LinkedList<String> localSongsList;
    private PlayList playlist;
    /**
     * Picks the adapter, the header controls and what Ok, Cancel, select-all and performFinish do;
     * only initPlayListView sets it.
     */
    private boolean isRearrange;
    /**
     * Set only by the two-argument constructor; performFinish hides the panel through it.
     */
    private ExtraViewContainer extraViewContainer;

    /**
     * Builds a fresh adapter over localSongsList on every call, so a change to that list shows
     * only after this runs again. Rearrange mode adds drag support and shows the list size as the
     * count, since there is no selection there.
     */
    private void configureAdapter() {
        if (!isRearrange) {
            playListAdapter = new PlaylistCreationListAdapter(getContext(), this, com.pelvinix.music_pitcher.R.layout.item_song, localSongsList);
            playListRecycler.showRecycler((PlaylistCreationListAdapter) playListAdapter);
        } else {
            playListAdapter = new RearrangeableAdapter(getContext(), this, com.pelvinix.music_pitcher.R.layout.item_song, localSongsList);
            playListRecycler.showRecycler((RearrangeableAdapter) playListAdapter);
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback((RearrangeableAdapter) playListAdapter);

            // Detaches the helper from an earlier call first, so only one ItemTouchHelper answers
            // drags on the shared RecyclerView.
            if (itemTouchHelper != null)
                itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(playListRecycler.recycler);
            setPlaylistCount(localSongsList.size());
        }

    }

    public PlaylistCreationView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    public PlaylistCreationView(Context context) {
        super(context);
        init();
    }

    public PlaylistCreationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaylistCreationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view, caches its children and wires the three buttons; no
     * songs load here, that waits for initPlayListView.
     */
    private void init() {
        View v = inflate(getContext(), com.pelvinix.music_pitcher.R.layout.view_playlist_creation, this);
        playListRecycler = (RecyclerContainer) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_list_view);
        playListHeader = (LinearLayout) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_header);
        playListHeaderCount = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_header_count);
        playListHeaderTitle = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_header_title);
        playListHeaderSubTitle = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_sub_title);
        searchView = (SearchView) v.findViewById(com.pelvinix.music_pitcher.R.id.search_songs);
        playListCancel = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_cancel);
        playListOk = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_ok);
        playListAll = (TextView) v.findViewById(com.pelvinix.music_pitcher.R.id.play_list_all);


        // The header color is read once here, so later changes to Constants.primaryColor don't
        // reach a panel that is already built.
        playListHeader.setBackgroundColor(Constants.primaryColor);


        playListOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Picker mode has nothing left to save, because each toggle already wrote to
                    // the playlist, so Ok only calls enterPlaylist and shows a toast built from a
                    // string resource and the header title.
                    if (!isRearrange) {
                        PlayListsManager.enterPlaylist(getContext(), playlist.getId(), true);
                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(com.pelvinix.music_pitcher.R.string.playlist_playing) + " " + playListHeaderTitle.getText().toString() + " Was Saved", Toast.LENGTH_SHORT);
                    } else {
                        // Rearranging the play-next list replaces the service queue with the
                        // reordered ids; clear() empties the old list object for any other holder
                        // before the field is pointed at localSongsList.
                        if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                            MusicService.queueList.clear();
                            MusicService.queueList = localSongsList;
                        } else {
                            // Any other playlist stores "name" under sort_inner_playlist_by, then
                            // hands the playlist name and the reordered ids to PlayListsManager.
                            MusicService.localDataBase.putString("sort_inner_playlist_by", "name");
                            PlayListsManager.removeSongsFromPlaylist(getContext(), Constants.currentlySelectedPlayList.getName(), localSongsList, true);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether or not saving threw, since errors above are only printed.
                performFinish();
            }
        });

        playListCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rearrange mode saves nothing on Cancel, so the new order is simply dropped.
                if (!isRearrange) {
                    // Put back the songs that were removed while editing
                    try {
                        if (!unSelectedSongs.isEmpty())
                            PlayListsManager.insertSongsToPlayList(getContext(), playlist.getName(), unSelectedSongs, false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                performFinish();
            }
        });

        // addSong toggles, so the same call selects the ids from idsToSelect and deselects those
        // from idsToDeselect; -1 is passed because neither addSong nor removeSong reads the
        // position. One full refresh follows the loop instead of per-row updates.
        playListAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the songs on show not yet selected, or, when all of them are, deselects them.
                if (isRearrange) return;
                for (String id : PickerSelectAllLogic.isAllSelected(localSongsList, selectedSongs)
                        ? PickerSelectAllLogic.idsToDeselect(localSongsList, selectedSongs)
                        : PickerSelectAllLogic.idsToSelect(localSongsList, selectedSongs)) {
                    addSong(-1, id);
                }
                playListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shared by Ok and Cancel. Picker mode asks Main's playlist page to reload; rearrange mode
     * refetches the current playlist's ids on a pool thread and then, on the main thread, hides
     * the inner container and shows that playlist with those ids. In both modes the panel is then
     * hidden through extraViewContainer.
     */
    private void performFinish() {
        playlist = null;
        playListHeaderTitle.setText("");
        playListHeaderCount.setText("0");
        try {
            if (!isRearrange) {
                ((Main) getContext()).playListPage.initPlayLists();
            } else {

                if (Constants.currentlySelectedPlayList != null) {
                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final LinkedList songIds = PlayListsManager.getPlaylistCreationViewSongs(getContext(), Constants.currentlySelectedPlayList.getId());

                                // Views may only be touched on the main thread, so the refetched
                                // ids are handed there.
                                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ((Main) getContext()).getInnerContainerView().hide();
                                            PlayerUiHelper.setInnerPlayList(getContext(), Constants.currentlySelectedPlayList.getId(), songIds);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            }

            // An exception here is caught, so the setVisibility call below still runs.
            extraViewContainer.hideView(playListOk, this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Goes through the override below, which clears the lists, adapter and selection flags.
        setVisibility(GONE);

    }

    /**
     * Called from initPlayListView in picker mode only. Each typed or submitted query refilters
     * the whole library through the String overload of finishLoadExistingSongs; returning false
     * leaves the SearchView's own submit handling in place.
     */
    private void implementSearch() {

        try {
            ExtraViewThemeHandler.applyTextTheming(findViewById(com.pelvinix.music_pitcher.R.id.search_title_container));
        } catch (Exception e) {
            e.printStackTrace();
        }

        applySearchTextTheming();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                finishLoadExistingSongs(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                finishLoadExistingSongs(newText);
                return false;
            }
        });

        // Shows the unfiltered library at once; the stored playlist ids arrive later and rebuild
        // this list.
        finishLoadExistingSongs("");
        hideKeyBoard();
    }

    private void hideKeyBoard() {
        // "input_method" is the input method service name; any error is only printed.
        try {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySearchTextTheming() {
        // Looks up the SearchView's inner text field by id; if no such field is found, its colors
        // stay as they are.
        try {
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {

                searchEditText.setHintTextColor(ContextCompat.getColor(getContext(), com.pelvinix.music_pitcher.R.color.darken_screen_light));

                searchEditText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        // Long presses are consumed with no action.
        return true;
    }


    /**
     * Marks each given id as selected when it is on show in localSongsList and appends it to
     * selectedSongs; ids outside the list are skipped. Example after a reset: given [a, x] over
     * the list [a, b], only a is marked and the count becomes 1. An exception on any id ends the
     * loop and skips the refresh and count.
     */
    private void selectSongs(LinkedList<String> idsToSelect) {
        if (idsToSelect != null) {
            try {
                for (int x = 0; x < idsToSelect.size(); x++) {
                    Song song = ArrayHelper.getSongFromId(idsToSelect.get(x));

                    if (localSongsList.indexOf(song.getId()) >= 0) {
                        ArrayHelper.getSongFromId(localSongsList.get(localSongsList.indexOf(song.getId()))).setSelected(true);
                        selectedSongs.add(localSongsList.get(localSongsList.indexOf(song.getId())));

                    }
                }
                playListAdapter.notifyDataSetChanged();
                setPlaylistCount(selectedSongs.size());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a string resource with every match of the player_name string, used as a regular
     * expression, replaced by the header_radio string, and, when whichPitch equals the LOVE value,
     * every "432" turned into "528". Example: "Tuned to 432" becomes "Tuned to 528" under LOVE and
     * stays as it is otherwise.
     */
    private String getStringByVersion(int stringResource) {
        String str = getContext().getString(stringResource);

        str = str.replaceAll(getContext().getString(com.pelvinix.music_pitcher.R.string.player_name), getContext().getString(com.pelvinix.music_pitcher.R.string.header_radio));

        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                str = str.replaceAll("432", "528");
            }
        }

        return str;
    }

    /**
     * Acts only on a selected id: clears its flag, moves it from selectedSongs to unSelectedSongs
     * for Cancel and deletes it from the stored playlist at once. The position is not read, and
     * the count is left to the caller.
     */
    private void removeSong(int position, String songId) {
        Song song = null;
        try {
            song = ArrayHelper.getSongFromId(songId);
            if (selectedSongs.contains(songId)) {

                Log.d(TAG, "Remove Song");

                song.setSelected(false);
                selectedSongs.remove(songId);
                unSelectedSongs.add(songId);
                PlayListsManager.removeSongFromPlaylist(getContext(), playlist.getName(), song.getId());

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles a song rather than only adding it. Example: with selected [a], addSong(b) gives [a,
     * b] and inserts b, count 2; addSong(a) then calls removeSong, leaving [b] with a in
     * unSelectedSongs, count 1. The stored write needs a non-null playlist.
     */
    public void addSong(int position, final String songId) {
        Song song = null;
        try {
            song = ArrayHelper.getSongFromId(songId);
            if (!selectedSongs.contains(songId)) {

                Log.d(TAG, "Add Song");

                song.setSelected(true);
                selectedSongs.add(songId);
                unSelectedSongs.remove(songId);
                PlayListsManager.insertSongToPlayList(getContext(), playlist.getName(), song.getId());


            } else {
                removeSong(position, songId);
            }
            setPlaylistCount(selectedSongs.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setPlaylistCount(int songsListSize) {
        // Also refreshes the select-all label, since the count and that label change together.
        playListHeaderCount.setText("" + songsListSize);
        setSelectAllLabel();
    }

    /** Reads "Deselect all" when every song on show is selected, else "Select all". */
    private void setSelectAllLabel() {
        playListAll.setText(PickerSelectAllLogic.isAllSelected(localSongsList, selectedSongs) ? "Deselect all" : "Select all");
    }


    /**
     * Takes the stored ids from the background load and resets the session lists first. Picker
     * mode shows the whole library and marks the stored ids; rearrange mode shows just the stored
     * ids. A LinkedHashSet drops repeats but keeps first-seen order: [a, b, a, c] becomes [a, b,
     * c].
     */
    public void finishLoadExistingSongs(List<String> localSongsList) {
        try {
            Log.d(TAG, "finishLoadExistingSongs: " + localSongsList.size());
            selectedSongs = new LinkedList<>();
            unSelectedSongs = new LinkedList<>();
            // The incoming ids are copied so selectSongs works on a list of its own.
            LinkedList<String> selectedSongsList = new LinkedList<>(localSongsList);
            if (!isRearrange) {
                this.localSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                Set<String> temp = new LinkedHashSet<>(this.localSongsList);
                this.localSongsList = new LinkedList<>(temp);
                selectSongs(selectedSongsList);
            } else {
                this.localSongsList = new LinkedList<>(localSongsList);
                Set<String> temp = new LinkedHashSet<>(this.localSongsList);
                this.localSongsList = new LinkedList<>(temp);
            }


            setPlaylistSongs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Search path that starts again from the full library each time, so shortening the query
     * brings songs back. Matching is a case-insensitive substring test on title, artist or album:
     * "LOVE" keeps a song whose album is "Lovely Days". An empty filter keeps every song and only
     * re-marks the selected ones.
     */
    private void finishLoadExistingSongs(String filterText) {
        try {
            localSongsList = new LinkedList<>();
            // With no library loaded the list stays empty and an empty adapter is built.
            if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
                localSongsList.addAll(ArrayHelper.getIdsFromSongs(MusicService.songsList));
                if (filterText.length() > 0) {

                    try {
                        // Walks from the end so remove(x) never shifts an index not yet visited.
                        for (int x = localSongsList.size() - 1; x >= 0; x--) {
                            Song releventSong = ArrayHelper.getSongFromId(localSongsList.get(x));

                            if (!(releventSong.getTitle().toLowerCase().contains(filterText.toLowerCase()) || releventSong.getArtist().toLowerCase().contains(filterText.toLowerCase()) || releventSong.getAlbum().toLowerCase().contains(filterText.toLowerCase()))) {
                                localSongsList.remove(x);
                            } else {
                                // Before the stored ids load, selectedSongs may still be null.
                                // In that case no song is re-marked and filtering goes on.
                                if (selectedSongs != null && selectedSongs.contains(releventSong.getId()))
                                    releventSong.setSelected(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    try {
                        for (int position = localSongsList.size() - 1; position >= 0; position--) {
                            if (selectedSongs != null && selectedSongs.contains(localSongsList.get(position))) {
                                ArrayHelper.getSongFromId(localSongsList.get(position)).setSelected(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // The set on show has changed, which can turn "Select all" into "Deselect all" without
            // any tap, so the label is refreshed here.
            setSelectAllLabel();
            setPlaylistSongs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps adapter failures from escaping into the load and search callers.
     */
    private void setPlaylistSongs() {
        try {
            configureAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point that fixes the mode and playlist before anything else, because implementSearch
     * and the loads below read both. Favorites and recents get localized titles instead of their
     * stored names.
     */
    public void initPlayListView(PlayList playlist, boolean isRearrange) {
        Log.d(TAG, "initPlayListView: " + (playlist != null ? playlist.getName() : null));
        Log.d(TAG, "initPlayListView: " + (playlist != null ? playlist.getId() : null));
        Log.d(TAG, "initPlayListView isRearrange: " + isRearrange);
        this.playlist = playlist;
        this.isRearrange = isRearrange;

        // With a null playlist the title stays empty and the null check further down handles it.
        String title = playlist != null ? playlist.getName() : "";
        if (playlist != null && playlist.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())))
            title = getContext().getString(com.pelvinix.music_pitcher.R.string.favourites);

        if (playlist != null && playlist.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())))
            title = getContext().getString(com.pelvinix.music_pitcher.R.string.recent_playlist);

        playListHeaderTitle.setText("" + title);

        // Picker mode shows search and Cancel and themes the panel; rearrange mode hides both and
        // shows the subtitle.
        if (!isRearrange) {
            playListHeaderSubTitle.setVisibility(GONE);
            playListCancel.setVisibility(VISIBLE);
            playListOk.setText(getContext().getString(android.R.string.ok));
            searchView.setVisibility(VISIBLE);
            implementSearch();

            try {
                ExtraViewThemeHandler.applyContainerTheming(findViewById(com.pelvinix.music_pitcher.R.id.extra_view_ll));
                ExtraViewThemeHandler.applyCompleteTheming(PlaylistCreationView.this, playListHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            playListHeaderSubTitle.setVisibility(VISIBLE);
            playListCancel.setVisibility(GONE);
            playListOk.setText(getStringByVersion(com.pelvinix.music_pitcher.R.string.done));
            searchView.setVisibility(GONE);
        }

        if (playlist != null) {

            Log.d(TAG, "initPlayListView playlist exists");

            String testTitle = playListHeaderTitle.getText().toString();
            try {

                // Ids load only when the header title is not empty, so a playlist with an empty
                // name and no special id gets no load.
                if (testTitle.length() > 0 && playlist != null && playlist.getId() != null) {
                    Log.d(TAG, "initPlayListView enterPlaylist");
                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Fetched off the main thread; finishLoadExistingSongs then runs
                                // on the main thread, where it can rebuild the adapter.
                                final List songIds = PlayListsManager.getPlaylistCreationViewSongs(getContext(), playlist.getId());
                                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            finishLoadExistingSongs(songIds);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without a playlist the session starts empty over the deduplicated library, and no
            // adapter is built here.
            selectedSongs = new LinkedList<>();
            unSelectedSongs = new LinkedList<>();
            localSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
            Set<String> temp = new LinkedHashSet<>(this.localSongsList);
            this.localSongsList = new LinkedList<>(temp);
        }

    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {

        // A tap can arrive before the async load has reset the lists, so they are created on
        // demand. The tapped item is cast to Song and toggled through addSong, and only its row is
        // redrawn.
        if (selectedSongs == null)
            selectedSongs = new LinkedList<>();

        if (unSelectedSongs == null)
            unSelectedSongs = new LinkedList<>();


        Song song = (Song) object;

        addSong(position, song.getId());

        playListAdapter.notifyItemChanged(position);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper exists only once configureAdapter has run in rearrange mode.
        itemTouchHelper.startDrag(viewHolder);
    }


    @Override
    public void setVisibility(int visibility) {

        // Hiding the panel ends the session: the query is cleared without submitting, each
        // selected song's flag is reset so shared Song objects don't stay marked, and the lists,
        // playlist and adapter are dropped. Other visibility values pass straight through.
        if (visibility == GONE) {
            try {
                if (searchView != null) {
                    // Clearing a typed query can fire the text-change listener and rebuild the
                    // list, which is why the fields are nulled after this.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    hideKeyBoard();

                }

                localSongsList = null;
                playlist = null;
                if (selectedSongs != null)
                    for (int x = 0; x < selectedSongs.size(); x++) {
                        ArrayHelper.getSongFromId(selectedSongs.get(x)).setSelected(false);
                    }

                selectedSongs = null;
                unSelectedSongs = null;
                playListAdapter = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.setVisibility(visibility);
    }
}
