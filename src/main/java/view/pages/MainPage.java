/*
 * Lists every song and starts playback from it. setListAdapter turns MusicService.songsList into a
 * list of unique song ids, sorts it by the stored "sort_by" key, shows it through a
 * SongListAdapter, and then either auto-plays or calls selectSong. A click publishes
 * localSongsList as MusicService's current and playing list, applies shuffle handling, plays the
 * song and stores the fragment index, unless the playlist creation view is visible, in which case
 * the song is added to it instead. checkIfMainPageActive publishes the list in the same way when
 * this tab is current. The pieces share state through static fields on MusicService and Constants.
 */
package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.audioFx.MediaActionHelper;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Song;

import view.adapters.list.SongListAdapter;

public class MainPage extends BasePage {

    private String TAG = MainPage.class.getName();
    private final String mString = "Scanning Media";


    /**
     * Song ids in display order; once published, MusicService.currentSongsList and
     * playingSongsList point at this same list object.
     */
    public LinkedList<String> localSongsList;
    public SongListAdapter songListAdapter;

    private boolean reload = false;

    public MainPage(Context context) {
        super(context);
    }

    public MainPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object data) {
        try {
            // Set before branching so that each playback path stores ALL_SONGS as the remembered
            // fragment.
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ALL_SONGS.getValue();
            // Play-all path: a missing adapter, a position of -1, or null data with a loaded list
            // starts from the first id. For example, position -1 plays localSongsList.get(0).
            if (adapter == null || position == -1 || (data == null && localSongsList != null)) {
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                // Shuffle handling runs after both lists are set, so any shuffle order comes from
                // the new list.
                ArrayHelper.handleShuffleArray(getContext());
                Song selectedSong = ArrayHelper.getSongFromId(localSongsList.get(0));
                MediaActionHelper.playSong(getContext(), selectedSong, false);
                MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
                return;
            }
            // Any attached context returns here unless the playlist creation view is visible, in
            // which case the playlist-creation branch below adds the song.
            if (getContext() != null && (getPlaylistCreationView() == null || getPlaylistCreationView().getVisibility() != View.VISIBLE)) {
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                ArrayHelper.handleShuffleArray(getContext());
                MediaActionHelper.playSong(getContext(), (Song) data, false);
                MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
                return;
            }
            // Reached when the playlist creation view is visible; the tapped song's id is added at
            // the clicked position.
            if (getPlaylistCreationView() != null && getPlaylistCreationView().getVisibility() == View.VISIBLE) {
                if (getContext() != null) {
                    getPlaylistCreationView().addSong(position, ((Song) data).getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, final int position, Object data) {
        // Long presses on null data do nothing, but true is still returned, so the event is
        // consumed.
        if (data != null) {
            try {
                Song song = (Song) data;
                AlertHelper.showSongContextMenu(new WeakReference<Main>((Main) getContext()), song, songListAdapter, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Main Fragment Visible");
        setListAdapter(false);
    }


    /* ----- MAIN FRAGMENT ----- */

    /*
     * Updates the listview with the current localSongsList
     */

    public void setListAdapter(boolean reload) {
        try {
            // A rebuild happens when reload is requested, or when songs are loaded but no adapter
            // exists yet. Otherwise only the existing id list is sorted again.
            if (reload || (MusicService.songsList != null && songListAdapter == null)) {
                Log.d(TAG, "setListAdapter - " + MusicService.songsList.size());
                localSongsList =  ArrayHelper.getIdsFromSongs(MusicService.songsList);
                // The LinkedHashSet drops repeated ids and keeps first-seen order, so [a, b, a, c]
                // becomes [a, b, c] before sorting.
                LinkedHashSet<String> map = new LinkedHashSet<>(localSongsList);
                localSongsList = new LinkedList<>(map);

                localSongsList = ArrayHelper.sortList(localSongsList, MusicService.localDataBase.getString("sort_by"));

                if (recyclerContainer != null) {
                    // The scroll state is saved before the adapter is swapped, so restoreState
                    // below can put the position back.
                    bundleRecyclerViewState = recyclerContainer.saveState();
                }
                songListAdapter = new SongListAdapter(getContext(), this, R.layout.item_song, localSongsList);
                recyclerContainer.showRecycler(songListAdapter);

            } else if (localSongsList != null) {
                Log.d(TAG, "localSongsList exists");
                // The existing ids are sorted again with the current "sort_by" value; no new
                // adapter is built on this path.
                localSongsList = ArrayHelper.sortList(localSongsList, MusicService.localDataBase.getString("sort_by"));
            }

            recyclerContainer.setRecentView(reload);
            recyclerContainer.restoreState(bundleRecyclerViewState);

            // Auto-play gets the first chance. A song is selected only when auto-play does not
            // start playback.
            if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the inner container is hidden (GONE) and the pager shows the
     * ALL_SONGS tab; in that case it also publishes localSongsList to MusicService and applies
     * shuffle handling. A null inner container or any exception gives false.
     */
    public boolean checkIfMainPageActive() {
        try {
            if (getInnerContainerView() != null) {
                if (getInnerContainerView().getVisibility() == View.GONE) {
                    if (getFragmentViewPager().getCurrentItem() == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
                        Log.d(TAG, "checkIfMainPageActive");
                        MusicService.currentSongsList = localSongsList;
                        MusicService.playingSongsList = MusicService.currentSongsList;
                        ArrayHelper.handleShuffleArray(getContext());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean autoPlay() {
        try {
            // Fires once, when the remembered fragment is ALL_SONGS, the auto-play flag is set,
            // songs are loaded and no specific song is queued. The flag is cleared before playback
            // so repeated calls do not restart it.
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue() && Constants.autoPlay && (MusicService.songsList != null && !localSongsList.isEmpty()) && Constants.selectedSongToPlay == null) {
                Constants.autoPlay = false;
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                ArrayHelper.handleShuffleArray(getContext());
                // Auto-play always starts from the first id in the sorted list, which is the top
                // row shown.
                MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
