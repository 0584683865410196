package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import managers.background.LyricsScraper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioEnrichmentHelper {

    private static String TAG = RadioEnrichmentHelper.class.getName();

    //Dedicated lock for the enrichment state
    private static final Object enrichLock = new Object();

    //State of the active radio session
    private static String lastStationKey = null;
    private static String lastTrackKey = null;
    private static long lastTrackDetectedAt = 0L;
    private static JSONObject lastAppliedMatch = null;
    private static int enrichGeneration = 0;

    //Persistent match cache: normalized track key -> enrichment JSON (artwork, album, year, genre, duration).
    //Cache hits cost zero network requests
    private static final String PERSISTENT_CACHE_KEY = "radio_enrichment_cache";
    private static final int MEMORY_CACHE_MAX = 200;
    private static LinkedHashMap<String, JSONObject> trackCache = null;

    //Local station history, kept on device only
    private static final String HISTORY_KEY_PREFIX = "radio_local_history:";
    private static final int HISTORY_MAX = 20;

    //Metadata sources used for local enrichment
    public static String DEEZER_SEARCH_URL = "https://api.deezer.com/search";
    public static String ITUNES_SEARCH_URL = "https://itunes.apple.com/search";

    private RadioEnrichmentHelper() {}

    //ICY tracked a new song on a non-RadioAPI station, try to find metadata locally
    public static void onIcyTrackData(final Context context, final StreamingPlaylistItem streamingPlaylistItem, final String icyArtist, final String icyTitle, final MusicCallback musicCallback) {
        if (context == null || musicCallback == null){
            return;
        }

        try{
            //Enrichment is left to the RadioAPI path while it is active
            if (RadioApiHelper.isEnrichingViaApi()){
                return;
            }

            String stationKey = stationKeyOf(streamingPlaylistItem);
            if (stationKey == null){
                return;
            }

            //No search is worthwhile when the ICY data is too weak
            if (LyricsScraper.isLookupViable(icyArtist, icyTitle) == false){
                Log.d(TAG, "ICY data too weak to enrich: '" + icyArtist + "' - '" + icyTitle + "'");
                return;
            }

            String trackKey = trackKeyOf(icyArtist, icyTitle);
            long now = System.currentTimeMillis();
            int generation;
            JSONObject cached;

            // Repeated ICY ticks for the song already being tracked only restore the stored match
            // onto the selected song. They skip history, publishing and network work.
            // lastAppliedMatch may still be null here if the lookup has not finished, and
            // reapplyMatchToSelectedSong then does nothing.
            synchronized (enrichLock){
                //Same station and same song: just re-apply the current match to the selected song
                if (stationKey.equals(lastStationKey) && trackKey.equals(lastTrackKey)){
                    reapplyMatchToSelectedSong(lastAppliedMatch);
                    return;
                }

                Log.d(TAG, "ICY track changed: " + icyArtist + " - " + icyTitle);

                lastStationKey = stationKey;
                lastTrackKey = trackKey;
                lastTrackDetectedAt = now;
                lastAppliedMatch = null;
                // Each new track bumps the generation. A background lookup compares its captured
                // value against this counter and drops its result once a newer track or
                // clearSession has moved it on.
                generation = ++enrichGeneration;

                // The cache is loaded lazily under the lock, so trackCache is non-null from here
                // on.
                loadTrackCacheLocked();
                cached = trackCache.get(trackKey);
                if (cached != null)
                    storeTrackCacheLocked(trackKey, cached);
            }

            //Local history always gets the plain ICY track, even before any metadata arrives
            appendLocalHistory(stationKey, icyArtist, icyTitle, null, now);

            //Publish plain ICY data immediately so the What's Playing section updates instantly
            publishMetadata(stationKey, icyArtist, icyTitle, null, now);

            //Persistent cache hit: the song is known, apply it without any network request
            if (cached != null){
                // A cached entry flagged "miss" records that the sources answered but nothing
                // matched. It suppresses repeated lookups for that track key.
                if (cached.optBoolean("miss", false)){
                    Log.d(TAG, "Enrichment cache: known miss, plain ICY display");
                }
                else{
                    Log.d(TAG, "Enrichment cache hit: " + trackKey);
                    applyMatch(stationKey, icyArtist, icyTitle, cached, now);
                }
                return;
            }

            //Capture locals explicitly: the task runs on a thread pool past this frame
            final String fStationKey = stationKey;
            final String fIcyArtist = icyArtist;
            final String fIcyTitle = icyTitle;
            final String fTrackKey = trackKey;
            final long fDetectedAt = now;
            final int fGeneration = generation;

            Runnable task = new Runnable(){
                @Override
                public void run() {
                    fetchAndApply(context, fStationKey, fIcyArtist, fIcyTitle, fTrackKey, fDetectedAt, fGeneration, musicCallback);
                }
            };
            ThreadPoolManager.getThreadPoolManager().runTask(task);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //Ends the enrichment session (next start is always a clean slate)
    public static void clearSession(){
        synchronized (enrichLock){
            lastStationKey = null;
            lastTrackKey = null;
            lastTrackDetectedAt = 0L;
            lastAppliedMatch = null;
            // Bumping the generation makes any lookup still in flight see itself as stale and drop
            // its result.
            enrichGeneration++;
        }
    }

    //Background network lookup, runs on a pool thread
    private static void fetchAndApply(Context context, String stationKey, String icyArtist, String icyTitle, String trackKey, long detectedAt, int generation, MusicCallback musicCallback){
        boolean anySourceResponded = false;
        JSONObject deezer = null;
        JSONObject itunes = null;
        JSONObject match = null;

        try{
            // This is a single shared flag. Either source sets it to true on a parseable response,
            // and neither ever resets it.
            boolean[] responded = new boolean[]{ false };

            deezer = searchDeezer(context, icyArtist, icyTitle, responded);
            itunes = searchItunes(context, icyArtist, icyTitle, responded);
            anySourceResponded = responded[0];
            match = mergeMatches(deezer, itunes);

        }catch (Exception e){
            e.printStackTrace();
        }

        // The cache write happens before the staleness check. A late result is still a valid
        // answer for its own track key, so it is kept even when it is not applied.
        synchronized (enrichLock){
            //Cache definitive answers only: a fresh match, or a confirmed miss from sources that actually responded
            if (match != null){
                storeTrackCacheLocked(trackKey, match);
            }
            else if (anySourceResponded){
                try{
                    JSONObject miss = new JSONObject();
                    miss.put("miss", true);
                    storeTrackCacheLocked(trackKey, miss);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            //A newer track happened while we were fetching: drop this late result
            if (generation != enrichGeneration){
                Log.d(TAG, "Stale enrichment result, dropping: " + trackKey);
                return;
            }
        }

        if (match == null){
            Log.d(TAG, "No confident enrichment match: " + trackKey + " - plain ICY display");
            return;
        }

        // applyMatch rechecks the station and track itself. A station or track switch after the
        // generation check still stops publishing.
        applyMatch(stationKey, icyArtist, icyTitle, match, detectedAt);

        //Notify the UI (etc.) the radio data changed
        try{
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)){
                Log.d(TAG, "Update radio with locally enriched data on station");
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //Searches Deezer, returns a confidently matched track or null.
    //Sets anySourceResponded[0] when the request came back with valid data (used to decide about caching a miss).
    private static JSONObject searchDeezer(Context context, String icyArtist, String icyTitle, boolean[] anySourceResponded){
        try{
            //Field-specific query (artist: / track: filters)
            String query = "artist:\"" + icyArtist + "\" track:\"" + icyTitle + "\"";
            // Only the first three results are inspected, both here and in the loop bound below.
            String url = DEEZER_SEARCH_URL + "?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=3";
            Log.d(TAG, "Deezer search: " + url);

            String[] response = NetworkHelper.createJSONRequestWithHeaders(context, "GET", url, null, null);
            if (response == null || response[0].equalsIgnoreCase("error") || response[1] == null || response[1].length() == 0)
                return null;

            JSONObject json = new JSONObject(response[1]);
            JSONArray data = json.optJSONArray("data");
            if (data == null)
                return null;

            // Set once the response parses to a data array, even an empty one. An empty array
            // therefore counts as a definitive "no match".
            anySourceResponded[0] = true;

            // The first result that passes isConfidentMatch wins. Later results are not compared
            // for a better fit.
            for (int i = 0; i < data.length() && i < 3; i++){
                JSONObject track = data.optJSONObject(i);
                if (track == null)
                    continue;

                String artist = track.optJSONObject("artist") != null ? track.optJSONObject("artist").optString("name", "") : "";
                String title = track.optString("title", "");

                if (isConfidentMatch(icyArtist, icyTitle, artist, title) == false)
                    continue;

                JSONObject match = new JSONObject();
                match.put("artist", artist);
                match.put("title", title);

                if (track.optJSONObject("album") != null){
                    match.put("album", track.optJSONObject("album").optString("title", ""));
                    //cover_xl is already high resolution, no upscaling needed
                    match.put("artwork", track.optJSONObject("album").optString("cover_xl", ""));
                }

                match.put("duration", track.optInt("duration", 0));

                Log.d(TAG, "Deezer match: " + artist + " - " + title);
                return match;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    //Searches iTunes Search API, returns a confidently matched track or null.
    //Sets anySourceResponded[0] when the request came back with valid data.
    private static JSONObject searchItunes(Context context, String icyArtist, String icyTitle, boolean[] anySourceResponded){
        try{
            String query = icyArtist + " " + icyTitle;
            // iTunes has no field filters, so artist and title go into one free-text term. The
            // confidence gate is what rejects loose hits.
            String url = ITUNES_SEARCH_URL + "?term=" + URLEncoder.encode(query, "UTF-8") + "&media=music&limit=3";
            Log.d(TAG, "iTunes search: " + url);

            String[] response = NetworkHelper.createJSONRequestWithHeaders(context, "GET", url, null, null);
            if (response == null || response[0].equalsIgnoreCase("error") || response[1] == null || response[1].length() == 0)
                return null;

            JSONObject json = new JSONObject(response[1]);
            JSONArray results = json.optJSONArray("results");
            if (results == null)
                return null;

            anySourceResponded[0] = true;

            for (int i = 0; i < results.length() && i < 3; i++){
                JSONObject track = results.optJSONObject(i);
                if (track == null)
                    continue;

                String artist = track.optString("artistName", "");
                String title = track.optString("trackName", "");

                if (isConfidentMatch(icyArtist, icyTitle, artist, title) == false)
                    continue;

                JSONObject match = new JSONObject();
                match.put("artist", artist);
                match.put("title", title);
                match.put("album", track.optString("collectionName", ""));
                //100x100 artwork URLs are rewritten to 1000x1000
                match.put("artwork", track.optString("artworkUrl100", "").replace("100x100", "1000x1000"));
                // trackTimeMillis is in milliseconds. For example, 215000 / 1000 gives 215
                // seconds. A missing value gives 0.
                match.put("duration", (int) (track.optLong("trackTimeMillis", 0L) / 1000L));
                match.put("genre", track.optString("primaryGenreName", ""));

                String releaseDate = track.optString("releaseDate", "");
                // The year is the first four characters parsed as an int. Non-numeric prefixes are
                // silently skipped and leave "year" unset.
                if (releaseDate.length() >= 4){
                    try{
                        match.put("year", Integer.parseInt(releaseDate.substring(0, 4)));
                    }catch (Exception ignore){}
                }

                Log.d(TAG, "iTunes match: " + artist + " - " + title);
                return match;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    //Strict gate: only trust a result whose normalized artist+title contain the ICY artist and title as whole words
    static boolean isConfidentMatch(String icyArtist, String icyTitle, String resultArtist, String resultTitle){
        try{
            String nIcyArtist = LyricsScraper.normalizeForMatch(icyArtist);
            String nIcyTitle = LyricsScraper.normalizeForMatch(icyTitle);

            if (nIcyArtist.length() == 0 || nIcyTitle.length() == 0)
                return false;

            String nResult = LyricsScraper.normalizeForMatch(resultArtist) + " " + LyricsScraper.normalizeForMatch(resultTitle);

            return LyricsScraper.containsAsWord(nResult, nIcyArtist) &&
                   LyricsScraper.containsAsWord(nResult, nIcyTitle);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    //Merges one Deezer and one iTunes result field by field: Deezer has precedence, iTunes fills the gaps and supplies genre/year
    static JSONObject mergeMatches(JSONObject deezer, JSONObject itunes){
        if (deezer == null && itunes == null)
            return null;

        try{
            JSONObject merged = new JSONObject();
            JSONObject primary = deezer != null ? deezer : itunes;
            // With no Deezer result, iTunes is primary and there is no secondary. Empty fields
            // then stay empty.
            JSONObject secondary = deezer != null ? itunes : null;

            mergeField(merged, primary, secondary, "artist");
            mergeField(merged, primary, secondary, "title");
            mergeField(merged, primary, secondary, "album");
            mergeField(merged, primary, secondary, "artwork");

            // A non-positive primary duration falls back to the secondary one, and the stored
            // value is clamped to at least 0.
            int duration = primary.optInt("duration", 0);
            if (duration <= 0 && secondary != null)
                duration = secondary.optInt("duration", 0);
            merged.put("duration", Math.max(duration, 0));

            // Year and genre prefer the iTunes result whenever it exists, even if Deezer is
            // primary. Deezer results carry neither, so without iTunes both end up as 0 and "".
            JSONObject yearSource = itunes != null ? itunes : primary;
            merged.put("year", yearSource.optInt("year", 0));
            merged.put("genre", yearSource.optString("genre", ""));

            return merged;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first non-empty string wins. A failed put leaves the key absent rather than aborting the
     * merge.
     */
    private static void mergeField(JSONObject merged, JSONObject primary, JSONObject secondary, String key){
        try{
            String value = primary.optString(key, "");
            if (value.length() == 0 && secondary != null)
                value = secondary.optString(key, "");
            merged.put(key, value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Records the match for the current station and pushes it live
    private static void applyMatch(String stationKey, String icyArtist, String icyTitle, JSONObject match, long detectedAt){
        try{
            //Make sure we are still on the same station and track (otherwise nothing to publish anymore)
            synchronized (enrichLock){
                if (stationKey.equals(lastStationKey) == false || trackKeyOf(icyArtist, icyTitle).equals(lastTrackKey) == false)
                    return;

                // This is what repeated ICY ticks for the same track re-apply.
                lastAppliedMatch = match;
            }

            reapplyMatchToSelectedSong(match);

            //Backfill the artwork into the station history entry we created for this track
            updateLocalHistoryArtwork(stationKey, icyArtist, icyTitle, match.optString("artwork", ""));

            //Also publish to the What's Playing UI model
            publishMetadata(stationKey, icyArtist, icyTitle, match, detectedAt);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Writes the enriched values into Constants.selectedSongToPlay
    private static void reapplyMatchToSelectedSong(JSONObject match){
        try{
            if (match == null || Constants.selectedSongToPlay == null)
                return;

            String title = match.optString("title", "");
            if (title.length() > 0)
                Constants.selectedSongToPlay.setTitle(title);

            String artist = match.optString("artist", "");
            if (artist.length() > 0)
                Constants.selectedSongToPlay.setArtist(artist);

            String album = match.optString("album", "");
            if (album.length() > 0)
                Constants.selectedSongToPlay.setAlbum(album);
            else if (artist.length() > 0)
                Constants.selectedSongToPlay.setAlbum(artist);

            String genre = match.optString("genre", "");
            if (genre.length() > 0)
                Constants.selectedSongToPlay.setGenre(genre);

            String artwork = match.optString("artwork", "");
            if (artwork.length() > 0){
                //Resolve via link, the display art is cleared
                Constants.selectedSongToPlay.setAlbumArtLink(artwork.replaceFirst("^http:", "https:"));
                Constants.selectedSongToPlay.setAlbumArtForDisplay(null);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Updates the What's Playing metadata model with everything known so far for this station
    private static void publishMetadata(String stationKey, String icyArtist, String icyTitle, JSONObject match, long detectedAt){
        try{
            RadioApiMetadata metadata = new RadioApiMetadata();
            metadata.metadataFound = true;
            //Elapsed time is only estimated for locally enriched data
            metadata.elapsedIsEstimated = true;
            metadata.fetchedAt = detectedAt;
            // Local ICY data carries no playback position, so elapsed always starts at 0 and is
            // flagged as an estimate.
            metadata.elapsed = 0;

            if (match != null){
                metadata.songFound = true;
                // optString falls back to the ICY value only if the key is absent. mergeMatches
                // always writes the key, so an empty merged title stays empty.
                metadata.artist = match.optString("artist", icyArtist);
                metadata.song = match.optString("title", icyTitle);
                metadata.album = match.optString("album", "");
                metadata.genre = match.optString("genre", "");
                metadata.year = match.optInt("year", 0);
                metadata.duration = match.optInt("duration", 0);
                metadata.artworkUrl = match.optString("artwork", "");
            }
            else{
                metadata.songFound = false;
                metadata.artist = icyArtist != null ? icyArtist : "";
                metadata.song = icyTitle != null ? icyTitle : "";
            }

            metadata.history = loadLocalHistoryEntries(stationKey);

            //Not published when the RadioAPI path owns the station
            if (RadioApiHelper.publishLocalEnrichment(metadata) == false){
                Log.d(TAG, "RadioAPI owns the station, local enrichment not published");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Station history (local-only)

    private static void appendLocalHistory(String stationKey, String artist, String title, String artwork, long detectedAt){
        try{
            synchronized (enrichLock){
                JSONArray history = loadLocalHistoryLocked(stationKey);
                JSONArray newHistory = new JSONArray();

                //Newest track first, dedup directly on top
                JSONObject entry = new JSONObject();
                entry.put("artist", artist != null ? artist : "");
                entry.put("title", title != null ? title : "");
                entry.put("artwork", artwork != null ? artwork : "");
                entry.put("detectedAt", detectedAt);
                newHistory.put(entry);

                for (int i = 0; i < history.length() && newHistory.length() < HISTORY_MAX; i++){
                    JSONObject existing = history.optJSONObject(i);
                    if (existing == null)
                        continue;

                    //Do not duplicate the song that is already the newest entry
                    if (i == 0 &&
                        existing.optString("artist", "").equalsIgnoreCase(entry.optString("artist")) &&
                        existing.optString("title", "").equalsIgnoreCase(entry.optString("title")))
                        continue;

                    newHistory.put(existing);
                }

                saveLocalHistoryLocked(stationKey, newHistory);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Backfills the artwork of the entry recorded for this track once the metadata arrives
    private static void updateLocalHistoryArtwork(String stationKey, String artist, String title, String artwork){
        try{
            if (artwork == null || artwork.length() == 0)
                return;

            synchronized (enrichLock){
                JSONArray history = loadLocalHistoryLocked(stationKey);
                boolean changed = false;

                for (int i = 0; i < history.length(); i++){
                    JSONObject entry = history.optJSONObject(i);
                    if (entry == null)
                        continue;

                    if (entry.optString("artist", "").equalsIgnoreCase(artist != null ? artist : "") &&
                        entry.optString("title", "").equalsIgnoreCase(title != null ? title : "") &&
                        entry.optString("artwork", "").length() == 0){
                        entry.put("artwork", artwork);
                        changed = true;
                    }
                }

                if (changed)
                    saveLocalHistoryLocked(stationKey, history);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Loads the locally recorded station history as metadata model entries (newest first, as stored)
    private static List<RadioApiMetadata.HistoryEntry> loadLocalHistoryEntries(String stationKey){
        List<RadioApiMetadata.HistoryEntry> entries = new ArrayList<>();
        try{
            JSONArray history;
            synchronized (enrichLock){
                history = loadLocalHistoryLocked(stationKey);
            }

            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // Timestamps are rendered in UTC, and entries with no detectedAt get no timestamp.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < history.length(); i++){
                JSONObject item = history.optJSONObject(i);
                if (item == null)
                    continue;

                RadioApiMetadata.HistoryEntry entry = new RadioApiMetadata.HistoryEntry();
                entry.artist = item.optString("artist", "");
                entry.song = item.optString("title", "");
                entry.artworkUrl = item.optString("artwork", "");
                long detectedAt = item.optLong("detectedAt", 0L);
                if (detectedAt > 0L)
                    entry.timestampUtc = format.format(new Date(detectedAt));
                entries.add(entry);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * The "Locked" suffix means callers hold enrichLock. Unreadable or empty stored data yields an
     * empty array, never null.
     */
    private static JSONArray loadLocalHistoryLocked(String stationKey){
        try{
            String history = MusicService.localDataBase.getString(HISTORY_KEY_PREFIX + stationKey);
            if (history != null && history.length() > 0)
                return new JSONArray(history);
        }catch (Exception e){
            e.printStackTrace();
        }
        return new JSONArray();
    }

    private static void saveLocalHistoryLocked(String stationKey, JSONArray history){
        try{
            MusicService.localDataBase.putString(HISTORY_KEY_PREFIX + stationKey, history.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Persistent match cache

    private static void loadTrackCacheLocked(){
        if (trackCache != null)
            return;

        //LRU map: access-ordered, evicts the least recently used entry beyond the limit
        trackCache = new LinkedHashMap<String, JSONObject>(MEMORY_CACHE_MAX, 0.75f, true){
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest){
                return size() > MEMORY_CACHE_MAX;
            }
        };

        try{
            String cache = MusicService.localDataBase.getString(PERSISTENT_CACHE_KEY);
            if (cache != null && cache.length() > 0){
                final JSONObject cacheJson = new JSONObject(cache);

                //Insert oldest first, so the newest usedAt ends up at the tail of the access order
                List<String> keys = new ArrayList<>();
                Iterator<String> iterator = cacheJson.keys();
                while (iterator.hasNext())
                    keys.add(iterator.next());

                // Entries without a usedAt sort as 0 and load first, so they are the first
                // evicted.
                Collections.sort(keys, new Comparator<String>(){
                    @Override
                    public int compare(String a, String b) {
                        long ta = cacheJson.optJSONObject(a) != null ? cacheJson.optJSONObject(a).optLong("usedAt", 0L) : 0L;
                        long tb = cacheJson.optJSONObject(b) != null ? cacheJson.optJSONObject(b).optLong("usedAt", 0L) : 0L;
                        return Long.compare(ta, tb);
                    }
                });

                for (String key : keys){
                    JSONObject value = cacheJson.optJSONObject(key);
                    if (value != null)
                        trackCache.put(key, value);
                }
            }

            Log.d(TAG, "Enrichment cache loaded: " + trackCache.size() + " tracks");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must be called with enrichLock held. The given JSON object is mutated to carry "usedAt" and
     * is stored by reference, not copied.
     */
    private static void storeTrackCacheLocked(String trackKey, JSONObject result){
        try{
            loadTrackCacheLocked();
            result.put("usedAt", System.currentTimeMillis());
            //Re-insert puts it at the tail of the access order (most recently used)
            trackCache.put(trackKey, result);

            //Persist the whole LRU map (oldest first) so the eviction order survives app restarts
            JSONObject cacheJson = new JSONObject();
            // Iteration follows access order, so the saved JSON lists the least recently used
            // entry first. usedAt, not key order, is what restores the order on load.
            for (java.util.Map.Entry<String, JSONObject> entry : trackCache.entrySet())
                cacheJson.put(entry.getKey(), entry.getValue());

            // The whole cache is rewritten on every store, up to 200 entries.
            MusicService.localDataBase.putString(PERSISTENT_CACHE_KEY, cacheJson.toString());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both parts are normalized, so the key ignores differences that normalizeForMatch removes.
     * The "|" separates artist from title.
     */
    private static String trackKeyOf(String icyArtist, String icyTitle){
        return LyricsScraper.normalizeForMatch(icyArtist) + "|" + LyricsScraper.normalizeForMatch(icyTitle);
    }

    //Uses the RadioAPI station key when available, with a plain URL fallback
    private static String stationKeyOf(StreamingPlaylistItem streamingPlaylistItem){
        try{
            if (streamingPlaylistItem != null){
                String key = RadioApiRegistrar.stationKeyOf(streamingPlaylistItem);
                if (key != null)
                    return key;
            }

            //Fallback: no playlist item given (or no key for it), use the playing path
            if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath() != null){
                String stationUrl = RadioApiHelper.normalizeStreamUrl(Constants.selectedSongToPlay.getPath());
                if (stationUrl != null && stationUrl.length() > 0)
                    return "url:" + stationUrl;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
