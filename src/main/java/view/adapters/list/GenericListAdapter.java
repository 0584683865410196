/*
 * Binds rows of an AdvancedArrayAdapter list so the same list can show songs, or just the artist,
 * album or genre of each entry, as chosen by whichAdapter. The base bind runs first, then this
 * class rewrites text, menu visibility, colors and click handlers. Entries whose path matches the
 * marker special_432_param are drawn underlined and bold in the primary color. Ordinary rows send
 * clicks to the listener with the whichAdapter value, and long clicks with the entry itself.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

public class GenericListAdapter extends AdvancedArrayAdapter {

    /**
     * Compared with TYPE_FRAGMENT values: the artist, album and genre inner types show only that
     * one field, and any other value shows title and artist with a menu button.
     */
    private int whichAdapter;
    public GenericListAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> listSong, int whichAdapter) {
        super(context, listener,resource, listSong);
        this.whichAdapter = Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue();
        this.whichAdapter = whichAdapter;
    }


    @Override
    public void onBindViewHolder(final AdvancedArrayAdapter.ViewHolder holder, final int i) {
        try {
            // The base bind runs first; everything below overrides what it set for the same views.
            super.onBindViewHolder(holder,i);
            if (getItem(i).getPath().equalsIgnoreCase("special_432_param")) {
                // special entry: underlined bold title without album art or menu buttons
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.GONE);
                holder.songAlbumArtContainer.setVisibility(View.GONE);
                // The flags are added to whatever is already set; the else branch clears these two
                // again so a reused row loses the underline.
                holder.songText.setPaintFlags(holder.songText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                // This branch sets no click handlers of its own, and uses the primary color for
                // text instead of the theme color.
                holder.songText.setTextColor(Constants.primaryColor);
                holder.songText.setText(getItem(i).getTitle());
                holder.songArtist.setText(getItem(i).getArtist());
            } else {
                // Album art is only turned back on here; when hide_album_art is set, the container
                // keeps whatever visibility it already had.
                if(!MusicService.localDataBase.getBoolean("hide_album_art")) {
                    holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
                }
                holder.songText.setPaintFlags(holder.songText.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));

                // For the three inner types the row shows only the chosen field, with an empty
                // second line and both menu buttons hidden.
                if (whichAdapter == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.moreAltContainer.setVisibility(View.GONE);
                    holder.songText.setText(getItem(i).getArtist());
                    holder.songArtist.setText("");
                } else if (whichAdapter == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.moreAltContainer.setVisibility(View.GONE);
                    holder.songText.setText(getItem(i).getAlbum());
                    holder.songArtist.setText("");
                } else if (whichAdapter == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.moreAltContainer.setVisibility(View.GONE);
                    holder.songText.setText(getItem(i).getGenre());
                    holder.songArtist.setText("");
                } else {
                    // hide_bypass picks which one of the two menu containers is shown; exactly one
                    // ends up visible.
                    if (MusicService.localDataBase.getBoolean("hide_bypass")) {
                        holder.moreContainer.setVisibility(View.GONE);
                        holder.moreAltContainer.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreContainer.setVisibility(View.VISIBLE);
                        holder.moreAltContainer.setVisibility(View.GONE);
                    }
                    holder.songText.setText(getItem(i).getTitle());
                    holder.songArtist.setText(getItem(i).getArtist());
                }

                // Handlers are replaced on every bind and capture i; the click passes whichAdapter
                // rather than the entry, so the listener gets the list type and the position.
                holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener != null) {
                            listener.onItemClick(GenericListAdapter.this, i, whichAdapter);
                        }
                    }
                });

                holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        if (listener != null) {
                            listener.onItemLongClick(GenericListAdapter.this, i, getItem(i));
                        }
                        return true;
                    }
                });

                // Theme colors apply only to ordinary rows; 0 selects the light system color.
                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    //light
                    holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                } else {
                    //dark
                    holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                    holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                }
            }
            // Every row, special or not, ends with a transparent background, overriding any
            // background set earlier in this bind.
            holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
