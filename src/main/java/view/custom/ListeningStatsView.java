/*
 * A collapsible stats card plus a set of static recorders that playback code calls to build
 * listening totals in MusicService.localDataBase. recordPlaybackProgress samples the song position
 * against elapsed real time, buffers the counted time in static fields, and flushPendingListening
 * moves it into a total and into per-artist entries. Each per-artist entry is stored as an encoded
 * artist name, a tab and a millisecond count. refreshStats reads these values back, picks the
 * artist with the most time and fills both the detail rows and the compact line. All tracking
 * state is static, so every instance and caller shares it.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.Iterator;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.PlaybackPersistencePolicy;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.DesignPalette;
import objects.Song;

import view.custom.menu.MenuSectionType;

public class ListeningStatsView extends RelativeLayout {
    private static final String TAG = "view.custom.ListeningStatsView";
    private static final String KEY_SONGS_PLAYED = "stats_songs_played";
    /**
     * Whole minutes are stored next to the millisecond total; getRecordedListenMillis falls back
     * to this value when the millisecond key holds nothing positive.
     */
    private static final String KEY_LISTEN_MINUTES = "stats_listen_minutes";
    private static final String KEY_LISTEN_MILLIS = "stats_listen_millis";
    private static final String KEY_ARTIST_LISTEN_MILLIS = "stats_artist_listen_millis";
    /**
     * Artist names go through Uri.encode before this separator is added, which turns a tab inside
     * a name into an escape, so splitting at the first tab always separates name from count.
     */
    private static final String ARTIST_ENTRY_SEPARATOR = "\t";

    //objetos activity
    public RelativeLayout statsContainer;
    public TextView dismissStatsText;
    public ImageView close;

    private TextView songsCountText;
    private TextView timeText;
    private TextView topArtistText;
    private TextView tuningText;

    /**
     * Reference point of the last sample: elapsedRealtime and song position; -1 until the first
     * sample arrives.
     */
    private static long lastTrackedAtMs = -1L;
    private static long lastTrackedPositionMs = -1L;
    private static String lastTrackedSongId;
    /**
     * Time counted since the last flush, always for a single song id because a change of song
     * flushes first.
     */
    private static long pendingListenMs = 0L;
    private static Song pendingListenSong;
    /**
     * elapsedRealtime of the last periodic flush, handed to PlaybackPersistencePolicy to decide
     * when the next one is due.
     */
    private static long lastStatsFlushMs = 0L;

    public ListeningStatsView(Context context) {
        super(context);
        init();
    }

    public ListeningStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListeningStatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_listening_stats, this);
        statsContainer = findViewById(R.id.stats_container);
        dismissStatsText = findViewById(R.id.stats_header);
        close = findViewById(R.id.dismiss_stats);

        songsCountText = findViewById(R.id.stat_songs_count);
        timeText = findViewById(R.id.stat_time);
        topArtistText = findViewById(R.id.stat_top_artist);
        tuningText = findViewById(R.id.stat_tuning);

        // Bloque "Stats" colapsable: la línea compacta abre/cierra el detalle.
        applyDesign();
        View compact = findViewById(R.id.stats_compact);
        // Tapping the compact line toggles the detail block and turns the chevron 180 degrees when
        // it opens, back to 0 when it closes.
        if (compact != null) compact.setOnClickListener(v -> {
            View detail = findViewById(R.id.stats_detail);
            boolean expanded = detail.getVisibility() != VISIBLE;
            detail.setVisibility(expanded ? VISIBLE : GONE);
            findViewById(R.id.stats_compact_chevron).animate()
                    .rotation(expanded ? 180f : 0f).setDuration(150).start();
        });

        // Flips the stored "hide_recent" flag and rebuilds the main list adapter, then refreshes
        // the DESIGN menu section; the context must be the Main activity for the casts to work.
        close.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                ((Main) getContext()).mainPage.setListAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);
        });
    }

    /** Re-aplica la paleta: la tarjeta (s1 + radius 16) y los colores de texto del bloque colapsable. */
    public void applyDesign() {
        try {
            DesignPalette p = Design.palette();
            // Card background uses the palette's s1 colour with a corner radius of 16.
            statsContainer.setBackground(Design.rounded(getContext(), p.s1, 16));
            ((ImageView) findViewById(R.id.stats_compact_icon)).setColorFilter(p.primaryText);
            ((ImageView) findViewById(R.id.stats_compact_chevron)).setColorFilter(p.fg3);
            ((TextView) findViewById(R.id.stats_compact_text)).setTextColor(p.fg2);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** "52 songs · 6h 40m listened · Top: ..." con el número de canciones en fg + bold. */
    private void updateCompactLine(int songs, String time, String topArtist) {
        try {
            DesignPalette p = Design.palette();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String s1 = getContext().getString(R.string.ds_stats_songs, songs);
            sb.append(s1);
            // Colour and bold spans cover only the song-count text, so the listened time and top
            // artist keep the TextView's fg2 colour.
            sb.setSpan(new ForegroundColorSpan(p.fg), 0, s1.length(), 0);
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s1.length(), 0);
            sb.append("  \u00B7  ").append(getContext().getString(R.string.ds_stats_listened, time));
            // "-" is the placeholder refreshStats passes when there is no top artist, so in that
            // case the top part is left out of the line.
            if (topArtist != null && !topArtist.isEmpty() && !"-".equals(topArtist)) {
                sb.append("  \u00B7  ").append(getContext().getString(R.string.ds_stats_top, topArtist));
            }
            ((TextView) findViewById(R.id.stats_compact_text)).setText(sb);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void setPlainBackColor(int color) {
        // Creates the shared database if no other code has done so yet.
        if (MusicService.localDataBase == null) {
            MusicService.localDataBase = new LocalDataBase(getContext());
        }

        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding));
        DrawableCompat.setTint(drawable, color);

        statsContainer.setBackground(drawable);
    }

    public void refreshStats() {
        try {

            int songsPlayed = MusicService.localDataBase.getInt(KEY_SONGS_PLAYED);
            songsCountText.setText(String.valueOf(songsPlayed));

            // The same millisecond total feeds the detail row and the compact line, so both always
            // show the same formatted time.
            long listenMillis = getRecordedListenMillis();
            timeText.setText(formatListenTime(listenMillis));

            String topArtist = findTopArtist();
            String displayTop = (topArtist == null || topArtist.isEmpty()) ? "-" : topArtist;
            topArtistText.setText(displayTop);
            updateCompactLine(songsPlayed, formatListenTime(listenMillis), displayTop);
            // Runs after the compact text is set so that the text colour and card background
            // follow the current palette.
            applyDesign();

            String activeTuning = PlayerUiHelper.getActiveTuningLabel(getContext());
            tuningText.setText(activeTuning);
            tuningText.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));

            close.setColorFilter(Constants.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one to the played-songs counter; does nothing when there is no song or no database.
     */
    public static void recordSongPlayed(Context context, Song song) {
        try {
            if (song == null || MusicService.localDataBase == null) return;
            int songsPlayed = MusicService.localDataBase.getInt(KEY_SONGS_PLAYED);
            MusicService.localDataBase.putInt(KEY_SONGS_PLAYED, songsPlayed + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first sample for a new song only sets the baseline. Each later sample counts the smaller
     * of the position advance and the real time elapsed plus 1.5 s. Example: the position moves
     * from 10000 to 40000 ms while 5000 ms of real time pass, so 6500 ms are counted.
     */
    public static void recordPlaybackProgress(Context context, Song song, long positionMs) {
        try {
            if (song == null || MusicService.localDataBase == null || positionMs < 0) return;

            String songId = getSongTrackingId(song);
            long nowMs = SystemClock.elapsedRealtime();

            // A null id always counts as a new song, so songs without any id, path or title never
            // add listening time.
            if (songId == null || !songId.equals(lastTrackedSongId)) {
                flushPendingListening();
                lastTrackedSongId = songId;
                lastTrackedPositionMs = positionMs;
                lastTrackedAtMs = nowMs;
                return;
            }

            long positionDelta = positionMs - lastTrackedPositionMs;
            long realtimeDelta = nowMs - lastTrackedAtMs;
            // The baseline moves even when the sample is rejected below, so after a backward seek
            // or a pause, counting starts again from the new position.
            lastTrackedPositionMs = positionMs;
            lastTrackedAtMs = nowMs;

            if (positionDelta <= 0 || realtimeDelta <= 0) return;

            // El avance contado no puede superar el tiempo real transcurrido (más un margen).
            long allowedMs = Math.min(positionDelta, realtimeDelta + 1500L);
            if (allowedMs <= 0) return;

            pendingListenMs += allowedMs;
            // The latest song is kept so that flushPendingListening knows which artist the
            // buffered time belongs to.
            pendingListenSong = song;

            if (PlaybackPersistencePolicy.shouldFlushStats(lastStatsFlushMs, nowMs)) {
                flushPendingListening();
                lastStatsFlushMs = nowMs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the buffered time into the totals; without a database the buffered time is discarded.
     */
    public static void flushPendingListening() {
        try {
            if (pendingListenMs <= 0 || MusicService.localDataBase == null) {
                pendingListenMs = 0;
                return;
            }

            long listenedMs = pendingListenMs;
            Song song = pendingListenSong;
            // The buffer is cleared before writing, so if a write throws, that amount is not added
            // again on the next flush.
            pendingListenMs = 0;

            addListenMillis(listenedMs);
            if (song != null) addArtistListenMillis(song, listenedMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds whole minutes to the total, e.g. 3 minutes adds 180000 ms.
     */
    public static void recordListenTime(Context context, int minutes) {
        try {
            if (MusicService.localDataBase == null || minutes <= 0) return;
            addListenMillis(minutes * 60L * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the total read through getRecordedListenMillis and rewrites both keys; minutes are
     * truncated, e.g. 150000 ms is stored as 2.
     */
    private static void addListenMillis(long millis) {
        long totalMillis = getRecordedListenMillis() + millis;
        MusicService.localDataBase.putLong(KEY_LISTEN_MILLIS, totalMillis);
        MusicService.localDataBase.putInt(KEY_LISTEN_MINUTES, (int) (totalMillis / (60L * 1000L)));
    }

    /**
     * Prefers the millisecond key; if it holds nothing positive, converts the minutes key, e.g. 5
     * minutes gives 300000.
     */
    private static long getRecordedListenMillis() {
        if (MusicService.localDataBase == null) return 0;
        long millis = MusicService.localDataBase.getLong(KEY_LISTEN_MILLIS);
        if (millis > 0) return millis;
        int minutes = MusicService.localDataBase.getInt(KEY_LISTEN_MINUTES);
        return minutes > 0 ? minutes * 60L * 1000L : 0;
    }

    /**
     * Examples: 45000 gives "45s", 600000 gives "10m", 24000000 (400 minutes) gives "6h 40m", and
     * 7200000 gives "2h".
     */
    private static String formatListenTime(long millis) {
        long totalSeconds = Math.max(0, millis / 1000L);
        if (totalSeconds < 60) return totalSeconds + "s";

        long totalMinutes = totalSeconds / 60L;
        if (totalMinutes < 60) return totalMinutes + "m";

        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
    }

    /**
     * Uses id, then path, then title, taking the first that is non-empty; a getter that throws
     * moves on to the next choice.
     */
    private static String getSongTrackingId(Song song) {
        try {
            if (song.getId() != null && !song.getId().isEmpty()) return song.getId();
        } catch (Exception ignored) {
        }
        try {
            if (song.getPath() != null && !song.getPath().isEmpty()) return song.getPath();
        } catch (Exception ignored) {
        }
        try {
            return song.getTitle();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads, changes and writes the whole list: the first entry for the same artist gets the new
     * time added, otherwise a new entry is appended. Entries that cannot be parsed stay in the
     * list unchanged.
     */
    private static void addArtistListenMillis(Song song, long millis) {
        try {
            String artist = getTrackableArtist(song);
            if (artist == null || millis <= 0) return;

            ArrayList<String> rawStats = MusicService.localDataBase.getList(KEY_ARTIST_LISTEN_MILLIS);
            if (rawStats == null) rawStats = new ArrayList<>();

            boolean updated = false;
            for (int i = 0; i < rawStats.size(); i++) {
                ArtistListenEntry entry = parseArtistListenEntry(rawStats.get(i));
                if (entry != null && artist.equals(entry.artist)) {
                    rawStats.set(i, buildArtistListenEntry(artist, entry.listenMillis + millis));
                    updated = true;
                    break;
                }
            }

            if (!updated) rawStats.add(buildArtistListenEntry(artist, millis));
            MusicService.localDataBase.putList(KEY_ARTIST_LISTEN_MILLIS, rawStats);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims the name and rejects empty names and the default artist value, so songs without a real
     * artist never add to any artist's time.
     */
    private static String getTrackableArtist(Song song) {
        try {
            String artist = song.getArtist();
            if (artist == null) return null;
            artist = artist.trim();
            if (artist.isEmpty() || artist.equals(Constants.songArtistDefaultValue)) return null;
            return artist;
        } catch (Exception e) {
            return null;
        }
    }

    private static String buildArtistListenEntry(String artist, long millis) {
        return Uri.encode(artist) + ARTIST_ENTRY_SEPARATOR + millis;
    }

    /**
     * Splits at the first tab only; an entry that is empty, has no tab, has an unparsable count or
     * has a count of zero or less gives null.
     */
    private static ArtistListenEntry parseArtistListenEntry(String rawEntry) {
        try {
            if (rawEntry == null || rawEntry.isEmpty()) return null;
            String[] parts = rawEntry.split(ARTIST_ENTRY_SEPARATOR, 2);
            if (parts.length != 2) return null;

            String artist = Uri.decode(parts[0]);
            long listenMillis = Long.parseLong(parts[1]);
            return (artist == null || artist.isEmpty() || listenMillis <= 0) ? null : new ArtistListenEntry(artist, listenMillis);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the artist with the most time. The comparison is strict and starts from 0, so on a
     * tie the earlier entry wins. If no entry has positive time, it returns null.
     */
    private String findTopArtist() {
        try {
            ArrayList<String> rawStats = MusicService.localDataBase.getList(KEY_ARTIST_LISTEN_MILLIS);
            if (rawStats == null || rawStats.isEmpty()) return null;

            String topArtist = null;
            long topListenMillis = 0;
            Iterator<String> iterator = rawStats.iterator();
            while (iterator.hasNext()) {
                ArtistListenEntry entry = parseArtistListenEntry(iterator.next());
                if (entry != null && entry.listenMillis > topListenMillis) {
                    topArtist = entry.artist;
                    topListenMillis = entry.listenMillis;
                }
            }
            return topArtist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parsed form of one stored per-artist entry: the decoded name and its accumulated
     * milliseconds.
     */
    private static class ArtistListenEntry {
        final String artist;
        final long listenMillis;

        ArtistListenEntry(String artist, long listenMillis) {
            this.artist = artist;
            this.listenMillis = listenMillis;
        }
    }
}
