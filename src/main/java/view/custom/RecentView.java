/*
 * Shows recently played tracks in a tinted rounded panel with a close button, laid out as a
 * four-column grid in portrait and as a single list otherwise. setRecentGridAdapter loads recent
 * track IDs from SongsQueryManager into recentList and builds a RecentGridAdapter over that same
 * list. An item click maps its position back to an ID and opens that song's album through
 * PlayerUiHelper. The close button, item clicks and the empty-result path all cast the Context to
 * Main. The shared MusicService.localDataBase is created here if it is still null, because the
 * theme colour and the hide_recent flag are read from it.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.PlayerUiHelper;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsQueryManager;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.Song;

import view.adapters.grid.RecentGridAdapter;
import view.containers.RecyclerContainer;
import view.custom.menu.MenuSectionType;

public class RecentView extends RelativeLayout implements OnAdapterItemClickListener {

    //logging
    private static final String TAG = "view.custom.RecentView";
    /**
     * Holds song IDs in the order SongsQueryManager returns them. Click positions index into this
     * list, so it must stay the same list the current adapter was built from.
     */
    private LinkedList<String> recentList;

    //ui
    public ImageView close;
    public RecentGridAdapter recentGridAdapter;
    public RelativeLayout recentsContainer;
    private RecyclerView recentGridRecycler;

    public RecentView(Context context) {
        super(context);
        init();
    }

    public RecentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout, caches the panel, close button and recycler, then tints the panel to
     * match the stored theme before wiring the close button.
     */
    private void init() {
        inflate(getContext(), R.layout.view_recents, this);

        recentsContainer = findViewById(R.id.recents_container);
        close = (ImageView)findViewById(R.id.dismiss_recent);
        recentGridRecycler = (RecyclerView)findViewById(R.id.recent_grid);

        try {
            if (MusicService.localDataBase == null) {
                MusicService.localDataBase = new LocalDataBase(getContext());
            }
            // A main_theme_color of 0 tints the panel with the darken colour, and any other value
            // uses the lighten colour.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                setPlainBackColor(ContextCompat.getColor(getContext(), R.color.darken_screen_light));
            }
            else {
                setPlainBackColor(ContextCompat.getColor(getContext(), R.color.lighten_screen_light));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Flips the hide_recent setting and rebuilds the main page's list so the change takes
        // effect. It then refreshes the DESIGN menu section; that refresh sits outside the try and
        // runs even if the toggle failed.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MusicService.localDataBase.putBoolean("hide_recent",
                            !MusicService.localDataBase.getBoolean("hide_recent"));
                    ((Main) getContext()).mainPage.setListAdapter(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);

            }
        });
    }

    private Activity scanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity)cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper)cont).getBaseContext());
        }
        return null;
    }

    /**
     * Looks the song up by the ID at the clicked position in recentList rather than through the
     * adapter, then opens its album. A failure, such as a position past the end of recentList, is
     * printed and nothing opens.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, final int position, Object object) {
        try {
            PlayerUiHelper.goSelectedSongAlbum(new WeakReference<Main>((Main) getContext()),
                    ArrayHelper.getSongFromId(recentList.get(position)), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        // Consumes long presses without doing anything.
        return true;
    }

    /**
     * Tints the white_rounded drawable with the given colour and sets it as the panel background.
     * Wrapping through DrawableCompat lets setTint work on older platform versions.
     */
    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null) {
            MusicService.localDataBase = new LocalDataBase(getContext());
        }
        Drawable backgroundBack = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded);
        backgroundBack = DrawableCompat.wrap(backgroundBack);
        DrawableCompat.setTint(backgroundBack, color);
        recentsContainer.setBackground(backgroundBack);
    }

    /**
     * Queries SongsQueryManager again only when forced or when no IDs are held yet, and otherwise
     * rebuilds the adapter over the IDs already loaded. For example, calling it with force false
     * while five IDs are held skips the query and builds a five-item adapter. If a fresh query
     * resolves to no songs, it refreshes the DESIGN menu section and returns without touching the
     * grid.
     */
    public void setRecentGridAdapter(boolean force) {
        try {
             if (force || recentList == null || recentList.isEmpty()) {
                recentList = SongsQueryManager.getRecentMusicTracks(getContext());

                LinkedList<Song> tempList = ArrayHelper.getSongsFromIds(recentList);
                if (tempList == null || tempList.isEmpty()) {
                    ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);
                    return;
                }
            }
            if (recentList != null) {
                if (recentList.size() > 0) {
                    recentGridAdapter =
                            new RecentGridAdapter(getContext(),
                                    this, R.layout.item_recent_tile, recentList);
                    // 1 = portrait: grid, otherwise a single list
                    if (MusicPlayingHelper.getScreenOrientation(new WeakReference<Main>((Main) getContext())) == 1) {
                        // Both branches attach the new adapter and turn item animations off; only
                        // the layout manager differs, with four columns in portrait.
                        recentGridRecycler.setLayoutManager(new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 4));
                        recentGridRecycler.setAdapter(recentGridAdapter);
                        recentGridRecycler.setItemAnimator(null);
                    }
                    else {
                        recentGridRecycler.setLayoutManager(new RecyclerContainer.WrapContentLinearLayoutManager(getContext()));
                        recentGridRecycler.setAdapter(recentGridAdapter);
                        recentGridRecycler.setItemAnimator(null);
                    }
                    close.setColorFilter(Constants.primaryColor);
                    // Notifies the whole range, from 0 to the list size, on the newly attached
                    // adapter.
                    recentGridAdapter.notifyItemRangeChanged(0, recentList.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
