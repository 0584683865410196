/*
 * Backs a RecyclerView list of song rows. The constructor turns a list of string keys into Song
 * objects, and the bind path fills each row's title, artist, queue badge, album art, highlight,
 * visualizer and bypass label from that Song. Rows read shared static state
 * (Constants.selectedSongToPlay, Constants.primaryColor, MusicService.player and the settings in
 * MusicService.localDataBase), so a row reflects those values at the moment it is bound. Because
 * getItemViewType returns the position, each ViewHolder is created for one position and keeps it.
 * Its click handlers use that kept position to fetch the Song and pass it to the listener, and the
 * adapter also gives the fast scroller a one-character section label per row.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.l4digital.fastscroll.FastScroller;

import java.util.LinkedList;

import managers.UI.MediaBroadcastManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;

import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;

public class AdvancedArrayAdapter extends RecyclerView.Adapter<AdvancedArrayAdapter.ViewHolder> implements FastScroller.SectionIndexer {
    private final String TAG = AdvancedArrayAdapter.class.getName();
    public Context context;
    /**
     * Raw keys as given. Keys containing "http" are streaming-playlist keys, and all others are
     * song ids looked up through ArrayHelper.
     */
    public LinkedList<String> songs;
    /**
     * Songs resolved from songs in the constructor. Keys that resolve to null are dropped, so a
     * position here can differ from the same position in songs.
     */
    public LinkedList<Song> fullSongs;
    /**
     * May be null; every click handler in the ViewHolder checks it before calling.
     */
    public OnAdapterItemClickListener listener;

    public AdvancedArrayAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songs) {
        this(context, listener, layoutResourceId, songs, false);
    }

    /**
     * Keys are resolved once, in order, so later changes to the songs list do not reach fullSongs
     * until a new adapter is built.
     */
    public AdvancedArrayAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songs, boolean isArtistAlbum) {
        super();
        this.context = context;

        this.songs = songs;
        this.listener = listener;
        this.fullSongs = new LinkedList<>();

        // A null or empty list leaves fullSongs empty, and getItemCount then returns 0.
        if(this.songs != null && !this.songs.isEmpty()) {
            for (int i = 0; i < this.songs.size(); i++) {
                Song track = null;
                // This is a substring match, so a key containing "http" anywhere, not just at the
                // start, goes to the streaming lookup.
                if (this.songs.get(i).contains("http")) {
                    track = PlayListsManager.getStreamingPlaylistSong(getContext(), this.songs.get(i));
                } else {
                    track = ArrayHelper.getSongFromId(this.songs.get(i));
                }
                // An unresolved key is skipped rather than added. For example, keys [a, b, c] with
                // b unresolved give fullSongs [A, C], and row 1 shows C.
                if (track != null) {
                    this.fullSongs.add(track);
                }
            }
        }
    }

    /**
     * Builds a label from a string resource. Every match of the player_name string, used as a
     * regular-expression pattern by replaceAll, becomes the header_radio string. When whichPitch
     * equals the LOVE value, the text "432" is then replaced by "528".
     */
    private String getStringByVersion(int id) {
        String textToDisplay = getContext().getString(id).replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));
        if(Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if(Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                textToDisplay = textToDisplay.replaceAll("432", "528");
            }
        }
        return textToDisplay;
    }

    /**
     * Sets the label from the song's current flag. A song not overridden gets bypass_440 in grey,
     * and an overridden one gets bypass_432 in the theme text color. If it is the selected song,
     * the player's override is set to the opposite of the flag. The method never changes item's
     * flag itself; it only reads it and then passes item to
     * SongsMetaDataHelper.updateSongOverride.
     */
    private void performOverrideOnSong(final ViewHolder holder, final int position, Song item) {
        if(!item.isOverride432()) {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_440));
            holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));

            try {
                // Only the song whose id matches the selected song's id (ignoring case) touches
                // the player. If selectedSongToPlay is null, the exception is caught below, and
                // only the label and the metadata update happen.
                if(item.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                    // Without a player, the small player's bypass UI is updated through Main
                    // instead. That cast needs the context to be a Main activity; any other
                    // context throws, and the catch logs it.
                    if (MusicService.player != null) {
                        MusicService.player.setOverridePitch(true, true);
                        // For a live radio object, pitchRadio is also called after the player's
                        // override is set.
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            MediaBroadcastManager.pitchRadio(getContext());
                        }
                    } else {
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, true);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_432));
            // A main_theme_color of 0 picks light text and any other value picks dark text.
            // setSongOverrideUI and setSongSelected use the same rule.
            if(MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }

            try {
                if(item.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                    if (MusicService.player != null) {
                        // Mirror of the branch above: for an overridden song, the player's
                        // override is turned off.
                        MusicService.player.setOverridePitch(false, true);
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            MediaBroadcastManager.pitchRadio(getContext());
                        }
                    } else {
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, true);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Runs on every tap, whether or not the song is the selected one, and also after any
        // exception above has been caught.
        SongsMetaDataHelper.updateSongOverride(getContext(), item);
    }

    /**
     * item must be non-null, because the title and artist lines dereference it outside the null
     * checks.
     */
    private void setSongData(ViewHolder holder, Song item) {
        if(MusicService.localDataBase.getBoolean("hide_album_art")) {
            holder.songAlbumArtContainer.setVisibility(View.GONE);
        } else  {
            // While the player is playing, the row whose id equals the selected song's id shows
            // the visualizer. The art container is made visible in both branches.
            if(MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                if(item != null) {
                    if(item.getId() != null) {
                        if (item.getId().equals(Constants.selectedSongToPlay.getId())) {
                            showVisualizer(holder);
                        }
                    }
                }
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            } else {
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            }
        }

        holder.songText.setText(item.getTitle());
        holder.songArtist.setText(item.getArtist());
        // A queue id above 0 is shown, so 3 shows "3". Zero or a negative id hides the badge and
        // clears its text, so a re-bound row keeps no old number.
        if (item.getQueueId() > 0) {
            holder.songQueue.setVisibility(View.VISIBLE);
            holder.songQueue.setText(item.getQueueId() + "");
        } else {
            holder.songQueue.setVisibility(View.GONE);
            holder.songQueue.setText("");
        }
    }

    /**
     * Sets the label from the stored flag without touching the player. true gives bypass_440 in
     * grey; false gives bypass_432 in the theme text color.
     */
    private void setSongOverrideUI(ViewHolder holder, boolean override432) {
        if(override432) {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_440));
            holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        } else {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_432));

            if(MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        }
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type. RecyclerView therefore passes
        // the position to onCreateViewHolder and only reuses a pooled holder for that same
        // position, which keeps the holder's captured position matching its row.
        return position;
    }

    /**
     * Indexes into fullSongs, not songs.
     */
    public Song getItem(int index) {
        // An out-of-range index throws IndexOutOfBoundsException, which is why onCreateViewHolder
        // checks the size first.
        return fullSongs.get(index);
    }

    /**
     * Counts the resolved fullSongs, so entries that failed to resolve get no row.
     */
    @Override
    public int getItemCount() {
        // fullSongs is a public field, so the null check covers it being reassigned to null.
        if(fullSongs != null &&  !fullSongs.isEmpty())
            return fullSongs.size();
        else
            return 0;
    }

    @Override
    public String getSectionText(int position) {
        try {
            // The label is the title's first character, so "Yesterday" gives "Y". An empty title,
            // a null title or a bad position throws inside the try and yields "".
            return getItem(position).getTitle().substring(0, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void hideVisualizer(ViewHolder holder) {
        try {
            // Pauses the bars before hiding them. An exception here, such as a null visualizer
            // view, is logged and does not break the bind.
            holder.visualiserBarsView.pause(false);
            holder.visualiserBarsView.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters. setSongSelected runs after setSongData, so a selected row's queue text is
     * cleared after setSongData wrote it. An exception at any step, such as a null selected song,
     * skips the remaining steps but is logged so the list still draws.
     */
    @Override
    public void onBindViewHolder(final AdvancedArrayAdapter.ViewHolder holder, final int position) {
        try {
            final Song item = getItem(position);
            setSongData(holder, item);
            setSongSelected(holder, item);
            // The label comes from the song's stored flag, not from the player's state.
            setSongOverrideUI(holder, item.isOverride432());

            setOneTimeViewAlbumCover(holder.songAlbumArt, item);

            // When hide_bypass is true, the bypass/more container is swapped for the alternate
            // more button. Both visibilities are set on every bind because holders are bound
            // again.
            if(MusicService.localDataBase.getBoolean("hide_bypass")) {
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.VISIBLE);
            } else {
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreAltContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdvancedArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View row;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        row = inflater.inflate(R.layout.item_song, parent, false);
        // getItemViewType returns the position, so the view type here is the row position
        ViewHolder holder = new ViewHolder(row, position);

        // This fetch runs only for the debug log below. An unresolved position yields null and
        // skips the log.
        Song item = position < fullSongs.size() ? getItem(position) : null;

        if(Constants.currentlySelectedPlayList != null && item != null) {
            Log.d(TAG, "Song Date: " +item.lastAdded);
        }

        return holder;
    }

    /**
     * Cancels any pending Glide load and empties the image view, so a reused holder neither shows
     * old art nor receives a late result.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        try {
            if(holder != null) {
                if(holder.songAlbumArt != null) {
                    Glide.with(getContext()).clear(holder.songAlbumArt);
                    holder.songAlbumArt.setImageDrawable(null);
                    holder.songAlbumArt.setImageBitmap(null);
                }
            }
            super.onViewRecycled(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears any earlier Glide request on the view before starting a new one, so a late load for a
     * previous song cannot land in this row. The art is cached on disk for all sources, a
     * thumbnail at 5% of the target size shows first, and the small player icon is used on error.
     * A null s throws here and is logged.
     */
    public void setOneTimeViewAlbumCover(final ImageView image, final Song s) {
        try {
            s.getAlbumArtForDisplay(false);
            Glide.with(getContext()).clear(image);
            Glide.with(getContext())
                    .load(s.getAlbumArtForDisplay(false))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .thumbnail(0.05f)
                    .error(R.mipmap.player_icon_small_color)
                    .into(image);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A row counts as selected when its id or its path equals the selected song's; either match is
     * enough. Selected rows get the white_rounded background tinted with primaryColor, light text
     * and a cleared queue badge.
     */
    public void setSongSelected(ViewHolder holder, Song item) {
        if(item != null && Constants.selectedSongToPlay != null &&
                (item.getId().equals(Constants.selectedSongToPlay.getId())
               || item.getPath().equals(Constants.selectedSongToPlay.getPath()))) {

            Log.d(TAG, "setSongSelected: " + item.getTitle());
            holder.songQueue.setText("");
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded);

            drawable = DrawableCompat.wrap(drawable);

            if(MusicService.localDataBase.getInt("main_theme_color") == 0) {
                // A ratio of 0.5 mixes the two colors equally. For example, primaryColor
                // 0xFFFF0000 with black gives 0xFF7F0000, because 255 × 0.5 = 127.5 is truncated
                // to 127.
                DrawableCompat.setTint(drawable, ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f));
            } else {
                DrawableCompat.setTint(drawable, ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f));
            }

            holder.songMainLayout.setBackground(drawable);
            holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

            // The visualizer shows only while the player is playing and the ids match, so a row
            // selected by path alone keeps it hidden.
            if(MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                if (item.getId().equals(Constants.selectedSongToPlay.getId())) {
                   showVisualizer(holder);
                } else {
                    hideVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }
        } else {
            // Unselected rows reset text colors, more-button icons and background to the theme
            // defaults, undoing selected styling left from an earlier bind.
            if(MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

                holder.moreButton.setImageResource(R.drawable.ic_arrow_down);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more);
            } else {
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

                holder.moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more_black);
            }


            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trans_rounded);
            drawable = DrawableCompat.wrap(drawable);

            holder.songMainLayout.setBackground(drawable);
            hideVisualizer(holder);
        }
    }

    /**
     * Only a visualiser_select of 0 shows the bars; any other value hides them. The bar color
     * blends toward white for theme 0 and toward black otherwise, the opposite direction from the
     * selected-row tint in setSongSelected.
     */
    public void showVisualizer(ViewHolder holder) {
        try {
            if(MusicService.localDataBase.getInt("visualiser_select") == 0) {
                Log.d(TAG, "showVisualizer");
                holder.visualiserBarsView.setVisibility(View.VISIBLE);

                holder.visualiserBarsView.resume(true);

                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    holder.visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f));
                } else {
                    holder.visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f));
                }
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Holds the views of a single song row
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        BassVisualizer visualiserBarsView;
        AppCompatTextView songText;
        AppCompatTextView songArtist;
        MaterialRippleRelativeLayout songMainLayout;
        ImageView songAlbumArt;
        AppCompatTextView songQueue;
        AppCompatTextView songBaseHz;
        AppCompatTextView track_number;
        AppCompatTextView overrideSong;
        ImageView moreButton;
        ImageView moreButtonAlt;

        LinearLayout moreContainer;
        MaterialRippleRelativeLayout moreAltContainer;

        RelativeLayout songAlbumArtContainer;

        /**
         * position is the view type from onCreateViewHolder, which is the row position. Every
         * listener set here uses it, not the holder's current adapter position, to fetch its Song.
         */
        public ViewHolder(View row, final int position) {
            super(row);

            songText = (AppCompatTextView) row.findViewById(R.id.songTitle);
            songArtist = (AppCompatTextView) row.findViewById(R.id.songArtist);
            songAlbumArtContainer = row.findViewById(R.id.song_icon_container);
            songAlbumArt = (ImageView) row.findViewById(R.id.song_icon);
            // The background shows primaryColor wherever the album image does not cover the view.
            songAlbumArt.setBackgroundColor(Constants.primaryColor);
            visualiserBarsView = row.findViewById(R.id.song_visualiser);
            songQueue = (AppCompatTextView) row.findViewById(R.id.songQueue);
            songBaseHz = (AppCompatTextView) row.findViewById(R.id.songBaseHz);
            track_number = (AppCompatTextView) row.findViewById(R.id.track_number);

            // Hidden by default; AlbumArtistArrayAdapter makes it visible when it binds.
            track_number.setVisibility(View.GONE);

            overrideSong = (AppCompatTextView) row.findViewById(R.id.bypassSong);
            moreButton = (ImageView) row.findViewById(R.id.more);

            songMainLayout = (MaterialRippleRelativeLayout) row.findViewById(R.id.song_rl);
            moreContainer = (LinearLayout) row.findViewById(R.id.more_container);
            moreAltContainer = (MaterialRippleRelativeLayout) row.findViewById(R.id.more_alt_container);
            moreButtonAlt = (ImageView) row.findViewById(R.id.more_alt);

            overrideSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Looks the Song up through the outer adapter; performOverrideOnSong then
                        // updates this holder's label.
                        performOverrideOnSong(ViewHolder.this, position, ViewHolder.this.getAdapter().getItem(position));
                }
            });

            songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AdvancedArrayAdapter.this.listener != null) {
                        listener.onItemClick(AdvancedArrayAdapter.this, position, getItem(position));
                    }
                }
            });

            songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(AdvancedArrayAdapter.this.listener != null) {
                        listener.onItemLongClick(AdvancedArrayAdapter.this, position, getItem(position));
                    }
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AdvancedArrayAdapter.this.listener != null) {
                        // Both more buttons call onItemLongClick, so they trigger the same action
                        // as a long press on the row.
                        listener.onItemLongClick(AdvancedArrayAdapter.this, position, getItem(position));
                    }
                }
            });

            moreButtonAlt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AdvancedArrayAdapter.this.listener != null) {
                        listener.onItemLongClick(AdvancedArrayAdapter.this, position, getItem(position));
                    }
                }
            });

            // Sets the initial icons and visualizer color by theme. setSongSelected and
            // showVisualizer set them again when the row is bound.
            if(MusicService.localDataBase.getInt("main_theme_color") == 0) {
                moreButton.setImageResource(R.drawable.ic_arrow_down);
                moreButtonAlt.setImageResource(R.drawable.ic_more);

                visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f));
            } else {
                moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                moreButtonAlt.setImageResource(R.drawable.ic_more_black);

                visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f));
            }
        }

        final AdvancedArrayAdapter getAdapter() {
            return AdvancedArrayAdapter.this;
        }
    }
}
