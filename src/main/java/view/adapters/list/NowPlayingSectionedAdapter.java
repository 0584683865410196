/*
 * Turns the current song id, the queue and the user playlist queue into one list with section
 * header rows. The constructor hands the parent adapter a flat, duplicate-free id list and then
 * builds a parallel Row list, where song rows hold an index into that flat list and header rows
 * hold a title. The two builders apply the same order and duplicate rules, so the indexes line up.
 * Count, view type, id, item and binding all go through rows. Headers reuse the song-row holder,
 * restyled by bindHeader and with its click listeners removed.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Song;

/**
 * Adds lightweight section dividers to the Now Playing list.
 *
 * It keeps SongListAdapter's normal song-row behavior and only inserts header
 * rows for current, queue, and user playlist regions.
 */
public class NowPlayingSectionedAdapter extends SongListAdapter {
    private static final int TYPE_SONG = 0;
    /**
     * A separate view type keeps header holders in their own RecyclerView pool, so bindHeader's
     * restyling never lands on a holder later bound as a song.
     */
    private static final int TYPE_HEADER = 1;

    /**
     * Adapter positions index this list, not the parent's song list.
     */
    private final LinkedList<Row> rows = new LinkedList<>();

    public NowPlayingSectionedAdapter(Context context, OnAdapterItemClickListener listener, int mode,
                                      String currentSongID, LinkedList<String> queue, LinkedList<String> userPlaylistQueue) {
        // The flat list must exist before super runs, which is why its builder is static. Example:
        // current "b", queue [a,b,c], playlist [c,d] gives flat [b,a,c,d] and rows [Current, 0,
        // Queue, 1, 2, Playlist, 3].
        super(context, listener, mode, buildFlatSongList(currentSongID, queue, userPlaylistQueue));
        buildRows(context, currentSongID, queue, userPlaylistQueue);
    }

    // Expose the flat id order so UI scrolling can ask for "this song", not a raw adapter index.
    public LinkedList<String> getFlatSongIds() {
        // Returns the inherited songs field itself, not a copy.
        return songs;
    }

    // Convert a song id into this adapter's row index; returns -1 when no row holds it.
    public int getAdapterPositionForSongId(String songID) {
        if (songID == null) return -1;

        try {
            // Linear scan whose result counts header rows. In the example above, "d" returns 6,
            // not 3.
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                if (row.header) continue;
                Song song = super.getItem(row.songIndex);
                if (song != null && songID.equals(song.getId())) return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    // Build the ordered song id list, dropping duplicates while preserving order.
    private static LinkedList<String> buildFlatSongList(String currentSongID, LinkedList<String> queue,
                                                        LinkedList<String> userPlaylistQueue) {
        LinkedList<String> flat = new LinkedList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();

        // The current song goes first only if it also appears in the queue or the playlist;
        // otherwise it is left out entirely.
        if (containsSongId(queue, currentSongID) || containsSongId(userPlaylistQueue, currentSongID)) {
            if (seen.add(currentSongID)) flat.add(currentSongID);
        }
        addUniqueSongs(flat, seen, queue);
        addUniqueSongs(flat, seen, userPlaylistQueue);
        return flat;
    }

    // Shared duplicate filter for queue/playlist ids.
    private static void addUniqueSongs(LinkedList<String> flat, LinkedHashSet<String> seen, LinkedList<String> source) {
        if (source == null) return;
        for (String songId : source) {
            // Null ids are skipped, and seen.add returns false for repeats, so the first
            // occurrence wins.
            if (songId != null && seen.add(songId)) flat.add(songId);
        }
    }

    // Null-safe id containment.
    private static boolean containsSongId(LinkedList<String> songs, String songID) {
        return songID != null && songs != null && songs.contains(songID);
    }

    // Build display rows, inserting headers only before sections that actually have songs.
    private void buildRows(Context context, String currentSongID, LinkedList<String> queue,
                           LinkedList<String> userPlaylistQueue) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        int songsAdded = 0;

        // Same condition as buildFlatSongList, so songsAdded stays equal to each song's index in
        // the flat list.
        if ((containsSongId(queue, currentSongID) || containsSongId(userPlaylistQueue, currentSongID))
                && seen.add(currentSongID)) {
            rows.add(Row.header(context.getString(R.string.now_playing_section_current)));
            rows.add(Row.song(songsAdded++));
        }

        // The header is added just before the first surviving id. If every queue id is null or a
        // duplicate, the section gets no header.
        int queueHeaderIndex = rows.size();
        if (queue != null) {
            for (String songId : queue) {
                if (songId == null || !seen.add(songId)) continue;
                if (queueHeaderIndex == rows.size()) {
                    rows.add(Row.header(context.getString(R.string.now_playing_section_queue)));
                }
                rows.add(Row.song(songsAdded++));
            }
        }

        int playlistHeaderIndex = rows.size();
        if (userPlaylistQueue != null) {
            for (String songId : userPlaylistQueue) {
                if (songId == null || !seen.add(songId)) continue;
                if (playlistHeaderIndex == rows.size()) {
                    rows.add(Row.header(context.getString(R.string.now_playing_section_playlist)));
                }
                rows.add(Row.song(songsAdded++));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).header ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        Row row = rows.get(position);
        // Header ids sit above the 32-bit range used by song ids.
        if (row.header) return position + 0x7fffffff00000000L;

        try {
            Song song = super.getItem(row.songIndex);
            if (song != null && song.getId() != null) {
                // The mask turns the int hash into a non-negative long, e.g. a hash of -1 becomes
                // 4294967295.
                return song.getId().hashCode() & 0xffffffffL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned when the row's song cannot be resolved.
        return RecyclerView.NO_ID;
    }

    @Override
    public Song getItem(int position) {
        Row row = rows.get(position);
        // Headers have no Song, so callers of getItem must handle null.
        if (row.header) return null;
        return super.getItem(row.songIndex);
    }

    @Override
    public AdvancedArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AdvancedArrayAdapter.ViewHolder holder = super.onCreateViewHolder(parent, viewType);

        // Removing the inherited listeners makes taps and long-presses on a header do nothing.
        if (viewType == TYPE_HEADER) {
            holder.songMainLayout.setOnClickListener(null);
            holder.songMainLayout.setOnLongClickListener(null);
            holder.moreButton.setOnClickListener(null);
            holder.moreButtonAlt.setOnClickListener(null);
            holder.overrideSong.setOnClickListener(null);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(AdvancedArrayAdapter.ViewHolder holder, int position) {
        Row row = rows.get(position);

        if (row.header) {
            bindHeader(holder, row.title);
            return;
        }

        super.onBindViewHolder(holder, position);
    }

    // Style a section header inside the regular song-row holder instead of adding another XML layout.
    private void bindHeader(AdvancedArrayAdapter.ViewHolder holder, String title) {
        try {
            // Hides every song-only part of the holder, leaving only songText as the title.
            holder.songAlbumArtContainer.setVisibility(View.GONE);
            holder.songArtist.setVisibility(View.GONE);
            holder.track_number.setVisibility(View.GONE);
            holder.songQueue.setVisibility(View.GONE);
            holder.songBaseHz.setVisibility(View.GONE);
            holder.moreContainer.setVisibility(View.GONE);
            holder.moreAltContainer.setVisibility(View.GONE);
            holder.overrideSong.setVisibility(View.GONE);
            hideVisualizer(holder);

            holder.songText.setVisibility(View.VISIBLE);
            holder.songText.setText(title);
            holder.songText.setTextSize(13);
            holder.songText.setTypeface(null, Typeface.BOLD);
            holder.songText.setAllCaps(true);
            holder.songText.setAlpha(0.9f);
            holder.songText.setTextColor(Constants.primaryColor != 0
                    ? Constants.primaryColor
                    : ContextCompat.getColor(getContext(), android.R.color.darker_gray));

            Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.trans_rounded);
            if (background != null) {
                // mutate keeps the tint from changing other users of the same drawable.
                background = DrawableCompat.wrap(background.mutate());

                // Black is chosen when localDataBase is null or the stored theme color is
                // non-zero. The base color is then blended 75% toward that default and drawn at
                // alpha 34 of 255.
                int defaultColor = MusicService.localDataBase != null
                        && MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
                int baseHeaderColor = Constants.primaryColor != 0 ? Constants.primaryColor : Color.GRAY;
                int headerColor = ColorUtils.blendARGB(baseHeaderColor, defaultColor, 0.75f);

                DrawableCompat.setTint(background,
                        ColorUtils.setAlphaComponent(headerColor, 34));
                holder.songMainLayout.setBackground(background);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSectionText(int position) {
        try {
            Row row = rows.get(position);
            // The fast-scroll label is the first character of the title, and empty for headers and
            // untitled songs.
            if (row.header) return "";
            Song song = super.getItem(row.songIndex);
            if (song == null || song.getTitle() == null || song.getTitle().isEmpty()) return "";
            return song.getTitle().substring(0, 1);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A header row carries a title and songIndex -1. A song row carries a null title and its index
     * in the flat id list.
     */
    private static class Row {
        final boolean header;
        final String title;
        final int songIndex;

        private Row(boolean header, String title, int songIndex) {
            this.header = header;
            this.title = title;
            this.songIndex = songIndex;
        }

        static Row header(String title) {
            return new Row(true, title, -1);
        }

        static Row song(int songIndex) {
            return new Row(false, null, songIndex);
        }
    }
}
