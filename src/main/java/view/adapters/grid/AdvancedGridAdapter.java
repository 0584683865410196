/*
 * Binds lists of song ids to song tiles in a RecyclerView and serves as the shared base for the
 * album and artist grids. The first constructor resolves ids to Song objects once and keeps them
 * in fullSongs, which getItem, getItemCount and the click listeners read by position. Each bind
 * loads the cover through Glide, shows or hides the bass visualizer for the album now playing, and
 * forwards taps to the OnAdapterItemClickListener. Layout mode (grid or list, mini or full,
 * staggered or even) comes from MusicService.localDataBase preferences. Those preferences are read
 * at bind time, and at creation time, when each holder is styled once.
 */
package view.adapters.grid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.l4digital.fastscroll.FastScroller;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Genre;
import objects.Song;

import view.containers.CustomCardView;
import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;

/**
 * Also answers FastScroller's section queries; the base returns an empty label and subclasses
 * return a first letter.
 */
public class AdvancedGridAdapter extends RecyclerView.Adapter<AdvancedGridAdapter.ViewHolder> implements FastScroller.SectionIndexer {
    // creating a variable for array list and context.
    private Context context;
    /**
     * Songs resolved from the ids in songs, in the same order but without ids that did not
     * resolve, so index i here can name a later id than songs.get(i).
     */
    public LinkedList<Song> fullSongs;
    /**
     * Screen size in pixels, replaced by getScreenDimens when the context is an Activity;
     * otherwise these defaults stay and drive the staggered tile heights.
     */
    protected int width = 1920, height = 1080;
    protected OnAdapterItemClickListener listener;
    /**
     * Song ids as passed in; getItemCount falls back to its size when fullSongs is empty.
     */
    protected LinkedList<String> songs;
    /**
     * Selects which preference showAsList reads: artist_as_list when true, album_as_list
     * otherwise.
     */
    protected boolean isArtists;
    /**
     * Counted by getItemCount only when both fullSongs and songs are null or empty.
     */
    protected LinkedList<Genre> genres;

    /**
     * Compact mode, set by subclass constructors after super returns; it is read later, in
     * decideDimensions and the ViewHolder constructor, so holders see the subclass value.
     */
    protected boolean mini;

    // creating a constructor for our variables.
    public AdvancedGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean isArtists) {
        // Resolves every id through ArrayHelper.getSongFromId and keeps only the hits; for ids a,
        // b, c where b does not resolve, fullSongs holds two songs and getItem(1) returns c's
        // song.
        this.context = context;
        this.listener = listener;
        this.songs = objects;
        this.isArtists = isArtists;

        fullSongs = new LinkedList<>();

        if (songs != null && !songs.isEmpty()) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = ArrayHelper.getSongFromId(songs.get(i));
                if (song != null) {
                    fullSongs.add(song);
                }
            }
        }

        getScreenDimens();
    }

    // creating a constructor for our variables.
    public AdvancedGridAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<String> objects) {
        // Leaves fullSongs empty, so getItemCount reports songs.size() and getItem returns null
        // for every position.
        this.context = context;
        this.listener = listener;
        this.songs = objects;
        this.isArtists = false;

        fullSongs = new LinkedList<>();

        getScreenDimens();
    }

    private void getScreenDimens() {
        try {
            // The cast fails for a non-Activity context; the exception is printed and width and
            // height keep their defaults.
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes a freshly inflated tile from mini and showAsList: mini grid tiles are squares of
     * player_half_height, mini list rows are large_icon_hight wide with wrapped height, full grid
     * tiles are squares of size_icon, and full list rows fill the parent width. Subclasses call it
     * from onCreateViewHolder, where position arrives as the view type.
     */
    public void decideDimensions(View view, int position) {
        try {
            if (mini) {
                if (!showAsList()) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
                    layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
                    view.setLayoutParams(layoutParams);
                } else {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.large_icon_hight);
                    view.setLayoutParams(layoutParams);
                }
            } else {
                if (!showAsList()) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.size_icon);
                    layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.size_icon);

                    // Margins and padding are zeroed so the size_icon square is the whole cell; in
                    // staggered mode randomizeCoverSize then overrides only the height, leaving
                    // the width at size_icon.
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;

                    view.setLayoutParams(layoutParams);
                    view.setPadding(0, 0, 0, 0);

                    if (MusicService.localDataBase.getBoolean("staggered_grid")) {
                        randomizeCoverSize(view, position);
                    }
                } else {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;

                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;

                    view.setLayoutParams(layoutParams);
                    view.setPadding(0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null when the list is empty or position is at or past its end, so the click
     * listeners may pass a null song on to the listener.
     */
    @Nullable
    public Song getItem(int position) {
        if (fullSongs != null && !fullSongs.isEmpty() && !(fullSongs.size() <= position)) {
            return fullSongs.get(position);
        }
        return null;
    }

    /**
     * Counts from the first non-empty source in the order fullSongs, songs, genres; with the
     * id-only constructor, or when no id resolves, the count is songs.size() while getItem yields
     * null.
     */
    @Override
    public int getItemCount() {
        // this method returns the size of recyclerview
        // based on the size of our array list.
        if (fullSongs != null && !fullSongs.isEmpty()) {
            return fullSongs.size();
        }

        if (songs != null && !songs.isEmpty()) {
            return songs.size();
        }

        if (genres != null && !genres.isEmpty()) {
            return genres.size();
        }

        return 0;
    }

    /**
     * Giving each position its own view type makes RecyclerView hand the position to
     * onCreateViewHolder as viewType and reuse a holder only for that same position, so sizing and
     * styling done at creation stay matched to their position.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Never returns null: a missing id list becomes a new empty list, otherwise the adapter's own
     * list object is returned.
     */
    public LinkedList<String> getItems() {
        if (songs == null) {
            return new LinkedList<>();
        }
        return songs;
    }

    @Override
    public String getSectionText(int position) {
        return "";
    }

    /**
     * Called for every row not showing the current album, so a recycled holder does not keep bars
     * from an earlier bind.
     */
    public void hideVisualizer(ViewHolder holder) {
        try {
            holder.visualiserBarsView.setVisibility(View.GONE);
            holder.visualiserBarsView.pause(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // this method is used for setting data to our layout items.

        try {
            // Cover loading has its own try so that a failure there still lets the visualizer and
            // click listeners below be set.
            setOneTimeViewAlbumCover(holder.songAlbumArt, getItem(position));

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Bars are considered only while the player is playing and this song's album id
            // matches the selected song's; list rows and non-matching rows hide them, and
            // showVisualizer may still hide them by the visualiser_select preference.
            if (MusicService.player != null && MusicService.player.isPlayerPlaying() && Constants.selectedSongToPlay != null && getItem(position) != null && Constants.selectedSongToPlay.getAlbumId() == getItem(position).getAlbumId()) {
                if (showAsList()) {
                    hideVisualizer(holder);
                } else {
                    showVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // adding on click listener for each item of recyclerview.
        holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) {
                        // Reports the position captured at bind time, with getItem resolving the
                        // song again at click time.
                        listener.onItemClick(AdvancedGridAdapter.this, position, getItem(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // adding on long click listener for each item of recyclerview.
        holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (listener != null) {
                        listener.onItemLongClick(AdvancedGridAdapter.this, position, getItem(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // the more button behaves like a long click on the item.
        holder.moreButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) {
                        listener.onItemLongClick(AdvancedGridAdapter.this, position, getItem(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // binding the layout file for our recyclerview.
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        // this method is use to inflate the layout file
        // which we have created.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);
        // The base does not call decideDimensions, so its tiles keep the sizes from
        // item_song_tile; subclasses size them before building the holder.
        return new ViewHolder(view, position);
    }

    public void onViewRecycled(ViewHolder holder) {
        try {
            if (holder != null) {
                ImageView imageView = holder.songAlbumArt;
                if (imageView != null) {
                    // Cancels any pending Glide request for this ImageView before dropping its
                    // image, so a cover still loading for the old position cannot land in the
                    // holder after it is rebound.
                    Glide.with(getContext()).clear(imageView);
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);
                }
            }
            super.onViewRecycled(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a height from the first matching rule, tested in order: position 0, then divisible
     * by 2, 3, 5, 7, 11. With height 1080, position 4 gets 270, 9 gets 180, 25 gets 135, 49 gets
     * 216 and 121 gets 154; 6 matches the 2 rule first and gets 270. Positions matching none, such
     * as 1 or 13, keep the size_icon height from decideDimensions.
     */
    public void randomizeCoverSize(View view, final int position) {
        try {
            // The cast needs a StaggeredGridLayoutManager; under any other layout manager it
            // throws, the exception is printed and the height is left unchanged.
            final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            // picks a tile height from the position to give the grid a staggered look.
            if (position == 0) {
                layoutParams.height = height / 6;
                view.setLayoutParams(layoutParams);
            } else if (position % 2 == 0) {
                layoutParams.height = height / 4;
                view.setLayoutParams(layoutParams);
            } else if (position % 3 == 0) {
                layoutParams.height = height / 6;
                view.setLayoutParams(layoutParams);
            } else if (position % 5 == 0) {
                layoutParams.height = height / 8;
                view.setLayoutParams(layoutParams);
            } else if (position % 7 == 0) {
                layoutParams.height = height / 5;
                view.setLayoutParams(layoutParams);
            } else if (position % 11 == 0) {
                layoutParams.height = height / 7;
                view.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the view's previous Glide request, then loads the song's display art with a
     * tenth-size thumbnail first and the player icon on error. Staggered tiles are center-cropped
     * to fill their varied heights; even tiles skip the crop and cache every form on disk. A null
     * song throws inside the try and leaves the view cleared.
     */
    public void setOneTimeViewAlbumCover(ImageView imageView, Song song) {
        try {
            if (MusicService.localDataBase.getBoolean("staggered_grid")) {
                Glide.with(getContext()).clear(imageView);
                Glide.with(getContext())
                        .load(song.getAlbumArtForDisplay(false))
                        .thumbnail(0.1f)
                        .error(R.mipmap.player_icon_small_color)
                        .centerCrop()
                        .into(imageView);
            } else {
                Glide.with(getContext()).clear(imageView);
                Glide.with(getContext())
                        .load(song.getAlbumArtForDisplay(false))
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.mipmap.player_icon_small_color)
                        .into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read on every call, so a changed preference takes effect at the next bind or holder
     * creation.
     */
    public boolean showAsList() {
        if (isArtists) {
            return MusicService.localDataBase.getBoolean("artist_as_list");
        } else {
            return MusicService.localDataBase.getBoolean("album_as_list");
        }
    }

    /**
     * Bars are shown and resumed only when visualiser_select is 0; any other value hides them.
     */
    public void showVisualizer(ViewHolder holder) {
        try {
            if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
                holder.visualiserBarsView.setVisibility(View.VISIBLE);
                holder.visualiserBarsView.resume(true);
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creating a View Holder class for our adapter.
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout songMainLayout;
        // creating a variable for our text view and our image view.
        AppCompatTextView songText, count;
        ImageView songAlbumArt;
        CustomCardView songTitleLayout;

        MaterialRippleRelativeLayout moreButtonAltContainer;
        ImageView moreButtonAlt;

        BassVisualizer visualiserBarsView;

        // creating a constructor for our view holder class.
        public ViewHolder(View itemView, int position) {
            // Styling is applied once per holder; with one view type per position, each holder
            // keeps the look it got at creation.
            super(itemView);
            // initializing all our variables

            songMainLayout = (RelativeLayout) itemView.findViewById(R.id.song_rl);
            songTitleLayout = (CustomCardView) itemView.findViewById(R.id.song_title_container);
            songText = (AppCompatTextView) itemView.findViewById(R.id.songTitle);
            count = (AppCompatTextView) itemView.findViewById(R.id.count);
            songAlbumArt = (ImageView) itemView.findViewById(R.id.song_icon);

            visualiserBarsView = (BassVisualizer) itemView.findViewById(R.id.album_visualiser);

            moreButtonAlt = (ImageView) itemView.findViewById(R.id.more_alt);
            moreButtonAltContainer = (MaterialRippleRelativeLayout) itemView.findViewById(R.id.more_alt_container);

            // List rows get bold text on a transparent title card; grid tiles get normal text on
            // darken_screen_light.
            if (showAsList()) {
                // Mini list text is centred both ways because it sits on its own rounded
                // background set below; full list text is only centred vertically.
                songText.setGravity(mini ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                songText.setTypeface(null, Typeface.BOLD);
                songTitleLayout.setPlainBackColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

                if (mini) {
                    Drawable drawableIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding));
                    // Theme 0 pairs a lighten_screen pill with dark text; other themes pair a
                    // darken_screen pill with light text.
                    if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                        DrawableCompat.setTint(drawableIcon, ContextCompat.getColor(getContext(), R.color.lighten_screen));
                        songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                    } else {
                        DrawableCompat.setTint(drawableIcon, ContextCompat.getColor(getContext(), R.color.darken_screen));
                        songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    }
                    songText.setBackground(drawableIcon);
                } else {
                    if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                        songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                        moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
                    } else {
                        // The outer check has just returned true for the same preference, so
                        // non-zero themes get background_dark text here.
                        songText.setTextColor(ContextCompat.getColor(getContext(), showAsList() ? android.R.color.background_dark : android.R.color.background_light));
                        moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
                } else {
                    // Here showAsList() has returned false, so the text is background_light in
                    // every theme; the more icon is multiplied by background_light in both
                    // branches.
                    songText.setTextColor(ContextCompat.getColor(getContext(), showAsList() ? android.R.color.background_dark : android.R.color.background_light));
                    moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
                }
                songText.setTypeface(null, Typeface.NORMAL);
                songTitleLayout.setPlainBackColor(ContextCompat.getColor(getContext(), R.color.darken_screen_light));
            }
        }
    }
}
