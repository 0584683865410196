/*
 * Static helpers drive the main activity's pages from outside them. They reach the Main instance
 * through a WeakReference or by casting a Context, pick the page or recycler that matches the
 * shared Constants.whichFragment code, and then refresh adapters, move the view pager or open the
 * inner list of an album, artist, genre or playlist. The selection lives in static Constants
 * fields and the song lists in static MusicService fields, so the jump methods store the
 * selection, move the pager and then post the list load about 200 ms later. Most methods catch
 * every exception and print it, so a cleared reference or a missing page ends the call quietly.
 * The toast, crossfade and visibility helpers stand apart from this flow.
 */
package managers.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.audioFx.MediaActionHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.other.IntentManager;
import managers.tv.TvTuning;

import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylistItem;
import objects.TuningSegment;

import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;
import view.containers.SlidingUpPanelLayout;

public class PlayerUiHelper {
    /**
     * Log tag for this class; performGridViewClick logs under its own per-branch tags instead.
     */
    private static String TAG = "managers.UI.PlayerUiHelper";

    public static void changeAppIcon(Context context) {
    }

    /**
     * Reads the first completely visible item from the recycler's layout manager. The cast expects
     * RecyclerContainer's WrapContentLinearLayoutManager. Any other manager, or a null container
     * or recycler, throws, and the method then returns 0, so a caller cannot tell a failure from a
     * real position 0.
     */
    public static int getRecyclerFirstVisiblePosition(RecyclerContainer recyclerContainer){
        try {
            return ((RecyclerContainer.WrapContentLinearLayoutManager) recyclerContainer.recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Mirror of the first-position lookup for the last completely visible item, with the same cast
     * and the same 0 fallback, so after a failure both lookups report 0.
     */
    public static int getRecyclerLastVisiblePosition(RecyclerContainer recyclerContainer){
        try {
            return ((RecyclerContainer.WrapContentLinearLayoutManager) recyclerContainer.recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps the Constants.whichFragment code to the RecyclerContainer that lists songs. Code 0
     * gives the main page, 10, 20, 30 and 40 share the inner container's recycler, and 5 gives the
     * folders page's files recycler. A cleared reference makes get() return null, and the
     * dereference throws into the catch, so callers must null-check the result.
     */
    public static RecyclerContainer getSpecificRecyclerContainer(final WeakReference<Main> weakReference){
        switch (Constants.whichFragment){
            // main songs list
            case 0:
                try {
                    return weakReference.get().mainPage.recyclerContainer;
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }

            // inner song lists
            case 10:
            case 20:
            case 30:
            case 40:
                try {
                    return weakReference.get().getInnerContainerView().recycler;
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }

            // folders
            case 5:
                try {
                    return weakReference.get().foldersPage.filesRecycler;
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
        }

        // Codes not listed above, such as the grid pages 1 to 4, reach this null.
        return null;
    }

    public static void countSongPlays(final WeakReference<Main> weakReference, ExtraViewContainer extraViewContainer) {
    }

    /**
     * Picks at most one prompt from the stored station_played counter. This method reads
     * rate_message_shown and more_message_shown but never sets them, so the same dialog is offered
     * on each call while its flag stays false.
     */
    public static void countStationPlays(final WeakReference<Main> weakReference, ExtraViewContainer extraViewContainer) {
        try{
            Log.e(TAG, "countStationPlays");
            // Example: with station_played at 70, a false rate_message_shown brings the rate
            // question. Once that flag is true and more_message_shown is false, the more dialog
            // appears instead. With both flags true nothing is shown.
            if (MusicService.localDataBase.getInt("station_played") >= 63 && !MusicService.localDataBase.getBoolean("rate_message_shown")) {
                AlertHelper.showRateQuestion(weakReference.get());
            } else if (MusicService.localDataBase.getInt("station_played") >= 63 && !MusicService.localDataBase.getBoolean("more_message_shown")) {
                AlertHelper.showMoreDialog(weakReference.get());
            } else if (MusicService.localDataBase.getInt("station_played") % 123 == 0 && 1 == 0 && 1 == 0) {
                MusicService.localDataBase.putBoolean("pro_count_message_shown", true);
                extraViewContainer.initSubscriptionView();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads the playlist page's list. When the pager sits on the playlists page or its inner
     * page, it also hides the open playlist's songs. The context must be the Main activity; any
     * other context fails the cast and the call ends in the catch. setInnerPlayList falls back to
     * this when no playlist is selected.
     */
    public static void finishPlayListUpdateFromOutside(final Context context) {
        try{
            Log.d(TAG, "finishPlayListUpdateFromOutside");
            ((Main) context).playListPage.initPlayLists();
            if (((Main) context).viewPager.getCurrentItem() == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue() || ((Main) context).viewPager.getCurrentItem() == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                ((Main) context).playListPage.hideSelectedPlaylistSongs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void finishScanningMedia(final WeakReference<Main> weakReference) {
        Log.d(TAG, "finishScanningMedia");
        // Cleared before the try and before any early return, so the flag resets even when the
        // song list is missing, the activity is gone or the pager setup throws.
        Constants.isScanning = false;
        try{
            if (MusicService.songsList == null){
                return;
            }

            // The pager is rebuilt only when the song list exists and the activity is still
            // reachable; otherwise only the flag changes.
            if (weakReference.get() == null){
                return;
            }
            weakReference.get().initFragmentPager();
            // Songs the extras cache did not know yet get their genre and art in the extras scan.
            if (Constants.needScanExtras) IntentManager.startAsyncManager(weakReference.get(), Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue(), null, null);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the radio page, optionally preloaded with a station. A non-null item is handed to the
     * radio page first, and a visible inner container is hidden before the switch. A null item
     * only switches pages.
     */
    public static void goSelectedRadioStation(final WeakReference<Main> weakReference, StreamingPlaylistItem streamingPlaylistItem) {
        try {
            Log.d(TAG, "goSelectedRadioStation");
            if (streamingPlaylistItem != null) {
                Log.d(TAG, "goSelectedRadioStation - " + streamingPlaylistItem.getItemName());
                weakReference.get().radioPage.setStreamingSearchedPlaylist(streamingPlaylistItem);
            }

            if (weakReference.get().innerContainerView != null && weakReference.get().innerContainerView.getVisibility() == View.VISIBLE) {
                weakReference.get().innerContainerView.hide();
            }
            // The false argument turns off ViewPager's smooth scroll, so the page changes at once;
            // every pager jump in this class passes it.
            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.RADIO.getValue(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps from an album id to that album's inner list. The id is looked up in the album grid
     * list; an id not found there ends the call without moving anything. On a match, the grid
     * entry's own album id is stored in Constants.currentlySelectedAlbum and the pager moves to
     * the albums page. After 200 ms the albums page view runs the list load.
     */
    public static void goSelectedSongAlbum(final WeakReference<Main> weakReference, long id, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongAlbum - " + id);
            // forceRestart only rebuilds the album grid adapter first; the lookup below runs
            // either way.
            if (forceRestart) {
                Log.d(TAG, "albumsGrid was null");
                if (weakReference.get().albumsPage != null) {
                    weakReference.get().albumsPage.setAlbumGridAdapter(true);
                }
            }

            // The grid ids are turned into Song objects so indexOfAlbum can match on album id.
            LinkedList<Song> Albums = ArrayHelper.getSongsFromIds(ArrayHelper.createAlbumGridList());

            Log.d(TAG, "Albums - " + Albums.size());
            int indexOfTitle = ArrayHelper.indexOfAlbum(Albums, id);
            Log.d(TAG, "indexOfAlbum - " + indexOfTitle);
            if (indexOfTitle < 0) {
                return;
            }

            // Only a visible inner container is refreshed; a hidden or absent one is left alone.
            if (weakReference.get().innerContainerView != null && weakReference.get().innerContainerView.getVisibility() == View.VISIBLE) {
                weakReference.get().innerContainerView.refresh();
            }
            Constants.currentlySelectedAlbum = Albums.get(indexOfTitle).getAlbumId();
            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ALBUMS.getValue(), false);

            // The delayed load reads Constants.currentlySelectedAlbum when it runs, not when it is
            // posted. A second jump within the 200 ms window therefore changes which album the
            // first post loads.
            weakReference.get().albumsPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        weakReference.get().albumsPage.setAlbumListAdapter(Constants.currentlySelectedAlbum);
                        // currentSongsList and playingSongsList end up as the same list object.
                        // handleShuffleArray is called only after both names point at it.
                        MusicService.currentSongsList = weakReference.get().innerContainerView.localSongsList;
                        MusicService.playingSongsList = MusicService.currentSongsList;
                        ArrayHelper.handleShuffleArray(weakReference.get());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates by the song's album id. A null song throws at the log line and is caught, so
     * nothing happens.
     */
    public static void goSelectedSongAlbum(final WeakReference<Main> weakReference, Song song, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongAlbum - " + song.getAlbum());

            goSelectedSongAlbum(weakReference, song.getAlbumId(), forceRestart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the album jump, keyed by artist name. The artist grid list is searched with
     * indexOfArtist, and the matched entry's artist becomes Constants.currentlySelectedArtist. The
     * delayed load then uses whatever currentlySelectedAlbumInArtist already holds; this method
     * leaves that value unchanged. Here a null artistsPage is checked before posting: the pager
     * still moves, but no list load is scheduled.
     */
    public static void goSelectedSongArtist(final WeakReference<Main> weakReference, String title, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongArtist - " + title);
            // forceRestart only rebuilds the artist grid adapter; the artist lookup below runs
            // either way.
            if (forceRestart) {
                Log.d(TAG, "artistGrid was null");
                if (weakReference.get().artistsPage != null) {
                    weakReference.get().artistsPage.setArtistGridAdapter(true);
                }
            }

            LinkedList<Song> Artist = ArrayHelper.getSongsFromIds(ArrayHelper.createArtistGridList());

            Log.d(TAG, "Artist - " + Artist.size());
            // A negative index means the name is not in the artist grid, and the pager is then
            // left where it is.
            int indexOfTitle = ArrayHelper.indexOfArtist(Artist, title);
            Log.d(TAG, "indexOfAlbum - " + indexOfTitle);
            if (indexOfTitle < 0) {
                return;
            }

            if (weakReference.get().innerContainerView != null && weakReference.get().innerContainerView.getVisibility() == View.VISIBLE) {
                weakReference.get().innerContainerView.refresh();
            }
            Constants.currentlySelectedArtist = Artist.get(indexOfTitle).getArtist();
            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ARTISTS.getValue(), false);
            if (weakReference.get().artistsPage != null) {
                weakReference.get().artistsPage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // setArtists resets the album-in-artist value to -1 when it reloads
                            // the artist grid, so after that reset this load shows the artist's
                            // songs with that -1 value.
                            weakReference.get().artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
                            MusicService.currentSongsList = weakReference.get().innerContainerView.localSongsList;
                            MusicService.playingSongsList = MusicService.currentSongsList;
                            ArrayHelper.handleShuffleArray(weakReference.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            } else {
                Log.d(TAG, "artistsPage is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates by the song's artist name; a null song is caught at the log line.
     */
    public static void goSelectedSongArtist(final WeakReference<Main> weakReference, Song song, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongArtist - " + song.getArtist());
            goSelectedSongArtist(weakReference, song.getArtist(), forceRestart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Genre version of the jump. It checks the genre grid adapter itself to decide whether to
     * build it, and the genre list comes from getAllSimpleGenres as a raw LinkedList. As with
     * albums, a match stores the selection, moves the pager and posts the list load 200 ms later
     * on the genre page.
     */
    public static void goSelectedSongGenre(final WeakReference<Main> weakReference, String genre, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongGenre - " + genre);
            if (weakReference.get().genrePage.genreGridAdapter == null) {
                Log.d(TAG, "genreGrid was null");
                if (weakReference.get().genrePage != null) {
                    weakReference.get().genrePage.setGenresGridAdapter();
                }
            }

            LinkedList Genre = ArrayHelper.getAllSimpleGenres(weakReference.get(), true);

            Log.d(TAG, "Genre - " + Genre.size());
            int indexOfTitle = ArrayHelper.indexOfGenre(Genre, genre);
            Log.d(TAG, "indexOfGenre - " + indexOfTitle);
            if (indexOfTitle < 0) {
                return;
            }

            if (weakReference.get().innerContainerView != null && weakReference.get().innerContainerView.getVisibility() == View.VISIBLE) {
                weakReference.get().innerContainerView.refresh();
            }
            // The cast requires the list to hold String entries. Anything else throws
            // ClassCastException, which the outer catch swallows before the pager moves.
            Constants.currentlySelectedGenre = (String) Genre.get(indexOfTitle);

            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.GENRES.getValue(), false);
            weakReference.get().genrePage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        weakReference.get().genrePage.setGenresListAdapter(Constants.currentlySelectedGenre);
                        MusicService.currentSongsList = weakReference.get().innerContainerView.localSongsList;
                        MusicService.playingSongsList = MusicService.currentSongsList;
                        ArrayHelper.handleShuffleArray(weakReference.get());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates by the song's genre string.
     */
    public static void goSelectedSongGenre(final WeakReference<Main> weakReference, Song song, boolean forceRestart) {
        try {
            Log.d(TAG, "goSelectedSongGenre - " + song.getGenre());
            goSelectedSongGenre(weakReference, song.getGenre(), forceRestart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the all-songs page and plays the song there, but only when its id is found in
     * MusicService.songsList; otherwise nothing changes. A null song throws at getId and the catch
     * ends the call.
     */
    public static void goSelectedSongInAllSongs(final WeakReference<Main> weakReference, Song song) {
        try {
            int indexOfTitle = ArrayHelper.indexOf(MusicService.songsList, song.getId());
            Log.d(TAG, "goSelectedSongInAllSongs indexOfTitle - " + indexOfTitle);
            if (indexOfTitle < 0) {
                return;
            }

            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue(), false);
            if (song != null) {
                MediaActionHelper.playSong(weakReference.get(), song, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the page-specific adapter refresh, then shows a custom toast. A false wasReset
     * reports that the list was pitched, and true reports that the pitch was cancelled. The
     * refresh is posted 200 ms later, so the toast appears before the lists redraw.
     */
    public static void handleSongListBypasses(final WeakReference<Main> weakReference, boolean wasReset) {
        try {
            notifyAdaptersSpecific(weakReference);
            if (!wasReset) {
                showSpecialToast(weakReference.get(), "All Songs In List Are Pitched To 432hz", Toast.LENGTH_SHORT);
            } else {
                showSpecialToast(weakReference.get(), " Pitch For All Songs Has Been Canceled", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the list that shows the selected song and, when the scroll_to_song setting is on,
     * scrolls to it. The recycler comes from getSpecificRecyclerContainer, and the call stops
     * early if the container, its recycler or its adapter is null. The song's position is its id's
     * index in MusicService.currentSongsList, and that index is used directly as the recycler
     * position.
     */
    public static void handleSongSelected(final WeakReference<Main> weakReference) {
        try {
            Log.d(TAG, "handleSongSelected: Try");
            Log.d(TAG, "handleSongSelected: " + Constants.whichFragment);

            final RecyclerContainer recyclerContainer = getSpecificRecyclerContainer(weakReference);
            if (recyclerContainer == null) {
                return;
            }

            // Also Null Scenaries
            if (recyclerContainer.recycler == null){
                return;
            }

            if (recyclerContainer.recycler.getAdapter() == null){
                return;
            }

            // -1 remains when there is no current list or the id is not in it. That turns off the
            // scroll below but still lets the adapter refresh.
            int indexOfTitle = -1;
            if (MusicService.currentSongsList != null) {
                // When currentSongsList exists, a null Constants.selectedSongToPlay throws here,
                // and the outer catch then skips the refresh as well.
                indexOfTitle = MusicService.currentSongsList.indexOf(Constants.selectedSongToPlay.getId());
            }

            Log.d(TAG, "handleSongSelected: " + indexOfTitle);

            switch (Constants.whichFragment) {
                case 0:
                case 10:
                case 20:
                case 40:
                case 30:
                    try {
                        // The list redraws for codes 0, 10, 20, 30 and 40 whether or not the
                        // scroll setting is on.
                        recyclerContainer.recycler.getAdapter().notifyDataSetChanged();

                        Log.d(TAG, "Which Fragment - " + Constants.whichFragment);
                        if (MusicService.localDataBase.getBoolean("scroll_to_song")) {
                            Log.d(TAG, "try scroll to song");
                        }

                        if (MusicService.localDataBase.getBoolean("scroll_to_song") && indexOfTitle >= 0) {
                            recyclerContainer.recycler.scrollToPosition(indexOfTitle);
                            Log.d(TAG, "Scroll to - " + indexOfTitle);

                            // indexOfTitle is reassigned above, so the anonymous Runnable cannot
                            // capture it. This effectively final copy can be captured.
                            int scrollTo = indexOfTitle;

                            // After 200 ms the first fully visible row is read back and nudged two
                            // rows: back by 2 if it lies past the target, forward by 2 otherwise.
                            // Example: with target 50, a first visible row of 48 gives 50 and one
                            // of 52 also gives 50. new Handler() binds to the calling thread's
                            // looper, so that thread must have one.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int visiblePosition = getRecyclerFirstVisiblePosition(recyclerContainer);
                                        Log.d(TAG, "Scroll to visiblePosition - " + visiblePosition);

                                        if (visiblePosition > scrollTo)
                                            visiblePosition -= 2;
                                        else
                                            visiblePosition += 2;

                                        // Results of 10 or less are ignored, so a list scrolled
                                        // near its top is not moved a second time.
                                        if (visiblePosition > 10) {
                                            recyclerContainer.recycler.scrollToPosition(visiblePosition);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }, 200);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Folders page: with no files adapter the method returns without redrawing
                // anything. Otherwise the files adapter and, if present, the directories adapter
                // are refreshed, then the merge adapter. This page gets no scroll.
                case 5:
                    try {
                        if (weakReference.get().foldersPage.filesAdapter == null) {
                            return;
                        }

                        int mergeScroll = 0;
                        if (weakReference.get().foldersPage.directoriesAdapter != null) {
                            mergeScroll = weakReference.get().foldersPage.directoriesAdapter.getItemCount() - 1;
                        }
                        weakReference.get().foldersPage.filesAdapter.notifyDataSetChanged();
                        if (weakReference.get().foldersPage.directoriesAdapter != null) {
                            weakReference.get().foldersPage.directoriesAdapter.notifyDataSetChanged();
                        }
                        weakReference.get().foldersPage.mergeAdapter.notifyDataSetChanged();

                        Log.d(TAG, "Which Fragment - " + Constants.whichFragment);
                        Log.d(TAG, "Scroll to - " + mergeScroll + indexOfTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the inner song list for the grid item already stored in Constants, choosing the page
     * by tag with a case-insensitive compare. The artist and artist-album tags make the same call,
     * because the artist list takes both the artist and the album-in-artist value. An unknown tag
     * does nothing, a null tag throws into the catch, and the context must be Main.
     */
    public static void initGridToListSongs(Context context, String whichTag) {
        try {
            if (whichTag.equalsIgnoreCase(Constants.artistTag)) {
                Log.d(TAG, "initArtistAlbumListSongs (Artist) - " + Constants.currentlySelectedArtist);
                ((Main) context).artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
            } else if (whichTag.equalsIgnoreCase(Constants.artistAlbumTag)) {
                Log.d(TAG, "initArtistListSongs (Artist) - " + Constants.currentlySelectedArtist);
                Log.d(TAG, "initArtistListSongs (Album) - " + Constants.currentlySelectedAlbumInArtist);
                ((Main) context).artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
            } else if (whichTag.equalsIgnoreCase(Constants.albumTag)) {
                Log.d(TAG, "initAlbumListSongs (Album) - " + Constants.currentlySelectedAlbum);
                ((Main) context).albumsPage.setAlbumListAdapter(Constants.currentlySelectedAlbum);
            } else if (whichTag.equalsIgnoreCase(Constants.genreTag)) {
                Log.d(TAG, "initGenreListSongs (Genre) - " + Constants.currentlySelectedGenre);
                ((Main) context).genrePage.setGenresListAdapter(Constants.currentlySelectedGenre);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Tests only vertical overlap: neither branch compares left or right edges, so a view shifted
     * sideways out of its parent still counts as visible.
     */
    public static boolean isViewVisible(View view) {
        // rect starts as the view's own drawing rect. On API 30 and up it stays that way when the
        // parent is not a View, and the overlap test then runs against that rect.
        final Rect rect = new Rect();
        view.getDrawingRect(rect);

        // getY is the view's top plus its translation, so viewTop and viewBottom start in the
        // direct parent's coordinates.
        float viewTop = view.getY();
        float viewBottom = viewTop + view.getHeight();

        // API 30 and up trusts isShown() plus the direct parent's drawing rect; below that, every
        // ancestor is walked so a hidden or clipping parent makes the view count as not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {    // R or api 30
            if (view.getParent() instanceof View) ((View) view.getParent()).getDrawingRect(rect);
            return view.isShown() && rect.top < viewBottom && rect.bottom > viewTop;

        } else {
            // The view's bounds are tested against each ancestor's drawing rect, then that
            // ancestor's Y is added to viewTop so they move into the next parent's coordinates;
            // the loop stops at the first parent that is not a View, such as the view root.
            for (ViewParent current = view.getParent(); current instanceof View; current = current.getParent()) {
                View parent = (View) current;
                if (parent.getVisibility() != View.VISIBLE) return false;

                parent.getDrawingRect(rect);
                if (rect.top >= viewBottom || rect.bottom <= viewTop) return false;

                viewTop += parent.getY();
                // viewBottom is rebuilt from the shifted top, so the span keeps the view's own
                // height as it moves outward.
                viewBottom = viewTop + view.getHeight();
            }
        }

        // Only the pre-API-30 branch reaches this line, after every View ancestor has passed, or
        // when there was none.
        return true;
    }

    /**
     * Posts a refresh of only the list for the current Constants.whichFragment, 200 ms later on
     * the main looper, so any thread may call it. Grid codes 1, 2 and 3 rebind every item of the
     * album, artist and genre grids. 40 rebinds the inner songs, 5 rebuilds the files adapter, and
     * 4 reloads playlists. Inner codes 10, 30, 20 and 200 build their adapter only when it is
     * missing.
     */
    public static void notifyAdaptersSpecific(final WeakReference<Main> weakReference) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "notifyAdaptersSpecific");
                try {
                    // The expanded big player's list takes priority: when it is showing, only it
                    // is refreshed, and the return skips the page switch below.
                    if (weakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && weakReference.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                        weakReference.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (Constants.whichFragment) {
                    case 0:
                        try {
                            // The range spans as many rows as MusicService.currentSongsList holds.
                            // A null list throws into the catch, and nothing is refreshed.
                            weakReference.get().mainPage.songListAdapter.notifyItemRangeChanged(0, MusicService.currentSongsList.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 1:
                        try {
                            weakReference.get().albumsPage.albumGridAdapter.notifyItemRangeChanged(0, weakReference.get().albumsPage.albumGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 10:
                        // An album list that already has an adapter is left as it is; only a
                        // missing one is built from the stored album.
                        if (weakReference.get().getInnerContainerView().songListAdapter == null) {
                            weakReference.get().getInnerContainerView().setAlbumsListAdapter(Constants.currentlySelectedAlbum);
                        }
                        break;

                    case 2:
                        try {
                            weakReference.get().artistsPage.artistGridAdapter.notifyItemRangeChanged(0, weakReference.get().artistsPage.artistGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 20:
                    case 200:
                        // For an artist list that already has an adapter, the header's extra
                        // albums row is shown instead. Any failure there is dropped without a log.
                        if (weakReference.get().getInnerContainerView().songListAdapter == null) {
                            weakReference.get().getInnerContainerView().setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
                        }else {
                            try {
                                Log.d(TAG, "Notify list and albums");
                                weakReference.get().getInnerContainerView().recycler.listHeaderView.showExtraAlbumsRecycler();
                            }catch (Exception e){}
                        }
                        break;

                    case 3:
                        try {
                            weakReference.get().genrePage.genreGridAdapter.notifyItemRangeChanged(0, weakReference.get().genrePage.genreGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 30:
                        if (weakReference.get().getInnerContainerView().songListAdapter == null) {
                            weakReference.get().getInnerContainerView().setGenresListAdapter(Constants.currentlySelectedGenre);
                        }
                        break;

                    case 5:
                        try {
                            weakReference.get().foldersPage.setFilesAdapter();
                            weakReference.get().foldersPage.mergeAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        // setPlayLists posts its own 200 ms delay, so the playlist page updates
                        // about 400 ms after this call.
                        setPlayLists(weakReference.get());
                        break;

                    case 40:
                        try {
                            weakReference.get().getInnerContainerView().songListAdapter.notifyItemRangeChanged(0, MusicService.currentSongsList.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, 200);
    }

    /**
     * After 200 ms it refreshes only two things: the big player's inner list, when the panel is
     * expanded and that list is showing, and the radio page's adapters. Library pages are not
     * touched, and a radio failure is dropped without a log.
     */
    public static void notifyAllAdapters(final WeakReference<Main> weakReference) {
        Log.i(TAG, "notifyAllAdapters");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (weakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && weakReference.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                        weakReference.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    weakReference.get().radioPage.refreshAllAdapters();
                }catch (Exception e){}
            }
        }, 200);
    }

    /**
     * After 200 ms on the main looper it rebuilds each library page in turn: the big player's list
     * if it is showing, then playlists, albums, artists, genres, folders and finally the main
     * list. Each page has its own try, so one failing page does not stop the rest; only the big
     * player failure is logged.
     */
    public static void notifyAllAdaptersAlbumRefresh(final WeakReference<Main> weakReference) {
        Log.i(TAG, "notifyAllAdaptersAlbumRefresh");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (weakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && weakReference.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                        weakReference.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    weakReference.get().playListPage.restartViews();
                }catch (Exception e){}
                try {
                    // localSongsGrid is set to null before restartViews on the albums and artists
                    // pages only.
                    weakReference.get().albumsPage.localSongsGrid = null;
                    weakReference.get().albumsPage.restartViews();
                }catch (Exception e){}
                try {
                    weakReference.get().artistsPage.localSongsGrid = null;
                    weakReference.get().artistsPage.restartViews();
                }catch (Exception e){}
                try {
                    weakReference.get().genrePage.restartViews();
                }catch (Exception e){}
                try {
                    weakReference.get().foldersPage.restartViews();
                }catch (Exception e){}
                try {
                    weakReference.get().mainPage.setListAdapter(true);
                }catch (Exception e){}
            }
        }, 200);
    }

    /**
     * Handles a tap on a grid cell. A cleared reference ends the call, and an open sliding menu is
     * closed. The tapped item is then stored in Constants and its inner list opened through
     * initGridToListSongs. A position outside the adapter's items throws and is caught inside that
     * tag's branch.
     */
    public static void performGridViewClick(final WeakReference<Main> weakReference, int position, String whichTag) {
        if (weakReference.get() == null) return;
        if (weakReference.get().slidingMenuLayer != null && weakReference.get().slidingMenuLayer.isOpened()) {
            weakReference.get().slidingMenuLayer.closeLayer(true);
        }

        if (whichTag.equalsIgnoreCase(Constants.artistTag)) {
            try {
                Log.d("Which Artist", "Position - " + position);
                // The artist grid stores ids, so the id at position is turned into a Song to read
                // its artist name.
                Constants.currentlySelectedArtist = ArrayHelper.getSongFromId(weakReference.get().artistsPage.artistGridAdapter.getItems().get(position)).getArtist();
                Log.d("Which Artist", "Artist - " + Constants.currentlySelectedArtist);
                initGridToListSongs(weakReference.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(Constants.artistAlbumTag)) {
            try {
                Log.d("Which Artist Album", "Position - " + position);
                // This tag does not read position. It builds the list from the stored artist and
                // album-in-artist values, and initGridToListSongs then makes the same call with
                // the same values.
                weakReference.get().artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
                Log.d("Which Artist", "Artist Album - " + Constants.currentlySelectedAlbumInArtist);
                initGridToListSongs(weakReference.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(Constants.albumTag)) {
            try {
                Log.d("Which Album", "Position - " + position);
                // The album grid stores ids as well; the Song's album id becomes the selection.
                Constants.currentlySelectedAlbum = ArrayHelper.getSongFromId(weakReference.get().albumsPage.albumGridAdapter.getItems().get(position)).getAlbumId();
                Log.d("Which Album", "Album - " + Constants.currentlySelectedAlbum);
                initGridToListSongs(weakReference.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(Constants.genreTag)) {
            try {
                Log.d("Which Genre", "Position - " + position);
                // Genres come from the adapter's simple item, and its name is stored as the
                // selected genre.
                Constants.currentlySelectedGenre = weakReference.get().genrePage.genreGridAdapter.getSimpleItem(position).getName();
                Log.d("Which Genre", "Genre - " + Constants.currentlySelectedGenre);
                initGridToListSongs(weakReference.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A true performGridRefresh returns to the album grid: the selection is cleared, the inner
     * container hidden, whichFragment set to the albums code and the page rebuilt. A false value
     * reopens the stored album's inner list, and if that throws, the method calls itself with true
     * so the grid is rebuilt instead.
     */
    public static void setAlbums(final Context context, boolean performGridRefresh) {
        if (performGridRefresh) {
            try {
                Log.w(TAG, "setAlbums - Loaded Album Grid");
                if (((Main) context).albumsPage != null) {
                    // -1 marks no album selected; the other branch treats any id of 0 or below as
                    // none and does nothing.
                    Constants.currentlySelectedAlbum = -1;
                    ((Main) context).innerContainerView.hide();
                    Constants.whichFragment = Constants.TYPE_FRAGMENT.ALBUMS.getValue();
                    ((Main) context).albumsPage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (((Main) context).albumsPage != null && Constants.currentlySelectedAlbum > 0) {
                    initGridToListSongs(context, Constants.albumTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                setAlbums(context, true);
            }
        }
    }

    /**
     * Driven by a fragment code. The ARTISTS code resets the artist to null and the
     * album-in-artist to -1, then rebuilds the grid. ARTISTS_INNER reopens the stored artist's
     * list only when the name is non-empty, and any other code does nothing. Unlike setAlbums and
     * setGenres, a failed reopen is only logged, with no fallback to the grid.
     */
    public static void setArtists(final Context context, int type_fragment) {
        if (type_fragment == Constants.TYPE_FRAGMENT.ARTISTS.getValue()) {
            try {
                Log.w(TAG, "setArtists - Loaded Artist Grid");
                if (((Main) context).artistsPage != null) {
                    Constants.currentlySelectedArtist = null;
                    Constants.currentlySelectedAlbumInArtist = -1;
                    ((Main) context).innerContainerView.hide();
                    Constants.whichFragment = Constants.TYPE_FRAGMENT.ARTISTS.getValue();
                    ((Main) context).artistsPage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type_fragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
            try {
                if (((Main) context).artistsPage != null && Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0) {
                    initGridToListSongs(context, Constants.artistTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Genre version of setAlbums. True clears the selected genre to null and rebuilds the grid.
     * False reopens the stored genre's list when one is set and falls back to the grid rebuild if
     * that throws. An empty genre string counts as set here, unlike the artist check.
     */
    public static void setGenres(final Context context, boolean performGridRefresh) {
        if (performGridRefresh) {
            try {
                Log.w(TAG, "setGenres - Loaded Genre Grid");
                if (((Main) context).genrePage != null) {
                    Constants.currentlySelectedGenre = null;
                    ((Main) context).innerContainerView.hide();
                    Constants.whichFragment = Constants.TYPE_FRAGMENT.GENRES.getValue();
                    ((Main) context).genrePage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (((Main) context).genrePage != null && Constants.currentlySelectedGenre != null) {
                    initGridToListSongs(context, Constants.genreTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                setGenres(context, true);
            }
        }
    }

    /**
     * Crossfades from the current drawable to the new one over duration milliseconds with a
     * two-layer TransitionDrawable.
     */
    public static void setImageDrawableWithAnimation(ImageView imageView, final Drawable newDrawable, int duration) {
        // if there is no image, there is nobody to animate
        final Drawable oldDrawable = imageView.getDrawable();
        if (oldDrawable == null) {
            imageView.setImageDrawable(newDrawable);
            return;
        }

        // The ImageView keeps this TransitionDrawable afterwards, so the next call reads it as the
        // old drawable and nests it inside a new transition.
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{oldDrawable, newDrawable});
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(duration);
    }

    /**
     * Fills the inner container and returns true once it has been given a song list. It returns
     * false when nothing was opened or something threw. The playlist looked up from
     * clickedPlaylistId decides only the streaming case; the other cases read
     * Constants.currentlySelectedPlayList instead.
     */
    public static boolean setInnerPlayList(final Context context, final String clickedPlaylistId, LinkedList<String> songsAlreadyInPlaylist) {
        try {
            Log.d(TAG, "setInnerPlayList");

            if (songsAlreadyInPlaylist != null) {
                Log.d(TAG, "songsAlreadyInPlaylist: " + songsAlreadyInPlaylist.size());
            }

            PlayList selectedPlaylist = null;
            if (clickedPlaylistId != null){
                selectedPlaylist = PlayListsManager.getPlayListFromId(context, clickedPlaylistId);
            }

            // Internet playlist when we press on a playlist that streams & doesn't have local songs
            if (selectedPlaylist != null && !selectedPlaylist.getPlaylistType().equals("REGULAR") &&
                    !selectedPlaylist.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) &&
                    !selectedPlaylist.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())) &&
                    !selectedPlaylist.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                // Reached for a playlist whose type is not REGULAR and whose id matches none of
                // the favorites, recents or play-next ids, compared as strings. Its songs come
                // from the stored streaming paths, and songsAlreadyInPlaylist is ignored.
                Log.d(TAG, "Streaming Playlist Inner Songs");

                ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(PlayListsManager.getAllStreamingPlaylistSongsPaths(context, clickedPlaylistId));
                return true;
            }

            // Play Next playlist
            else if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                // Play Next opens with the caller's list as it is, without the empty-list toast.
                Log.d(TAG, "Play Next PlayList Loading - Start Loading Playlist Songs - " + Constants.currentlySelectedPlayList.getName());
                ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(songsAlreadyInPlaylist);
                return true;
            }

            // Normal playlist
            else if (Constants.currentlySelectedPlayList != null) {

                //  We Tried To Open Empty Playlist
                if (songsAlreadyInPlaylist != null && songsAlreadyInPlaylist.size() == 0) {
                    // An empty list shows the no-songs toast but still opens the container; a null
                    // list skips the toast. A duration of 0 keeps the plain short toast with no
                    // early cancel.
                    showSpecialToast(context, context.getString(R.string.no_songs_found_folders), 0);
                }

                Log.d(TAG, "Play List Loading - Start Loading Playlist Songs - " + Constants.currentlySelectedPlayList.getName());
                ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(songsAlreadyInPlaylist);
                return true;
            } else {
                // With no selected playlist the playlist page is refreshed instead, and false
                // tells the caller nothing was opened.
                finishPlayListUpdateFromOutside(context);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts on the playlist page, 200 ms later, a setInnerPlayList call with no id and no songs.
     * With no playlist selected that refreshes the page. With one selected it reopens that
     * playlist with a null list, which skips the empty-list toast and, with no id, also skips the
     * streaming case.
     */
    public static void setPlayLists(final Context context) {
        try {
            Log.d(TAG, "setPlayLists");
            ((Main) context).playListPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setInnerPlayList(context, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast inflated from toast_layout with a rounded, tinted background, and silently
     * does nothing for a null context. The toast always uses LENGTH_SHORT, and duration can only
     * cut it short: a value above 1 is taken as milliseconds after which it is cancelled.
     * Toast.LENGTH_SHORT (0) and LENGTH_LONG (1) therefore both mean the plain short display, and
     * 800 cancels it after 0.8 s.
     */
    public static void showSpecialToast(final Context context, String textToShow, int duration) {
        if (context == null) {
            return;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            LinearLayout toast_layout_root = layout.findViewById(R.id.toast_layout_root);

            Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.white_rounded));
            // The tint is the midpoint between the primary color and black (main_theme_color 0) or
            // white (any other value). A primary of pure red blended half with white gives a pink
            // tint.
            DrawableCompat.setTint(wrapDrawable, ColorUtils.blendARGB(Constants.primaryColor, (MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.BLACK : Color.WHITE), 0.5f));
            toast_layout_root.setBackground(wrapDrawable);

            ((TextView) layout.findViewById(com.parse.R.id.text)).setText(textToShow);

            final Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();

            if (duration > 1) {
                // new Handler() uses the calling thread's looper, so the cancel runs on that
                // thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (toast != null) {
                                toast.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, duration);
            }
        } catch (Exception e) {
            // If inflating or styling fails, a plain system toast with the same text is shown
            // instead, always short.
            Toast.makeText(context, textToShow, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works only when visualiser_select is 0 and the selected song is not a live radio object. It
     * checks the given id list for the playing song's album, artist and genre, and schedules a
     * page refresh for each match. A song matching all three schedules notifyAdaptersSpecific
     * three times, each posting its own 200 ms refresh. The ids are turned into Songs for the
     * album and artist checks, but the raw list is passed to indexOfGenre.
     */
    public static void updateGridItemIfNeeded(final WeakReference<Main> weakReference, LinkedList<String> currentSongsList) {
        try {
            if (MusicService.localDataBase.getInt("visualiser_select") == 0 && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                Log.d(TAG, "update album grid adapter for visualizer");
                if (Constants.selectedSongToPlay == null) {
                    return;
                }

                LinkedList<Song> albumsMap = ArrayHelper.getSongsFromIds(currentSongsList);
                int indexOfTitle = ArrayHelper.indexOfAlbum(albumsMap, Constants.selectedSongToPlay.getAlbumId());
                if (indexOfTitle >= 0) {
                    Log.d(TAG, "show album grid visualizer");
                    notifyAdaptersSpecific(weakReference);
                }

                LinkedList<Song> artistsMap = ArrayHelper.getSongsFromIds(currentSongsList);
                int indexOfArtist = ArrayHelper.indexOfArtist(artistsMap, Constants.selectedSongToPlay.getArtist());
                if (indexOfArtist >= 0) {
                    Log.d(TAG, "show artist grid visualizer");
                    notifyAdaptersSpecific(weakReference);
                }

                int indexOfGenre = ArrayHelper.indexOfGenre(currentSongsList, Constants.selectedSongToPlay.getGenre());
                if (indexOfGenre >= 0) {
                    Log.d(TAG, "show genre grid visualizer");
                    notifyAdaptersSpecific(weakReference);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tuning playing now, for the listening stats: "Tuning off" while the pitch is bypassed,
     * otherwise the target frequency ("432 Hz").
     */
    public static String getActiveTuningLabel(Context context) {
        // A missing player counts as not bypassed, so the label shows the target frequency even
        // before playback starts.
        boolean bypassed = MusicService.player != null && MusicService.player.isBypassedPitch();
        if (bypassed) return context.getString(R.string.ds_tuning_off);
        return TvTuning.formatHz(TuningSegment.targetHz(Constants.useCustomPitch, Constants.customTargetHz,
                Constants.whichPitch, false)) + " Hz";
    }
}
