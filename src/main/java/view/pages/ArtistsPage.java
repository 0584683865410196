/*
 * Shows the artists page either as a grid of artists or, once an artist is chosen, as the inner
 * container's list for that artist and album. restartViews reads Constants.currentlySelectedArtist
 * to choose. The grid list is built on the background thread pool, then the adapter and layout are
 * replaced on the main thread executor when the list count changed. A click records the chosen
 * artist in Constants before forwarding the position, so a later restartViews opens that artist's
 * list.
 */
package view.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.Song;

import view.adapters.grid.AlbumGridAdapter;
import view.adapters.grid.ArtistGridAdapter;
import view.containers.RecyclerContainer;

public class ArtistsPage extends BasePage {
    private String TAG = ArtistsPage.class.getName();
    /**
     * Entries are ids that onItemClick resolves to songs through ArrayHelper.getSongFromId. Its
     * size decides whether the grid is rebuilt.
     */
    public LinkedList<String> localSongsGrid;
    /**
     * Null until the first main-thread rebuild, which forces that rebuild.
     */
    public ArtistGridAdapter artistGridAdapter;

    public ArtistsPage(Context context) {
        super(context);
    }

    public ArtistsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtistsPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        try {
            // The stored artist name makes restartViews choose the list view the next time the
            // page is shown.
            Constants.currentlySelectedArtist = ArrayHelper.getSongFromId(localSongsGrid.get(pos)).getArtist();

            WeakReference<Main> contextWeakReference = new WeakReference<Main>((Main) getContext());
            PlayerUiHelper.performGridViewClick(contextWeakReference, pos, Constants.artistAlbumTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        if (adapter instanceof AlbumGridAdapter) {
            try {
                //Show Album Context Menu
                AlertHelper.showAlbumContextMenu(getContext(), (Song) object, pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Artist Fragment Visible");
        Log.d(TAG, "currentlySelectedArtist: " + Constants.currentlySelectedArtist);
        Log.d(TAG, "currentlySelectedAlbumInArtist: " + Constants.currentlySelectedAlbumInArtist);
        if (Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0) {
            setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
        } else {
            setArtistGridAdapter(true);
        }
    }

    public void setArtistGridAdapter(boolean reload) {
        // Checked before anything is scheduled, so reload false leaves the current grid untouched.
        if (!reload) return;
        try {
            Log.d(TAG, "setArtistGridAdapter");
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        final LinkedList tempLocalSongsGrid = ArrayHelper.createArtistGridList();
                        // Views are changed only inside this main-thread runnable, after the
                        // background list is built.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Rebuilds on the first run, when no adapter exists, or when
                                    // the count differs. For example, 12 artists before and 12 now
                                    // keeps the existing adapter.
                                    if (localSongsGrid == null || artistGridAdapter == null || localSongsGrid.size() != tempLocalSongsGrid.size()) {
                                        localSongsGrid = tempLocalSongsGrid;
                                        // Unlike the albums page, the scroll state restore and the
                                        // grid item update run only inside this context check.
                                        if(getContext() != null) {
                                            artistGridAdapter = new ArtistGridAdapter(getContext(), ArtistsPage.this, R.layout.item_song_tile, localSongsGrid);
                                            if (MusicService.localDataBase.getBoolean("artist_as_list")) {
                                                recyclerContainer.showRecycler(artistGridAdapter);
                                            } else {
                                                // Portrait gets 3 columns and any other orientation
                                                // gets 5. "staggered_grid" picks a staggered rather
                                                // than a uniform grid.
                                                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {
                                                        recyclerContainer.showRecycler(artistGridAdapter, new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 3));
                                                    } else {
                                                        recyclerContainer.showRecycler(artistGridAdapter, new RecyclerContainer.WrapContentStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                                                    }
                                                } else {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {
                                                        recyclerContainer.showRecycler(artistGridAdapter, new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 5));
                                                    } else {
                                                        recyclerContainer.showRecycler(artistGridAdapter, new RecyclerContainer.WrapContentStaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                                                    }
                                                }
                                            }
                                            recyclerContainer.restoreState(bundleRecyclerViewState);
                                            // The grid item update is checked against
                                            // MusicService.playingSongsList, not against the
                                            // artist list just built.
                                            PlayerUiHelper.updateGridItemIfNeeded(new WeakReference<>((Main) getContext()), MusicService.playingSongsList);

                                        }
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reload flag is passed straight to the inner container. Any exception falls back to a
     * full grid rebuild.
     */
    public void setArtistListAdapter(String artist, long albumId, boolean reload) {
        try {
            Log.d(TAG, "setArtistListAdapter - " + artist);
            Log.d(TAG, "setArtistListAdapter - " + albumId);
            getInnerContainerView().setArtistListAdapter(artist, albumId, reload);
        } catch (Exception e) {
            e.printStackTrace();
            setArtistGridAdapter(true);
        }
    }


}
