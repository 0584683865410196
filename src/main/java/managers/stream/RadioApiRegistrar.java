/*
 * Registers the radio stream that is playing with a remote account management API, and remembers
 * the returned stream id on the device. A call to scheduleAutoRegistrationIfNeeded waits out a
 * debounce on the shared thread pool and checks that the same station is still playing. It then
 * runs performRegistration, which first looks the URL up in the account's paged endpoint list and
 * posts a new endpoint only when none matches. On a limit, auth or network failure it may evict
 * the endpoint with the lowest id and retry once, switch the flow off, or schedule one delayed
 * retry. All changing static state is guarded by one lock, while HTTP calls run outside it.
 */
package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

import view.pages.RadioPage;

/**
 * Station registration against the RadioAPI account management API.
 *
 * All account management requests send the built-in radioapi_key in an X-Api-Key header.
 *
 * Key design rules:
 * - Registration attempts happen once per station per app session. Subscription limit
 *   responses degrade quietly - playback from ICY is unaffected.
 * - A registered station's stream UUID is kept in the on-device learned cache.
 * - An invalid key disables registration for the rest of the session.
 */
public class RadioApiRegistrar {

    /**
     * Log tag, taken from the class name.
     */
    private static String TAG = RadioApiRegistrar.class.getName();

    /**
     * Base prepended to each relative path in managementRequest, for example
     * "/endpoints?limit=100&offset=0".
     */
    public static String MANAGEMENT_API_URL = "https://mad.radioapi.me/api/v1";

    /**
     * Local storage key under which the whole learned map is saved as one JSON object string.
     */
    private static final String LEARNED_CACHE_KEY = "radioapi_learned_endpoints";
    /**
     * Reuse window for the account endpoint list: 5 * 60 * 1000 = 300000 ms, so a list fetched at
     * time T is served from memory until T + 300000.
     */
    private static final long ENDPOINT_LIST_CACHE_MS = 5 * 60 * 1000L;
    /**
     * Delay before the scheduled registration runs; the station must still be playing and unpaused
     * when it ends.
     */
    private static final long PLAYING_DEBOUNCE_MS = 3000;
    /**
     * Wait before the single retry a station gets after a network error.
     */
    private static final long NETWORK_RETRY_DELAY_MS = 10000;
    /**
     * With 100 per page and at most 3 pages, at most 300 account endpoints are scanned, so an
     * endpoint past the first 300 is never matched or chosen for eviction.
     */
    private static final int ENDPOINT_LIST_PAGE_SIZE = 100;
    private static final int ENDPOINT_LIST_MAX_PAGES = 3;

    /**
     * Only one debounce can be pending at a time, because scheduling a different station cancels
     * this one first; cancelPendingLocked clears both fields together.
     */
    private static ScheduledFuture<?> pendingDebounceFuture;
    private static String pendingStationKey;
    private static final Object registrarLock = new Object();
    /**
     * True while performRegistration is doing its network steps; a second call that finds it set
     * returns without marking its station attempted.
     */
    private static boolean registrationInFlight = false;
    /**
     * Station keys that entered performRegistration this session; scheduling skips them whether
     * that attempt succeeded, failed or returned early.
     */
    private static final HashSet<String> attemptedStations = new HashSet<>();
    /**
     * Station keys that have already used their one delayed network retry.
     */
    private static final HashSet<String> networkRetriedStations = new HashSet<>();
    /**
     * Set by disableForSession after an auth error; once true it stays true for the process and
     * stops both scheduling and registration.
     */
    private static boolean registrationDisabledForSession = false;
    /**
     * Makes the disabled notice log once instead of on every scheduling call.
     */
    private static boolean disabledLogged = false;

    /**
     * Merged pages from the last completed listing; null means fetch again, and
     * invalidateEndpointListCache resets it after an endpoint is created or deleted.
     */
    private static JSONArray cachedEndpointList;
    private static long cachedEndpointListTime = 0;

    /**
     * Loaded lazily from local storage on first use and then kept in memory; keys are "uuid:" or
     * "url:" prefixed, and values are stream ids.
     */
    private static HashMap<String, String> learnedCache;

    /**
     * Not instantiable; every member is static.
     */
    private RadioApiRegistrar() {

    }


    /**
     * Returns the built-in RadioAPI key, or null when none is configured.
     */
    public static String getApiKey(Context context) {
        // Any failure while reading the string resource is caught and reported as no key.
        try {
            String key = context.getString(R.string.radioapi_key);
            // Surrounding whitespace is trimmed, so a blank resource such as "  " counts as
            // unconfigured and returns null.
            if (key != null && key.trim().length() > 0) {
                return key.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the learned stream UUID for this station when previously registered on this
     * device, or null when unknown.
     */
    public static String findLearnedStreamId(StreamingPlaylistItem item) {
        // Returns null for a null item, for no match, or on any exception.
        if (item == null) {
            return null;
        }

        try {
            // Runs under the lock because the map is created lazily and persistLearnedStreamId may
            // write to it from another thread.
            synchronized (registrarLock) {
                loadLearnedCacheLocked();

                // The item id key is checked before the normalized URL key; persistLearnedStreamId
                // writes both, so either one returns the same stream id.
                String uuidKey = uuidKeyOf(item);
                if (uuidKey != null && learnedCache.containsKey(uuidKey)) {
                    return learnedCache.get(uuidKey);
                }

                String urlKey = urlKeyOf(item);
                if (urlKey != null && learnedCache.containsKey(urlKey)) {
                    return learnedCache.get(urlKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Starts a debounced (3s), at-most-once-per-session registration flow for a playing
     * radio station. Safe to call repeatedly - cheap guards reject repeats immediately.
     */
    public static void scheduleAutoRegistrationIfNeeded(final Context context, final StreamingPlaylistItem item) {
        if (context == null || item == null) {
            return;
        }

        try {
            // Without a configured key nothing is scheduled, so no request is ever sent.
            final String apiKey = getApiKey(context);
            if (apiKey == null) {
                return;
            }

            // The key is the normalized URL key, or the id key when the URL normalizes to nothing;
            // null means the item cannot be tracked.
            final String stationKey = stationKeyOf(item);
            if (stationKey == null) {
                return;
            }

            synchronized (registrarLock) {
                if (registrationDisabledForSession) {
                    if (!disabledLogged) {
                        Log.d(TAG, "RadioAPI registration disabled for this session (invalid key)");
                        disabledLogged = true;
                    }
                    return;
                }

                // A station that has already reached performRegistration is not scheduled again
                // for the rest of the process.
                if (attemptedStations.contains(stationKey)) {
                    return;
                }

                // A repeat call for the station whose debounce is still pending keeps the existing
                // timer instead of restarting it, so repeated calls do not push the run further
                // out.
                if (stationKey.equals(pendingStationKey) && pendingDebounceFuture != null && !pendingDebounceFuture.isDone()) {
                    return;
                }

                // Any other station's pending debounce is cancelled, so only the most recently
                // scheduled station can be registered next.
                cancelPendingLocked();
                pendingStationKey = stationKey;

                Log.d(TAG, "Scheduling RadioAPI auto-registration in " + PLAYING_DEBOUNCE_MS + "ms: " + stationKey);

                // The stored future lets cancelPending and the next scheduling call remove this
                // task before it runs.
                pendingDebounceFuture = ThreadPoolManager.getThreadPoolManager().runDelayedTask(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again when the timer fires because the user may have
                                    // switched or paused within the 3000 ms; the station is then
                                    // left unattempted and can be scheduled again.
                                    if (!isStationStillPlaying(stationKey)) {
                                        Log.d(TAG, "Auto-registration debounce: station changed/stopped, skip");
                                        return;
                                    }

                                    // Passing allowNetworkRetry true gives this first attempt its
                                    // one delayed retry; isEvictRetry false means the in-flight
                                    // check applies.
                                    performRegistration(context, item, stationKey, apiKey, true, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, PLAYING_DEBOUNCE_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops a waiting debounce so its registration never runs; the station stays unattempted.
     */
    public static void cancelPending() {
        synchronized (registrarLock) {
            cancelPendingLocked();
        }
    }


    /**
     * Caller must hold registrarLock. Clears pendingStationKey even when no task is pending, so
     * the same-station check in scheduling no longer matches.
     */
    private static void cancelPendingLocked() {
        try {
            if (pendingDebounceFuture != null) {
                ThreadPoolManager.getThreadPoolManager().removeDelayedTask(pendingDebounceFuture);
                pendingDebounceFuture = null;
            }

            pendingStationKey = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when radio playback is active, its transport is not paused, and the current radio
     * item maps to the same station key; any exception counts as not playing.
     */
    private static boolean isStationStillPlaying(String stationKey) {
        try {
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) ||
                MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                return false;
            }

            String currentKey = stationKeyOf(RadioPage.currentStreamingPlaylistItem);
            return stationKey != null && stationKey.equals(currentKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Runs the lookup, create and failure-handling steps on the calling worker thread; network
     * calls happen outside the lock, so other callers are not blocked while a request is running.
     */
    private static void performRegistration(final Context context, final StreamingPlaylistItem item,
                                            final String stationKey, final String apiKey,
                                            final boolean allowNetworkRetry, final boolean isEvictRetry) {

        synchronized (registrarLock) {
            if (registrationDisabledForSession) {
                return;
            }

            // An eviction retry skips this check, although its caller clears the flag before
            // recursing anyway.
            if (registrationInFlight && !isEvictRetry) {
                // This station is not marked attempted, so the next playback poll retries it.
                Log.d(TAG, "Registration already in flight, station retries on next poll: " + stationKey);
                return;
            }

            // The station is marked attempted before any request, so a failure, early return or
            // exception still counts as the session's one attempt; only the network retry and the
            // eviction retry run again, by calling in directly.
            registrationInFlight = true;
            attemptedStations.add(stationKey);
        }

        try {
            // Comparisons use the normalized URL, while the POST body below sends the raw item
            // URL.
            String streamUrl = RadioApiHelper.normalizeStreamUrl(item.getItemUrl());
            if (streamUrl == null || streamUrl.length() == 0) {
                // Returning here still runs the finally block, which clears the in-flight flag.
                return;
            }

            // Check the account endpoint list before POSTing so previously registered
            // stations are reused.
            String existingStreamId = findStreamIdInAccount(context, apiKey, streamUrl);
            // A null result covers both no match and a failed listing, so a listing failure falls
            // through to the POST.
            if (existingStreamId != null) {
                Log.d(TAG, "Station already registered on account: " + existingStreamId);
                persistLearnedStreamId(item, existingStreamId);
                return;
            }

            // Read again because listAccountEndpoints may have called disableForSession on an auth
            // error during listing.
            if (registrationDisabledForSession) {
                return;
            }

            JSONObject body = new JSONObject();
            body.put("url", item.getItemUrl());
            body.put("history", true);

            // Only the language code of the device locale is sent, for example "en" for an English
            // locale; an empty code leaves the field out.
            String language = Locale.getDefault().getLanguage();
            if (language != null && language.length() > 0) {
                body.put("language", language);
            }

            Log.d(TAG, "POST /endpoints for: " + item.getItemUrl());

            String[] result = managementRequest(context, "POST", "/endpoints", body.toString(), apiKey);
            String error = extractError(result);

            // A response with no error counts as success even without a stream id; the station
            // stays attempted, so no retry happens this session.
            if (error == null) {
                String streamId = extractStreamId(dataObjectOf(result));
                if (streamId != null) {
                    Log.d(TAG, "Registered new RadioAPI endpoint: " + streamId);
                    persistLearnedStreamId(item, streamId);
                    // The cached list no longer matches the account once a new endpoint exists.
                    invalidateEndpointListCache();
                } else {
                    Log.d(TAG, "Registration response had no stream id, giving up for session");
                }

                return;
            }

            Log.d(TAG, "Registration error: " + error);

            // A 401 status or an invalid-key message stops all further registration in this
            // process.
            if (isAuthError(result, error)) {
                disableForSession();
                return;
            }

            // Example: "Endpoint limit reached, please upgrade" matches, while "Rate limit
            // exceeded" does not and falls through to the network check.
            if (isLimitError(error)) {
                boolean autoEvict = false;
                try {
                    // Resource flag; a failed lookup leaves eviction off.
                    autoEvict = context.getResources().getBoolean(R.bool.radioapi_auto_evict);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the first attempt can evict, so at most one endpoint is deleted per
                // registration attempt.
                if (autoEvict && !isEvictRetry) {
                    Log.d(TAG, "Endpoint limit reached - evicting oldest endpoint and retrying once");

                    // evictOldestEndpoint invalidates the account endpoint list cache so
                    // the retry below sees fresh data.
                    if (evictOldestEndpoint(context, apiKey)) {
                        synchronized (registrarLock) {
                            registrationInFlight = false;
                        }
                        // The retry passes allowNetworkRetry false and isEvictRetry true, so it
                        // gets no delayed network retry, and a second limit error just logs and
                        // ends. If eviction fails, no retry is made.
                        performRegistration(context, item, stationKey, apiKey, false, true);
                    }
                } else {
                    // Subscription limit reached: degrade quietly, station stays on ICY.
                    Log.d(TAG, "Endpoint limit reached - station stays on ICY this session");
                }

                return;
            }

            // An error that is neither auth nor limit and has a nonzero status is dropped without
            // retry; a status of "0" or a missing status takes the delayed retry path.
            if (isNetworkError(result)) {
                scheduleNetworkRetryIfAllowed(context, item, stationKey, apiKey, allowNetworkRetry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared on every exit path, including the early returns and after the eviction
            // recursion has cleared it in its own finally.
            synchronized (registrarLock) {
                registrationInFlight = false;
            }
        }
    }


    /**
     * Gives each station one delayed retry per session, tracked in networkRetriedStations; the
     * retry passes allowNetworkRetry false, so a second network failure ends the flow.
     */
    private static void scheduleNetworkRetryIfAllowed(final Context context, final StreamingPlaylistItem item,
                                                      final String stationKey, final String apiKey,
                                                      boolean allowNetworkRetry) {
        synchronized (registrarLock) {
            // An attempt made with allowNetworkRetry false, meaning the retry itself or an
            // eviction retry, never schedules another.
            if (!allowNetworkRetry || networkRetriedStations.contains(stationKey)) {
                Log.d(TAG, "Registration network error - no more retries for: " + stationKey);
                return;
            }

            networkRetriedStations.add(stationKey);
        }

        Log.d(TAG, "Registration network error - one retry in " + NETWORK_RETRY_DELAY_MS + "ms");

        // This future is not stored, so cancelPending cannot remove it; the still-playing check
        // inside is what stops a stale retry.
        ThreadPoolManager.getThreadPoolManager().runDelayedTask(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isStationStillPlaying(stationKey)) {
                                Log.d(TAG, "Registration retry: station changed/stopped, skip");
                                return;
                            }

                            // performRegistration does not consult attemptedStations, so this
                            // retry runs even though the station is already marked attempted.
                            performRegistration(context, item, stationKey, apiKey, false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, NETWORK_RETRY_DELAY_MS);
    }


    /**
     * Scans the listed account endpoints for one whose normalized URL matches streamUrl and
     * returns its stream id; returns null on no match, a failed listing or an exception.
     */
    private static String findStreamIdInAccount(Context context, String apiKey, String streamUrl) {
        try {
            JSONArray endpoints = listAccountEndpoints(context, apiKey);
            if (endpoints == null) {
                return null;
            }

            for (int i = 0; i < endpoints.length(); i++) {
                JSONObject endpoint = endpoints.optJSONObject(i);
                if (endpoint == null) {
                    continue;
                }

                // The endpoint URL is read from "url", or from "stream_url" when that is absent or
                // empty.
                String endpointUrl = endpoint.optString("url", "");
                if (endpointUrl.length() == 0) {
                    endpointUrl = endpoint.optString("stream_url", "");
                }

                if (RadioApiHelper.urlsMatch(streamUrl, RadioApiHelper.normalizeStreamUrl(endpointUrl))) {
                    // The first match wins; if it has no usable stream id field the result is null
                    // and the POST path runs.
                    return extractStreamId(endpoint);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the cached merged list while it is younger than the cache window; otherwise it pages
     * through GET /endpoints and caches the result. Fetching happens outside the lock, so two
     * callers may fetch at once and the later cache write wins.
     */
    private static JSONArray listAccountEndpoints(Context context, String apiKey) {
        try {
            synchronized (registrarLock) {
                if (cachedEndpointList != null &&
                        System.currentTimeMillis() - cachedEndpointListTime < ENDPOINT_LIST_CACHE_MS) {
                    return cachedEndpointList;
                }
            }

            JSONArray merged = new JSONArray();

            for (int page = 0; page < ENDPOINT_LIST_MAX_PAGES; page++) {
                // Page 0 uses offset 0, page 1 offset 100 and page 2 offset 200.
                int offset = page * ENDPOINT_LIST_PAGE_SIZE;
                String path = "/endpoints?limit=" + ENDPOINT_LIST_PAGE_SIZE + "&offset=" + offset;
                String[] result = managementRequest(context, "GET", path, null, apiKey);

                String error = extractError(result);
                if (error != null) {
                    Log.d(TAG, "GET /endpoints error: " + error);

                    if (isAuthError(result, error)) {
                        disableForSession();
                    }

                    // An error on a later page returns the pages already gathered without caching
                    // them; an error on the first page returns null.
                    return merged.length() > 0 ? merged : null;
                }

                JSONArray data = dataArrayOf(result);
                // An empty or unparseable page ends paging, and the gathered list is still cached,
                // even when it is empty.
                if (data == null || data.length() == 0) {
                    break;
                }

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item != null) {
                        merged.put(item);
                    }
                }

                // A short page is the last one: 100 items then 37 stops after two requests with
                // 137 endpoints merged. A full third page still ends the loop at the page limit.
                if (data.length() < ENDPOINT_LIST_PAGE_SIZE) {
                    break;
                }
            }

            synchronized (registrarLock) {
                cachedEndpointList = merged;
                cachedEndpointListTime = System.currentTimeMillis();
            }

            Log.d(TAG, "Account endpoints listed: " + merged.length());

            return merged;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Deletes the account endpoint with the smallest numeric id, treated as the oldest, and
     * returns true only when the DELETE reports no error.
     */
    private static boolean evictOldestEndpoint(Context context, String apiKey) {
        try {
            // Dropped first so the choice is made from a fresh listing instead of a list up to
            // five minutes old.
            invalidateEndpointListCache();

            JSONArray endpoints = listAccountEndpoints(context, apiKey);
            if (endpoints == null || endpoints.length() == 0) {
                return false;
            }

            JSONObject oldest = null;
            long oldestId = Long.MAX_VALUE;
            String oldestCreatedAt = null;

            for (int i = 0; i < endpoints.length(); i++) {
                JSONObject endpoint = endpoints.optJSONObject(i);
                if (endpoint == null) {
                    continue;
                }

                // Example: numeric ids 7, 3 and 12 select 3. An endpoint whose id does not read as
                // a non-negative number is compared by its created_at text instead.
                long id = endpoint.optLong("id", -1);
                if (id >= 0) {
                    if (id < oldestId) {
                        oldestId = id;
                        oldest = endpoint;
                    }
                } else {
                    String createdAt = endpoint.optString("created_at", "");
                    // The first such endpoint is taken when nothing is chosen yet; a later one
                    // replaces it only if its created_at is non-empty and sorts earlier as a
                    // string.
                    if (oldest == null || (createdAt.length() > 0 && oldestCreatedAt != null && createdAt.compareTo(oldestCreatedAt) < 0)) {
                        oldestCreatedAt = createdAt;
                        oldest = endpoint;
                    }
                }
            }

            if (oldest == null) {
                return false;
            }

            // The id is read back as text, so a non-numeric id chosen through created_at can still
            // be deleted; an endpoint without an id cannot.
            String endpointId = oldest.optString("id", "");
            if (endpointId.length() == 0) {
                return false;
            }

            Log.d(TAG, "DELETE /endpoints/" + endpointId);

            String[] result = managementRequest(context, "DELETE", "/endpoints/" + endpointId, null, apiKey);
            String error = extractError(result);
            if (error != null) {
                Log.d(TAG, "Eviction failed: " + error);

                if (isAuthError(result, error)) {
                    disableForSession();
                }

                return false;
            }

            // The deleted endpoint must not be matched by the retry's account lookup.
            invalidateEndpointListCache();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Forces the next listAccountEndpoints call to fetch from the server.
     */
    private static void invalidateEndpointListCache() {
        synchronized (registrarLock) {
            cachedEndpointList = null;
            cachedEndpointListTime = 0;
        }
    }


    /**
     * Repeated calls have no further effect; the notice logs only on the first switch.
     */
    private static void disableForSession() {
        synchronized (registrarLock) {
            if (!registrationDisabledForSession) {
                Log.d(TAG, "Invalid RadioAPI key - registration disabled for this session");
                registrationDisabledForSession = true;
            }
        }
    }


    /**
     * Every management call carries the key in an X-Api-Key header, plus the JSON body when one is
     * given. This class reads the returned array as a marker at index 0, the body at index 1 and
     * the status text at index 2.
     */
    private static String[] managementRequest(Context context, String method, String path,
                                              String jsonBody, String apiKey) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Api-Key", apiKey);

        return NetworkHelper.createJSONRequestWithHeaders(context, method, MANAGEMENT_API_URL + path, jsonBody, headers);
    }


    /**
     * Returns the API error message, or null when the response looks like a success.
     */
    private static String extractError(String[] result) {
        // A null response means no reply arrived and counts as a network error.
        if (result == null) {
            return "network error";
        }

        try {
            // The body is checked before the status marker, so a JSON body with an "error" field
            // reports that message, and one with a "data" key counts as success even if index 0 is
            // "error".
            if (result.length > 1 && result[1] != null && result[1].length() > 0) {
                try {
                    JSONObject json = new JSONObject(result[1]);

                    String error = json.optString("error", "");
                    // org.json reads a JSON null as the text "null", so {"error": null} is not
                    // treated as an error.
                    if (error.length() > 0 && !"null".equalsIgnoreCase(error)) {
                        return error;
                    }

                    if (json.has("data")) {
                        return null;
                    }
                } catch (Exception ignored) {
                    // Non JSON body - handled by the status check below
                }
            }

            // Reached for an empty body, a non-JSON body, or a JSON body with neither field; the
            // "error" marker alone then decides, and a null marker throws and is caught as a
            // network error.
            if (result[0].equalsIgnoreCase("error")) {
                return "network error";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "network error";
        }

        return null;
    }


    /**
     * Returns the "data" object, or the whole body when it has neither "data" nor "error", as with
     * a bare {"stream_id": ...} object; otherwise null.
     */
    private static JSONObject dataObjectOf(String[] result) {
        try {
            JSONObject json = new JSONObject(result[1]);

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                return data;
            }

            if (!json.has("data") && !json.has("error")) {
                return json;
            }
        } catch (Exception ignored) {

        }

        return null;
    }


    /**
     * Accepts three body shapes: {"data": [...]}, {"data": {"endpoints" or "items": [...]}}, or a
     * bare [...] array.
     */
    private static JSONArray dataArrayOf(String[] result) {
        try {
            JSONObject json = new JSONObject(result[1]);

            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                return data;
            }

            // Also accept a list nested under data.endpoints or data.items
            JSONObject data2 = json.optJSONObject("data");
            if (data2 != null) {
                JSONArray nested = data2.optJSONArray("endpoints");
                if (nested == null) {
                    nested = data2.optJSONArray("items");
                }

                // When data is an object holding neither list, this returns null without trying
                // the bare-array parse.
                return nested;
            }
        } catch (Exception ignored) {
            // Fall through to a bare array body
        }

        try {
            // Reached when the body is not a JSON object, or is an object with no "data" array or
            // object; an object body fails here and gives null.
            return new JSONArray(result[1]);
        } catch (Exception ignored) {

        }

        return null;
    }


    /**
     * Tries "stream_id", then "stream_uuid", then "uuid"; a field that is missing, empty or the
     * text "null" moves on to the next.
     */
    private static String extractStreamId(JSONObject data) {
        try {
            if (data == null) {
                return null;
            }

            String streamId = data.optString("stream_id", "");
            if (streamId.length() == 0 || "null".equalsIgnoreCase(streamId)) {
                streamId = data.optString("stream_uuid", "");
            }

            if (streamId.length() == 0 || "null".equalsIgnoreCase(streamId)) {
                streamId = data.optString("uuid", "");
            }

            if (streamId.length() == 0 || "null".equalsIgnoreCase(streamId)) {
                return null;
            }

            return streamId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * A "401" status text is checked first; otherwise the message is matched without regard to
     * case, so "Missing or invalid API key" counts.
     */
    private static boolean isAuthError(String[] result, String error) {
        try {
            if (result != null && result.length > 2 && "401".equals(result[2])) {
                return true;
            }

            if (error != null) {
                String lower = error.toLowerCase(Locale.US);
                return lower.contains("invalid api key") || lower.contains("missing or invalid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    private static boolean isLimitError(String error) {
        if (error == null) {
            return false;
        }

        // Lower-cased with a fixed locale so matching does not change with the device language.
        String lower = error.toLowerCase(Locale.US);
        // Request rate limit messages are not the subscription endpoint limit.
        if (lower.contains("rate limit") || lower.contains("rate-limit") || lower.contains("ratelimit") ||
                lower.contains("too many requests")) {
            return false;
        }

        // Any other message containing "limit" or "upgrade" is treated as the subscription
        // endpoint limit.
        return lower.contains("limit") || lower.contains("upgrade");
    }


    /**
     * A status text of "0" counts as a network failure, and so does a null result or one without a
     * status slot; any other status, such as "500", does not.
     */
    private static boolean isNetworkError(String[] result) {
        try {
            if (result != null && result.length >= 3) {
                return "0".equals(result[2]);
            }
        } catch (Exception ignored) {
            // Ignored - simply treated as a network level failure
        }

        return true;
    }


    /**
     * Stores the stream id under the id key and the URL key, where each exists, so
     * findLearnedStreamId finds it by either, then writes the whole map back to storage.
     */
    private static void persistLearnedStreamId(StreamingPlaylistItem item, String streamId) {
        try {
            synchronized (registrarLock) {
                loadLearnedCacheLocked();

                String uuidKey = uuidKeyOf(item);
                if (uuidKey != null) {
                    learnedCache.put(uuidKey, streamId);
                }

                String urlKey = urlKeyOf(item);
                if (urlKey != null) {
                    learnedCache.put(urlKey, streamId);
                }

                saveLearnedCacheLocked();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Caller must hold registrarLock. Runs once per process: the map is created before storage is
     * read, so a failed or corrupt read leaves an empty map that is never reloaded.
     */
    private static void loadLearnedCacheLocked() {
        if (learnedCache != null) {
            return;
        }

        learnedCache = new HashMap<>();

        try {
            String cacheString = MusicService.localDataBase.getString(LEARNED_CACHE_KEY);
            if (cacheString != null && cacheString.length() > 0) {
                JSONObject cacheJson = new JSONObject(cacheString);

                Iterator<String> keys = cacheJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String streamId = cacheJson.optString(key, "");
                    // Empty values are dropped on load.
                    if (streamId.length() > 0) {
                        learnedCache.put(key, streamId);
                    }
                }
            }

            Log.d(TAG, "Learned RadioAPI cache loaded: " + learnedCache.size() + " keys");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Caller must hold registrarLock; the full map is serialized each time, not just the changed
     * keys.
     */
    private static void saveLearnedCacheLocked() {
        try {
            JSONObject cacheJson = new JSONObject();

            for (Map.Entry<String, String> entry : learnedCache.entrySet()) {
                cacheJson.put(entry.getKey(), entry.getValue());
            }

            MusicService.localDataBase.putString(LEARNED_CACHE_KEY, cacheJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "uuid:" plus the item id, or null when the id is null or empty.
     */
    private static String uuidKeyOf(StreamingPlaylistItem item) {
        try {
            String id = item.getId();
            if (id != null && id.length() > 0) {
                return "uuid:" + id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns "url:" plus the normalized stream URL, or null when normalization yields nothing.
     */
    private static String urlKeyOf(StreamingPlaylistItem item) {
        try {
            String streamUrl = RadioApiHelper.normalizeStreamUrl(item.getItemUrl());
            if (streamUrl != null && streamUrl.length() > 0) {
                return "url:" + streamUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Package-visible station identity for the session sets and the debounce. It prefers the URL
     * key, while learned lookups prefer the id key, so an item with both an id and a usable URL
     * gets the "url:" key here; one whose URL normalizes to nothing gets the "uuid:" key.
     */
    static String stationKeyOf(StreamingPlaylistItem item) {
        if (item == null) {
            return null;
        }

        String urlKey = urlKeyOf(item);
        if (urlKey != null) {
            return urlKey;
        }

        return uuidKeyOf(item);
    }
}
