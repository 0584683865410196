/*
 * A RecyclerView adapter for a song list that the user can reorder by dragging. The constructor
 * turns each string entry into a Song and keeps the results in fullSongs, which supplies the row
 * count and the item for each position. onItemMove moves an entry at the same index in both songs
 * and fullSongs. Each bind reads settings from MusicService.localDataBase (hide_bypass,
 * main_theme_color, hide_album_art, visualiser_select) and the player state to pick colours,
 * icons, album art and whether the visualizer shows. A long press on a row hands its holder to the
 * OnStartDragListener, and the drag helper then calls onItemMove and the holder's onItemSelected
 * and onItemClear.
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;

import java.util.LinkedList;

import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.Song;

import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;
import view.dragDropHelper.ItemSelectorViewHolder;
import view.dragDropHelper.ItemTouchHelperAdapter;
import view.dragDropHelper.OnStartDragListener;

/**
 * Implementing ItemTouchHelperAdapter lets the drag helper send row moves to onItemMove and swipes
 * to onItemDismiss.
 */
public class RearrangeableAdapter extends RecyclerView.Adapter<RearrangeableAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private final String TAG = RearrangeableAdapter.class.getName();
    private Context context;
    /**
     * Holds the list object passed to the constructor itself, not a copy, so onItemMove reorders
     * the caller's list too.
     */
    public LinkedList<String> songs;
    /**
     * The resolved songs that are actually shown; positions from the RecyclerView index into this
     * list, not into songs.
     */
    public LinkedList<Song> fullSongs;

    private OnStartDragListener dragStartListener;

    /**
     * The context is kept for string, colour and drawable lookups, and the drag listener is called
     * on every long press.
     */
    public RearrangeableAdapter(Context context, OnStartDragListener dragListener, int resource, LinkedList<String> objects) {
        this.context = context;
        this.songs = objects;
        this.dragStartListener = dragListener;

        fullSongs = new LinkedList<>();

        // Each entry is resolved once, here. Entries that resolve to null are skipped, so
        // fullSongs can end up shorter than songs.
        if (songs != null && !songs.isEmpty()) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = null;

                // A substring test, so an entry with "http" anywhere in it, not only at the start,
                // is looked up as a streaming playlist song; every other entry is treated as a
                // song id.
                if (songs.get(i).contains("http")) {
                    song = PlayListsManager.getStreamingPlaylistSong(getContext(), songs.get(i));
                } else {
                    song = ArrayHelper.getSongFromId(songs.get(i));
                }

                if (song != null) {
                    fullSongs.add(song);
                }
            }
        }
    }

    /**
     * Loads the string, replaces every occurrence of the player_name text with the header_radio
     * text, and turns "432" into "528" only when whichPitch is LOVE. For example, a label
     * containing "432" shows "528" under LOVE and is left alone under NONE or any other value.
     * replaceAll treats the player_name text as a regular expression.
     */
    private String getStringByVersion(int stringId) {
        String returnedString = getContext().getString(stringId).replaceAll(getContext().getString(R.string.player_name), getContext().getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                returnedString = returnedString.replaceAll("432", "528");
            }
        }

        return returnedString;
    }

    /**
     * Exceptions are printed and swallowed, so a visualizer that fails to pause does not stop the
     * rest of the row from binding.
     */
    private void hideVisualizer(ViewHolder holder) {
        try {
            holder.visualiserBarsView.setVisibility(View.GONE);
            holder.visualiserBarsView.pause(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An overridden song shows the bypass_440 label in grey. Otherwise it shows bypass_432, in
     * light text when main_theme_color is 0 and in dark text for any other value.
     */
    private void setSongOverrideUI(ViewHolder holder, boolean isSongOverridden) {
        if (isSongOverridden) {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_440));
            holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        } else {
            holder.overrideSong.setText(getStringByVersion(R.string.bypass_432));

            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                holder.overrideSong.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        }
    }

    /**
     * A selected row gets the primary colour as background, or grey when primaryColor is 0, plus
     * light text. An unselected row gets text and icon colours from the theme and a transparent
     * background.
     */
    private void setSongSelected(ViewHolder holder, Song song) {
        if (song.isSelected()) {
            // setSongTexts runs before this in onBindViewHolder and may have written a queue
            // number; this clears it for the selected row, so the order of those two calls
            // matters.
            holder.songQueue.setText("");
            holder.songMainLayout.setBackgroundColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.GRAY);
            holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

            // If the player is playing but this selected song is not the current one, the
            // visualizer is hidden.
            if (MusicService.player != null
                    && MusicService.player.isPlayerPlaying()) {
                if (song.getId().equals(Constants.selectedSongToPlay.getId())) {
                    showVisualizer(holder);
                } else {
                    hideVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }
        } else {
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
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

            // Holders are recycled, so the background has to be reset here, or a row could keep
            // the highlight left from a selected song it showed before.
            holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            hideVisualizer(holder);
        }
    }

    /**
     * Sets the title and artist, then the album art and visualizer through
     * setOneTimeViewAlbumCover, then the queue badge.
     */
    private void setSongTexts(ViewHolder holder, Song song) {
        holder.songText.setText(song.getTitle());
        holder.songArtist.setText(song.getArtist());

        setOneTimeViewAlbumCover(holder, song);

        // Only positive queue ids show a badge: an id of 3 shows "3", while 0 or a negative id
        // hides the badge and clears its text.
        if (song.getQueueId() > 0) {
            holder.songQueue.setVisibility(View.VISIBLE);
            holder.songQueue.setText("" + song.getQueueId());
        } else {
            holder.songQueue.setVisibility(View.GONE);
            holder.songQueue.setText("");
        }
    }

    /**
     * The visualizer shows only when visualiser_select is 0; any other value hides and pauses it.
     */
    private void showVisualizer(ViewHolder holder) {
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

    public Context getContext() {
        return context;
    }

    /**
     * Indexes fullSongs, so positions match the shown rows, not the raw entries in songs.
     */
    public Song getItem(int position) {
        return fullSongs.get(position);
    }

    /**
     * The count comes from fullSongs, so entries that did not resolve get no row.
     */
    @Override
    public int getItemCount() {
        return fullSongs != null ? fullSongs.size() : 0;
    }

    /**
     * Binds in a fixed order: the more/alt containers, texts and art, selection state, override
     * label, theme icons with the drag tint, and then the long-click handler. Everything sits in
     * one try, so an exception partway through leaves the row only partly bound.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Exactly one of the two more containers is visible: the alt one when hide_bypass is
            // set, and the normal one otherwise.
            if (MusicService.localDataBase.getBoolean("hide_bypass")) {
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.VISIBLE);
            } else {
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreAltContainer.setVisibility(View.GONE);
            }

            setSongTexts(holder, getItem(position));

            setSongSelected(holder, getItem(position));

            setSongOverrideUI(holder, getItem(position).isOverride432());

            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more);

                holder.songDrag.setColorFilter(ContextCompat.getColor(getContext(), R.color.lighten_screen_very_light));
            } else {
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more_black);

                holder.songDrag.setColorFilter(ContextCompat.getColor(getContext(), R.color.darken_screen));
            }

            // A new listener replaces the old one on each bind, so it always refers to this
            // holder. Returning false leaves the long click unconsumed.
            holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dragStartListener.onStartDrag(holder);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RearrangeableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onItemDismiss(int position) {
        // Dismiss is not required
    }

    /**
     * The item is moved in both songs and fullSongs. Negative or equal indices are ignored,
     * but the method still reports true.
     */
    @Override
    public boolean onItemMove(int i, int j) {
        if (i >= 0 && j >= 0) {
            if (i != j) {
                Log.d(TAG, "onItemMove");
                // Removing first and then inserting at j puts the item at final index j. For
                // example, moving 0 to 2 in [A,B,C,D] gives [B,C,D] and then [B,C,A,D], which
                // matches notifyItemMoved(0, 2).
                songs.add(j, songs.remove(i));
                fullSongs.add(j, fullSongs.remove(i));
                // Both lists are updated before the notification, so the RecyclerView moves one
                // row without rebinding the whole list.
                notifyItemMoved(i, j);
            }
        }

        return true;
    }

    @Override
    public void onViewRecycled(RearrangeableAdapter.ViewHolder holder) {
        // Release the album art image held by the recycled view
        if (holder != null && holder.songAlbumArt != null) {
            // Cancels any pending Glide request for this view, so a late image cannot land in a
            // holder that now shows another song.
            Glide.with(getContext()).clear(holder.songAlbumArt);
            holder.songAlbumArt.setImageDrawable(null);
            holder.songAlbumArt.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }

    /**
     * The art container is hidden when hide_album_art is set and shown otherwise. When the player
     * is playing and this is the current song, the visualizer is also shown here. The art is then
     * loaded with Glide unless it is hidden.
     */
    public void setOneTimeViewAlbumCover(ViewHolder holder, Song song){
        if (MusicService.localDataBase.getBoolean("hide_album_art")) {
            hideVisualizer(holder);
            holder.songAlbumArtContainer.setVisibility(View.GONE);
        } else if(MusicService.player != null && MusicService.player.isPlayerPlaying()) {
            // Whatever is set here, setSongSelected runs next in onBindViewHolder and sets the
            // visualizer again in every branch, so its choice is the one that remains.
            if (song.getId().equals(Constants.selectedSongToPlay.getId())) {
                showVisualizer(holder);
            }

            holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
        } else {
            holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
        }

        try {
            if (!MusicService.localDataBase.getBoolean("hide_album_art")) {
                try {
                    // Clearing first drops the request left from the holder's previous song before
                    // the new load starts.
                    Glide.with(getContext()).clear(holder.songAlbumArt);

                    // thumbnail(0.1f) shows a version at one tenth of the size until the full
                    // image arrives, and on error the small app icon is shown instead.
                    Glide.with(getContext())
                            .load(song.getAlbumArtForDisplay(false))
                            .thumbnail(0.1f)
                            .error(R.mipmap.player_icon_small_color)
                            .into(holder.songAlbumArt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implementing ItemSelectorViewHolder lets the drag helper highlight the row while it is
     * dragged and clear the highlight afterwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemSelectorViewHolder {
        TextView songText, songArtist, songQueue, track_number;
        AppCompatTextView overrideSong;
        ImageView songDrag, songAlbumArt, moreButton, moreButtonAlt;
        RelativeLayout songAlbumArtContainer;
        MaterialRippleRelativeLayout songMainLayout, moreAltContainer;
        LinearLayout moreContainer;
        BassVisualizer visualiserBarsView;

        public ViewHolder(View convertView) {
            super(convertView);

            songText = convertView.findViewById(R.id.songTitle);
            songArtist = convertView.findViewById(R.id.songArtist);
            songDrag = convertView.findViewById(R.id.song_drag);
            songAlbumArtContainer = convertView.findViewById(R.id.song_icon_container);
            songAlbumArt = convertView.findViewById(R.id.song_icon);
            // The primary colour fills the art area behind the image, so it shows while the image
            // is loading or where the image is transparent.
            songAlbumArt.setBackgroundColor(Constants.primaryColor);
            visualiserBarsView = convertView.findViewById(R.id.song_visualiser);
            songQueue = convertView.findViewById(R.id.songQueue);
            track_number = convertView.findViewById(R.id.track_number);
            // This list never shows track numbers, so the view is hidden once, when the holder is
            // created.
            track_number.setVisibility(View.GONE);
            overrideSong = convertView.findViewById(R.id.bypassSong);
            moreButton = convertView.findViewById(R.id.more);
            songMainLayout = convertView.findViewById(R.id.song_rl);
            moreContainer = convertView.findViewById(R.id.more_container);
            moreAltContainer = convertView.findViewById(R.id.more_alt_container);
            moreButtonAlt = convertView.findViewById(R.id.more_alt);
            // The drag handle is always visible in this adapter.
            songDrag.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClear(int i, int j) {
            try {
                itemView.setBackgroundResource(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemSelected() {
            try {
                // The rounded drawable is wrapped and tinted light grey to mark the row being
                // dragged; a failure is printed and leaves the background unchanged.
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_no_padding));
                DrawableCompat.setTint(wrappedDrawable, Color.LTGRAY);
                itemView.setBackground(wrappedDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
