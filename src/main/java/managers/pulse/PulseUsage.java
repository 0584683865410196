/*
 * Keeps one mutable nested record of playback usage and updates it one event at a time: sessions,
 * song plays, radio plays, listened seconds, pitch changes and equalizer presets. Each event bumps
 * counters through addNumber, which starts a missing value at 0. Song and station plays also
 * replace a "last played" record and refresh a ranked list. That list is sorted by play count and
 * capped, and the favorites lists are rebuilt from it. Time-bearing events feed weekly and monthly
 * buckets through period, keyed in the held time zone. Two dedup fields live outside the record,
 * so clear and load do not reset them.
 */
package managers.pulse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The pure record-shaping half of the usage tracker. Owns the in-memory model
 * of the usage node and applies one engagement event at a time to it; touches
 * neither the clock, the network nor any platform API.
 */
public final class PulseUsage {

    /**
     * Caps applied by sortAndCap, rank and favoriteStations: 50 rows each for topTracks and
     * topRadioStations, and 20, 20 and 15 for the favorite stations, artists and genres.
     */
    public static final int FAVORITE_STATIONS = 20, TOP_STATIONS = 50;
    public static final int FAVORITE_ARTISTS = 20;
    public static final int FAVORITE_GENRES = 15, TOP_TRACKS = 50;
    /**
     * 7200 seconds; listened drops any single report longer than this.
     */
    public static final int MAX_LISTEN_SECONDS = 2 * 60 * 60;
    public static final String UNKNOWN_ARTIST = "Unknown Artist";
    public static final String UNKNOWN_GENRE = "Unknown Genre";

    /**
     * The whole usage record. Its values are Integer counters, strings, nested maps and lists of
     * maps, and insertion order keeps keys in the order first written.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();
    /**
     * Used for the hour, week and month keys only; all stored timestamps are UTC ISO text.
     */
    private final TimeZone zone;
    // Remembered across events so a repeated pitch or preset is not counted again.
    private String lastPitchKey;
    /**
     * Neither dedup field is touched by clear or load, so a repeated pitch or preset after a
     * reload is still skipped within this instance.
     */
    private String lastEqPreset;

    public PulseUsage(final TimeZone zone) {
        // Resolved once here; a later change of the device default zone is not picked up.
        this.zone = zone == null ? TimeZone.getDefault() : zone;
    }

    public Map<String, Object> asMap() {
        // The live record, not a copy; caller changes affect later events.
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void clear() {
        data.clear();
    }

    public void load(final Map<String, Object> saved) {
        // Replaces the record with the saved top-level entries. Nested maps and lists are shared
        // with the saved map and are mutated in place by later events.
        data.clear();
        if (saved != null) {
            data.putAll(saved);
        }
    }

    // --- Sessions ----------------------------------------------------------

    /** Increments the session count and stamps {@code lastSession}, both unconditionally. */
    public void sessionStarted(final long nowMillis) {
        // The first session on an empty record stores 1.
        addNumber(data, "sessionCount", 1);
        data.put("lastSession", PulseKeys.isoUtc(nowMillis));
        period(nowMillis, "sessions", 1);
    }

    // --- Songs -------------------------------------------------------------

    /**
     * {@code songKey} is the raw file path or queue item id; it is sanitized
     * for the count and top-track keys and written raw into {@code lastPlayedSong}.
     */
    public void songPlayed(final String songKey, final String title, final String artist,
                           final String album, final String genre, final long nowMillis) {
        // A blank key counts nothing at all, not even the totals.
        if (isBlank(songKey)) {
            return;
        }
        // Both playCounts and the topTracks id use the sanitized form, so raw keys that sanitize
        // alike share one count.
        final String key = PulseKeys.sanitizeKey(songKey);
        final Map<String, Object> counts = map(data, "playCounts");
        // The count after this play, e.g. 3 on the third play, is copied into the topTracks row so
        // both stay equal.
        final int newCount = addNumber(counts, key, 1);
        addNumber(data, "totalSongsPlayed", 1);
        addNumber(data, "songPlays", 1);

        // A fresh map each time replaces the previous lastPlayedSong outright rather than merging
        // into it.
        final Map<String, Object> song = new LinkedHashMap<>();
        song.put("title", nz(title));
        song.put("artist", nz(artist));
        song.put("filePath", songKey);
        song.put("id", songKey);
        song.put("playedAt", PulseKeys.isoUtc(nowMillis));
        data.put("lastPlayedSong", song);
        // Passes the raw key; updateTopTracks sanitizes it itself.
        updateTopTracks(songKey, title, artist, album, genre, nowMillis, newCount);

        period(nowMillis, "songsPlayed", 1);
    }

    // --- Radio -------------------------------------------------------------

    public void radioPlayed(final String stationId, final String name, final String country,
                            final List<String> tags, final long nowMillis) {
        if (isBlank(stationId)) {
            return;
        }
        final String key = PulseKeys.sanitizeKey(stationId);
        final Map<String, Object> counts = map(data, "radioPlayCounts");
        final int newCount = addNumber(counts, key, 1);
        // Radio plays add no weekly or monthly count; only listened feeds radioTime.
        addNumber(data, "totalRadioStationsPlayed", 1);

        final Map<String, Object> radio = new LinkedHashMap<>();
        radio.put("name", nz(name));
        radio.put("country", nz(country));
        radio.put("stationuuid", stationId);
        radio.put("playedAt", PulseKeys.isoUtc(nowMillis));
        // Replaced whole on each play, like lastPlayedSong.
        data.put("lastPlayedRadio", radio);

        updateTopStations(stationId, name, country, tags, nowMillis, newCount);
    }

    // --- Playback time -----------------------------------------------------

    /** Adds the listened seconds; values outside 1..MAX_LISTEN_SECONDS are ignored. */
    public void listened(final int seconds, final boolean radio, final long nowMillis) {
        // Bounds are inclusive: 7200 is kept and 7201 is dropped. Zero and negatives are also
        // dropped.
        if (seconds <= 0 || seconds > MAX_LISTEN_SECONDS) {
            return;
        }
        addNumber(data, radio ? "totalRadioTime" : "totalListeningTime", seconds);
        addNumber(data, radio ? "radioSeconds" : "songSeconds", seconds);
        // Hour buckets sum song and radio seconds together.
        addNumber(map(data, "listeningHours"), PulseKeys.hourKey(nowMillis, zone), seconds);
        period(nowMillis, radio ? "radioTime" : "playTime", seconds);
    }

    // --- Pitch -------------------------------------------------------------

    /**
     * Counts the target frequency once per change and, when a content id is
     * given, updates that item's pitch history entry.
     */
    public void pitchCommitted(final double targetHz, final double baseHz, final String contentId,
                               final boolean radio, final String title, final String artist,
                               final String album, final String country, final long nowMillis) {
        // Written negated so that NaN, for which every comparison is false, is rejected too.
        if (!(targetHz > 0)) {
            return;
        }
        final String key = PulseKeys.freqKey(targetHz);
        // Counts only when the key differs from the previously counted one. For example, 432, 432,
        // 440, 432 adds 1, 0, 1, 1. The check runs before the content test, so a repeat on new
        // content still updates history.
        if (!key.equals(lastPitchKey)) {
            addNumber(map(data, "pitchShiftUsage"), key, 1);
            lastPitchKey = key;
        }
        // Without a content id, only the frequency counter is touched.
        if (isBlank(contentId)) {
            return;
        }
        // Keyed under the sanitized id.
        final Map<String, Object> entry = map(map(data, "pitchHistory"), PulseKeys.sanitizeKey(contentId));
        entry.put("contentId", contentId);
        entry.put("contentType", radio ? "radio" : "song");
        entry.put("contentTitle", nz(title));
        entry.put("contentArtist", nz(artist));
        entry.put("contentAlbum", nz(album));
        entry.put("contentCountry", nz(country));
        entry.put("targetPitch", targetHz);
        // A non-positive base leaves any earlier basePitch in the entry.
        if (baseHz > 0) {
            entry.put("basePitch", baseHz);
        }
        entry.put("updatedAt", PulseKeys.isoUtc(nowMillis));
        // Epoch millis as a number, beside the ISO text in updatedAt.
        entry.put("lastModified", nowMillis);
        // Set once per entry and never moved forward.
        if (!entry.containsKey("createdAt")) {
            entry.put("createdAt", PulseKeys.isoUtc(nowMillis));
        }
        // Counts every commit for this content, including repeats that pitchShiftUsage skipped.
        addNumber(entry, "usageCount", 1);
    }

    // --- Equalizer ---------------------------------------------------------

    /**
     * Increments only when the preset name differs from the last one logged.
     * A blank preset counts as {@code custom}.
     */
    public void equalizerPreset(final String preset, final boolean enabled) {
        // A disabled equalizer also leaves lastEqPreset as it was. Re-enabling the same preset
        // therefore counts nothing.
        if (!enabled) {
            return;
        }
        final String name = isBlank(preset) ? "custom" : preset;
        if (name.equals(lastEqPreset)) {
            return;
        }
        lastEqPreset = name;
        // Deduplicated on the unsanitized name but counted under the sanitized key.
        addNumber(map(data, "equalizerUsage"), PulseKeys.sanitizeKey(name), 1);
    }

    // --- Rollups -----------------------------------------------------------

    private void updateTopTracks(final String trackId, final String title, final String artist,
                                 final String album, final String genre, final long nowMillis,
                                 final int playCount) {
        // The stored list instance, so the sort and cap below change the record directly.
        final List<Map<String, Object>> tracks = list(data, "topTracks");
        Map<String, Object> match = findById(tracks, PulseKeys.sanitizeKey(trackId));
        // Title, artist, album and genre are written only when the row is created; later plays
        // keep the first metadata.
        if (match == null) {
            match = new LinkedHashMap<>();
            match.put("id", PulseKeys.sanitizeKey(trackId));
            match.put("title", nz(title));
            match.put("artist", nz(artist));
            match.put("album", nz(album));
            match.put("genre", cleanGenre(genre, artist));
            tracks.add(match);
        }
        // Overwritten with the count from playCounts rather than incremented here.
        match.put("playCount", playCount);
        match.put("lastPlayed", PulseKeys.isoUtc(nowMillis));
        // A new row is appended last, and the sort is stable. When 50 rows all have at least its
        // count, the new row is the one cut. Its next play re-adds it with the higher playCounts
        // value, e.g. 2.
        sortAndCap(tracks, TOP_TRACKS);
        // Rebuilt from the capped list, so only tracks still in the top 50 contribute.
        data.put("favoriteArtists", favoriteArtists(tracks));
        data.put("favoriteGenres", favoriteGenres(tracks));
    }

    private void updateTopStations(final String stationId, final String name, final String country,
                                   final List<String> tags, final long nowMillis, final int playCount) {
        final List<Map<String, Object>> stations = list(data, "topRadioStations");
        Map<String, Object> match = findById(stations, PulseKeys.sanitizeKey(stationId));
        if (match == null) {
            match = new LinkedHashMap<>();
            match.put("id", PulseKeys.sanitizeKey(stationId));
            match.put("name", nz(name));
            match.put("country", nz(country));
            // Copied so later changes to the caller's list do not reach the record.
            match.put("tags", tags == null ? new ArrayList<>() : new ArrayList<>(tags));
            stations.add(match);
        }
        match.put("playCount", playCount);
        match.put("lastPlayed", PulseKeys.isoUtc(nowMillis));
        sortAndCap(stations, TOP_STATIONS);
        // Rebuilt after the cap, so it reflects the same ordering.
        data.put("favoriteRadioStations", favoriteStations(stations));
    }

    /** Rebuilt from {@code topTracks}, top {@link #FAVORITE_ARTISTS}. */
    public static List<Map<String, Object>> favoriteArtists(final List<Map<String, Object>> topTracks) {
        // Insertion order plus the stable sort means tied artists keep the order they were first
        // met.
        final Map<String, Integer> totals = new LinkedHashMap<>();
        // A null or blank artist is skipped, not the end of the scan.
        for (final Map<String, Object> track : topTracks) {
            final String artist = str(track.get("artist"));
            if (artist == null) {
                continue;
            }
            // Keyed trimmed, so " A " and "A" merge into one total.
            final String name = artist.trim();
            if (name.isEmpty()) {
                continue;
            }
            int count = 0;
            if (totals.containsKey(name)) {
                count = totals.get(name);
            }
            // num coerces stored counts, so string or floating counts from a loaded record still
            // add.
            totals.put(name, count + num(track.get("playCount")));
        }
        return rank(totals, "artist", FAVORITE_ARTISTS);
    }

    /**
     * Rebuilt from {@code topTracks}, top {@link #FAVORITE_GENRES}. The
     * artist guard collapses entries whose genre holds the artist name.
     */
    public static List<Map<String, Object>> favoriteGenres(final List<Map<String, Object>> topTracks) {
        final Map<String, Integer> totals = new LinkedHashMap<>();
        for (final Map<String, Object> track : topTracks) {
            // Cleans again on read, so rows from a loaded record are normalized as well. Every
            // collapsed row is summed under Unknown Genre as one genre.
            final String genre = cleanGenre(str(track.get("genre")), str(track.get("artist")));
            int count = 0;
            if (totals.containsKey(genre)) {
                count = totals.get(genre);
            }
            totals.put(genre, count + num(track.get("playCount")));
        }
        return rank(totals, "genre", FAVORITE_GENRES);
    }

    /**
     * The first {@link #FAVORITE_STATIONS} rows of {@code topRadioStations},
     * each with exactly {@code id}, {@code name}, {@code country} and
     * {@code playCount}; the {@code tags} are not copied across.
     */
    public static List<Map<String, Object>> favoriteStations(final List<Map<String, Object>> topStations) {
        final List<Map<String, Object>> favorites = new ArrayList<>();
        for (int i = 0; i < topStations.size(); i++) {
            // Rows are taken in the list's existing order; the input is expected to be sorted
            // already.
            if (i < FAVORITE_STATIONS) {
                final Map<String, Object> src = topStations.get(i);
                final Map<String, Object> f = new LinkedHashMap<>();
                // Values are the same objects as in the source row; only the row map is new.
                f.put("id", src.get("id"));
                f.put("name", src.get("name"));
                f.put("country", src.get("country"));
                f.put("playCount", src.get("playCount"));
                favorites.add(f);
            }
        }
        return favorites;
    }

    /**
     * Null, blank, "Unknown Artist" and a genre equal to the artist all become
     * {@link #UNKNOWN_GENRE}; anything else is returned trimmed.
     */
    public static String cleanGenre(final String genre, final String artist) {
        if (genre == null) {
            return UNKNOWN_GENRE;
        }
        final String trimmed = genre.trim();
        if (trimmed.isEmpty() || trimmed.equals(UNKNOWN_ARTIST)) {
            return UNKNOWN_GENRE;
        }
        // The genre is trimmed but the artist is not. Genre " Band" with artist "Band" collapses,
        // while artist "Band " does not.
        if (artist != null && trimmed.equals(artist)) {
            return UNKNOWN_GENRE;
        }
        return trimmed;
    }

    /**
     * Sort descending by {@code playCount} (stable: ties keep insertion order)
     * and cap.
     */
    public static void sortAndCap(final List<Map<String, Object>> items, final int cap) {
        // Collections.sort is a stable merge sort, which is what keeps ties in insertion order.
        Collections.sort(items, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(final Map<String, Object> a, final Map<String, Object> b) {
                // Positive when b has more plays, so higher counts come first.
                return num(b.get("playCount")) - num(a.get("playCount"));
            }
        });
        // Drops rows from the tail, the lowest counts.
        while (items.size() > cap) {
            items.remove(items.size() - 1);
        }
    }

    /**
     * Turns name totals into rows of the given field plus playCount, then orders and caps them.
     */
    private static List<Map<String, Object>> rank(final Map<String, Integer> totals,
                                                  final String field, final int limit) {
        final List<Map<String, Object>> ranked = new ArrayList<>();
        for (final Map.Entry<String, Integer> entry : totals.entrySet()) {
            final Map<String, Object> row = new LinkedHashMap<>();
            row.put(field, entry.getKey());
            row.put("playCount", entry.getValue());
            ranked.add(row);
        }
        sortAndCap(ranked, limit);
        return ranked;
    }

    /**
     * Adds the same amount to both buckets. For example, listening 300 song seconds adds 300 to
     * playTime this week and this month.
     */
    private void period(final long nowMillis, final String field, final int amount) {
        final String week = PulseKeys.weekKey(nowMillis, zone);
        final String month = PulseKeys.monthKey(nowMillis, zone);
        addNumber(bucket(map(data, "weeklyStats"), week), field, amount);
        addNumber(bucket(map(data, "monthlyStats"), month), field, amount);
    }

    private static Map<String, Object> bucket(final Map<String, Object> periods, final String key) {
        final Map<String, Object> slot = map(periods, key);
        // Presence of sessions marks an initialized bucket. A loaded bucket without it has all
        // four fields reset to 0.
        if (!slot.containsKey("sessions")) {
            slot.put("sessions", 0);
            slot.put("playTime", 0);
            slot.put("songsPlayed", 0);
            slot.put("radioTime", 0);
        }
        return slot;
    }

    // --- Record helpers ----------------------------------------------------

    static Map<String, Object> map(final Map<String, Object> parent, final String key) {
        final Object existing = parent.get(key);
        // A non-map value stored under the key is replaced by a new empty map, losing the old
        // value.
        if (existing instanceof Map) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> typed = (Map<String, Object>) existing;
            return typed;
        }
        final Map<String, Object> created = new LinkedHashMap<>();
        parent.put(key, created);
        return created;
    }

    /** The stored instance, not a copy. */
    static List<Map<String, Object>> list(final Map<String, Object> parent, final String key) {
        final Object existing = parent.get(key);
        // A non-list value is likewise replaced by a new empty list.
        if (existing instanceof List) {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> typed = (List<Map<String, Object>>) existing;
            return typed;
        }
        final List<Map<String, Object>> created = new ArrayList<>();
        parent.put(key, created);
        return created;
    }

    static Map<String, Object> findById(final List<Map<String, Object>> rows, final String id) {
        for (final Map<String, Object> row : rows) {
            // Rows with no id never match; non-string ids are compared by their string form.
            if (id.equals(str(row.get("id")))) {
                return row;
            }
        }
        return null;
    }

    static int addNumber(final Map<String, Object> parent, final String key, final int amount) {
        // A missing or non-numeric value counts as 0.
        final int updated = num(parent.get(key)) + amount;
        parent.put(key, updated);
        return updated;
    }

    static int num(final Object value) {
        if (value instanceof Number) {
            // Truncates, e.g. a stored 3.9 reads as 3.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Text is parsed as a decimal and truncated, so "12.7" reads as 12; unparseable
                // text and other types read as 0.
                return (int) Double.parseDouble((String) value);
            } catch (final NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static String str(final Object value) {
        // Keeps null as null so callers can tell a missing value from text.
        return value == null ? null : String.valueOf(value);
    }

    static String nz(final String text) {
        return text == null ? "" : text;
    }

    static boolean isBlank(final String text) {
        // Whitespace-only text counts as blank, the same as null.
        return text == null || text.trim().isEmpty();
    }

}
