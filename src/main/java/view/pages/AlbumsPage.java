/*
 * Shows the albums page in one of two ways: a grid of albums, or, once an album is selected, the
 * inner container's list for that album. restartViews chooses between them from
 * Constants.currentlySelectedAlbum. The grid list is built on the background thread pool. The
 * result is then posted to the main thread executor, where the adapter and layout manager are
 * replaced and the scroll state saved by BasePage.onPause is restored. Clicks pass the position to
 * PlayerUiHelper with the album tag, and long clicks open the album context menu.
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
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

public class AlbumsPage extends BasePage {
    private String TAG = AlbumsPage.class.getName();
    /**
     * The last list given to albumGridAdapter. Its size is compared with each freshly built list
     * to decide whether the grid is rebuilt.
     */
    public LinkedList<String> localSongsGrid;
    /**
     * Stays null until the first rebuild on the main thread, so a null value forces a rebuild.
     */
    public AlbumGridAdapter albumGridAdapter;

    public AlbumsPage(Context context) {
        super(context);
    }

    public AlbumsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumsPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        try {
            WeakReference<Main> contextWeakReference = new WeakReference<Main>((Main) getContext());
            PlayerUiHelper.performGridViewClick(contextWeakReference, pos,  Constants.albumTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int pos, Object object) {
        if (adapter instanceof AlbumGridAdapter) {
            try {
                //Show Album Context Menu
                Song song = (Song) object;
                AlertHelper.showAlbumContextMenu(getContext(), song, pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Albums Fragment Visible");
        Log.d(TAG, "currentlySelectedAlbum: " + Constants.currentlySelectedAlbum);

        if (Constants.currentlySelectedAlbum > 0) {
            setAlbumListAdapter(Constants.currentlySelectedAlbum);
        } else {
            setAlbumGridAdapter(true);
        }
    }

    public void setAlbumGridAdapter(boolean reload) {
        try {
            Log.d(TAG, "try setAlbumGridAdapter");
            // With reload false nothing is scheduled and the current grid stays as it is.
            if (!reload) return;
            Log.d(TAG, "setAlbumGridAdapter");
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Built off the main thread. The result goes through a final local so the
                        // main-thread runnable can read it.
                        final LinkedList tempLocalSongsGrid = ArrayHelper.createAlbumGridList();
                        // Adapter and recycler changes happen on the main thread executor, after
                        // the background list is ready.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A rebuild happens on the first run, after the adapter was
                                    // never made, or when the count changed. For example, 40
                                    // entries before and 41 now rebuilds; 40 and 40 keeps the
                                    // current adapter and layout.
                                    if (localSongsGrid == null || albumGridAdapter == null || localSongsGrid.size() != tempLocalSongsGrid.size()) {
                                        localSongsGrid = tempLocalSongsGrid;
                                        try {
                                            // When the page has no context, the adapter is not
                                            // replaced. The scroll state restore and the grid item
                                            // update below still run.
                                            if (getContext() != null) {
                                                albumGridAdapter = new AlbumGridAdapter(getContext(), AlbumsPage.this, R.layout.item_song_tile, localSongsGrid);
                                                // "album_as_list" set uses the container's
                                                // single-argument showRecycler. Otherwise a grid
                                                // layout manager is picked from the orientation and
                                                // the "staggered_grid" setting.
                                                if (MusicService.localDataBase.getBoolean("album_as_list")) {
                                                    recyclerContainer.showRecycler(albumGridAdapter);
                                                } else {
                                                    // Portrait uses 3 columns and any other orientation
                                                    // uses 5. "staggered_grid" switches between a
                                                    // uniform grid and a vertical staggered grid.
                                                    if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                                                        if (!MusicService.localDataBase.getBoolean("staggered_grid")) {
                                                            recyclerContainer.showRecycler(albumGridAdapter, new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 3));
                                                        } else {
                                                            recyclerContainer.showRecycler(albumGridAdapter, new RecyclerContainer.WrapContentStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                                                        }
                                                    } else {
                                                        if (!MusicService.localDataBase.getBoolean("staggered_grid")) {
                                                            recyclerContainer.showRecycler(albumGridAdapter, new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 5));
                                                        } else {
                                                            recyclerContainer.showRecycler(albumGridAdapter, new RecyclerContainer.WrapContentStaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                                                        }
                                                    }
                                                }
                                            }
                                            // Reapplies the scroll state that onPause stored,
                                            // after the new adapter is in place, so the user
                                            // returns to the same spot.
                                            recyclerContainer.restoreState(bundleRecyclerViewState);
                                            PlayerUiHelper.updateGridItemIfNeeded(new WeakReference<>((Main) getContext()), localSongsGrid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAlbumListAdapter(long albumId) {
        // Hands the album id to the inner container. If that throws, for example because the
        // container is null, the page falls back to rebuilding the grid.
        Log.d(TAG, "setAlbumListAdapter");
        try {
            getInnerContainerView().setAlbumsListAdapter(albumId);
        } catch (Exception e) {
            e.printStackTrace();
            setAlbumGridAdapter(true);
        }
    }

}
