/*
 * Resolves a streaming station to a RadioAPI stream id, polls that API on a worker thread for
 * now-playing details, and writes them onto the selected song. loadRadioApiMetaDataIfPossible
 * finds the id through a bundled JSON mapping (station uuid first, then normalized stream URL) or
 * through the registrar's learned ids. Under stateLock it then decides whether a fetch may start.
 * fetchMetadata performs the GET, parses the reply, updates the shared counters, poll schedule and
 * currentMetadata under the same lock, and then notifies the callback. Repeated failures or "no
 * metadata" replies switch the session to the ICY pipeline until the stream id changes or clear()
 * runs. The public getters build display strings and playback positions from the last metadata,
 * moving elapsed time forward on the local clock.
 */
package managers.stream;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import managers.audioFx.MediaActionHelper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioApiHelper {

    private static String TAG = RadioApiHelper.class.getCanonicalName();

    // RadioAPI metadata endpoint; the stream id is appended to it.
    public static String RADIO_API_URL = "https://openapi.streamafrica.cloud/metadata/";

    /**
     * Read at most once by loadMappingIfNeeded; its root holds an "endpoints" array and an
     * optional "version" that is only logged.
     */
    private static final String MAPPING_ASSET_NAME = "radioapi_endpoints.json";

    // Polling cadence while metadata is found, bounded by the min/max intervals.
    private static final long BASE_POLL_INTERVAL_MS = 15000;
    private static final long MIN_POLL_INTERVAL_MS = 10000;
    private static final long MAX_POLL_INTERVAL_MS = 30000;

    // Wait before the next API call after a failure.
    // The first failure waits FIRST_RETRY_BACKOFF; repeated failures wait SECOND_RETRY_BACKOFF
    private static final long FIRST_RETRY_BACKOFF_MS = 30000;
    private static final long SECOND_RETRY_BACKOFF_MS = 60000;

    /**
     * A failure is a null or "error" response, an empty body, a JSON "status" of "error", or an
     * exception; the third in a row sets icyFallbackActive.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    /**
     * The second reply in a row with metadataFound false sets icyFallbackActive; any reply with
     * metadata found resets this count.
     */
    private static final int MAX_CONSECUTIVE_NO_METADATA = 2;

    // guards the shared mutable state below
    private static final Object stateLock = new Object();

    // per-session API state; reset whenever a new stream id starts a session
    private static volatile RadioApiMetadata currentMetadata;
    /**
     * null means no session; only loadRadioApiMetaDataIfPossible sets it and only clear() nulls
     * it, both under stateLock.
     */
    private static String currentStreamId;
    private static int consecutiveFailures = 0;
    private static int consecutiveNoMetadata = 0;
    private static boolean icyFallbackActive = false;
    /**
     * Epoch milliseconds before which no new fetch starts; 0 lets the next call fetch at once.
     */
    private static long nextAllowedFetchTime = 0;
    /**
     * Set when a fetch is scheduled and cleared when the response with the matching generation is
     * handled, or by the watchdog.
     */
    private static boolean fetchInFlight = false;
    // incremented for every started fetch; a response whose generation is no longer
    // current is dropped without touching the session state
    private static int fetchGeneration = 0;
    // start time of the current in-flight fetch, used by the watchdog to reclaim
    // the in-flight slot if a fetch never completes
    private static long fetchStartTime = 0;
    // an in-flight fetch older than this is abandoned
    private static final long FETCH_WATCHDOG_MS = 90000;

    // one-time mapping asset state, read and replaced under stateLock
    private static boolean mappingLoadAttempted = false;
    /**
     * Stays null when the asset failed to load, had no "endpoints" array, or setMapping got null;
     * findMappedStreamId then matches nothing.
     */
    private static JSONArray mappingEndpoints = null;

    /**
     * All members are static, so the class is never instantiated.
     */
    private RadioApiHelper() {
    }

    /**
     * Returns true when RadioAPI handles this station, either because a fetch was scheduled or
     * because a poll was skipped and the callback was notified at once. Returns false when the
     * caller should use another flow: null context or callback, no stream id, a session that
     * already fell back to ICY, or an exception.
     */
    public static boolean loadRadioApiMetaDataIfPossible(final Context context, final StreamingPlaylistItem streamingPlaylistItem,
                                                         final MusicCallback musicCallback) {

        if (context == null || musicCallback == null) {
            return false;
        }

        try {
            // Checks the mapping asset first, then the stream ids learned through the registrar.
            String streamId = findStreamId(context, streamingPlaylistItem);

            if (streamId == null || streamId.length() == 0) {
                // no match: let the registrar try to register this station
                RadioApiRegistrar.scheduleAutoRegistrationIfNeeded(context, streamingPlaylistItem);
                return false;
            }

            // start and in-flight/backoff decisions belong to one critical section
            final int generation;
            final boolean skipFetch;
            synchronized (stateLock) {
                // The same id keeps its counters, schedule and metadata across calls, so repeated
                // calls honour the backoff and poll interval.
                if (!streamId.equals(currentStreamId)) {
                    // different station: restart the session state
                    Log.d(TAG, "New RadioAPI session for stream_id: " + streamId);
                    resetSessionStateLocked();
                    currentStreamId = streamId;
                }

                if (icyFallbackActive) {
                    // give up for this session and let the normal ICY flow take over
                    Log.d(TAG, "RadioAPI session fell back to ICY, use existing flow");
                    return false;
                }

                long now = System.currentTimeMillis();

                // Example: a fetch started at t=0 and still unfinished at t=95000 is older than
                // 90000 ms, so its slot is reclaimed and this call starts a new fetch with a
                // higher generation, which makes the old response stale.
                if (fetchInFlight && (now - fetchStartTime) > FETCH_WATCHDOG_MS) {
                    // the in-flight fetch is considered stuck and no longer blocks new ones
                    Log.d(TAG, "RadioAPI fetch watchdog fired, abandoning stuck request");
                    fetchInFlight = false;
                }

                // Example: after a success that scheduled a 15000 ms interval at t=0, a call at
                // t=5000 is skipped and logs "next in: 10000ms".
                if (fetchInFlight || now < nextAllowedFetchTime) {
                    Log.d(TAG, "RadioAPI poll skipped (fresh), next in: " + (nextAllowedFetchTime - now) + "ms");
                    generation = 0;
                    skipFetch = true;
                } else {
                    fetchInFlight = true;
                    fetchStartTime = now;
                    // The generation is captured by the task so fetchMetadata can tell whether it
                    // is still the latest fetch.
                    generation = ++fetchGeneration;
                    skipFetch = false;
                }
            }

            // Skipped calls notify the callback on the caller's thread; a fetched result notifies
            // it later from the worker thread.
            if (skipFetch) {
                // still refresh the radio data from the metadata already applied
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
                return true;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fetchMetadata(context, streamId, generation, musicCallback);
                }
            };
            // The request runs on the pool thread, so this method returns before any response
            // arrives.
            ThreadPoolManager.getThreadPoolManager().runTask(runnable);

            // the RadioAPI flow handles this station's metadata
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs on a pool thread. Success means a non-empty body that parsed as JSON without an error
     * status; every other outcome counts as a failure. Session state changes only under stateLock
     * and only when this fetch is still current; metadata is applied and the callback notified
     * after the lock is released.
     */
    private static void fetchMetadata(final Context context, final String streamId, final int generation,
                                      final MusicCallback musicCallback) {

        RadioApiMetadata parsed = null;
        boolean success = false;

        try {
            // An empty language falls back to "en", so the locale parameter is never empty.
            String language = Locale.getDefault().getLanguage();

            if (language == null || language.length() == 0) {
                language = "en";
            }

            // Example: stream id "abc" with language "fr" gives RADIO_API_URL +
            // "abc?history=true&locale=fr".
            String uri = RADIO_API_URL + streamId + "?history=true&locale=" + URLEncoder.encode(language, "UTF-8");

            Log.d(TAG, "fetchMetadata: " + uri);

            // Index 0 is compared against "error" as a status marker and index 1 is read as the
            // response body.
            String[] response = NetworkHelper.createGETRequest(context, uri, null);

            if (response == null || response[0].equalsIgnoreCase("error")) {
                Log.d(TAG, "No result from RadioAPI..");
            } else if (response[1] != null && response[1].length() > 0) {

                JSONObject jsonObject = new JSONObject(response[1]);

                if ("error".equalsIgnoreCase(jsonObject.optString("status"))) {
                    Log.d(TAG, "RadioAPI error response: " + jsonObject.optString("message"));
                } else {
                    // parseMetadata catches its own errors, so a partly filled object still counts
                    // as success.
                    parsed = parseMetadata(jsonObject);
                    success = true;
                }
            } else {
                Log.d(TAG, "No result from RadioAPI..");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        final boolean fallbackNow;

        synchronized (stateLock) {
            // Checked first: if a newer fetch started after the watchdog fired, this response must
            // not clear the in-flight flag that now belongs to that fetch.
            if (generation != fetchGeneration) {
                // a newer fetch made this attempt obsolete
                Log.d(TAG, "Stale RadioAPI response (fetch superseded), dropping");
                return;
            }
            fetchInFlight = false;

            // fetchGeneration survives session resets, so a response can still hold the current
            // generation after clear() nulled the id, or after a station change that started no
            // newer fetch.
            if (currentStreamId == null || !currentStreamId.equals(streamId)) {
                // the user switched station while this request was in flight. do not touch failure/fallback
                // counters or metadata that now belong to a different session
                Log.d(TAG, "Stale RadioAPI response (station changed), dropping");
                return;
            }

            final long now = System.currentTimeMillis();

            if (success && parsed != null) {
                // Any well-formed reply resets the failure streak, even one that reports no
                // metadata.
                consecutiveFailures = 0;

                if (!parsed.metadataFound) {
                    // the endpoint reports no metadata for this station
                    consecutiveNoMetadata++;
                    nextAllowedFetchTime = now + BASE_POLL_INTERVAL_MS;
                    Log.d(TAG, "RadioAPI metadataFound=false #" + consecutiveNoMetadata);

                    if (consecutiveNoMetadata >= MAX_CONSECUTIVE_NO_METADATA) {
                        Log.d(TAG, "Stream has no RadioAPI metadata, fall back to ICY (keeping history)");
                        icyFallbackActive = true;
                    }

                    // An existing metadata object is kept. Only an empty slot is filled, and
                    // getters reading this object see metadataFound false and return empty or -1.
                    if (currentMetadata == null) {
                        currentMetadata = parsed;
                    }
                } else {
                    consecutiveNoMetadata = 0;

                    long interval = BASE_POLL_INTERVAL_MS;

                    // poll shortly after the current song should end, within the min/max bounds
                    if (parsed.songFound && parsed.remaining > 0) {
                        // Examples: remaining 5 gives 7000, raised to 10000; remaining 20 gives
                        // 22000, kept; remaining 40 gives 42000, capped at 30000. When no song or
                        // remaining time is known, the base 15000 is used.
                        interval = (parsed.remaining + 2) * 1000L;

                        if (interval < MIN_POLL_INTERVAL_MS) {
                            interval = MIN_POLL_INTERVAL_MS;
                        }

                        if (interval > MAX_POLL_INTERVAL_MS) {
                            interval = MAX_POLL_INTERVAL_MS;
                        }
                    }

                    nextAllowedFetchTime = now + interval;
                    currentMetadata = parsed;
                    Log.d(TAG, "RadioAPI ok: " + parsed.artist + " - " + parsed.song + ", next poll in " + interval + "ms");
                }
            } else {
                consecutiveFailures++;
                // Failure 1 waits 30000 ms, failures 2 and 3 wait 60000 ms, and the third also
                // sets the fallback.
                long backoff = (consecutiveFailures > 1) ? SECOND_RETRY_BACKOFF_MS : FIRST_RETRY_BACKOFF_MS;
                nextAllowedFetchTime = now + backoff;
                Log.d(TAG, "RadioAPI failure #" + consecutiveFailures);

                if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                    Log.d(TAG, "Too many RadioAPI failures, fall back to ICY for this session");
                    icyFallbackActive = true;
                }
            }
            // Captured under the lock so the branch below acts on the state this response
            // produced.
            fallbackNow = icyFallbackActive;
        }

        // apply the fresh track details to the playing item and refresh the media session
        if (success && parsed != null && parsed.metadataFound) {
            applyMetadataToSelectedSong(parsed);

            try {
                MediaActionHelper.refreshRadioSessionProgress(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The fetch that turns on the fallback starts the ICY pipeline once; later calls in
            // this session return false early.
            if (fallbackNow) {
                // run the regular ICY metadata pipeline for this station
                StreamingHelper.loadExtraRadioMetaDataIfNeeded(musicCallback);
            } else {
                // station metadata is up to date, notify the callback
                Log.d(TAG, "Update radio with RadioAPI data on station");
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only non-empty fields, so empty API values keep what the song already had. When no
     * album is given, the artist is used as the album. Runs outside stateLock and writes the
     * shared Constants.selectedSongToPlay.
     */
    private static void applyMetadataToSelectedSong(RadioApiMetadata parsed) {

        try {
            if (Constants.selectedSongToPlay == null) {
                return;
            }

            if (parsed.song != null && parsed.song.length() > 0) {
                Constants.selectedSongToPlay.setTitle(parsed.song);
            }

            if (parsed.artist != null && parsed.artist.length() > 0) {
                Constants.selectedSongToPlay.setArtist(parsed.artist);
            }

            if (parsed.album != null && parsed.album.length() > 0) {
                Constants.selectedSongToPlay.setAlbum(parsed.album);
            } else if (parsed.artist != null && parsed.artist.length() > 0) {
                Constants.selectedSongToPlay.setAlbum(parsed.artist);
            }

            if (parsed.genre != null && parsed.genre.length() > 0) {
                Constants.selectedSongToPlay.setGenre(parsed.genre);
            }

            if (parsed.artworkUrl != null && parsed.artworkUrl.length() > 0) {
                // Only a leading "http:" scheme is changed.
                Constants.selectedSongToPlay.setAlbumArtLink(parsed.artworkUrl.replaceFirst("^http:", "https:"));
            }

            // clear the displayed artwork so it is loaded again
            Constants.selectedSongToPlay.setAlbumArtForDisplay(null);

            Log.d(TAG, "title: " + parsed.song);
            Log.d(TAG, "artist: " + parsed.artist);
            Log.d(TAG, "album: " + parsed.album);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a RadioApiMetadata from a reply. Strings come from optCleanString and are never null;
     * numbers default to 0 and flags to false. If an exception is thrown partway, the fields
     * filled so far are returned.
     */
    static RadioApiMetadata parseMetadata(JSONObject jsonObject) {

        RadioApiMetadata metadata = new RadioApiMetadata();

        try {
            metadata.stationName = optCleanString(jsonObject, "name");
            metadata.bitrate = jsonObject.optInt("bitrate", 0);
            metadata.format = optCleanString(jsonObject, "format");
            metadata.artist = optCleanString(jsonObject, "artist");
            metadata.song = optCleanString(jsonObject, "song");
            metadata.album = optCleanString(jsonObject, "album");
            metadata.genre = optCleanString(jsonObject, "genre");
            metadata.artworkUrl = optCleanString(jsonObject, "artwork");
            metadata.year = jsonObject.optInt("year", 0);
            metadata.duration = jsonObject.optInt("duration", 0);
            metadata.elapsed = jsonObject.optInt("elapsed", 0);
            metadata.remaining = jsonObject.optInt("remaining", 0);
            metadata.time = optCleanString(jsonObject, "time");
            metadata.streamLink = optCleanString(jsonObject, "stream");
            metadata.lyrics = optCleanString(jsonObject, "lyrics");
            metadata.bio = optCleanString(jsonObject, "bio");

            // An empty "bio" falls back to "artist_bio".
            if (metadata.bio.length() == 0) {
                metadata.bio = optCleanString(jsonObject, "artist_bio");
            }

            metadata.explicit = jsonObject.optBoolean("explicit", false);
            metadata.songFound = jsonObject.optBoolean("songFound", false);
            metadata.metadataFound = jsonObject.optBoolean("metadataFound", false);
            // The local receive time is the base from which the getters move elapsed time forward.
            metadata.fetchedAt = System.currentTimeMillis();

            JSONArray historyArray = jsonObject.optJSONArray("history");

            if (historyArray != null) {
                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject entryObject = historyArray.optJSONObject(i);

                    // Non-object history items are skipped rather than ending the loop.
                    if (entryObject == null) {
                        continue;
                    }

                    RadioApiMetadata.HistoryEntry entry = new RadioApiMetadata.HistoryEntry();
                    entry.artist = optCleanString(entryObject, "artist");
                    entry.song = optCleanString(entryObject, "song");
                    entry.timestampUtc = optCleanString(entryObject, "timestamp");
                    entry.relativeTime = optCleanString(entryObject, "relative_time");
                    entry.artworkUrl = optCleanString(entryObject, "artwork");

                    metadata.history.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Returns "" for a null object, a missing key, a JSON null, the literal text "null" in any
     * case, or an exception, so callers can test length without a null check.
     */
    private static String optCleanString(JSONObject jsonObject, String key) {

        try {
            if (jsonObject == null || jsonObject.isNull(key)) {
                return "";
            }

            String value = jsonObject.optString(key, "");

            if ("null".equalsIgnoreCase(value)) {
                return "";
            }

            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for a null item, for no match in either source, or on an exception.
     */
    public static String findStreamId(Context context, StreamingPlaylistItem playlistItem) {

        if (playlistItem == null) {
            return null;
        }

        try {
            String streamId = findMappedStreamId(context, playlistItem);

            if (streamId == null) {
                // no mapping match: try the stream ids learned by the registrar
                streamId = RadioApiRegistrar.findLearnedStreamId(playlistItem);

                if (streamId != null) {
                    Log.d(TAG, "RadioAPI match from learned registrations: " + streamId);
                }
            }

            return streamId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entries are tried in array order and the first match wins; within each entry the uuid is
     * checked before the URLs. The array reference is taken under the lock and then read without
     * it, and setMapping replaces that reference rather than changing the array.
     */
    private static String findMappedStreamId(Context context, StreamingPlaylistItem playlistItem) {

        try {
            loadMappingIfNeeded(context);

            JSONArray array;
            synchronized (stateLock) {
                array = mappingEndpoints;
            }

            if (array == null || array.length() == 0) {
                return null;
            }

            String itemId = playlistItem.getId();
            String itemUrl = normalizeStreamUrl(playlistItem.getItemUrl());

            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);

                if (entry == null) {
                    continue;
                }

                // An entry without a stream_id is skipped entirely, even if its uuid or URLs would
                // match.
                String streamId = entry.optString("stream_id", "");

                if (streamId.length() == 0) {
                    continue;
                }

                // 1st: match by station uuid
                String stationUuid = entry.optString("stationuuid", "");

                // The uuid comparison ignores case.
                if (stationUuid.length() > 0 && itemId != null && stationUuid.equalsIgnoreCase(itemId)) {
                    Log.d(TAG, "RadioAPI match by stationuuid: " + stationUuid);
                    return streamId;
                }

                // 2nd: match by normalized stream URL
                if (itemUrl == null || itemUrl.length() == 0) {
                    continue;
                }

                JSONArray urls = entry.optJSONArray("urls");

                if (urls == null) {
                    continue;
                }

                for (int j = 0; j < urls.length(); j++) {
                    // Mapped URLs are normalized the same way as the item URL before comparison.
                    String candidateUrl = normalizeStreamUrl(urls.optString(j, ""));

                    if (urlsMatch(itemUrl, candidateUrl)) {
                        Log.d(TAG, "RadioAPI match by url: " + candidateUrl);
                        return streamId;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // lower-cases scheme and host, drops default ports and trailing slashes
    static String normalizeStreamUrl(String rawUrl) {

        if (rawUrl == null) {
            return null;
        }

        try {
            String url = rawUrl.trim();

            if (url.length() == 0) {
                return null;
            }

            int schemeEnd = url.indexOf("://");

            // Without "://" the text is not treated as a URL: only trailing slashes are removed
            // and case is kept.
            if (schemeEnd < 0) {
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                return url;
            }

            String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
            String hostPart = url.substring(schemeEnd + 3);
            String path = "";
            int slash = hostPart.indexOf('/');

            if (slash >= 0) {
                path = hostPart.substring(slash);
                hostPart = hostPart.substring(0, slash);
            }

            String host = hostPart.toLowerCase(Locale.US);

            if (scheme.equals("http") && host.endsWith(":80")) {
                host = host.substring(0, host.length() - 3);
            } else if (scheme.equals("https") && host.endsWith(":443")) {
                host = host.substring(0, host.length() - 4);
            }

            String normalized = scheme + "://" + host + path;

            while (normalized.endsWith("/")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }

            return normalized;
        } catch (Exception e) {
            e.printStackTrace();
            return rawUrl;
        }
    }

    // equal, or equal once the scheme is ignored
    static boolean urlsMatch(String normalizedA, String normalizedB) {

        try {
            if (normalizedA == null || normalizedB == null || normalizedA.length() == 0 || normalizedB.length() == 0) {
                return false;
            }

            if (normalizedA.equals(normalizedB)) {
                return true;
            }

            return stripScheme(normalizedA).equals(stripScheme(normalizedB));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the text after the first "://", or the whole string when there is none.
     */
    private static String stripScheme(String url) {

        int schemeEnd = url.indexOf("://");

        if (schemeEnd >= 0) {
            url = url.substring(schemeEnd + 3);
        }

        return url;
    }

    /**
     * Marks the attempt before reading, so a failed read is not retried and setMapping's
     * replacement is not overwritten. The whole read runs under stateLock, so concurrent first
     * callers wait for it to finish.
     */
    private static void loadMappingIfNeeded(Context context) {

        synchronized (stateLock) {
            if (mappingLoadAttempted) {
                return;
            }

            mappingLoadAttempted = true;

            try {
                InputStream inputStream = context.getAssets().open(MAPPING_ASSET_NAME);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                inputStream.close();

                // Decodes the whole asset as UTF-8 before parsing.
                JSONObject root = new JSONObject(outputStream.toString("UTF-8"));
                mappingEndpoints = root.optJSONArray("endpoints");
                Log.d(TAG, "Loaded RadioAPI mapping version " + root.optInt("version", 0)
                        + ", endpoints: " + (mappingEndpoints != null ? mappingEndpoints.length() : 0));
            } catch (Exception e) {
                e.printStackTrace();
                mappingEndpoints = null;
            }
        }
    }

    /**
     * A null root clears the mapping and still blocks the asset load, so only learned
     * registrations can match afterwards.
     */
    public static void setMapping(JSONObject root) {

        synchronized (stateLock) {
            try {
                // an explicit mapping replaces the bundled asset, which is not loaded afterwards
                mappingLoadAttempted = true;
                mappingEndpoints = (root != null) ? root.optJSONArray("endpoints") : null;
                Log.d(TAG, "RadioAPI mapping replaced, endpoints: " + (mappingEndpoints != null ? mappingEndpoints.length() : 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A volatile read without the lock; the value may be null or may come from
     * publishLocalEnrichment.
     */
    public static RadioApiMetadata getCurrentMetadata() {
        return currentMetadata;
    }

    // true while a RadioAPI session is active and has not fallen back to ICY
    static boolean isEnrichingViaApi() {
        synchronized (stateLock) {
            return currentStreamId != null && !icyFallbackActive;
        }
    }

    // publishes locally built metadata only when no active RadioAPI session provides it
    static boolean publishLocalEnrichment(RadioApiMetadata enrichment) {
        synchronized (stateLock) {
            if (currentStreamId != null && !icyFallbackActive) {
                return false;
            }
            currentMetadata = enrichment;
            return true;
        }
    }

    // genre and year of the current track, or empty
    public static String getNowPlayingExtraLine() {
        try {
            RadioApiMetadata localMetadata = currentMetadata;
            if (localMetadata == null || !localMetadata.metadataFound) {
                return "";
            }

            StringBuilder builder = new StringBuilder();

            if (localMetadata.genre != null && localMetadata.genre.length() > 0) {
                builder.append(localMetadata.genre);
            }

            if (localMetadata.year > 0) {
                if (builder.length() > 0) {
                    builder.append(" \u2022 ");
                }

                builder.append(localMetadata.year);
            }

            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // track progress "m:ss / m:ss", advanced on the local clock since the fetch;
    // empty when no found song with a known duration is available
    public static String getTrackTimeLine() {
        try {
            RadioApiMetadata localMetadata = currentMetadata;
            if (localMetadata == null || !localMetadata.metadataFound || !localMetadata.songFound || localMetadata.duration <= 0) {
                return "";
            }
            long elapsedSeconds = localMetadata.elapsed + ((System.currentTimeMillis() - localMetadata.fetchedAt) / 1000);
            if (elapsedSeconds < 0) {
                elapsedSeconds = 0;
            }
            // an estimated elapsed is marked with "~" and hidden once it passes the duration
            if (localMetadata.elapsedIsEstimated) {
                if (elapsedSeconds >= localMetadata.duration) {
                    return "";
                }
                return "~" + formatTrackTime(elapsedSeconds) + " / " + formatTrackTime(localMetadata.duration);
            }
            long shownElapsedSeconds = (elapsedSeconds > localMetadata.duration) ? localMetadata.duration : elapsedSeconds;
            return formatTrackTime(shownElapsedSeconds) + " / " + formatTrackTime(localMetadata.duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String formatTrackTime(long totalSeconds) {
        // Minutes are not wrapped into hours: 65 gives "1:05" and 3725 gives "62:05".
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    // the current track's duration in ms, or -1 when it is not known
    public static long getKnownDurationMs() {
        try {
            RadioApiMetadata localMetadata = currentMetadata;
            if (localMetadata == null || !localMetadata.metadataFound || !localMetadata.songFound || localMetadata.duration <= 0) {
                return -1;
            }

            // an estimated elapsed past the duration means the track is no longer known
            if (localMetadata.elapsedIsEstimated
                    && (localMetadata.elapsed + ((System.currentTimeMillis() - localMetadata.fetchedAt) / 1000)) >= localMetadata.duration) {
                return -1;
            }

            return localMetadata.duration * (long) 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    // the elapsed time in ms, advanced on the local clock since the fetch;
    // -1 wherever getKnownDurationMs is -1
    public static long getEstimatedElapsedMs() {
        try {
            RadioApiMetadata localMetadata = currentMetadata;
            if (localMetadata == null || !localMetadata.metadataFound || !localMetadata.songFound || localMetadata.duration <= 0) {
                return -1;
            }
            long elapsedSeconds = localMetadata.elapsed + ((System.currentTimeMillis() - localMetadata.fetchedAt) / 1000);
            if (elapsedSeconds < 0) {
                elapsedSeconds = 0;
            }
            if (localMetadata.elapsedIsEstimated && elapsedSeconds >= localMetadata.duration) {
                return -1;
            }
            return ((elapsedSeconds > localMetadata.duration) ? localMetadata.duration : elapsedSeconds) * (long) 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // relative time computed from the UTC timestamp, else the API's relative_time
    public static String formatRelativeTime(RadioApiMetadata.HistoryEntry entry) {

        if (entry == null) {
            return "";
        }

        try {
            if (entry.timestampUtc != null && entry.timestampUtc.length() >= 19) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(entry.timestampUtc.substring(0, 19));

                if (date != null) {
                    long time = date.getTime();
                    long now = System.currentTimeMillis();

                    if (time > now) {
                        time = now;
                    }

                    return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
                }
            }
        } catch (Exception e) {
            // fall back to API relative_time below
        }

        return (entry.relativeTime != null) ? entry.relativeTime : "";
    }

    /**
     * Ends the session: nulling the id makes the next call start a fresh one. The registrar and
     * the other helpers' sessions are cleared after the lock is released. The mapping is kept, and
     * an in-flight response is dropped by the stream id check in fetchMetadata.
     */
    public static void clear() {
        synchronized (stateLock) {
            Log.d(TAG, "clear RadioAPI session");
            resetSessionStateLocked();
            currentStreamId = null;
        }

        RadioApiRegistrar.cancelPending();
        RadioEnrichmentHelper.clearSession();
        StreamTagsHelper.clearSession();
    }

    // clears the per-session state while keeping currentStreamId; the caller holds stateLock
    private static void resetSessionStateLocked() {
        currentMetadata = null;
        consecutiveFailures = 0;
        consecutiveNoMetadata = 0;
        icyFallbackActive = false;
        nextAllowedFetchTime = 0;
        fetchInFlight = false;
    }
}
