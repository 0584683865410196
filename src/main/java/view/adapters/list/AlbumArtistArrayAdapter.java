/*
 * Adapts the song list for album and artist screens: rows also show a track number, and
 * fast-scroll labels follow the sort setting. For the artist type, the label depends on whether an
 * album inside the artist is open (currentlySelectedAlbumInArtist above -1) and on the matching
 * sort key in localDataBase. For other types it follows sortBy. Each bind replaces the row's click
 * and long-click listeners, so the listener receives this adapter.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

public class AlbumArtistArrayAdapter extends AdvancedArrayAdapter {
    private String albumOrArtist;
    /**
     * Starts as "name" and is never reassigned in this class, so labels for non-artist types use
     * the title's first character.
     */
    private String sortBy = "name";

    public AlbumArtistArrayAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songs, String type) {
        super(context, listener, layoutResourceId, songs, true);

        albumOrArtist = type;
    }

    /**
     * Number sort returns the track number as text with negatives shown as 0, so -1 gives "0".
     * Name sort returns the title's first character, and album sort (artist list only) the album's
     * first character. Any other setting falls back to the title; an exception, such as a missing
     * setting or an empty title, returns "".
     */
    @Override
    public String getSectionText(int position) {
        try {
            if(albumOrArtist.equalsIgnoreCase(Constants.artistTag)) {
                if(Constants.currentlySelectedAlbumInArtist > -1) {
                    if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("number")) {
                        int number = getItem(position).getNumber();
                        return String.valueOf(number >= 0 ? number : 0);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("name")) {
                        return getItem(position).getTitle().substring(0, 1);
                    }
                } else {
                    if(MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("number")) {
                        int number = getItem(position).getNumber();
                        return String.valueOf(number >= 0 ? number : 0);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("name")) {
                        return getItem(position).getTitle().substring(0, 1);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase(Constants.albumTag)) {
                        return getItem(position).getAlbum().substring(0, 1);
                    }
                }
            } else {
                if(sortBy.equalsIgnoreCase("number")) {
                    int number = getItem(position).getNumber();
                    return String.valueOf(number >= 0 ? number : 0);
                } else if (sortBy.equalsIgnoreCase("name")) {
                    return getItem(position).getTitle().substring(0, 1);
                }
            }

            return getItem(position).getTitle().substring(0, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public void onBindViewHolder(final AdvancedArrayAdapter.ViewHolder holder, final int position) {
        try {
            // The base bind runs first; the holder's constructor listeners are then replaced
            // below.
            super.onBindViewHolder(holder, position);

            holder.track_number.setVisibility(View.VISIBLE);

            // Both -1 and 0 mean there is no track number. In that case the text is
            // cleared, so a recycled row does not keep an earlier value.
            if(getItem(position).getNumber() != -1 && getItem(position).getNumber() != 0) {
                // The text is rewritten only when it differs, so a row already showing "7" for
                // track 7 is left as it is.
                if(!holder.track_number.getText().toString().equalsIgnoreCase(String.valueOf(getItem(position).getNumber()))) {
                    holder.track_number.setText(getItem(position).getNumber() + "");
                }

            } else {
                holder.track_number.setText("");
            }

            // Captures the bind position and this adapter, replacing the listener the holder set
            // for itself.
            holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onItemClick(AlbumArtistArrayAdapter.this, position, getItem(position));
                    }
                }
            });


            holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(listener != null) {
                        listener.onItemLongClick(AlbumArtistArrayAdapter.this, position, getItem(position));
                    }
                    return true;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
