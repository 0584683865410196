/*
 * Fetches a small JSON status over HTTPS, keeps the last good value and its ETag in private shared
 * preferences, and hands results to callbacks on the main thread. check skips the network for paid
 * users and otherwise goes through read, which runs fetch on the thread pool. checkForStore
 * fetches and also reports killSeen from the stored flags. fetch is the only writer of the
 * preferences, and it writes only after a 2xx body parses, so any failure returns null and keeps
 * the stored status.
 */
package managers.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import managers.background.ThreadPoolManager;

import org.json.JSONObject;

public final class RemoteCampaignStatusRepository {

    /**
     * Cap on the response body; readBounded throws as soon as more bytes than this have arrived.
     */
    private static final int MAX_STATUS_BYTES = 4 * 1024;
    private static final String PREFS = "remote_campaign_status";
    private static final String KEY_HAS_VALUE = "has_value";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_ETAG = "etag";

    /**
     * Parsed status; revision and updatedAt are never empty, because parse and the 304 path both
     * reject empty values.
     */
    public static final class Status {
        public final boolean enabled;
        @NonNull public final String revision;
        @NonNull public final String updatedAt;

        private Status(boolean enabled, @NonNull String revision, @NonNull String updatedAt) {
            this.enabled = enabled;
            this.revision = revision;
            this.updatedAt = updatedAt;
        }
    }

    public interface Callback {
        void onChecked(@Nullable Status status);
    }

    private RemoteCampaignStatusRepository() {}

    /**
     * The callback always runs later on the main thread, with null for the paid and non-HTTPS
     * early exits.
     */
    public static void check(Context context, @Nullable String statusUrl, @Nullable Callback callback) {
        if (RemoteCampaignEntitlement.paid()) {
            AdsLog.d("paid: no status check");
            post(callback, null);
            return;
        }
        read(context, statusUrl, callback);
    }

    public interface StoreCallback {
        // killSeen: whether the stored status records a kill.
        void onChecked(@Nullable Status status, boolean killSeen);
    }

    /** Fetches fresh status and reports whether a kill has been seen. */
    public static void checkForStore(Context context, @Nullable String statusUrl, @Nullable StoreCallback callback) {
        // The application context is captured so the background task holds no reference to a
        // shorter-lived context.
        Context appContext = context.getApplicationContext();
        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            // A null or non-HTTPS url gives a null fresh status without any network call, but
            // killSeen is still read.
            Status fresh = isHttps(statusUrl) ? fetch(appContext, statusUrl) : null;
            // Read after fetch so it reflects flags that fetch just stored; apply updates the
            // in-memory preferences at once, even though its disk write is asynchronous.
            boolean killSeen = killSeen(appContext);
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onChecked(fresh, killSeen));
        });
    }

    private static boolean isHttps(@Nullable String statusUrl) {
        return statusUrl != null && statusUrl.trim().toLowerCase(java.util.Locale.ROOT).startsWith("https://");
    }

    private static void read(Context context, @Nullable String statusUrl, @Nullable Callback callback) {
        if (!isHttps(statusUrl)) {
            post(callback, null);
            return;
        }
        Context appContext = context.getApplicationContext();
        ThreadPoolManager.getThreadPoolManager().runTask(() -> post(callback, fetch(appContext, statusUrl)));
    }

    @Nullable
    private static Status fetch(Context appContext, String url) {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            // Connect and read are each limited to 1.4 seconds, so a slow server ends in the catch
            // with null.
            connection.setConnectTimeout(1400);
            connection.setReadTimeout(1400);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            String cachedEtag = preferences.getString(KEY_ETAG, "");
            // Sends the stored ETag so the server can answer 304 instead of resending the body.
            if (!cachedEtag.isEmpty()) connection.setRequestProperty("If-None-Match", cachedEtag);
            int code = connection.getResponseCode();
            // A 304 is trusted only when a value was stored before; otherwise control falls
            // through, the 304 fails the 2xx test below, and the result is null.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED
                    && preferences.getBoolean(KEY_HAS_VALUE, false)) {
                String revision = preferences.getString(KEY_REVISION, "");
                String updatedAt = preferences.getString(KEY_UPDATED_AT, "");
                // Yields null if the stored revision or timestamp is empty, so a returned Status
                // never has empty fields.
                Status status = revision.isEmpty() || updatedAt.isEmpty() ? null
                        : new Status(preferences.getBoolean(KEY_ENABLED, false), revision, updatedAt);
                AdsLog.d("status 304, " + describe(status));
                return status;
            }
            if (code < 200 || code >= 300) {
                AdsLog.d("status HTTP " + code + ", failing closed");
                return null;
            }
            // If readBounded or parse throws, control goes to the catch, so nothing is stored for
            // an invalid or oversized body.
            Status status = parse(readBounded(connection.getInputStream()));
            String etag = connection.getHeaderField("ETag");
            SharedPreferences.Editor editor = preferences.edit()
                    .putBoolean(KEY_ENABLED, status.enabled)
                    .putString(KEY_REVISION, status.revision)
                    .putString(KEY_UPDATED_AT, status.updatedAt)
                    .putBoolean(KEY_HAS_VALUE, true);
            // Removing an old tag when the response sends none stops the next request from sending
            // an If-None-Match for content that no longer matches.
            if (etag != null) editor.putString(KEY_ETAG, etag); else editor.remove(KEY_ETAG);
            editor.apply();
            AdsLog.d("status " + code + ", " + describe(status));
            return status;
        } catch (Exception exception) {
            AdsLog.w("status check failed, failing closed", exception);
            return null;
        } finally {
            // Runs on success, on the early returns and on exceptions alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Whether a kill has been seen, judged from the stored status by
     * RemoteCampaignFallback. Errors count as killed.
     */
    public static boolean killSeen(Context context) {
        try {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return RemoteCampaignFallback.killSeen(
                    preferences.getBoolean(KEY_HAS_VALUE, false),
                    preferences.getBoolean(KEY_ENABLED, false));
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Requires schemaVersion to be exactly 1 (a missing field reads as -1 and fails) and requires
     * non-empty trimmed revision and updatedAt. enabled defaults to false when absent, so a status
     * without that field reads as killed.
     */
    static Status parse(String raw) throws Exception {
        JSONObject root = new JSONObject(raw);
        if (root.optInt("schemaVersion", -1) != 1) throw new IllegalArgumentException("Invalid status schema");
        String revision = root.optString("revision", "").trim();
        String updatedAt = root.optString("updatedAt", "").trim();
        if (revision.isEmpty() || updatedAt.isEmpty()) throw new IllegalArgumentException("Invalid status");
        return new Status(root.optBoolean("enabled", false), revision, updatedAt);
    }

    public static String describe(@Nullable Status status) {
        if (status == null) return "no usable status, failing closed";
        return (status.enabled ? "enabled" : "KILLED") + " at revision " + status.revision;
    }

    /**
     * Counts bytes across reads: four full 1024-byte reads reach exactly 4096 and pass, and any
     * further byte throws before it is written. The bytes are decoded as UTF-8 only once the whole
     * body is in memory, so a multibyte character split across two reads still decodes.
     * try-with-resources closes the input stream.
     */
    private static String readBounded(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024]; int total = 0; int count;
            while ((count = source.read(buffer)) != -1) {
                total += count; if (total > MAX_STATUS_BYTES) throw new IllegalArgumentException("Status too large");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Posting to the main looper runs the callback on the UI thread after the caller has returned;
     * a null callback drops the result.
     */
    private static void post(@Nullable Callback callback, @Nullable Status status) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onChecked(status));
    }
}
