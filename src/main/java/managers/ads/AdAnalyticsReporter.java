package managers.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Owner of the backend-provided ad analytics block: settings, sampling and a durable queue,
 * plus the timer/count flush policy around it.
 *
 * <pre>
 * Reporter (this)
 *    │  record(event)      ◀── event builders (call sites)
 *    │  configure(block)   ◀── fresh manifest
 *    ▼
 * AdAnalyticsQueue ── persisted in SharedPreferences
 *    │
 *    │  flush when: the queue says the batch is due by count │ 30s after the first pending event
 *    ▼
 * POST {endpoint} — the queue's batch body, fire-and-forget
 * </pre>
 *
 * {@link #record} no-ops unless the current settings allow sending, the user is not paying and
 * the queue is sampled in.
 */
public final class AdAnalyticsReporter {

    private static final String PREFS = "ad_analytics";
    private static final String KEY_STATE = "state";
    private static final String KEY_BLOCK = "block";
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 6000;
    // Idle-flush delay: when the first event of a batch arrives, a flush is scheduled 30s out
    // unless the batch fills first.
    private static final long IDLE_FLUSH_MS = 30_000L;

    private static final Object LOCK = new Object();
    private static AdAnalyticsReporter instance;

    private final SharedPreferences prefs;
    private final String clientVersion;
    private final AdAnalyticsQueue queue;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RemoteCampaignManifest.Analytics analytics = RemoteCampaignManifest.Analytics.disabled();
    /** Paying users generate no traffic. */
    private boolean paid;
    private boolean inFlight;
    private boolean timerPending;

    /** Owned runnables so a pending timer or retry can be removed before it is posted again. */
    private final Runnable timerFlush = () -> {
        synchronized (LOCK) { timerPending = false; }
        flush("timer");
    };
    private final Runnable retryFlush = () -> flush("retry");

    private AdAnalyticsReporter(Context context, String clientVersion) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.clientVersion = clientVersion == null || clientVersion.isEmpty() ? "0.0" : clientVersion;
        AdAnalyticsQueue restored;
        try {
            String saved = prefs.getString(KEY_STATE, null);
            restored = saved == null ? new AdAnalyticsQueue()
                    : AdAnalyticsQueue.fromJson(new JSONObject(saved));
        } catch (Exception e) {
            restored = new AdAnalyticsQueue();
        }
        queue = restored;
        // The previously saved block is used until configure() replaces it.
        try {
            String saved = prefs.getString(KEY_BLOCK, null);
            if (saved != null) analytics = RemoteCampaignManifest.Analytics.parse(new JSONObject(saved));
        } catch (Exception ignored) {}
    }

    public static AdAnalyticsReporter get(Context context, String clientVersion) {
        synchronized (LOCK) {
            if (instance == null) instance = new AdAnalyticsReporter(context, clientVersion);
            return instance;
        }
    }

    /** Fresh settings from the manifest fetch plus the current paid state. */
    public void configure(RemoteCampaignManifest.Analytics block, boolean proUser) {
        synchronized (LOCK) {
            if (block != null) {
                analytics = block;
                // Only a block that allows sending is saved; otherwise the saved copy is removed,
                // so the next start does not send under settings that have since been turned off.
                try {
                    if (block.allowsSending()) {
                        prefs.edit().putString(KEY_BLOCK, blockJson(block)).apply();
                    } else {
                        prefs.edit().remove(KEY_BLOCK).apply();
                    }
                } catch (Exception e) { /* settings survive in this session regardless */ }
            }
            paid = proUser;
            // Roll the sampling decision only when allowed to send and not paying.
            if (analytics.allowsSending() && !paid) queue.ensureSampled(analytics.sampleRate, random);
        }
    }

    private static String blockJson(RemoteCampaignManifest.Analytics block) throws Exception {
        JSONObject o = new JSONObject();
        o.put("enabled", block.enabled);
        o.put("endpoint", block.endpoint);
        o.put("environment", block.environment);
        o.put("contractVersion", block.contractVersion);
        o.put("sampleRate", block.sampleRate);
        o.put("maxEventsPerBatch", block.maxEventsPerBatch);
        o.put("flushAfterEvents", block.flushAfterEvents);
        o.put("flushAfterMs", block.flushAfterMs);
        return o.toString();
    }

    public boolean enabled() {
        synchronized (LOCK) {
            return analytics.allowsSending() && !paid && !queue.abandoned()
                    && !Boolean.FALSE.equals(queue.sampled());
        }
    }

    /** Enqueue one event; flushes or arms the idle timer as the batch/time thresholds dictate. */
    public void record(JSONObject event) {
        boolean dueByCount;
        boolean scheduleIdle;
        synchronized (LOCK) {
            // enabled() takes LOCK again on this thread, which works because Java monitors are
            // reentrant.
            if (!enabled()) return;
            // A false return from enqueue drops the event with no flush and no timer.
            if (!queue.enqueue(event, System.currentTimeMillis())) return;
            dueByCount = queue.flushDueByCount();
            if (dueByCount) {
                scheduleIdle = false;
            } else {
                // Only the first event of an idle period posts the timer; later events see
                // timerPending and leave it alone, so at most one idle flush is queued.
                scheduleIdle = !timerPending;
                timerPending = true;
            }
        }
        // Flushing and posting happen outside the lock because flush() takes LOCK itself and
        // starts the network thread.
        if (dueByCount) {
            flush("count");
        } else if (scheduleIdle) {
            handler.postDelayed(timerFlush, IDLE_FLUSH_MS);
        }
    }

    /** Persist the queue immediately. */
    public void persistNow() {
        synchronized (LOCK) {
            persist();
        }
    }

    /**
     * Send at most one batch on a background thread. The body is exactly the queue's JSON.
     * Fire-and-forget: the thread is never joined.
     */
    public void flush(String reason) {
        JSONObject body;
        String endpoint;
        synchronized (LOCK) {
            // Skipped flushes still persist, so events queued earlier survive a restart while a
            // send is running, sending is off, or the user is paying.
            if (inFlight || !analytics.allowsSending() || paid) {
                persist();
                return;
            }
            // takeBatch may return null when nothing is ready; the queue is persisted either way
            // so that whatever the take changed is saved.
            body = queue.takeBatch(analytics.environment, clientVersion, System.currentTimeMillis(), random);
            persist();
            if (body == null) return;
            endpoint = analytics.endpoint;
            // inFlight stays set until the worker thread finishes, so only one batch is ever on
            // the wire.
            inFlight = true;
        }
        JSONObject payload = body;
        Thread thread = new Thread(() -> {
            int code = post(endpoint, payload.toString());
            long retryDelay;
            boolean more;
            synchronized (LOCK) {
                inFlight = false;
                // The queue turns the response code (0 on transport failure) into a retry delay in
                // ms, or -1 when no retry is needed.
                retryDelay = queue.applyResult(code);
                persist();
                more = queue.flushDueByCount();
            }
            // -1 means no retry is needed.
            if (retryDelay != -1L) {
                // Removing first keeps a single pending retry, even when several failures happen
                // close together.
                handler.removeCallbacks(retryFlush);
                handler.postDelayed(retryFlush, retryDelay);
            } else if (more) {
                flush("count");
            }
        }, "ad-analytics");
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (Throwable t) {
            // The analytics layer must never destabilize the app — a refused thread drops the flush.
            synchronized (LOCK) { inFlight = false; }
        }
    }

    /** One POST, 4s connect / 6s read. Returns 0 on any transport failure. */
    private static int post(String endpoint, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // No identifiers are sent as headers; only the content type is set.
            connection.setRequestProperty("Content-Type", "text/plain");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length lets the body stream out without being buffered, and must match the
            // UTF-8 byte count, not the character count.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // Any HTTP status, including 4xx and 5xx, is passed on to the queue as is; only
            // exceptions map to 0.
            return connection.getResponseCode();
        } catch (Exception e) {
            // Swallow everything: analytics is disposable by design and must never crash the app.
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void persist() {
        try {
            prefs.edit().putString(KEY_STATE, queue.toJson().toString()).apply();
        } catch (Exception e) { /* disposable */ }
    }

    // ── Viewability: while the host is resumed and the view is shown, enough of the view must be
    //    on screen (AdAnalyticsQueue.viewableEnough) continuously for at least one second. The
    //    view is polled every 250ms between start() and stop(); the callback fires once.

    public static final class ViewabilityTracker {
        private static final long POLL_MS = 250L;

        private final View view;
        private final Handler handler;
        private final BooleanSupplier resumed;
        private final Runnable onViewable;
        private final Rect rect = new Rect();
        private boolean stopped;
        private boolean fired;
        private long visibleSince = -1L;

        private final Runnable poll = new Runnable() {
            @Override public void run() {
                if (stopped || fired) return;
                // Each check is part of the rule: the host is resumed, the view is shown, it has
                // an on-screen rect, and enough of its area lies inside that rect.
                boolean visible = resumed.getAsBoolean() && view.isShown()
                        && view.getGlobalVisibleRect(rect)
                        && AdAnalyticsQueue.viewableEnough(
                                view.getWidth(), view.getHeight(), rect.width(), rect.height());
                long now = System.currentTimeMillis();
                if (!visible) {
                    // Any frame that fails the check resets the clock, so the one second must be
                    // continuous.
                    visibleSince = -1L;
                } else if (visibleSince < 0L) {
                    visibleSince = now;
                } else if (now - visibleSince >= 1000L) {
                    fired = true;
                    onViewable.run();
                    return;
                }
                handler.postDelayed(this, POLL_MS);
            }
        };

        public ViewabilityTracker(View view, Handler handler,
                BooleanSupplier resumed, Runnable onViewable) {
            this.view = view;
            this.handler = handler;
            this.resumed = resumed;
            this.onViewable = onViewable;
        }

        /** Begin measuring; the 1s visible clock starts the first poll the view is visible. */
        public void start() {
            // Restarting clears the visible clock but not fired, so the callback still runs at
            // most once per tracker.
            stopped = false;
            visibleSince = -1L;
            // Removing the poll first stops a double start from running two poll loops.
            handler.removeCallbacks(poll);
            handler.post(poll);
        }

        /** Stop polling. */
        public void stop() {
            stopped = true;
            handler.removeCallbacks(poll);
        }
    }
}
