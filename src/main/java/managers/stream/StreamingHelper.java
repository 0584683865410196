/*
 * Finds, lists and starts internet radio streams by querying a radio directory JSON API at the
 * base address in RADIO_URL, then hands parsed StreamingPlaylist objects to MusicCallback
 * listeners through continueLoad with a TYPE_CALLBACK code. Most public entry points queue a
 * Runnable on ThreadPoolManager and do their blocking HTTP work there, while loadTopRadioStations,
 * loadTopClickedRadioStations, loadTopNewRadioStations and getPlaylistByTagsFromURL block on the
 * calling thread instead. Playback runs from a stream address through decideStreamActionByUrl and
 * countStationClicks, which write the resolved address into Constants.selectedSongToPlay before
 * MediaActionHelper starts it. Shared state lives in static fields: RADIO_URL, which updateDnsList
 * rewrites to a mirror, the last parsed streamingPlaylist, and a five-minute response cache and
 * one-second request throttle used by makeOptimizedRequest.
 */
package managers.stream;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import view.custom.RadioHorizontalRecyclerView;
import view.pages.RadioPage;

public class StreamingHelper {

    /**
     * Log tag, taken from the fully qualified class name.
     */
    private static String TAG = StreamingHelper.class.getName();
    /**
     * Base address that every request URL is built from. It ends in "/json/" so that paths such as
     * "stations/byname/" append directly. It is public, mutable and static: updateDnsList
     * overwrites it while searching for a responsive mirror, and any request built afterwards, on
     * any thread, uses the new host.
     */
    public static String RADIO_URL = "https://de1.api.radio-browser.info/json/";

    /**
     * Last playlist parsed for playback, written by downloadPlaylist and getPlaylistFromURL and
     * read by actualPlayStreamingPlaylist. loadRadioStationsByUUIDs, loadTopClickedRadioStations
     * and loadTopNewRadioStations check it first and skip their load while it is streamable.
     */
    private static StreamingPlaylist streamingPlaylist;

    // Caching for API responses
    private static final ConcurrentHashMap<String, JSONArray> responseCache = new ConcurrentHashMap<>();
    /**
     * Time each responseCache entry was stored, in milliseconds since the epoch. Entries in the
     * two maps are added and removed together, with the request URL as the shared key.
     */
    private static final ConcurrentHashMap<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    /**
     * Lifetime of a cached response, 300000 ms. An entry stored at time t is served until t plus
     * 299999 ms and is dropped on the first read after that.
     */
    private static final long CACHE_DURATION = TimeUnit.MINUTES.toMillis(5); // 5 минут кеширование

    // Rate limiting
    private static final AtomicLong lastRequestTime = new AtomicLong(0);
    /**
     * Minimum gap that throttleRequest enforces between the starts of uncached requests made
     * through makeOptimizedRequest. Requests sent through NetworkHelper do not pass through this
     * throttle.
     */
    private static final long REQUEST_THROTTLE_MS = 1000; // 1 секунда между запросами

    /**
     * One OkHttp client shared by every makeOptimizedRequest call, built once when the class
     * loads, so those requests reuse its connection pool.
     */
    private static OkHttpClient httpClient;

    static {
        // Keeps up to 5 idle connections alive for 5 minutes each. A connect fails after 15 s, and
        // a read or write fails after 30 s without progress. The client may retry a request after
        // a connection failure.
        ConnectionPool connectionPool = new ConnectionPool(5, 5, TimeUnit.MINUTES);
        httpClient = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private StreamingHelper() {
    }

    /**
     * Starts playback from the first entry of the shared streamingPlaylist; the remaining entries
     * are not tried. The playlist must be non-null and hold at least one item, because get(0)
     * throws otherwise and the exception propagates to the caller.
     */
    public static void actualPlayStreamingPlaylist(final Context localContext) {
        Log.d(TAG, "streams: " + streamingPlaylist.getPlaylistItems().size());
        Constants.selectedSongToPlay.setSubItemPath(streamingPlaylist.getPlaylistItems().get(0).getItemUrl());
        Log.d(TAG, "try stream: " + Constants.selectedSongToPlay.getSubItemPath());
        // Passing false routes the first entry's address, once the directory has refreshed it,
        // through decideStreamActionByUrl, so that address may itself be a playlist file or a
        // search query.
        countStationClicks(localContext, false);
    }

    /**
     * Сохранить ответ в кеш
     */
    private static void cacheResponse(String key, JSONArray response) {
        // Both maps are written so that isCacheValid finds a timestamp for every cached array.
        // Storing a key again replaces the old array and restarts its five-minute lifetime.
        responseCache.put(key, response);
        cacheTimestamps.put(key, System.currentTimeMillis());
    }

    /**
     * Очистить ресурсы
     */
    public static void cleanup() {
        // The whole body is guarded so that a failure while releasing resources never reaches the
        // caller.
        try {
            Log.d(TAG, "Cleaning up StreamingHelper resources");

            // Очищаем кеш
            responseCache.clear();
            // Clearing both maps keeps them in step, so the next makeOptimizedRequest call for any
            // URL goes to the network.
            cacheTimestamps.clear();

            // Закрываем HTTP клиент
            if (httpClient != null && httpClient.dispatcher() != null) {
                // Stops the dispatcher's thread pool and closes idle pooled connections. The
                // static client is not rebuilt here, because the static initializer runs only once
                // per class load.
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
        }
    }

    /**
     * Reports a play to the directory for the station in Constants.selectedSongToPlay, takes the
     * directory's current stream address if it differs, then continues on a pool thread. With
     * downloadDirectly true the address goes straight to MediaActionHelper. With false it goes
     * through decideStreamActionByUrl, which for an http address stores it again and calls back
     * here with true, so an http station is counted twice before it plays.
     */
    public static void countStationClicks(final Context localContext, final boolean downloadDirectly) {
        Log.d(TAG, "countStationClicks, downloadDirectly: " + downloadDirectly);
        try {
            Runnable getPlaylistRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "Count Play for radio-browser.info");
                        // The station id is appended as is; for example, id "abc" gives RADIO_URL
                        // plus "url/abc".
                        String url = RADIO_URL + "url/" + Constants.selectedSongToPlay.getId();
                        String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                        // Index 1 of NetworkHelper's result holds the response body. A null result
                        // or a body that is not a JSON object throws here and is caught below,
                        // which leaves the current address unchanged while playback still goes
                        // ahead.
                        JSONObject resultsJSONObject = new JSONObject(resultsArr[1]);

                        Log.d(TAG, "Status: " + resultsJSONObject.optBoolean("ok"));
                        Log.d(TAG, "message: " + resultsJSONObject.optString("message"));
                        Log.d(TAG, "url: " + resultsJSONObject.optString("url"));
                        if (resultsJSONObject.optBoolean("ok")) {
                            if (!Constants.selectedSongToPlay.getSubItemPath().equals(resultsJSONObject.optString("url"))) {
                                Log.d(TAG, "old url: " + Constants.selectedSongToPlay.getSubItemPath());
                                Log.d(TAG, "new url: " + resultsJSONObject.optString("url"));
                                Constants.selectedSongToPlay.setSubItemPath(resultsJSONObject.optString("url"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // start the song playing
                    if (downloadDirectly) {
                        MediaActionHelper.startActualStreamPlaying(localContext, Constants.selectedSongToPlay.getSubItemPath());
                    } else {
                        decideStreamActionByUrl(localContext, Constants.selectedSongToPlay.getSubItemPath());
                    }
                }
            };
            // Queues the work on the shared pool, so this method returns at once.
            ThreadPoolManager.getThreadPoolManager().runTask
                    (getPlaylistRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses how to treat an address by substring tests in a fixed order. A value containing
     * Constants.liveQueryPrefix is a station-name search. A value without "http" is a local file
     * and plays only when it names an .m3u or .pls playlist. Anything else is a web stream. For
     * example, "/sdcard/list.pls" goes to startPlaylistStreaming, "/sdcard/song.mp3" does nothing,
     * and an "https" address contains "http" and goes to countStationClicks.
     */
    public static void decideStreamActionByUrl(final Context localContext, String streamUrl) {
        // check if the stream url is actually a playlist
        if (streamUrl.contains(Constants.liveQueryPrefix)) {
            // The search query goes to getPlaylistFromURL, which strips the prefix itself.
            getPlaylistFromURL(localContext, streamUrl);
        } else if (!streamUrl.contains("http")) {
            // local playlist file
            if (streamUrl.contains(".m3u") || streamUrl.contains(".pls")) {
                startPlaylistStreaming(localContext, streamUrl);
            }
        } else if (streamUrl.contains("http")) {
            // Stored before the call because countStationClicks reads the address from
            // Constants.selectedSongToPlay, not from a parameter.
            Constants.selectedSongToPlay.setSubItemPath(streamUrl);
            countStationClicks(localContext, true);
        }
    }

    /**
     * Gets a playlist file on a pool thread, from the web when mediaUrl contains "http" and
     * otherwise from the local path. It parses the file into the shared streamingPlaylist and
     * plays the first entry. type is the file extension, such as ".pls", and names the downloaded
     * copy.
     */
    public static void downloadPlaylist(final Context localContext, final String mediaUrl, final String type) {
        Log.d(TAG, "downloadPlaylist");

        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    File downloadedFile;

                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);

                    if (mediaUrl.contains("http")) {
                        Log.d(TAG, "downloadPlaylist from web");
                        URL url = new URL(mediaUrl);
                        // Uses URLConnection rather than the shared OkHttp client, so these
                        // downloads skip the response cache, the throttle and the client's
                        // timeouts.
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();

                        InputStream inputStream = urlConnection.getInputStream();
                        if (inputStream == null) {
                            Log.e(TAG, "Unable to create InputStream for mediaUrl:" + mediaUrl);
                        }

                        // Saved as "playlist" plus the extension in Constants.m3uFolderFile, for
                        // example "playlist.m3u8". Each download of the same type overwrites the
                        // previous copy.
                        downloadedFile = new File(Constants.m3uFolderFile, "playlist" + type);
                        try {
                            FileOutputStream fos = new FileOutputStream(downloadedFile);
                            try {
                                int next;
                                // Copies one byte per read call until read returns -1 at the end
                                // of the stream.
                                while ((next = inputStream.read()) != -1) {
                                    fos.write(next);
                                }
                            } finally {
                                // The nested finally blocks close the file first and the network
                                // stream second, each even when copying throws.
                                fos.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        Log.d(TAG, "downloadPlaylist from local");
                        // A local path is parsed in place, without copying.
                        downloadedFile = new File(mediaUrl);
                    }

                    // start parsing the playlist file
                    streamingPlaylist = streamingPlaylistsManager.parseStreamingFile(downloadedFile);
                    // Any parse or playback failure lands in the catch below, so no playback
                    // starts and the caller is not told.
                    actualPlayStreamingPlaylist(localContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(downloadRunnable);
    }

    /**
     * Получить статистику кеша
     */
    public static String getCacheStats() {
        // Returns a one-line summary of both map sizes, for example "Cache entries: 3, Timestamps:
        // 3". The two counts match while entries change only through cacheResponse,
        // getCachedResponse and cleanup.
        return String.format("Cache entries: %d, Timestamps: %d",
                responseCache.size(), cacheTimestamps.size());
    }

    /**
     * Получить ответ из кеша
     */
    private static JSONArray getCachedResponse(String query) {
        // An expired or absent key removes both entries and returns null, which sends
        // makeOptimizedRequest to the network. For example, an entry stored six minutes earlier is
        // deleted on this read.
        if (isCacheValid(query)) {
            return responseCache.get(query);
        }

        // Кеш истек, удаляем
        responseCache.remove(query);
        cacheTimestamps.remove(query);
        return null;
    }

    /**
     * Searches stations by tag on the calling thread and reports one playlist through activity
     * with RADIO_SEARCH. Tag results come first; when both they and streamingPlaylistSaved are
     * streamable, the saved items are appended after them. A failed request makes no callback. An
     * empty result array reports streamingPlaylistSaved unchanged, which may be null.
     */
    public static void getPlaylistByTagsFromURL(final Context localContext, final MusicCallback activity, final String genre, final StreamingPlaylist streamingPlaylistSaved) {
        Log.d(TAG, "getPlaylistByTagsFromURL");

        if (streamingPlaylistSaved != null) {
            Log.d(TAG, "streamingPlaylist: " + streamingPlaylistSaved.getPlaylistName());
            Log.d(TAG, "streamingPlaylist items: " + streamingPlaylistSaved.getPlaylistItems().size());
        }

        // Removes the live-query marker so that only the search words reach the URL. The playlist
        // parsed below is still named with the unstripped genre.
        final String finalGenre = genre.replace(Constants.liveQueryPrefix, "");

        try {
            StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);

            // The sort order defaults to "name". Only a stored "radio_sort_by" of "vote", in any
            // letter case, switches it to "votes". Any exception while reading the setting leaves
            // "name".
            String order = "name";
            try {
                if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                    order = "votes";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // URLEncoder encodes spaces as "+", which is swapped for "%20"; for example, "classic
            // rock" becomes "classic%20rock". Constants.stationsMax caps the number of results.
            String url = RADIO_URL + "stations/bytag/" + URLEncoder.encode(finalGenre, "UTF-8").replace("+", "%20") + "?limit=" + Constants.stationsMax + "&order=" + order;
            Log.d(TAG, "getPlaylistFromURL: " + url);
            String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
            StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistSaved;
            // Checks for null first so the index access never runs on a null array. Index 0 holds
            // a status, where "error" means failure.
            if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                Log.d(TAG, "No results for radio stations..");
                return;
            }
            try {
                String result = resultsArr[1];
                Log.d(TAG, "Response From Server On Existing Details: " + result);
                JSONArray jsonObject = new JSONArray(result);

                if (jsonObject.length() == 0) {
                    Log.d(TAG, "No results for radio stations..");
                    activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingSearchedPlaylist);
                    return;
                }

                StreamingPlaylist streamingSearchedPlaylistNew = streamingPlaylistsManager.parseJsonArray(genre, jsonObject);

                // Merging needs both playlists to be non-empty and the network to be online.
                // Otherwise the new results alone replace the saved ones, and when parsing gave
                // null the saved playlist is kept.
                if (isStreamingPossible(localContext, streamingSearchedPlaylistNew) && isStreamingPossible(localContext, streamingPlaylistSaved)) {
                    // Saved items are added into the new playlist's own list, so the reported
                    // playlist keeps the new name with the saved items at the end. For example, 3
                    // tag results and 5 name results give 8 items.
                    streamingSearchedPlaylistNew.getPlaylistItems().addAll(streamingPlaylistSaved.getPlaylistItems());
                    streamingSearchedPlaylist = streamingSearchedPlaylistNew;
                } else if (streamingSearchedPlaylistNew != null) {
                    streamingSearchedPlaylist = streamingSearchedPlaylistNew;
                }

                Log.d(TAG, "streamingSearchedPlaylist: " + streamingSearchedPlaylist.getPlaylistItems().size());

                activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingSearchedPlaylist);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a station-name search on a pool thread: it strips Constants.liveQueryPrefix,
     * fetches matches through makeOptimizedRequest, stores them in the shared streamingPlaylist
     * and plays the first. No callback is made, and with no matches nothing plays.
     */
    public static void getPlaylistFromURL(final Context localContext, String genre) {
        Log.d(TAG, "getPlaylistFromURL");

        final String finalGenre = genre.replace(Constants.liveQueryPrefix, "");

        Runnable getPlaylistRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                    String order = "name";
                    try {
                        if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                            order = "votes";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only spaces are escaped here; for example, "jazz fm" becomes "jazz%20fm".
                    // Every other character is sent as typed.
                    String url = RADIO_URL + "stations/byname/" + finalGenre.replaceAll(" ", "%20") + "?limit=" + Constants.stationsMax + "&order=" + order;

                    Log.d(TAG, "getPlaylistFromURL: " + url);

                    JSONArray jsonObject;
                    try {
                        // The full URL is the cache key, so repeating the same query with the same
                        // order within five minutes reuses the stored array without a request.
                        jsonObject = makeOptimizedRequest(url);
                        if (jsonObject == null || jsonObject.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }
                        // start parsing the playlist
                        streamingPlaylist = streamingPlaylistsManager.parseJsonArray(finalGenre, jsonObject);
                        actualPlayStreamingPlaylist(localContext);
                    } catch (Exception e) {
                        Log.e(TAG, "Error making optimized request", e);
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(getPlaylistRunnable);
    }

    /**
     * Shows or hides the favourite stations row. The view's context must be a Main activity,
     * because it is cast to Main and its player view's favourites are initialised first. When
     * favourites are enabled and the stored list is non-empty, stations are loaded by UUID if the
     * row has none yet, or the existing ones are reported again; either way activity receives
     * RADIO_FAV_LOADED. Otherwise the row gets an empty playlist and is hidden.
     */
    public static void initFavouritesIfNeeded(RadioHorizontalRecyclerView favoritesHorizontalRecyclerView, RadioPage activity) {
        try {
            Main mainActivity = (Main) favoritesHorizontalRecyclerView.getContext();
            mainActivity.bigPlayerView.initFavorites();

            // isOnline is fixed to true, so only the "hide_radio_favourites" setting decides the
            // branch here.
            boolean isOnline = true;

            if (isOnline && !MusicService.localDataBase.getBoolean("hide_radio_favourites")) {

                if (MusicService.localDataBase.getList("favourite_radio_stations") != null &&
                        MusicService.localDataBase.getList("favourite_radio_stations").size() > 0) {

                    Log.d(TAG, "initFavouritesIfNeeded: " + MusicService.localDataBase.getList("favourite_radio_stations").size());

                    if (favoritesHorizontalRecyclerView.getRadioStations() == null) {
                        // Runs asynchronously; the row is filled later through the activity's
                        // continueLoad. The request is skipped while the shared streamingPlaylist
                        // is streamable.
                        loadRadioStationsByUUIDs(favoritesHorizontalRecyclerView.getContext(), MusicService.localDataBase.getList("favourite_radio_stations"), Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue(), activity);
                    } else {
                        activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue(), favoritesHorizontalRecyclerView.getRadioStations());
                    }

                } else {
                    // hide it
                    Log.d(TAG, "init favourites if needed: Hide no data");
                    // Because the row then holds a non-null playlist, a later call that finds
                    // stored favourites reports that playlist through continueLoad instead of
                    // loading by UUID.
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(favoritesHorizontalRecyclerView.getContext());
                    // The title comes from activity.getStringByVersion with every ":" removed,
                    // while the playlist name uses the plain resource string.
                    favoritesHorizontalRecyclerView.setTitle(activity.getStringByVersion(R.string.favourite_stations).replace(":", ""));
                    favoritesHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(favoritesHorizontalRecyclerView.getContext().getString(R.string.favourite_stations), new JSONArray()), activity);
                    favoritesHorizontalRecyclerView.setVisibility(View.GONE);
                }
            } else {
                // hide it
                Log.d(TAG, "init favourites if needed: Hide");
                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(favoritesHorizontalRecyclerView.getContext());
                favoritesHorizontalRecyclerView.setTitle(activity.getStringByVersion(R.string.favourite_stations).replace(":", ""));
                favoritesHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(favoritesHorizontalRecyclerView.getContext().getString(R.string.favourite_stations), new JSONArray()), activity);
                favoritesHorizontalRecyclerView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as initFavouritesIfNeeded for the recent stations row, driven by
     * "hide_radio_recent" and "recent_radio_stations" and reported with RADIO_REC_LOADED. Unlike
     * the favourites method, it does not touch the Main player view.
     */
    public static void initRecentsIfNeeded(RadioHorizontalRecyclerView recentsHorizontalRecyclerView, RadioPage activity) {
        try {

            boolean isOnline = true;

            if (isOnline && !MusicService.localDataBase.getBoolean("hide_radio_recent")) {

                if (MusicService.localDataBase.getList("recent_radio_stations") != null &&
                        MusicService.localDataBase.getList("recent_radio_stations").size() > 0) {
                    Log.d(TAG, "initRecentsIfNeeded: " + MusicService.localDataBase.getList("recent_radio_stations").size());

                    if (recentsHorizontalRecyclerView.getRadioStations() == null) {
                        loadRadioStationsByUUIDs(recentsHorizontalRecyclerView.getContext(), MusicService.localDataBase.getList("recent_radio_stations"), Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue(), activity);
                    } else {
                        activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue(), recentsHorizontalRecyclerView.getRadioStations());
                    }

                } else {
                    // hide it
                    Log.d(TAG, "init recents if needed: Hide no data");
                    // The empty playlist plus GONE hides the row while still giving it a non-null
                    // station list, so later calls report that list instead of loading by UUID.
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(recentsHorizontalRecyclerView.getContext());
                    recentsHorizontalRecyclerView.setTitle(activity.getStringByVersion(R.string.recent_stations).replace(":", ""));
                    recentsHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(recentsHorizontalRecyclerView.getContext().getString(R.string.recent_stations), new JSONArray()), activity);
                    recentsHorizontalRecyclerView.setVisibility(View.GONE);
                }

            } else {
                // hide
                Log.d(TAG, "init recents if needed: Hide");
                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(recentsHorizontalRecyclerView.getContext());
                recentsHorizontalRecyclerView.setTitle(activity.getStringByVersion(R.string.recent_stations).replace(":", ""));
                recentsHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(recentsHorizontalRecyclerView.getContext().getString(R.string.recent_stations), new JSONArray()), activity);
                recentsHorizontalRecyclerView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Проверить, не истек ли кеш
     */
    private static boolean isCacheValid(String query) {
        // A key without a timestamp is never valid. For example, an entry stored at 1000 ms and
        // read at 300999 ms is under the limit and valid; read at 301000 ms its age equals the
        // limit and the result is false.
        Long timestamp = cacheTimestamps.get(query);
        if (timestamp == null) return false;

        boolean isValid = (System.currentTimeMillis() - timestamp) < CACHE_DURATION;
        return isValid;
    }

    /**
     * With a context, a playlist is streamable only if it has at least one item and NetworkHelper
     * reports the device online. Without a context, only the item check applies. Any exception
     * gives false.
     */
    public static boolean isStreamingPossible(final Context localContext, StreamingPlaylist streamingPlaylist) {
        try {
            if (localContext != null) {
                if (streamingPlaylist == null || streamingPlaylist.getPlaylistItems() == null || streamingPlaylist.getPlaylistItems().size() <= 0 || NetworkHelper.isNetworkOffline(localContext)) {
                    return false;
                }
            } else {
                if (!(streamingPlaylist != null && streamingPlaylist.getPlaylistItems() != null && streamingPlaylist.getPlaylistItems().size() > 0)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An item is playable only with a non-empty URL and an online network. localContext is passed
     * straight to NetworkHelper.isNetworkOffline.
     */
    public static boolean isStreamingPossibleForItem(final Context localContext, StreamingPlaylistItem streamingPlaylistItem) {
        if (streamingPlaylistItem == null || streamingPlaylistItem.getItemUrl() == null || streamingPlaylistItem.getItemUrl().length() <= 0 || NetworkHelper.isNetworkOffline(localContext))
            return false;
        return true;
    }

    /**
     * One shared instance, so removeTask in loadExtraRadioMetaDataIfNeeded can drop a still-queued
     * earlier run before queueing again. That keeps at most one pending metadata fetch. It reports
     * to the callback of the latest call.
     */
    private static Runnable metaRunnable;
    /**
     * Overwritten on each call before the runnable is queued, and read only when a run finishes,
     * so a run that is already executing also reports to the newer caller.
     */
    private static MusicCallback metaCallback;

    /**
     * Refreshes the title, artist, album and artwork link of Constants.selectedSongToPlay from its
     * stream, then reports RADIO_DATA_CHANGED. A path without "http" is reported unchanged, at
     * once and on the calling thread.
     */
    public static void loadExtraRadioMetaDataIfNeeded(final MusicCallback callback) {
        if (!Constants.selectedSongToPlay.getPath().contains("http")) {
            Log.d(TAG, "Don't update radio with new data on station");
            callback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
            return;
        }
        Log.d(TAG, "loadExtraSongDataIfNeeded");
        metaCallback = callback;
        // The runnable is built on the first call and reused for every later call.
        if (metaRunnable == null) {
            metaRunnable =
                    new Runnable() {
                        public void run() {
                            try {
                                // The metadata request goes to the station URL as given; artwork
                                // links are upgraded from http to https.
                                URL url = new URL(Constants.selectedSongToPlay.getPath());
                                // Track details come from the station stream's own metadata, read
                                // through SongsMetaDataHelper.
                                SongsMetaDataHelper.parseRadioStreamData streamParser = new SongsMetaDataHelper.parseRadioStreamData();
                                SongsMetaDataHelper.parseRadioStreamData.TrackData trackData = streamParser.getTrackDetails(url);

                                try {
                                    // Each field is replaced only by a non-empty value, so a
                                    // stream that sends no artist keeps the previous artist.
                                    if (trackData.title != null && trackData.title.length() > 0)
                                        Constants.selectedSongToPlay.setTitle(trackData.title);
                                    if (trackData.artist != null && trackData.artist.length() > 0)
                                        Constants.selectedSongToPlay.setArtist(trackData.artist);
                                    if (trackData.imageUrl != null && trackData.imageUrl.length() > 0) {
                                        Constants.selectedSongToPlay.setAlbumArtLink(trackData.imageUrl.replaceFirst("^http:", "https:"));
                                    }
                                    // The album becomes the artist when present, otherwise the
                                    // title set just above; for example, title "Song A" with no
                                    // artist gives album "Song A". Without a title, the album is
                                    // left as it was.
                                    if (trackData.title != null && trackData.title.length() > 0)
                                        Constants.selectedSongToPlay.setAlbum(trackData.artist != null && trackData.artist.length() > 0 ? trackData.artist : Constants.selectedSongToPlay.getTitle());
                                    // Cleared after every update, even when no new artwork link
                                    // arrived.
                                    Constants.selectedSongToPlay.setAlbumArtForDisplay(null);
                                    Log.d(TAG, "url: " + url);
                                    Log.d(TAG, "title: " + trackData.title);
                                    Log.d(TAG, "artist: " + trackData.artist);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "Update radio with new data on station");
                                // Reported even when the field update above failed. A bad URL or a
                                // failed metadata read skips the callback.
                                metaCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
        }
        ThreadPoolManager.getThreadPoolManager().removeTask(metaRunnable);
        ThreadPoolManager.getThreadPoolManager().runTask(metaRunnable);
    }

    /**
     * Fetches the country, language and codec lists, in that order, on one pool thread and reports
     * each non-empty list with its own TYPE_CALLBACK code. The requests are independent: a failed
     * or empty list skips only its own callback, and the next request still runs.
     */
    public static void loadRadioFilters(final Context localContext, final MusicCallback activity) {
        Log.d(TAG, "loadRadioFilters");

        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = RADIO_URL + "countries";
                    String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters countries..");
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(resultsArr[1]);

                            if (jsonArray.length() > 0) {
                                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                                List<?> filters = streamingPlaylistsManager.parseFilters(jsonArray);
                                Log.d(TAG, "loaded RadioFilters: " + filters.size());
                                activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_COUNTRY.getValue(), filters);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reuses url and resultsArr for the second request; nothing from the first
                    // request carries over.
                    url = RADIO_URL + "languages";
                    resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters languages..");
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(resultsArr[1]);

                            if (jsonArray.length() > 0) {
                                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                                List<?> filters = streamingPlaylistsManager.parseFilters(jsonArray);
                                Log.d(TAG, "loaded RadioFilters: " + filters.size());
                                activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_LANGUAGE.getValue(), filters);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    url = RADIO_URL + "codecs";
                    resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters codecs..");
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(resultsArr[1]);

                            if (jsonArray.length() > 0) {
                                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                                List<?> filters = streamingPlaylistsManager.parseFilters(jsonArray);
                                Log.d(TAG, "loaded RadioFilters: " + filters.size());
                                activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_CODEC.getValue(), filters);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

    /**
     * Posts station UUIDs to the directory's byuuid endpoint on a pool thread and reports the
     * parsed stations to activity under type. The playlist name follows type: the recent,
     * favourite or play-radio string, and the top-100 string for any other code.
     */
    public static void loadRadioStationsByUUIDs(final Context localContext, final List<String> uuids, final int type, final MusicCallback activity) {
        Log.d(TAG, "loadRadioStationsByUUIDs");

        // Returns with no callback while the shared streamingPlaylist is streamable, so every UUID
        // load, including the favourites and recents rows, is skipped while a played playlist is
        // loaded and the device is online.
        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return;
        }

        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = RADIO_URL + "stations/byuuid";
                    Log.d(TAG, "loadRadioStationsByUUIDs: " + url);

                    // Joins the ids with ", "; for example, ["a","b","c"] gives "a, b, c", which
                    // is sent as the single "uuids" field of the JSON body. An empty list gives an
                    // empty string.
                    String uuidFinal = "";
                    for (int i = 0; i < uuids.size(); i++) {
                        if (i == 0) {
                            uuidFinal = uuids.get(i);
                        } else {
                            uuidFinal += ", " + uuids.get(i);
                        }
                    }

                    JSONObject data = new JSONObject();
                    data.put("uuids", uuidFinal);

                    String[] resultsArr = NetworkHelper.createPOSTRequest(localContext, url, data.toString());
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                        return;
                    }
                    try {
                        String result = resultsArr[1];
                        JSONArray jsonObject = new JSONArray(result);
                        if (jsonObject.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }

                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        String genre = localContext.getString(R.string.top_100);
                        if (type == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue()) {
                            genre = localContext.getString(R.string.recent_stations);
                        } else if (type == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue()) {
                            genre = localContext.getString(R.string.favourite_stations);
                        } else if (type == Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue()) {
                            genre = localContext.getString(R.string.play_radio);
                        }
                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(genre, jsonObject);
                        Log.d(TAG, "loadRadioStationsByUUIDs finish");
                        activity.continueLoad(type, streamingSearchedPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

    /**
     * Fetches stations from a full URL built by the caller, such as a country, language or codec
     * filter, on a pool thread and reports the parsed playlist under type. Failed requests and
     * empty results end without a callback.
     */
    public static void loadRadioStationsByUrl(final Context localContext, final String url, final int type, final MusicCallback activity) {
        Log.d(TAG, "loadRadioStationsByUrl: " + url);

        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                        return;
                    }
                    try {
                        String result = resultsArr[1];
                        JSONArray jsonObject = new JSONArray(result);
                        if (jsonObject.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }

                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        String genre = localContext.getString(R.string.top_100);
                        // Names the playlist by filter type; any other type keeps the top-100
                        // string.
                        if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue()) {
                            genre = localContext.getString(R.string.by_country);
                        } else if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue()) {
                            genre = localContext.getString(R.string.by_language);
                        } else if (type == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue()) {
                            genre = localContext.getString(R.string.by_codec);
                        }
                        Log.d(TAG, "loadRadioStationsByUrl playlistName: " + genre);

                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(genre, jsonObject);

                        activity.continueLoad(type, streamingSearchedPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

    /**
     * Loads the 100 most-clicked stations on the calling thread, reports them with RADIO_TOP_CLICK
     * and then loads the newest stations. It returns true only after a non-empty list was
     * reported. A streamable shared streamingPlaylist, a failed request or an empty list gives
     * false.
     */
    public static boolean loadTopClickedRadioStations(final Context localContext, final MusicCallback activity) {

        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return false;
        }

        Log.d(TAG, "Load Top Radio Stations");

        try {
            String order = "name";
            try {
                if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                    order = "votes";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The count of 100 is fixed in the path; Constants.stationsMax does not apply here.
            String url = RADIO_URL + "stations/topclick/100" + "?order=" + order;

            Log.d(TAG, "loadRadioStations: " + url);

            String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
            if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                Log.d(TAG, "No results for radio stations..");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(resultsArr[1]);

                    if (jsonArray.length() == 0) {
                        Log.d(TAG, "No results for radio stations..");
                        return false;
                    }

                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                    StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_clicked), jsonArray);
                    activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP_CLICK.getValue(), streamingSearchedPlaylist);

                    // Chained synchronously, so the caller's thread also waits for this request.
                    // Its outcome does not change the true returned here.
                    loadTopNewRadioStations(localContext, activity);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Loads the 100 most recently changed stations on the calling thread and reports them with
     * RADIO_TOP_NEW. Every path returns false, so the return value never signals success, and
     * callers learn of results only through continueLoad.
     */
    public static boolean loadTopNewRadioStations(final Context localContext, final MusicCallback activity) {

        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return false;
        }

        Log.d(TAG, "Load Top Radio Stations");

        try {
            String order = "name";
            try {
                if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                    order = "votes";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String url = RADIO_URL + "stations/lastchange/100" + "?order=" + order;

            Log.d(TAG, "loadRadioStations: " + url);

            String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
            if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                Log.d(TAG, "No results for radio stations..");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(resultsArr[1]);

                    if (jsonArray.length() == 0) {
                        Log.d(TAG, "No results for radio stations..");
                        return false;
                    }

                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                    StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_new), jsonArray);
                    activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP_NEW.getValue(), streamingSearchedPlaylist);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Loads the 100 top-voted stations on the calling thread, reports them with RADIO_TOP, then
     * chains loadTopClickedRadioStations, which in turn chains loadTopNewRadioStations. Unlike
     * those two, the skip check here uses the streamingPlaylistOld argument, not the shared
     * playlist. It returns true once the top-voted list was reported, which is what updateDnsList
     * uses to stop trying mirrors.
     */
    public static boolean loadTopRadioStations(final Context localContext, final MusicCallback activity, StreamingPlaylist streamingPlaylistOld) {

        if (isStreamingPossible(localContext, streamingPlaylistOld)) {
            return false;
        }

        Log.d(TAG, "Load Top Radio Stations");

        try {
            String order = "name";
            try {
                if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                    order = "votes";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String url = RADIO_URL + "stations/topvote/100" + "?order=" + order;

            Log.d(TAG, "loadRadioStations: " + url);

            String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
            if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                Log.d(TAG, "No results for radio stations..");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(resultsArr[1]);

                    if (jsonArray.length() == 0) {
                        Log.d(TAG, "No results for radio stations..");
                        return false;
                    }

                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                    StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_100), jsonArray);
                    activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP.getValue(), streamingSearchedPlaylist);

                    // This result is ignored; true is returned once the top-voted list was
                    // delivered.
                    loadTopClickedRadioStations(localContext, activity);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    // Оптимизированный метод HTTP запросов
    private static JSONArray makeOptimizedRequest(String url) throws Exception {
        // Проверяем кеш
        JSONArray cachedResponse = getCachedResponse(url);
        // A cache hit returns at once and skips both the throttle and the network.
        if (cachedResponse != null) {
            Log.d(TAG, "Using cached response for: " + url);
            return cachedResponse;
        }

        // Rate limiting
        throttleRequest();

        // Every uncached call sends a fixed User-Agent header and runs synchronously on the
        // calling thread.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "432Player/1.0")
                .build();

        // Try-with-resources closes the response on every path. A non-2xx code throws, and a body
        // that is not a JSON array throws from the JSONArray constructor, so only parsed arrays
        // reach the cache.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP request failed: " + response.code());
            }

            String responseBody = response.body().string();
            JSONArray result = new JSONArray(responseBody);

            // Сохраняем в кеш
            cacheResponse(url, result);
            return result;
        }
    }

    /**
     * Searches stations by name, then by tag for the same text, and reports one merged playlist
     * with RADIO_SEARCH through getPlaylistByTagsFromURL. A repeat search for the name of
     * streamingPlaylistOld returns at once without a callback.
     */
    public static void searchRadioStations(final Context localContext, final MusicCallback activity, final StreamingPlaylist streamingPlaylistOld, final String genre) {
        Log.d(TAG, "searchRadioStations");

        if (streamingPlaylistOld != null) {
            if (streamingPlaylistOld.getPlaylistName().equals(genre)) {
                return;
            }
        }
        //do this search on separate thread
        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    String order = "name";
                    try {
                        if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                            order = "votes";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The name query is fully URL-encoded, unlike in getPlaylistFromURL, and
                    // passes through the cache and throttle of makeOptimizedRequest; the tag query
                    // that follows does not.
                    String url = RADIO_URL + "stations/byname/" + URLEncoder.encode(genre, "UTF-8").replace("+", "%20") + "?limit=" + Constants.stationsMax + "&order=" + order;
                    Log.d(TAG, "getPlaylistFromURL: " + url);

                    JSONArray jsonObject;
                    try {
                        jsonObject = makeOptimizedRequest(url);
                        if (jsonObject == null || jsonObject.length() == 0) {
                            Log.d(TAG, "No results for search radio stations by name..");
                            // With no name matches, the tag search alone decides the result.
                            getPlaylistByTagsFromURL(localContext, activity, genre, null);
                            return;
                        }
                        // start parsing the playlist
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);

                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(genre, jsonObject);
                        // Named after the raw search text, so a later call with the same text is
                        // caught by the check at the top.
                        streamingSearchedPlaylist.setPlaylistName(genre);
                        getPlaylistByTagsFromURL(localContext, activity, genre, streamingSearchedPlaylist);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in search radio stations", e);
                        e.printStackTrace();
                        // A failed name request still falls back to the tag search, so the caller
                        // gets a result whenever the tag search produces one.
                        getPlaylistByTagsFromURL(localContext, activity, genre, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

    /**
     * Picks the extension for the downloaded copy by substring, then downloads and plays the
     * playlist. ".m3u" is the default, ".m3u8" wins when present, and any other value containing
     * "pls" gives ".pls". For example, "radio.m3u8" gives ".m3u8" and "station.pls" gives ".pls".
     */
    public static void startPlaylistStreaming(final Context localContext, final String finalDataPath) {
        Log.d(TAG, "startPlaylistStreaming");
        Log.d(TAG, "" + finalDataPath);

        String playlistType = ".m3u";
        if (finalDataPath.contains(".m3u8")) {
            playlistType = ".m3u8";
        } else if (finalDataPath.contains("pls")) {
            playlistType = ".pls";
        }

        downloadPlaylist(localContext, finalDataPath, playlistType);
    }

    /**
     * Public entry point that routes a stream address or a search query through
     * decideStreamActionByUrl.
     */
    public static void startStreaming(final Context localContext, final String finalDataPath) {
        Log.d(TAG, "initStreaming");
        decideStreamActionByUrl(localContext, finalDataPath);
    }

    /**
     * Ограничение частоты запросов
     */
    private static void throttleRequest() {
        long now = System.currentTimeMillis();
        long lastRequest = lastRequestTime.get();

        // Sleeps for the rest of the one-second gap; for example, a request 400 ms after the last
        // one waits 600 ms.
        if (now - lastRequest < REQUEST_THROTTLE_MS) {
            try {
                Thread.sleep(REQUEST_THROTTLE_MS - (now - lastRequest));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it; the request then goes
                // ahead without waiting the full gap.
                Thread.currentThread().interrupt();
            }
        }

        // Records the time after any sleep, so the next gap is measured from when this request
        // actually starts.
        lastRequestTime.set(System.currentTimeMillis());
    }

    /**
     * Picks a directory mirror on a pool thread and loads the top stations from it. The mirror-set
     * host name is resolved to all its addresses, each address is mapped to its canonical host
     * name, and RADIO_URL is set to each in turn until loadTopRadioStations returns true; that
     * host then stays in RADIO_URL. If none succeeds, RADIO_URL is left at the last host tried.
     */
    public static void updateDnsList(final Context localContext, final MusicCallback activity, final StreamingPlaylist streamingPlaylistOld) {
        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    // A directory on this machine (RADIO_URL set to 127.0.0.1) is used as set,
                    // without the mirror lookup.
                    if (RADIO_URL.startsWith("http://127.0.0.1")) {
                        loadTopRadioStations(localContext, activity, streamingPlaylistOld);
                        return;
                    }
                    Vector<String> addrs = new Vector<String>();
                    try {
                        String hostName = "all.api.radio-browser.info";

                        InetAddress[] IPAddresses = InetAddress.getAllByName(hostName);
                        for (InetAddress ip : IPAddresses) {
                            String[] names = {ip.getCanonicalHostName()};
                            addrs.add(names[0]);
                        }

                        String[] result = addrs.toArray(new String[0]);
                        // RADIO_URL is set to the first host before the loop.
                        RADIO_URL =
                                "https"
                                        + "://"
                                        + result[0]
                                        + "/json/";

                        Log.d(TAG, "RADIO_URL: " + RADIO_URL);

                        //now do loading..
                        for (int i = 0; i < addrs.size(); i++) {
                            // Uses HTTPS with the resolved canonical host name, followed by the
                            // same "/json/" path as the default base.
                            RADIO_URL =
                                    "https"
                                            + "://"
                                            + result[i]
                                            + "/json/";
                            // Stops at the first mirror that delivered a non-empty top-voted list.
                            // When streamingPlaylistOld is already streamable, every attempt
                            // returns false before any request is made, so every host is tried.
                            if (loadTopRadioStations(localContext, activity, streamingPlaylistOld)) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

    /**
     * Sends a vote for a station on a pool thread. On an "ok" response it adds one to the item's
     * vote count in place and informs activity with RADIO_VOTED, or, when activity is null, sends
     * a broadcast through MediaBroadcastManager with the station id and indexOfStation. A toast on
     * the main thread then reports whether the vote was accepted.
     */
    public static void voteForRadioStation(final Context localContext, final MusicCallback activity, final StreamingPlaylistItem streamingPlaylistItem, final int indexOfStation) {
        Log.d(TAG, "Vote for Radio Station");

        Runnable searchGenreRo = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = RADIO_URL + "vote/" + streamingPlaylistItem.getId();
                    Log.d(TAG, "voteForRadioStation: " + url);
                    String[] resultsArr = NetworkHelper.createGETRequest(localContext, url, null);
                    if (resultsArr == null || resultsArr[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                        return;
                    }
                    try {
                        String result = resultsArr[1];
                        JSONObject resultsJSONObject = new JSONObject(result);
                        if (resultsJSONObject.optBoolean("ok")) {
                            //set new vote count
                            int votes = Integer.parseInt(streamingPlaylistItem.getItemVotes());
                            votes++;
                            streamingPlaylistItem.setItemVotes("" + votes);
                            if (activity != null) {
                                activity.continueLoad(Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(), resultsJSONObject.optBoolean("ok") ? streamingPlaylistItem : null);
                            } else {
                                MediaBroadcastManager.votedRadio(localContext, streamingPlaylistItem.getId(), indexOfStation);
                            }
                        }
                        // Toasts must be shown on the main thread, so the message is posted to the
                        // main-thread executor, which reads the response object after this worker
                        // has moved on.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (resultsJSONObject.optBoolean("ok")) {
                                        PlayerUiHelper.showSpecialToast(localContext, localContext.getString(R.string.voted_station), 0);
                                    } else {
                                        PlayerUiHelper.showSpecialToast(localContext, localContext.getString(R.string.vote_not_allowed), 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(searchGenreRo);
    }

}
