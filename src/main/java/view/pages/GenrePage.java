/*
 * Shows music genres either as a tile grid or, when a genre is remembered as selected, as that
 * genre's list in the inner container. restartViews picks the mode from the shared
 * Constants.currentlySelectedGenre. Grid loading runs ArrayHelper.getAllGenres on a
 * ThreadPoolManager task, then posts the result back to the view's thread, where it builds a
 * GenreGridAdapter, shows it in recyclerContainer and restores saved scroll state. Taps go to
 * PlayerUiHelper with the genre tag, and long presses open a genre context menu. Errors are caught
 * and printed rather than thrown, and a failed list setup falls back to the grid.
 */
package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Genre;

import view.adapters.grid.GenreGridAdapter;
import view.containers.ExtraViewContainer;

public class GenrePage extends BasePage {

    private String TAG = GenrePage.class.getName();

    /**
     * Genres from the last successful background load. It stays null until then, and together with
     * genreGridAdapter it decides whether setGenresGridAdapter loads again.
     */
    public LinkedList<Genre> localSongsGrid;
    public GenreGridAdapter genreGridAdapter;

    public GenrePage(Context context) {
        super(context);
    }

    public GenrePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenrePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public ExtraViewContainer getExtraViewContainer() {
        try {
            // The cast expects the hosting context to be the Main activity; any other context
            // throws, the exception is printed, and null is returned.
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object data) {
        try {
            // Only the position and the genre tag reach the helper; the clicked data object is not
            // used here.
            PlayerUiHelper.performGridViewClick(new WeakReference<Main>((Main) getContext()), position, Constants.genreTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object data) {
        // Only long presses from a GenreGridAdapter open the menu, but true is returned in every
        // case, so the event is always consumed.
        if (adapter instanceof GenreGridAdapter) {
            try {
                Genre genre = (Genre) data;
                AlertHelper.showGenreContextMenu(getContext(), genre.getName(), position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Genre Fragment Visible");
        Log.d(TAG, "currentlySelectedGenre: " + Constants.currentlySelectedGenre);
        // A non-null selected genre means the user has opened a genre, so its list is restored
        // instead of the grid.
        if (Constants.currentlySelectedGenre != null) {
            setGenresListAdapter(Constants.currentlySelectedGenre);
        } else {
            setGenresGridAdapter();
        }
    }


    /* ----- GENRES FRAGMENT ----- */

    /*
     * Loads the genres in the background and shows them in the grid
     */
    public void setGenresGridAdapter() {
        try {
            Log.d(TAG, "try setGenresGridAdapter");
            // Loading happens once: when both fields are already set the call does nothing, and
            // the current adapter and scroll position stay as they are.
            if (localSongsGrid == null || genreGridAdapter == null) {
                Log.d(TAG, "setGenresGridAdapter");

                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    // Field of the task object that carries the loaded genres from the worker
                    // thread into the posted runnable.
                    LinkedList<Genre> tempLocalSongsGrid;
                    @Override
                    public void run() {
                        tempLocalSongsGrid = ArrayHelper.getAllGenres(getContext(), true);
                        // Adapter creation and showRecycler touch views, so they are queued onto
                        // the view's thread with post.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null result leaves both fields null, so the next call to
                                    // this method tries the load again.
                                    if (tempLocalSongsGrid != null) {
                                        Log.d(TAG, "Genres: " + tempLocalSongsGrid.size());
                                        localSongsGrid = tempLocalSongsGrid;
                                        try {
                                            if (getContext() != null) {
                                                genreGridAdapter =
                                                        new GenreGridAdapter(getContext(), GenrePage.this, R.layout.item_song_tile, localSongsGrid);
                                                recyclerContainer.showRecycler(genreGridAdapter);
                                            }
                                            // Restoring after showRecycler lets the saved scroll
                                            // position apply to the newly attached adapter.
                                            recyclerContainer.restoreState(bundleRecyclerViewState);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGenresListAdapter(String genre) {
        Log.d(TAG, "setGenresListAdapter");
        try {
            getInnerContainerView().setGenresListAdapter(genre);
        } catch (Exception e) {
            e.printStackTrace();
            // If the inner container is missing or throws, the page falls back to showing the
            // genre grid.
            setGenresGridAdapter();
        }
    }

}
