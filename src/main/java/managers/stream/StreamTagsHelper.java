package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.util.HashSet;
import java.util.Locale;

import managers.background.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import view.pages.RadioPage;

/**
 * Single source of truth for "who's playing right now" on a live radio
 * stream.
 *
 * Two responsibilities:
 *   1) Read / split stream tags from the live BASS channel ({@link #readFromBassChannel()}
 *      and {@link #splitStreamTitle(String)}).
 *   2) Opportunistic sibling-endpoint probe for stations whose streamer
 *      doesn't embed metadata in the audio stream but does expose a metadata
 *      endpoint on a predictable sibling URL (Icecast {@code /status-json.xsl},
 *      Shoutcast {@code /7.html} / {@code /currentsong}, AzuraCast
 *      {@code /api/nowplaying}).
 *
 * ### Probe policy
 *
 * A full probe scan only runs once the same station has been polled
 * {@link #MIN_EMPTY_TAG_POLLS_BEFORE_PROBE} times in a row. If every probe
 * fails, the station is remembered for the rest of the session and not
 * scanned again.
 *
 * ### Per-station, cross-relaunch winner cache
 *
 * Once one probe succeeds for a station, that probe type is written to
 * {@code localDataBase} under
 * {@link #PROBE_WINNER_KEY_PREFIX}{@code <stationKey>}. Later polls go
 * straight to that probe — one HTTP roundtrip per poll instead of up to four.
 */
public class StreamTagsHelper {

    private static String TAG = StreamTagsHelper.class.getName();

    private StreamTagsHelper() {
    }

    // ---------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------

    /**
     * Normalised "what's on air" snapshot. Empty strings mean
     * "this field wasn't present".
     */
    public static class TrackInfo {
        public String artist = "";
        public String title = "";
        public String imageUrl = "";
        public String rawStreamTitle = "";
    }

    // ---------------------------------------------------------------------
    // Session / probe policy state
    // ---------------------------------------------------------------------

    /** Logical station key of the last stream we polled. */
    private static String lastStationKey = null;

    /** Number of consecutive polls for the current station. */
    private static int emptyTagPolls = 0;

    /** True while an in-flight probe scan is running (avoid thundering herd). */
    private static boolean probeScanInFlight = false;

    /**
     * Stations for which a sibling-endpoint probe has already been attempted
     * this session and all four strategies failed. Prevents repeat scans
     * against endlessly-failing endpoints in the same session.
     */
    private static final HashSet<String> noWinnerThisSession = new HashSet<>();

    private static final Object probeLock = new Object();

    /** Number of polls for a station before we spend HTTP roundtrips on probing siblings. */
    private static final int MIN_EMPTY_TAG_POLLS_BEFORE_PROBE = 2;

    /** localDataBase key prefix for persisted probe winners. The full key is
     * {@code PROBE_WINNER_KEY_PREFIX + stationKey}. */
    private static final String PROBE_WINNER_KEY_PREFIX = "radio_probe_winner:";

    private static final String PROBE_ICECAST     = "icecast";
    private static final String PROBE_CURRENTSONG = "currentsong";
    private static final String PROBE_7HTML       = "7html";
    private static final String PROBE_AZURACAST   = "azuracast";

    // ---------------------------------------------------------------------
    // Public API — pure parsing helpers
    // ---------------------------------------------------------------------

    public static boolean hasTrack(TrackInfo trackInfo) {
        return trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0;
    }

    /**
     * Split the canonical {@code "Artist - Title"} encoding produced by
     * Icecast / Shoutcast ({@code StreamTitle='Artist - Title';}) into separate
     * artist / title components.
     *
     * Fields stay empty when the title has no {@code '-'} separator.
     */
    public static TrackInfo splitStreamTitle(String streamTitle) {
        TrackInfo info = new TrackInfo();
        try {
            if (streamTitle == null || streamTitle.trim().length() == 0) {
                return info;
            }
            info.rawStreamTitle = streamTitle.trim();
            // The split happens at the first " - " when present (otherwise at the first '-'), so
            // "A-ha - Take On Me" gives artist "A-ha" and title "Take On Me"; a title with no '-'
            // leaves artist and title empty and only rawStreamTitle set.
            if (streamTitle.contains("-")) {
                String separator = streamTitle.contains(" - ") ? " - " : "-";
                info.artist = streamTitle.substring(0, streamTitle.indexOf(separator)).trim();
                info.title = streamTitle.substring(streamTitle.indexOf(separator) + separator.length()).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Read the current stream-level metadata from the BASS channel. Covers
     * ICY metadata, OGG comments, and HLS EXTINF. Returns null if BASS isn't
     * playing a network channel or no metadata is available.
     */
    public static TrackInfo readFromBassChannel() {
        try {
            int stream = AudioPlayer432.getNetSourceChannel();
            if (stream == 0 || stream == -1) {
                return null;
            }

            // Try the ICY metadata block first — that's where StreamTitle='…' lives (tag type 5).
            try {
                Object icyObj = BASS.BASS_ChannelGetTags(stream, 5);
                if (icyObj instanceof String) {
                    String icyString = (String) icyObj;
                    String streamTitle = extractIcyField(icyString, "StreamTitle");
                    if (streamTitle != null && streamTitle.length() > 0) {
                        TrackInfo info = splitStreamTitle(streamTitle);
                        // When there is no '-', the whole stream title is used as the title, so a
                        // non-empty ICY value always comes back as a track.
                        if (info.title.length() == 0) {
                            info.title = streamTitle.trim();
                        }
                        String streamUrl = extractIcyField(icyString, "StreamUrl");
                        // StreamUrl is accepted as imageUrl only when it starts with "http",
                        // case-insensitively; other values are dropped.
                        if (streamUrl != null && streamUrl.toLowerCase(java.util.Locale.US).startsWith("http")) {
                            info.imageUrl = streamUrl;
                        }
                        Log.d(TAG, "BASS ICY meta: " + streamTitle);
                        return info;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // OGG/vorbis can surface an "artist" / "title" Vorbis comment pair (tag type 2).
            try {
                Object meta = BASS.BASS_ChannelGetTags(stream, 2);
                if (meta instanceof String[]) {
                    String title = null;
                    String artist = null;
                    for (String entry : (String[]) meta) {
                        if (entry == null) {
                            continue;
                        }
                        String lower = entry.toLowerCase(java.util.Locale.US);
                        if (lower.startsWith("artist=")) {
                            // 7 and 6 are the lengths of "artist=" and "title="; the key is
                            // matched case-insensitively, but the value keeps its original case.
                            // When several entries share a key, the last one wins.
                            artist = entry.substring(7).trim();
                        } else if (lower.startsWith("title=")) {
                            title = entry.substring(6).trim();
                        }
                    }
                    if (title != null && title.length() > 0) {
                        TrackInfo info = new TrackInfo();
                        if (artist != null && artist.length() > 0) {
                            info.artist = artist;
                            info.title = title;
                            info.rawStreamTitle = artist + " - " + title;
                        } else {
                            // With no separate artist comment, the title may itself hold "Artist -
                            // Title", so it is split the same way as an ICY title.
                            info = splitStreamTitle(title);
                            if (info.title.length() == 0) {
                                info.title = title;
                            }
                        }
                        Log.d(TAG, "BASS OGG tags: " + info.artist + " - " + info.title);
                        return info;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // HLS EXTINF segment tag (tag type 0x14000): title follows the first comma.
            try {
                Object hlsTags = BASS.BASS_ChannelGetTags(stream, 81920);
                if (hlsTags instanceof String) {
                    String hls = (String) hlsTags;
                    int commaIndex = hls.indexOf(',');
                    // For an EXTINF line such as "#EXTINF:10,Artist - Song", everything after the
                    // first comma is the title; with no comma the result is empty and the method
                    // falls through to null.
                    String hlsTitle = commaIndex >= 0 ? hls.substring(commaIndex + 1).trim() : "";
                    if (hlsTitle.length() > 0) {
                        TrackInfo info = splitStreamTitle(hlsTitle);
                        if (info.title.length() == 0) {
                            info.title = hlsTitle;
                        }
                        Log.d(TAG, "BASS HLS EXTINF: " + hlsTitle);
                        return info;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extract the single-quoted value of a {@code Key='value';} field from a
     * raw ICY tag blob. Returns null if the field isn't present.
     */
    static String extractIcyField(String icyBlob, String key) {
        if (icyBlob == null) {
            return null;
        }
        try {
            String prefix = key + "='";
            int start = icyBlob.indexOf(prefix);
            if (start < 0) {
                return null;
            }
            int valueStart = start + prefix.length();
            // The value ends at the first "';" after the opening quote, so apostrophes inside a
            // title survive. If that terminator is missing, the last quote in the blob is used
            // instead.
            int valueEnd = icyBlob.indexOf("';", valueStart);
            if (valueEnd < 0) {
                valueEnd = icyBlob.lastIndexOf('\'');
            }
            // This also rejects an empty value, e.g. "StreamTitle='';", where the end index equals
            // the start.
            if (valueEnd <= valueStart) {
                return null;
            }
            return icyBlob.substring(valueStart, valueEnd).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Probe policy
    // ---------------------------------------------------------------------

    /**
     * Policy-gated entry point. Probes a sibling metadata endpoint only after
     * the station has been polled several consecutive times. Successful probes
     * persist a "winner" for that station to localDataBase so future polls
     * (this session and after relaunches) short-circuit to the known-good
     * probe type.
     */
    public static TrackInfo probeSiblingEndpointsIfWarranted(Context context, String streamPath) {
        try {
            // Any URL that does not contain "http" is skipped, so local files never trigger
            // network probes.
            if (context == null || streamPath == null || !streamPath.contains("http")) {
                return null;
            }

            String stationKey = currentStationKey(streamPath);
            if (stationKey == null) {
                return null;
            }

            // Track poll history per station; the counter restarts when the station changes.
            String persistedWinner = null;
            synchronized (probeLock) {
                // A station change resets the counter to 0, so switching back and forth between
                // two stations never lets either reach the threshold.
                if (!stationKey.equals(lastStationKey)) {
                    lastStationKey = stationKey;
                    emptyTagPolls = 0;
                }
                emptyTagPolls++;
                persistedWinner = getPersistedWinner(stationKey);
                // Only stations without a persisted winner are skipped here; a winner stored on an
                // earlier launch still gets its single probe even after a failed scan this
                // session.
                if (persistedWinner == null && noWinnerThisSession.contains(stationKey)) {
                    return null;     // we already tried everything and nothing worked
                }
                // The counter is bumped before this check, so with a threshold of 2 the first poll
                // of a new station returns here and the second poll starts the scan.
                if (persistedWinner == null && emptyTagPolls < MIN_EMPTY_TAG_POLLS_BEFORE_PROBE) {
                    return null;     // not warranted yet
                }
                if (persistedWinner == null && probeScanInFlight) {
                    return null;     // scan already running — avoid thundering herd
                }
                // The fast path (persistedWinner != null) neither checks nor sets
                // probeScanInFlight; it runs a single probe alongside any scan.
                if (persistedWinner == null) {
                    // Set inside the lock so only one caller can pass the in-flight check and
                    // start a scan; the finally block below is the only place that clears it
                    // again.
                    probeScanInFlight = true;
                }
            }

            // Fast path: persisted winner from a prior poll — one probe, no scan.
            if (persistedWinner != null) {
                // The fast path never touches probeScanInFlight, so it can run alongside a scan; a
                // failure here returns null without clearing the persisted winner, so a stale
                // winner is retried on every later poll.
                return runProbe(context, persistedWinner, streamPath);
            }

            // Slow path: walk the strategy list once, persist whatever wins. We hold no
            // lock during the scan; the `probeScanInFlight` flag is what keeps
            // competing callers from starting their own scan.
            try {
                // The order is also the cost order: a station matched by a later entry pays for
                // every earlier failed request on the first scan, but only one request afterwards.
                String[] order = new String[]{PROBE_ICECAST, PROBE_CURRENTSONG, PROBE_7HTML, PROBE_AZURACAST};
                for (String probeType : order) {
                    TrackInfo probe = runProbe(context, probeType, streamPath);
                    if (hasTrack(probe)) {
                        Log.d(TAG, "Probe winner for station: " + probeType);
                        // The winner is written under the station key, not the URL, so it outlives
                        // relaunches and is reused even if the station's stream URL changes while
                        // its registrar key stays the same.
                        persistWinner(stationKey, probeType);
                        return probe;
                    }
                }
                Log.d(TAG, "No sibling endpoint works for this station (session-cached)");
                synchronized (probeLock) {
                    noWinnerThisSession.add(stationKey);
                }
                return null;
            } finally {
                // Cleared in finally so an exception or early return inside the scan cannot leave
                // the flag stuck, which would block every later scan for any station.
                synchronized (probeLock) {
                    probeScanInFlight = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reset the per-station poll state. */
    public static void clearSession() {
        // Only the poll counter and station key are reset; noWinnerThisSession and
        // probeScanInFlight are left untouched, so stations that already failed stay skipped.
        synchronized (probeLock) {
            lastStationKey = null;
            emptyTagPolls = 0;
        }
    }

    /** Run one strategy against the given stream URL. */
    private static TrackInfo runProbe(Context context, String probeType, String streamUrl) {
        try {
            String base = baseOf(streamUrl);
            if (base == null) {
                return null;
            }
            if (PROBE_ICECAST.equals(probeType)) {
                return probeIcecast(context, base, pathOf(streamUrl));
            }
            if (PROBE_CURRENTSONG.equals(probeType)) {
                return probeShoutcastCurrentSong(context, base);
            }
            if (PROBE_7HTML.equals(probeType)) {
                return probeShoutcast7Html(context, base);
            }
            if (PROBE_AZURACAST.equals(probeType)) {
                return probeAzuraCast(context, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Endpoint probes
    // ---------------------------------------------------------------------

    /** Icecast JSON status endpoint. Matches by mount path when possible. */
    private static TrackInfo probeIcecast(Context context, String base, String mountPath) {
        try {
            String body = fetchBody(context, base + "/status-json.xsl");
            if (body == null) {
                return null;
            }
            JSONObject json = new JSONObject(body);
            JSONObject stats = json.optJSONObject("icestats");
            if (stats == null) {
                return null;
            }

            JSONArray sources = stats.optJSONArray("source");
            JSONObject chosen = null;
            if (sources != null) {
                // Multi-mount host: match by listenurl path suffix, fall back to first entry.
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject candidate = sources.optJSONObject(i);
                    if (candidate == null) {
                        continue;
                    }
                    String listenUrl = candidate.optString("listenurl", "");
                    // Paths of length 0 or 1 ("" or "/") would match every listenurl, so they are
                    // excluded. The first non-null source is kept as a fallback in case no suffix
                    // matches.
                    if (mountPath != null && mountPath.length() > 1 && listenUrl.endsWith(mountPath)) {
                        chosen = candidate;
                        break;
                    }
                    if (chosen == null) {
                        chosen = candidate;
                    }
                }
            } else {
                // When "source" is not an array, a server with a single mount reports it as one
                // object, so it is read with optJSONObject instead.
                Object single = stats.optJSONObject("source");
                if (single instanceof JSONObject) {
                    chosen = (JSONObject) single;
                }
            }

            if (chosen == null) {
                return null;
            }

            String artist = chosen.optString("artist", "");
            String title = chosen.optString("title", "");
            // optString turns a JSON null into the text "null", so that text is treated as
            // missing.
            if ("null".equalsIgnoreCase(artist)) artist = "";
            if ("null".equalsIgnoreCase(title)) title = "";
            if (title.length() == 0) {
                return null;
            }

            TrackInfo info = new TrackInfo();
            if (artist.length() > 0) {
                info.artist = artist;
                info.title = title;
                info.rawStreamTitle = artist + " - " + title;
            } else {
                info = splitStreamTitle(title);
                if (info.title.length() == 0) {
                    info.title = title;
                }
            }
            Log.d(TAG, "Icecast status: " + info.artist + " - " + info.title);
            return info;
        } catch (Exception e) {
            // Malformed JSON / parse-error — treat as "probe failed".
            return null;
        }
    }

    /** Shoutcast single-line song-title endpoint. */
    private static TrackInfo probeShoutcastCurrentSong(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/currentsong");
            if (body == null) {
                return null;
            }
            String trimmed = body.trim();
            // Replies over 300 characters are rejected as not being a single song line, which
            // keeps a large page body from becoming a title.
            if (trimmed.length() == 0 || trimmed.length() > 300) {
                return null;
            }
            // Defensive: don't parse page content that happens to land here.
            String lower = trimmed.toLowerCase(java.util.Locale.US);
            // Servers without this endpoint may answer 200 with an HTML error page or JSON; either
            // would otherwise be shown as the title.
            if (lower.contains("<html") || lower.contains("<!doctype") || lower.startsWith("{")) {
                return null;
            }
            TrackInfo info = splitStreamTitle(trimmed);
            if (info.title.length() == 0) {
                info.title = trimmed;
            }
            Log.d(TAG, "Shoutcast currentsong: " + trimmed);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Shoutcast stats page; CSV field 6 is the current title. */
    private static TrackInfo probeShoutcast7Html(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/7.html");
            if (body == null) {
                return null;
            }
            // Tags are stripped first because the CSV line is wrapped in HTML markup.
            String csv = body.replaceAll("<[^>]*>", "").trim();
            if (csv.length() == 0 || csv.length() > 500) {
                return null;
            }
            // With a limit of 7, the seventh part keeps any later commas, so a title like "Song,
            // Part 2" stays whole. Fewer than 7 fields means this is not the expected stats line.
            String[] parts = csv.split(",", 7);
            if (parts.length < 7) {
                return null;
            }
            String songTitle = parts[6].trim();
            if (songTitle.length() == 0) {
                return null;
            }
            TrackInfo info = splitStreamTitle(songTitle);
            if (info.title.length() == 0) {
                info.title = songTitle;
            }
            Log.d(TAG, "Shoutcast 7.html: " + songTitle);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** AzuraCast public now-playing endpoint. */
    private static TrackInfo probeAzuraCast(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/api/nowplaying");
            if (body == null) {
                return null;
            }
            String trimmed = body.trim();
            JSONObject root = null;
            // A top-level array lists several stations; only the first one is used, so on a
            // multi-station host the reported track may come from a different station.
            if (trimmed.startsWith("[")) {
                JSONArray arr = new JSONArray(trimmed);
                if (arr.length() > 0) {
                    root = arr.optJSONObject(0);
                }
            } else {
                root = new JSONObject(trimmed);
            }
            if (root == null) {
                return null;
            }
            JSONObject nowPlaying = root.optJSONObject("now_playing");
            JSONObject song = nowPlaying != null ? nowPlaying.optJSONObject("song") : null;
            if (song == null) {
                return null;
            }
            String artist = song.optString("artist", "");
            String title = song.optString("title", "");
            if ("null".equalsIgnoreCase(artist)) artist = "";
            if ("null".equalsIgnoreCase(title)) title = "";
            if (title.length() == 0) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist;
            info.title = title;
            info.rawStreamTitle = (artist.length() > 0 ? artist + " - " : "") + title;
            Log.d(TAG, "AzuraCast nowplaying: " + info.rawStreamTitle);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // HTTP helper
    // ---------------------------------------------------------------------

    private static String fetchBody(Context context, String url) {
        try {
            String[] response = NetworkHelper.createJSONRequestWithHeaders(context, "GET", url, null, null);
            // response[0] carries a status and response[1] the body; "error" in any case, or an
            // empty body, counts as failure, so every probe sees null either way.
            if (response != null && !response[0].equalsIgnoreCase("error")
                    && response[1] != null && response[1].length() > 0) {
                return response[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // URL helpers
    // ---------------------------------------------------------------------

    /** Scheme + host (+ port) of the stream URL, no path. Null if the URL has no scheme. */
    static String baseOf(String streamUrl) {
        if (streamUrl == null) return null;
        try {
            int schemeEnd = streamUrl.indexOf("://");
            if (schemeEnd < 0) return null;
            int pathStart = streamUrl.indexOf('/', schemeEnd + 3);
            String base = pathStart >= 0 ? streamUrl.substring(0, pathStart) : streamUrl;
            return base;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Path portion of the stream URL (includes leading '/'), or "" if none. */
    static String pathOf(String streamUrl) {
        if (streamUrl == null) return null;
        try {
            int schemeEnd = streamUrl.indexOf("://");
            if (schemeEnd < 0) return null;
            int pathStart = streamUrl.indexOf('/', schemeEnd + 3);
            if (pathStart < 0) return "";
            String path = streamUrl.substring(pathStart);
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Station identity + persisted winner cache
    // ---------------------------------------------------------------------

    /**
     * Stable per-station key: the registrar's key for the currently streaming
     * item, otherwise one derived from the normalized stream URL.
     */
    private static String currentStationKey(String streamUrl) {
        try {
            // The registrar key comes first so that one station keeps the same key across its
            // alternate stream URLs; the "url:" prefix keeps URL-based keys apart from registrar
            // keys.
            String lookup = RadioApiRegistrar.stationKeyOf(RadioPage.currentStreamingPlaylistItem);
            if (lookup != null) return lookup;
            String normalized = RadioApiHelper.normalizeStreamUrl(streamUrl);
            if (normalized != null && normalized.length() > 0) return "url:" + normalized;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getPersistedWinner(String stationKey) {
        try {
            String val = MusicService.localDataBase.getString(PROBE_WINNER_KEY_PREFIX + stationKey);
            // An empty stored value is read as "no winner", so a station whose stored winner is
            // empty goes through the full scan again.
            if (val != null && val.length() > 0) return val;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void persistWinner(String stationKey, String probeType) {
        try {
            MusicService.localDataBase.putString(PROBE_WINNER_KEY_PREFIX + stationKey, probeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
