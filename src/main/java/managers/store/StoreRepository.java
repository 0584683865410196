/*
 * Every call to load ends in exactly one post of a manifest or null to the main thread. load
 * checks the URL, then reads the stored JSON and its fetch time from a private preferences file to
 * pick a path: answer from cache at once, or hand fetch to the thread pool with the usable cache
 * as its fallback. fetch sends a conditional GET and writes the body, ETag and timestamp together
 * only when a 2xx body parses. On any other outcome it returns that fallback.
 */
package managers.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import managers.ads.AdsLog;
import managers.background.ThreadPoolManager;

/**
 * Fetches the store manifest with short timeouts and keeps the last good one. An unforced load
 * reuses a cached manifest for a few minutes; a forced one always asks the server (with the
 * ETag), and falls back to the cache within a day when the server cannot be read.
 */
public final class StoreRepository {
    /**
     * A preferences file of its own, apart from the app settings; its three keys describe one
     * stored response.
     */
    private static final String PREFS = "store_manifest";
    private static final String KEY_JSON = "json";
    private static final String KEY_ETAG = "etag";
    private static final String KEY_FETCHED_AT = "fetched_at";
    /**
     * 262,144 bytes; readBounded stops once a body passes this.
     */
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    private static final int TIMEOUT_MS = 2_500;
    /**
     * 300,000 ms; MAX_STALE_MS below is 86,400,000 ms.
     */
    private static final long REUSE_MS = 5L * 60L * 1_000L;
    private static final long MAX_STALE_MS = 24L * 60L * 60L * 1_000L;

    private StoreRepository() {
    }

    public interface Callback {
        void onLoaded(StoreManifest manifest);
    }

    /** The callback runs on the main thread with the manifest, or null when there is none. */
    public static void load(Context context, String url, boolean force, Callback callback) {
        if (!StoreManifest.isHttps(url)) {
            post(callback, null);
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no stored time the age equals the current epoch millis, far past MAX_STALE_MS, so
        // nothing is cached; a negative age from a clock set back also drops the cache.
        long age = System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0L);
        StoreManifest cached = age >= 0L && age <= MAX_STALE_MS ? parse(prefs.getString(KEY_JSON, null)) : null;
        // For example, an unforced load at age 10 minutes keeps the cache as fallback but still
        // fetches, since 10 minutes exceeds REUSE_MS.
        if (!force && cached != null && age <= REUSE_MS) {
            post(callback, cached);
            return;
        }
        ThreadPoolManager.getThreadPoolManager().runTask(() -> post(callback, fetch(url, prefs, cached)));
    }

    private static StoreManifest fetch(String url, SharedPreferences prefs, StoreManifest cached) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // The ETag is only sent while its body is still usable, so a 304 always has one.
            String etag = prefs.getString(KEY_ETAG, "");
            if (cached != null && !etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            int code = connection.getResponseCode();
            // A 304 only renews the timestamp, which opens another reuse and staleness window for
            // the same body.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                prefs.edit().putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply();
                AdsLog.d("store manifest 304, version " + cached.version);
                return cached;
            }
            // Error codes leave the timestamp alone, so repeated failures let the cache age out
            // after a day.
            if (code < 200 || code >= 300) {
                AdsLog.d("store manifest HTTP " + code);
                return cached;
            }
            String body = readBounded(connection.getInputStream());
            StoreManifest manifest = parse(body);
            // A body that fails parsing is never stored, so the last good manifest stays in place.
            if (manifest == null) return cached;
            String newEtag = connection.getHeaderField("ETag");
            prefs.edit().putString(KEY_JSON, body)
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .putString(KEY_ETAG, newEtag == null ? "" : newEtag)
                    .apply();
            AdsLog.d("store manifest " + code + ", version " + manifest.version);
            return manifest;
        } catch (Exception e) {
            AdsLog.w("store manifest fetch failed", e);
            return cached;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readBounded(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                // Checked before writing, so at most one 4,096-byte read passes the limit; the
                // exception reaches fetch's catch, which returns the cache.
                if (total > MAX_MANIFEST_BYTES) throw new IllegalArgumentException("Store manifest too large");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static StoreManifest parse(String json) {
        // A missing key gives null here without logging a rejection.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return StoreManifest.parse(json);
        } catch (Exception e) {
            AdsLog.w("store manifest rejected", e);
            return null;
        }
    }

    private static void post(Callback callback, StoreManifest manifest) {
        // A cache hit is also delivered through the main looper, so the callback never runs inside
        // load itself.
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(manifest));
    }
}
