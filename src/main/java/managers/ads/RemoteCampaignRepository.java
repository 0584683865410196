/*
 * Loads the campaign manifest for non-paid users, serving a SharedPreferences copy while it is
 * under a day old and fetching over HTTPS otherwise. load and refreshNow check entitlement and the
 * endpoint, then hand off to refresh. refresh runs the request on the shared thread pool, sends
 * the stored ETag, and updates the cache on a valid 2xx or a 304; it may fall back to the cached
 * JSON after an exception. Every result reaches the callback through post on the main thread,
 * where null means no manifest.
 */
package managers.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import managers.background.ThreadPoolManager;

/**
 * Fetches the static remote campaign manifest with a bounded timeout and last-good cache.
 * <p>
 * A valid cached manifest is delivered immediately; refresh runs async.
 */
public final class RemoteCampaignRepository {
    private static final String PREFS = "remote_campaign_manifest";
    private static final String KEY_JSON = "json";
    private static final String KEY_ETAG = "etag";
    private static final String KEY_FETCHED_AT = "fetched_at";
    /**
     * Response bodies over 64 KiB are rejected by readBounded.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    static final int CONNECT_TIMEOUT_MS = 2_500;
    static final int READ_TIMEOUT_MS = 2_500;
    /** Cached manifests older than this are discarded. */
    static final long MAX_STALE_MS = 24L * 60L * 60L * 1_000L;
    /** Cached manifests older than this are still delivered but refreshed in the background. */
    private static final long REFRESH_AFTER_MS = 5L * 60L * 1_000L;
    public static final long MANIFEST_BUDGET_MS = 5_000L;

    private RemoteCampaignRepository() {
    }

    public interface Callback {
        void onLoaded(RemoteCampaignManifest manifest);
    }

    /**
     * Delivers the cached manifest when usable, otherwise fetches it.
     */
    public static void load(Context context, String endpoint, Callback callback) {
        if (RemoteCampaignEntitlement.paid()) {
            // Cached JSON is left in place; paid users only skip use and fetch.
            AdsLog.d("paid: no manifest fetch");
            post(callback, null);
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteCampaignManifest cached = parse(prefs.getString(KEY_JSON, null));
        // When nothing was ever fetched the stored time is 0, so age is about the current epoch
        // time and exceeds MAX_STALE_MS; a negative age means the stored time lies in the future.
        long age = System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0L);
        // Only a prefix check on the trimmed value; the endpoint is trimmed again at each use, so
        // surrounding spaces are allowed.
        boolean urlOk = endpoint != null && !endpoint.trim().isEmpty()
                && endpoint.trim().toLowerCase(Locale.ROOT).startsWith("https://");
        if (!urlOk) {
            post(callback, null);
            return;
        }
        // Within a day the cached copy is used without waiting on the network; e.g. an age of 10
        // minutes delivers it and starts a background refresh, while 2 minutes only delivers it.
        if (cached != null && age >= 0L && age <= MAX_STALE_MS) {
            // Deliver immediately; refresh in the background when old enough.
            post(callback, cached);
            if (age >= REFRESH_AFTER_MS) {
                // This refresh passes no callback and deliverResult false, so its outcome only
                // updates the cache for later loads.
                refresh(app, endpoint.trim(), prefs, null, false, true);
            }
            return;
        }
        // Expired or future-dated entries are cleared together with the ETag, so the fetch below
        // sends no If-None-Match. apply updates the in-memory preferences at once, so refresh
        // already sees the removal.
        if (age > MAX_STALE_MS || age < 0L) {
            prefs.edit().remove(KEY_JSON).remove(KEY_ETAG).remove(KEY_FETCHED_AT).apply();
        }
        // No usable cache (first launch or expired): fetch and deliver.
        refresh(app, endpoint.trim(), prefs, callback, true, true);
    }

    /**
     * Forces a network refresh without falling back to the cache.
     */
    public static void refreshNow(Context context, String endpoint, Callback callback) {
        if (RemoteCampaignEntitlement.paid()) {
            AdsLog.d("paid: no manifest refresh");
            post(callback, null);
            return;
        }
        boolean urlOk = endpoint != null && !endpoint.trim().isEmpty()
                && endpoint.trim().toLowerCase(Locale.ROOT).startsWith("https://");
        if (!urlOk) {
            post(callback, null);
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unlike load, this never reads the cache first and passes fallbackToCache false, so an
        // exception delivers null; a 304 still rebuilds the manifest from the stored JSON.
        refresh(app, endpoint.trim(), prefs, callback, true, false);
    }

    private static void refresh(Context app, String configuredUrl, SharedPreferences prefs,
            Callback onResult, boolean deliverResult, boolean fallbackToCache) {
        // Network work runs off the main thread.
        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            HttpURLConnection connection = null;
            RemoteCampaignManifest manifest = null;
            try {
                connection = (HttpURLConnection) new URL(configuredUrl).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(true);
                connection.setRequestProperty("Accept", "application/json");
                // The ETag stored with the last accepted body makes the request conditional.
                String etag = prefs.getString(KEY_ETAG, "");
                if (!etag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                int code = connection.getResponseCode();
                // On 304 the stored timestamp is renewed and the stored JSON re-parsed; if that
                // JSON is missing or no longer parses, the result is null.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    prefs.edit().putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply();
                    manifest = parse(prefs.getString(KEY_JSON, null));
                    AdsLog.d("manifest 304, cached revision " + revisionOf(manifest));
                } else if (code >= 200 && code < 300) {
                    // readBounded throws past MAX_MANIFEST_BYTES, which lands in the catch below.
                    String body = readBounded(connection.getInputStream());
                    manifest = parse(body);
                    // An unparseable 2xx body is not stored, so the previous JSON and ETag stay in
                    // place; this call still yields null.
                    if (manifest == null) {
                        AdsLog.d("manifest " + code + " did not parse; cache kept");
                    } else {
                        String newEtag = connection.getHeaderField("ETag");
                        // Body, time and ETag go through one editor so they are applied together.
                        SharedPreferences.Editor editor = prefs.edit()
                                .putString(KEY_JSON, body)
                                .putLong(KEY_FETCHED_AT, System.currentTimeMillis());
                        if (newEtag != null) {
                            editor.putString(KEY_ETAG, newEtag);
                        } else {
                            // Do not validate a new body against stale version metadata.
                            editor.remove(KEY_ETAG);
                        }
                        editor.apply();
                        AdsLog.d("manifest " + code + ", revision " + manifest.revision
                                + (manifest.enabled ? "" : " (disabled)"));
                    }
                } else {
                    // Other status codes leave manifest null in both modes; fallbackToCache only
                    // changes the log text here.
                    AdsLog.d("manifest HTTP " + code + (fallbackToCache
                            ? "" : ", nothing delivered"));
                }
            } catch (Exception e) {
                // Only the exception path falls back to the stored JSON, and only when
                // fallbackToCache is set.
                if (fallbackToCache) {
                    manifest = parse(prefs.getString(KEY_JSON, null));
                }
                AdsLog.w("manifest fetch failed"
                        + (fallbackToCache ? ", cached revision " + revisionOf(manifest) : ""), e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Runs after the finally block, so the connection is released before the callback is
            // queued.
            if (deliverResult) {
                post(onResult, manifest);
            }
        });
    }

    /**
     * Counts bytes before writing each chunk; e.g. a 65536-byte total passes and 65537 throws.
     * try-with-resources closes the stream either way, and the body is decoded as UTF-8.
     */
    private static String readBounded(InputStream rawInput) throws Exception {
        try (InputStream input = rawInput;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_MANIFEST_BYTES) {
                    throw new IllegalArgumentException("Campaign manifest too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Returns null for null, blank or rejected JSON instead of throwing, so every caller can treat
     * null as no manifest.
     */
    private static RemoteCampaignManifest parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return RemoteCampaignManifest.parse(json);
        } catch (Exception e) {
            AdsLog.w("manifest rejected", e);
            return null;
        }
    }

    private static String revisionOf(RemoteCampaignManifest manifest) {
        return manifest == null ? "none" : manifest.revision;
    }

    private static void post(Callback callback, RemoteCampaignManifest manifest) {
        if (callback == null) {
            return;
        }
        // Callbacks always run on the main thread, even when posted from the pool thread in
        // refresh.
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(manifest));
    }
}
