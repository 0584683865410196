/*
 * Builds a search panel that filters the loaded library in MusicService.songsList by one query
 * into four rows (artists, albums, genres, songs), plus an optional radio row filled by a network
 * station search through StreamingHelper. Typing re-runs the library filters through
 * initSearchList(false); submitting also calls setRadioList, whose result returns through
 * continueLoad and triggers initSearchList(true) to show the stations. Each filter runs on a pool
 * thread and then posts to the main thread, which stores the result list in a field and builds a
 * fresh adapter from it; onItemClick later indexes those same fields by adapter position. init
 * runs from every constructor, and implementSearch must be called afterwards to attach the query
 * listener and restore the saved query. Clicks navigate through PlayerUiHelper and then press the
 * close button, which hands this view to extraViewContainer.
 */
package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.bumptech.glide.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Genre;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.adapters.grid.AlbumGridAdapter;
import view.adapters.grid.ArtistGridAdapter;
import view.adapters.grid.GenreGridAdapter;
import view.adapters.grid.RadioStationsAdapter;
import view.adapters.list.AdvancedArrayAdapter;
import view.adapters.list.GenericListAdapter;
import view.adapters.list.GenreSongsListAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

/**
 * Acts as click listener for every adapter it builds and as MusicCallback for the radio search, so
 * results from both paths come back into this one object.
 */
public class SongSearchView extends RelativeLayout implements
        OnAdapterItemClickListener, MusicCallback {

    private static String TAG = SongSearchView.class.getName();

    // main initial template
    public SearchView searchView;
    /**
     * Card around the radio row; its visibility changes only when initSearchList runs with
     * searchRadio true, so typing leaves it as the last submit or callback set it.
     */
    private CardView searchRadioContainer;
    /**
     * Each container either shows a recycler with a newly built adapter or, on an empty result,
     * gets placeholder text and is set to GONE.
     */
    private RecyclerContainer artistsRecycler, albumsRecycler,
            genresRecycler, searchRecycler, searchRadioRecycler;
    private ImageView close;
    /**
     * Created lazily once and reused, so each new search passes removeTask the same object that an
     * earlier search queued before runTask queues it again.
     */
    private Runnable artistsRunnable, albumsRunnable, genresRunnable, songsRunnable;

    // helper classes
    public AlbumGridAdapter albumListAdapter;
    public ArtistGridAdapter artistListAdapter;
    public GenreGridAdapter genresListAdapter;
    public GenericListAdapter songsListAdapter;
    /**
     * Set only by the (Context, ExtraViewContainer) constructor; the close button calls hideView
     * on it, and every navigation method ends by pressing that button.
     */
    private ExtraViewContainer extraViewContainer;

    // objects
    private String searchQuery = MusicService.localDataBase != null ? MusicService.localDataBase.getString("local_search") : "";
    /**
     * Written only inside the main-thread result blocks, replacing the old list on each search;
     * onItemClick reads them by position, so each must stay the same list its adapter was built
     * from.
     */
    private LinkedList<String> artistsList, albumsList, localSongsList;
    private LinkedList<Genre> genresList;
    /**
     * Passed into searchRadioStations and replaced by the data that continueLoad receives; it
     * holds the stations of the most recent radio result that arrived.
     */
    private StreamingPlaylist streamingSearchedPlaylist;

    /**
     * The three standard constructors, used in code and by layout inflation, leave
     * extraViewContainer null.
     */
    public SongSearchView(Context context) {
        super(context);

        init();
    }

    public SongSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SongSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Stores the container first, then inflates; init itself never reads the container, only the
     * close button's click does.
     */
    public SongSearchView(Context context, ExtraViewContainer extraViewContainer) {

        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    /**
     * Finds the SearchView's inner text field by the search_src_text id and recolors its hint and
     * text; if the lookup returns null the colors stay as they are, and any exception is only
     * logged.
     */
    private void applySearchTextTheming() {

        try {

            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {
                searchEditText.setHintTextColor(ContextCompat.getColor(getContext(), com.pelvinix.music_pitcher.R.color.darken_screen_light));
                searchEditText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from ArrayHelper.createAlbumGridList, whose entries are song ids resolved with
     * getSongFromId, and keeps the ids whose album contains the query, ignoring case. With query
     * "roc", an entry whose album is "Rock Anthems" stays. Returns null when the library is null
     * or empty, and the whole list when the query is empty.
     */
    private LinkedList<String> getAlbumsList() {
        Log.d(TAG, "getAlbumsList searchQuery: " + searchQuery);
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            LinkedList<String> tempAlbumsList = ArrayHelper.createAlbumGridList();
            try {
                if (searchQuery.length() > 0) {
                    // Walks from the end so a removal never shifts the entries still to be
                    // checked: with three entries, removing index 2 leaves indexes 1 and 0 where
                    // they were.
                    for (int i = tempAlbumsList.size() - 1; i >= 0; i--) {
                        if (!ArrayHelper.getSongFromId(tempAlbumsList.get(i)).getAlbum().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempAlbumsList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getAlbumsList: "+tempAlbumsList.size());
            return tempAlbumsList;
        }

        return null;
    }

    /**
     * Same scheme as getAlbumsList but matches each entry's artist name; null on an empty or
     * missing library, the full list on an empty query.
     */
    private LinkedList<String> getArtistsList() {
        Log.d(TAG, "getArtistsList searchQuery: " + searchQuery);
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            LinkedList<String> tempArtistsList = ArrayHelper.createArtistGridList();
            try {
                if (searchQuery.length() > 0) {
                    for (int i = tempArtistsList.size() - 1; i >= 0; i--) {
                        if (!ArrayHelper.getSongFromId(tempArtistsList.get(i)).getArtist().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempArtistsList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getArtistsList: "+tempArtistsList.size());
            return tempArtistsList;
        }

        return null;
    }

    /**
     * Filters the Genre objects from ArrayHelper.getAllGenres by name, case-insensitively, walking
     * backwards for the same index reason as the album filter; null when the library is null or
     * empty.
     */
    private LinkedList<Genre> getGenresList() {
        Log.d(TAG, "getGenresList searchQuery: " + searchQuery);
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            LinkedList<Genre> tempGenreList = ArrayHelper.getAllGenres(getContext(), true);
            try {
                if (searchQuery.length() > 0) {
                    for (int i = tempGenreList.size() - 1; i >= 0; i--) {
                        if (!tempGenreList.get(i).getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempGenreList.remove(i);
                        }
                    }
                }
                Log.d(TAG, "getGenresList: "+tempGenreList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tempGenreList;
        }

        return null;
    }

    /**
     * Loads a string resource and replaces each match of the player_name string with the
     * header_radio string; only when whichPitch equals LOVE's value is each "432" also replaced
     * with "528", and NONE or any other value returns after the first replacement. replaceAll
     * reads its first argument as a regular expression, so regex characters in player_name act as
     * pattern syntax.
     */
    private String getStringByVersion(int resourceID) {
        String search = getContext().getString(resourceID);
        search = search.replaceAll(getContext().getString(com.pelvinix.music_pitcher.R.string.player_name),
                getContext().getString(com.pelvinix.music_pitcher.R.string.header_radio));

        if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
            return search;
        } else {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                search = search.replaceAll("432", "528");
            }
            return search;
        }
    }



    /**
     * Hides the soft keyboard using the SearchView's window token; failures, such as a missing
     * input service, are only logged.
     */
    private void hideKeyBoard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from every constructor and must come before any other method, since every view field is
     * assigned here. Inflating with attachToRoot true puts the layout inside this view, which is
     * why the findViewById calls below find its children.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(com.pelvinix.music_pitcher.R.layout.view_search, this, true);

        searchView = findViewById(com.pelvinix.music_pitcher.R.id.search_all);
        searchRadioContainer = findViewById(com.pelvinix.music_pitcher.R.id.radio_stations_container);
        artistsRecycler = findViewById(com.pelvinix.music_pitcher.R.id.search_artists_recycler);
        albumsRecycler = findViewById(com.pelvinix.music_pitcher.R.id.search_albums_recycler);
        genresRecycler = findViewById(com.pelvinix.music_pitcher.R.id.search_genres_recycler);
        searchRadioRecycler = findViewById(com.pelvinix.music_pitcher.R.id.radio_stations);
        searchRecycler = findViewById(com.pelvinix.music_pitcher.R.id.search_recycler);

        close = findViewById(com.pelvinix.music_pitcher.R.id.search_close);
        // Clears focus and hides the keyboard before handing this view to
        // extraViewContainer.hideView; the navigation methods reuse this path through
        // performClick.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                extraViewContainer.hideView(close, SongSearchView.this);
            }
        });

        // A theming failure is logged and does not stop initialization, so the panel still works
        // without its theme.
        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(com.pelvinix.music_pitcher.R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(com.pelvinix.music_pitcher.R.id.search_title_container));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the query and starts the four library searches every time it is called. The radio
     * row is refreshed only when searchRadio is true, which is the submit path and the callback
     * path; only a submit calls the network search (setRadioList), typing alone never does.
     */
    private void initSearchList(final boolean searchRadio) {

        try {
            // search radio stations first
            if (searchRadio) {
                // Shows the radio row only when streaming is possible for the current results.
                // Otherwise the row is hidden.
                if (StreamingHelper.isStreamingPossible(getContext(), streamingSearchedPlaylist)) {

                    //search list init
                    streamingSearchedPlaylist = ArrayHelper.sortStreamingPlayListStations(streamingSearchedPlaylist);
                    // Built from the sorted playlist that was just stored back into the field, so
                    // the stations appear in that sorted order.
                    RadioStationsAdapter streamingSearchListAdapter = new RadioStationsAdapter(getContext(), this,
                            streamingSearchedPlaylist.getPlaylistItems(), true);
                    RecyclerContainer.WrapContentLinearLayoutManager layoutManager1 =
                            new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    searchRadioRecycler.showRecycler(streamingSearchListAdapter, layoutManager1);

                    // The card appears only after its recycler already holds the new adapter.
                    searchRadioContainer.setVisibility(View.VISIBLE);
                } else {
                    searchRadioContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try from the radio block, so an exception while building the radio row does
        // not skip the library searches.
        try {
            Log.d(TAG, "initSearchList searchQuery: " + searchQuery);
            // Stores the query so a new instance of this view reopens with it. It is skipped
            // while localDataBase is null.
            if (searchQuery != null && MusicService.localDataBase != null)
                MusicService.localDataBase.putString("local_search", searchQuery);

            // search artists
            {
                // Built on the first search only; later searches reuse this instance, and it reads
                // searchQuery when it runs, not when it was queued.
                if (artistsRunnable == null) {
                    artistsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a pool thread; the main-thread block below stores the result
                            // in the field that onItemClick indexes, so positions match the adapter.
                            final LinkedList<String> foundArtistsList = getArtistsList();

                            // Views may only be touched on the main thread, so the finished list
                            // is handed to the main-thread executor before any field or adapter
                            // changes.
                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                artistsList = foundArtistsList;

                                                // A null or empty result hides the row and sets the
                                                // no_artists placeholder; artistsList keeps the
                                                // empty value, so positions cannot point at stale
                                                // entries.
                                                if (artistsList == null || artistsList.size() <= 0) {
                                                    artistsRecycler.setVisibility(View.GONE);
                                                    artistsRecycler.showPlaceHolder(getContext().getString(com.pelvinix.music_pitcher.R.string.no_artists));
                                                } else {
                                                    // Sorted and stored back before the adapter is
                                                    // built, so adapter position n and
                                                    // artistsList.get(n) in onItemClick name the same
                                                    // entry.
                                                    artistsList = ArrayHelper.sortList(artistsList, Constants.artistTag);
                                                    Log.d(TAG, "getArtistsList update ui");
                                                    artistListAdapter = new ArtistGridAdapter(getContext(), SongSearchView.this,
                                                            com.pelvinix.music_pitcher.R.layout.item_song_tile, artistsList, true);
                                                    RecyclerContainer.WrapContentLinearLayoutManager layoutManager1
                                                            = new RecyclerContainer.WrapContentLinearLayoutManager(getContext(),
                                                            LinearLayoutManager.HORIZONTAL, false);
                                                    artistsRecycler.showRecycler(artistListAdapter, layoutManager1);
                                                    artistsRecycler.setVisibility(View.VISIBLE);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    };
                }
                // Drops a run of this task that an earlier search left in the pool before queuing
                // the new one, so fast typing does not pile up artist searches.
                ThreadPoolManager.getThreadPoolManager().removeTask(artistsRunnable);
                ThreadPoolManager.getThreadPoolManager().runTask(artistsRunnable);
            }

            // search albums
            {
                if (albumsRunnable == null) {
                    albumsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs getAlbumsList off the main thread; only the main-thread block
                            // below touches albumsList and the recycler.
                            final LinkedList<String> foundAlbumsList = getAlbumsList();

                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "getAlbumsList update ui");
                                            try {
                                                albumsList = foundAlbumsList;

                                                // Empty or null result: sets the no_albums
                                                // placeholder and hides the row.
                                                if (albumsList == null || albumsList.size() <= 0) {
                                                    albumsRecycler.showPlaceHolder(getContext().getString(com.pelvinix.music_pitcher.R.string.no_albums));
                                                    albumsRecycler.setVisibility(View.GONE);
                                                } else {
                                                    // Sorted with the album tag and stored back before
                                                    // the adapter is built, keeping positions aligned
                                                    // for onItemClick.
                                                    albumsList = ArrayHelper.sortList(albumsList, Constants.albumTag);
                                                    albumListAdapter = new AlbumGridAdapter(getContext(), SongSearchView.this,
                                                            com.pelvinix.music_pitcher.R.layout.item_song_tile, albumsList, true);
                                                    RecyclerContainer.WrapContentLinearLayoutManager layoutManager1
                                                            = new RecyclerContainer.WrapContentLinearLayoutManager(getContext(),
                                                            LinearLayoutManager.HORIZONTAL, false);
                                                    albumsRecycler.showRecycler(albumListAdapter, layoutManager1);
                                                    albumsRecycler.setVisibility(View.VISIBLE);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    };
                }
                // Same drop-then-queue step as the artist search, applied to the album task.
                ThreadPoolManager.getThreadPoolManager().removeTask(albumsRunnable);
                ThreadPoolManager.getThreadPoolManager().runTask(albumsRunnable);
            }

            // search genres
            {
                if (genresRunnable == null) {
                    genresRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Genres come back as Genre objects; onItemClick uses their names for
                            // navigation.
                            final LinkedList<Genre> foundGenresList = getGenresList();

                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "getGenresList update ui");
                                            try {
                                                // Genres are not re-sorted here, so the row keeps
                                                // the order that getAllGenres produced.
                                                genresList = foundGenresList;

                                                if (genresList == null || genresList.size() <= 0) {
                                                    genresRecycler.showPlaceHolder(getContext().getString(com.pelvinix.music_pitcher.R.string.no_genres));
                                                    genresRecycler.setVisibility(View.GONE);
                                                } else {
                                                    genresListAdapter = new GenreGridAdapter(getContext(), SongSearchView.this,
                                                            com.pelvinix.music_pitcher.R.layout.item_song_tile, genresList, true);
                                                    RecyclerContainer.WrapContentLinearLayoutManager layoutManager1
                                                            = new RecyclerContainer.WrapContentLinearLayoutManager(getContext(),
                                                            LinearLayoutManager.HORIZONTAL, false);
                                                    genresRecycler.showRecycler(genresListAdapter, layoutManager1);
                                                    genresRecycler.setVisibility(View.VISIBLE);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    };
                }

                // Same drop-then-queue step, applied to the genre task.
                ThreadPoolManager.getThreadPoolManager().removeTask(genresRunnable);
                ThreadPoolManager.getThreadPoolManager().runTask(genresRunnable);
            }

            // search songs
            {
                // Unlike the other rows this one filters inline, and it rebuilds its id list from
                // MusicService.songsList on every run, so library changes show up on the next
                // search.
                if (songsRunnable == null) {
                    songsRunnable = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Log.d(TAG, "songsRunnable run");

                                // Filters a copy of the ids, so the global song list itself is
                                // never changed here.
                                LinkedList<String> tempSongsList = new LinkedList<>();
                                tempSongsList.addAll(ArrayHelper.getIdsFromSongs(MusicService.songsList));
                                Log.d(TAG, "tempSongsList "+tempSongsList.size());
                                LinkedList<String> foundSongsList = new LinkedList<>();
                                // Query is empty
                                if (!(searchQuery.length() > 0)) {
                                    // An empty query keeps every song id.
                                    foundSongsList.addAll(tempSongsList);
                                } else {
                                    try {
                                        // Checks title, artist, album and genre; a song matches if
                                        // any one contains the query, ignoring case. Query "jazz"
                                        // keeps a song whose genre is "Jazz" even if its title
                                        // lacks the word. Nothing is removed, so a forward walk is
                                        // fine.
                                        for (int i = 0; i < tempSongsList.size(); i++) {
                                            Song tempSong = ArrayHelper.getSongFromId(tempSongsList.get(i));
                                            if (tempSong.getTitle().toLowerCase().contains(searchQuery.toLowerCase())
                                                    || tempSong.getArtist().toLowerCase().contains(searchQuery.toLowerCase())
                                                    || tempSong.getAlbum().toLowerCase().contains(searchQuery.toLowerCase())
                                                    || tempSong.getGenre().toLowerCase().contains(searchQuery.toLowerCase())
                                            ) {
                                                Log.d(TAG, "localSongsList add "+tempSong.getTitle());
                                                foundSongsList.add(tempSong.getId());
                                            }
                                        }
                                        Log.d(TAG, "localSongsList "+foundSongsList.size());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // order list
                                foundSongsList = ArrayHelper.sortList(foundSongsList,
                                        MusicService.localDataBase.getString("sort_by"));
                                // delete duplicates
                                LinkedHashSet<String> hashSet = new LinkedHashSet<>(foundSongsList);
                                // The LinkedHashSet keeps the first occurrence of each id in
                                // sorted order, so the sort survives: ids [x, y, x] become [x, y].
                                // The sort key is read from localDataBase, so when that is null
                                // the run throws, the outer catch logs it, and the song row stays
                                // as it was.
                                final LinkedList<String> uniqueSongsList = new LinkedList<>(hashSet);
                                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    localSongsList = uniqueSongsList;

                                                    // Empty or null result: sets the no_songs
                                                    // placeholder and hides the row.
                                                    if (localSongsList == null || localSongsList.size() <= 0) {
                                                        searchRecycler.showPlaceHolder(getContext().getString(com.pelvinix.music_pitcher.R.string.no_songs));
                                                        searchRecycler.setVisibility(View.GONE);
                                                    } else {
                                                        Log.d(TAG, "songsList update ui: " + localSongsList.size());

                                                        // Built with the ALL_SONGS type value; onItemClick
                                                        // treats an integer data equal to that value as a
                                                        // song click and indexes localSongsList.
                                                        songsListAdapter = new GenericListAdapter(getContext(), SongSearchView.this,
                                                                com.pelvinix.music_pitcher.R.layout.item_song, localSongsList, Constants.TYPE_FRAGMENT.ALL_SONGS.getValue());
                                                        searchRecycler.showRecycler(songsListAdapter);
                                                        searchRecycler.setVisibility(View.VISIBLE);

                                                        Log.d(TAG, "songsList searchRecycler: "+searchRecycler.getAdapter().getItemCount());
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    }
                // Same drop-then-queue step, applied to the song task.
                ThreadPoolManager.getThreadPoolManager().removeTask(songsRunnable);
                ThreadPoolManager.getThreadPoolManager().runTask(songsRunnable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the network station search only for queries longer than two characters: "ab" is
     * skipped, "abc" is sent. The result arrives later through continueLoad, not as a return
     * value.
     */
    private void setRadioList() {

        //get radio stations
        if (searchQuery.length() > 2) {
            StreamingHelper.searchRadioStations(getContext(), this, streamingSearchedPlaylist, searchQuery);
        }

    }



    /**
     * Handles only RADIO_SEARCH callbacks and ignores every other type. The work is posted to the
     * main thread, since initSearchList changes views.
     */
    @Override
    public void continueLoad(final int type, final Object data) {

        if
        (type == Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue()) {
            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A cast failure, for example when data is not a StreamingPlaylist, is
                        // caught below, and the previous playlist stays.
                        streamingSearchedPlaylist = (StreamingPlaylist) data;
                        // reload
                        searchQuery = searchView.getQuery().toString();
                        initSearchList(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * getContext() must be a Main; otherwise the cast throws, the exception is logged, and the
     * close click never happens, so the panel stays open.
     */
    public void goAlbum(Song song, int position) {
        try {

            Log.d(TAG, "Album - " + song.getAlbum());

            PlayerUiHelper.goSelectedSongAlbum(new WeakReference<>((Main) getContext()), song, true);

            // Navigating also closes the panel, through the close button's listener, which hides
            // the keyboard and calls extraViewContainer.hideView.
            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as goAlbum, navigating to the song's artist.
     */
    public void goArtist(Song song, int position) {
        try {

            Log.d(TAG, "Artist - " + song.getArtist());

            PlayerUiHelper.goSelectedSongArtist(new WeakReference<>((Main) getContext()), song, true);

            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload taking a genre name; it is the one onItemClick uses for the genre row.
     */
    public void goGenre(String genre, int position) {

        try {

            Log.d(TAG, "Genre - " + genre);

            PlayerUiHelper.goSelectedSongGenre(new WeakReference<>((Main) getContext()), genre, true);

            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Overload taking a Song; PlayerUiHelper receives the song itself rather than a genre name.
     */
    public void goGenre(Song song, int position) {

        try {

            Log.d(TAG, "Genre - " + song.getGenre());

            PlayerUiHelper.goSelectedSongGenre(new WeakReference<>((Main) getContext()), song, true);

            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the chosen station through PlayerUiHelper, then closes the panel the same way as the
     * other navigation methods.
     */
    public void goRadio(StreamingPlaylistItem streamingPlaylistItem) {
        try {

            Log.d(TAG, "StreamingPlaylistItem - " + streamingPlaylistItem.getItemName());

            PlayerUiHelper.goSelectedRadioStation(new WeakReference<>((Main) getContext()), streamingPlaylistItem);

            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the song within the all-songs view, then closes the panel.
     */
    public void goSong(Song song, int position) {
        try {
            Log.d(TAG, "Songs - " + song.getTitle());

            PlayerUiHelper.goSelectedSongInAllSongs(new WeakReference<>((Main) getContext()), song);

            close.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, empties the text without submitting, and clears focus. Once
     * implementSearch has attached its listener, emptying non-empty text is reported through
     * onQueryTextChange, which saves the empty query and re-runs the library searches.
     */
    public void hideSearchViewObject() {
        try {
            hideKeyBoard();
            searchView.setQuery("", false);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after construction for searching to work: the listener is attached here, not in
     * init.
     */
    public void implementSearch() {

        try {
            ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(com.pelvinix.music_pitcher.R.id.search_title_container));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recolors the inner text field before the saved query is written into it.
        applySearchTextTheming();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stored first, because initSearchList and setRadioList both read the field rather
                // than taking the query as an argument.
                searchQuery = query;

                // At this point streamingSearchedPlaylist still holds the previous result, or null
                // before any, so the radio row shows the old stations until continueLoad delivers
                // the new ones.
                initSearchList(true);
                // Only a submit asks the directory: its result comes back through continueLoad
                // into initSearchList(true), which shows it without a new search.
                setRadioList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke restarts all four library searches but leaves the radio row
                // alone.
                searchQuery = query;
                initSearchList(false);
                return true;
            }

        });
        // Called after the listener is attached, so SearchView can report the restored text
        // through onQueryTextChange and fill the library rows without a submit; the radio search
        // is not started.
        searchView.setQuery(searchQuery, false);
    }

    /**
     * Check order matters: radio items are recognized by their data first, then the three grid
     * adapter types, and only then is data cast to int, so a null or non-integer data in that last
     * stage throws and is only logged.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> clickedAdapter, int position, Object data) {

        try {
            Log.d(TAG, "position - " + position);
            Log.d(TAG, "tag - " + data);

            // These sizes are only logged; no branch below uses them.
            int artistsSize = artistsList != null ? artistsList.size() : 0;
            Log.d(TAG, "artistsSize - " + artistsSize);

            int artistsAndAlbumsSize = artistsSize + (albumsList != null ? albumsList.size() : 0);
            Log.d(TAG, "artistsAndAlbumsSize - " + artistsAndAlbumsSize);

            if (data instanceof StreamingPlaylistItem) {
                goRadio((StreamingPlaylistItem) data);
            } else if (clickedAdapter instanceof AlbumGridAdapter) {
                // Works because albumsList was stored in the same sorted order the
                // AlbumGridAdapter was built from.
                goAlbum(ArrayHelper.getSongFromId(albumsList.get(position)), position);
            } else if (clickedAdapter instanceof ArtistGridAdapter) {
                goArtist(ArrayHelper.getSongFromId(artistsList.get(position)), position);
            } else if (clickedAdapter instanceof GenreGridAdapter) {
                // The genre row passes the Genre's name, so the String overload of goGenre is
                // used.
                goGenre(genresList.get(position).getName(), position);
            } else if ((int) data == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                goAlbum(ArrayHelper.getSongFromId(albumsList.get(position)), position);
            } else if ((int) data == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                goArtist(ArrayHelper.getSongFromId(artistsList.get(position)), position);
            } else if ((int) data == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                goGenre(genresList.get(position).getName(), position);
            } else if ((int) data == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
                // Song clicks index localSongsList, the de-duplicated list the song adapter was
                // built from.
                goSong(ArrayHelper.getSongFromId(localSongsList.get(position)), position);
            } else {
                Log.d(TAG, "Nothing");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so every long click counts as handled even when no menu opens. Each
     * branch casts data to the type it expects; a mismatch is caught and logged.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> clickedAdapter, int position, Object data) {

        if (clickedAdapter instanceof GenreSongsListAdapter) {
            try {

                String str = (String) data;
                // The genre branch expects the genre as a String in data.
                AlertHelper.showGenreContextMenu(getContext(), str, position);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (clickedAdapter instanceof AdvancedArrayAdapter) {
            try {

                Song song = (Song) data;
                // Passes the current songsListAdapter along with the song, so the context menu is
                // tied to the song row as it stands.
                AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()),
                        song, songsListAdapter, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (clickedAdapter instanceof AlbumGridAdapter) {

            try {
                Song song = (Song) data;
                // For albums, data must be a Song; that song and its position go to the album
                // context menu.
                AlertHelper.showAlbumContextMenu(getContext(), song, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
