package managers.ads;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad analytics queue: a pure state machine for event measurement and reporting.
 * No android.*, no network, no IO — the host owns transport and persistence.
 *
 * Batches hold at most 50 events. 400/404/410 drop the batch and abandon
 * analytics for the process; other failures retry with backoff and are dropped
 * after 3 tries. The queue caps at 200 events (oldest-first drop). Sampling is
 * decided once per instance.
 */
public final class AdAnalyticsQueue {

    // ---- Contract constants ----

    public static final int MAX_EVENTS_PER_BATCH = 50;
    public static final int FLUSH_AFTER_EVENTS = 20;
    public static final long FLUSH_AFTER_MS = 30_000L;
    public static final int MAX_QUEUE_EVENTS = 200;
    public static final int MAX_RETRIES = 3;
    /** Upper bound for a request body, in bytes (16 KB). */
    public static final int MAX_BODY_BYTES = 16_384;
    /** Viewable impression: >=50% of the rendered view area ... */
    public static final double VIEWABLE_MIN_FRACTION = 0.5;
    /** ... continuously visible for >= 1000ms. */
    public static final long VIEWABLE_MIN_CONTINUOUS_MS = 1_000L;

    public static final String PLACEMENT = "android_player_top";
    public static final String PLATFORM = "android";
    public static final int CONTRACT_VERSION = 1;
    public static final String MEDIA_ANIMATED = "animated";
    public static final String MEDIA_STILL = "still";

    /** applyResult sentinel: no retry. */
    public static final long NO_RETRY = -1L;
    /** Retry backoff schedule. */
    public static final long[] RETRY_BACKOFF_MS = {2000L, 8000L, 30000L};

    // ---- State ----

    /** Persisted event queue, oldest first. */
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    /** The batch whose flush is awaiting its result (one at a time). */
    private JSONObject pendingBatch = null;
    private int pendingAttempt = 0;
    /** Sampling decision; null = not yet decided. */
    private Boolean sampled = null;
    private boolean abandoned = false;
    private int dropped = 0;
    private int sent = 0;

    // ---- Inspectors ----

    public int queued() { return queue.size(); }
    /** True while a flush is awaiting its result — later events keep queueing. */
    public boolean hasPending() { return pendingBatch != null; }
    public JSONObject pendingBatch() { return pendingBatch; }
    /** The sampling decision (null until ensureSampled). */
    public Boolean sampled() { return sampled; }
    public boolean abandoned() { return abandoned; }
    public int dropped() { return dropped; }
    public int sent() { return sent; }

    // ---- Sampling ----

    /** Decide once; NaN rate counts as 1.0, other rates are clamped to [0, 1]. */
    public void ensureSampled(double sampleRate, Random rng) {
        if (sampled != null) return;
        // NaN counts as always sampled; e.g. 1.5 clamps to 1.0 and always passes, -0.2 to 0 and
        // never does.
        double rate = Double.isNaN(sampleRate) ? 1.0 : Math.max(0, Math.min(1, sampleRate));
        // nextDouble is in [0, 1), so rate 0 always rejects and rate 1 always accepts.
        sampled = rng.nextDouble() < rate;
    }

    // ---- Viewable-impression rule ----

    /** >= 50% of the view area visibly on screen. */
    public static boolean viewableEnough(int viewW, int viewH, int visibleW, int visibleH) {
        // Multiplied as long so large view sizes cannot overflow int; a zero or negative area
        // counts as not viewable.
        long total = (long) viewW * viewH;
        if (total <= 0 || visibleW <= 0 || visibleH <= 0) return false;
        // E.g. a 100x200 view with 100x100 visible is exactly 0.5 and counts as viewable.
        return ((double) visibleW * visibleH) / total >= VIEWABLE_MIN_FRACTION;
    }

    // ---- Recording ----

    /**
     * Enqueue a copy of one event, stamping `at` and `placement` when missing.
     * Drops silently once sampled-out or abandoned.
     *
     * @param nowMs event time (epoch ms) — the `at`.
     */
    public boolean enqueue(JSONObject eventJson, long nowMs) {
        if (eventJson == null || abandoned) return false;
        // Before ensureSampled runs, sampled is null and events are kept; only a decided false
        // drops them.
        if (Boolean.FALSE.equals(sampled)) return false;
        try {
            // Copied through a string round trip so stamping at and placement never alters the
            // caller's object.
            JSONObject event = new JSONObject(eventJson.toString());
            if (!event.has("at")) event.put("at", iso(nowMs));
            if (!event.has("placement")) event.put("placement", AdApp.strip());
            queue.add(event);
            // Oldest events fall off first; e.g. a 201st event drops the head and adds one to
            // dropped.
            while (queue.size() > MAX_QUEUE_EVENTS) {
                queue.remove(0);
                dropped++;
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // ---- Flush decision ----

    public boolean flushDueByCount() { return pendingBatch == null && queue.size() >= FLUSH_AFTER_EVENTS; }

    /**
     * Pull the next batch to send, at most 50 events. The envelope carries
     * batchId/contractVersion/platform/environment/clientVersion/sentAt/events.
     * Returns the same pending batch while a flush is in flight.
     *
     * @param environment "production", anything else is reported as "development"
     * @param nowMs the batch's sentAt (epoch ms)
     * @param rng   source for the 24-char batchId
     * @return the batch JSON, or null when there is nothing to flush.
     */
    public JSONObject takeBatch(String environment, String clientVersion, long nowMs, Random rng) {
        // Only one batch is in flight; callers get the same object back until applyResult settles
        // it, so retries resend identical batchId and events.
        if (pendingBatch != null) return pendingBatch;
        if (queue.isEmpty()) return null;
        try {
            JSONArray events = new JSONArray();
            int n = Math.min(MAX_EVENTS_PER_BATCH, queue.size());
            for (int i = 0; i < n; i++) events.put(queue.get(i));
            // Removing index 0 n times takes exactly the events just copied, since both loops walk
            // the oldest-first head.
            for (int i = 0; i < n; i++) queue.remove(0);

            JSONObject batch = new JSONObject();
            batch.put("contractVersion", CONTRACT_VERSION);
            batch.put("batchId", batchId(rng));
            batch.put("platform", PLATFORM);
            batch.put("environment", "production".equals(environment) ? "production" : "development");
            batch.put("clientVersion", clientVersion);
            batch.put("sentAt", iso(nowMs));
            batch.put("events", events);
            pendingBatch = batch;
            pendingAttempt = 0;
            return pendingBatch;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Feed one flush result back. Returns the retry delay in MILLISECONDS, or
     * {@link #NO_RETRY} when the batch is settled (accepted or dropped).
     * 400/404/410 drop the batch, clear the queue and abandon analytics.
     * Other failures retry up to MAX_RETRIES behind RETRY_BACKOFF_MS.
     */
    public long applyResult(int httpStatus) {
        if (pendingBatch == null) return NO_RETRY;
        if (httpStatus >= 200 && httpStatus < 300) {
            JSONArray ev = pendingBatch.optJSONArray("events");
            // Counts only events carried by the batch; queued events stay untouched on success.
            sent += ev != null ? ev.length() : 0;
            pendingBatch = null;
            return NO_RETRY;
        }
        // These statuses end analytics for this instance: every later enqueue returns false
        // because abandoned is set.
        if (httpStatus == 400 || httpStatus == 404 || httpStatus == 410) {
            pendingBatch = null;
            queue.clear();
            abandoned = true;
            return NO_RETRY;
        }
        // Other failures: retry behind the backoff schedule, then drop.
        pendingAttempt++;
        // With MAX_RETRIES 3 a batch gets four sends in all: the first plus three retries.
        if (pendingAttempt > MAX_RETRIES) {
            JSONArray ev = pendingBatch.optJSONArray("events");
            dropped += ev != null ? ev.length() : 0;
            pendingBatch = null;
            return NO_RETRY;
        }
        // pendingAttempt is 1..3 here, giving 2000, 8000 then 30000 ms; a fourth failure drops the
        // batch above.
        return RETRY_BACKOFF_MS[Math.min(pendingAttempt, RETRY_BACKOFF_MS.length) - 1];
    }

    // ---- Persistence seam ----

    /** Snapshot for persistence. The in-flight batch rides along so it is
     *  not lost when the process dies mid-flush. */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            JSONArray q = new JSONArray();
            for (JSONObject e : queue) q.put(e);
            o.put("queue", q);
            // Attempt is saved only with a pending batch so restore resumes its backoff count.
            if (pendingBatch != null) {
                o.put("pending", pendingBatch);
                o.put("attempt", pendingAttempt);
            }
            o.put("dropped", dropped);
            o.put("sent", sent);
        } catch (JSONException e) {
            // building from our own values cannot fail; keep whatever landed
        }
        return o;
    }

    public static AdAnalyticsQueue fromJson(JSONObject o) {
        AdAnalyticsQueue q = new AdAnalyticsQueue();
        if (o == null) return q;
        JSONArray ev = o.optJSONArray("queue");
        if (ev != null) {
            // Restores at most 200 events and skips entries that are not objects; sampled and
            // abandoned are not restored, so they start fresh.
            for (int i = 0; i < ev.length() && i < MAX_QUEUE_EVENTS; i++) {
                JSONObject e = ev.optJSONObject(i);
                if (e != null) q.queue.add(e);
            }
        }
        JSONObject pending = o.optJSONObject("pending");
        // optJSONObject yields null when pending is absent, leaving no batch in flight.
        q.pendingBatch = pending;
        q.pendingAttempt = o.optInt("attempt", 0);
        q.dropped = o.optInt("dropped", 0);
        q.sent = o.optInt("sent", 0);
        return q;
    }

    // ---- Grammar helpers ----

    /**
     * Status preflight: unavailable → "network"; disabled → "killed";
     * resolve revision differs from the status revision → "revision_mismatch".
     * Returns the denial reason, or null when a resolve may proceed.
     */
    public static String statusDeniedReason(boolean statusAvailable,
                                            boolean enabled,
                                            String pinnedRevision,
                                            String resolveRevision) {
        if (!statusAvailable) return "network";
        if (!enabled) return "killed";
        // A null resolve revision skips the comparison; a null pinned revision with a non-null
        // resolve one is a mismatch.
        if (resolveRevision != null && !resolveRevision.equals(pinnedRevision)) {
            return "revision_mismatch";
        }
        return null;
    }

    /** Event names that may carry media. */
    static boolean mediaAllowed(String eventName) {
        return "viewable_impression".equals(eventName)
                || "click".equals(eventName)
                || "asset_error".equals(eventName);
    }

    /**
     * Media flavor for an event, or null when the kind must not carry it.
     * Only affiliate and house creatives carry media.
     *
     * @param kind the session's owning kind
     * @param affiliateCarriesMedia whether a creative is present
     * @param artIsAnimated true only when the art animates
     */
    public static String mediaFor(String kind,
                                  boolean affiliateCarriesMedia,
                                  boolean artIsAnimated) {
        if (!affiliateCarriesMedia) return null;
        // Both conditions must hold; admob and none kinds never carry media.
        if (!"affiliate".equals(kind) && !"house".equals(kind)) return null;
        return media(artIsAnimated);
    }

    public static String media(boolean animated) {
        return animated ? "animated" : "still";
    }

    // ---- Builders ----

    /**
     * The decision event. Unknown kinds are reported as "none", which carries a
     * reason (default "no_eligible").
     *
     * @param kind decision.kind ("house"/"affiliate"/"admob"/"none")
     * @param campaignId the winner's id or null
     * @param servedCreativeId the served creative's id or null
     * @param creativeSetRevision the decision revision ("" when null)
     */
    public static JSONObject decisionEvent(String kind,
                                           String campaignId,
                                           String servedCreativeId,
                                           String creativeSetRevision,
                                           String skipReason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", "decision");
            e.put("revision", creativeSetRevision != null ? creativeSetRevision : "");
            String k = kind != null ? kind : "none";
            // Any kind outside house, affiliate and admob, including null, is reported as none.
            if (!"house".equals(k) && !"affiliate".equals(k) && !"admob".equals(k)) k = "none";
            e.put("kind", k);
            if ("none".equals(k)) {
                // A none decision always has a reason, falling back to no_eligible when skipReason
                // is null or empty.
                e.put("reason", (skipReason != null && !skipReason.isEmpty()) ? skipReason : "no_eligible");
            }
            if (campaignId != null && !campaignId.isEmpty()) e.put("campaignId", campaignId);
            if (servedCreativeId != null && !servedCreativeId.isEmpty()) {
                e.put("creativeId", servedCreativeId);
            }
        } catch (JSONException ignored) {}
        return e;
    }

    /** Decision event for the house fallback, with an optional reason. */
    public static JSONObject fallbackDecisionEvent(String creativeSetRevision, String reason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", "decision");
            e.put("revision", creativeSetRevision != null ? creativeSetRevision : "");
            e.put("kind", "house");
            if (reason != null && !reason.isEmpty()) e.put("reason", reason);
        } catch (JSONException ignored) {}
        return e;
    }

    /** A named event; empty or null optional fields are left out. */
    public static JSONObject event(String name,
                                   String creativeSetRevision,
                                   String servedKind,
                                   String campaignId,
                                   String servedCreativeId,
                                   String skipReason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", name);
            e.put("revision", creativeSetRevision != null ? creativeSetRevision : "");
            if (servedKind != null && !servedKind.isEmpty()) e.put("kind", servedKind);
            if (campaignId != null && !campaignId.isEmpty()) e.put("campaignId", campaignId);
            if (servedCreativeId != null && !servedCreativeId.isEmpty()) {
                e.put("creativeId", servedCreativeId);
            }
            if (skipReason != null && !skipReason.isEmpty()) e.put("reason", skipReason);
        } catch (JSONException ignored) {}
        return e;
    }

    /** {@link #event} plus the media flavor when the event name allows it and
     *  the value is "animated" or "still". */
    public static JSONObject event(String name,
                                   String creativeSetRevision,
                                   String servedKind,
                                   String campaignId,
                                   String servedCreativeId,
                                   String skipReason,
                                   String media) {
        JSONObject e = event(name, creativeSetRevision, servedKind, campaignId, servedCreativeId, skipReason);
        // Media is added only for viewable_impression, click and asset_error, and only with a
        // known value; anything else is silently left out.
        if (mediaAllowed(name) && ("animated".equals(media) || "still".equals(media))) {
            try { e.put("media", media); } catch (JSONException ignored) {}
        }
        return e;
    }

    // ---- Formatting helpers ----

    /** 24-char id of letters, digits, '_' and '-' for the batch envelope. */
    static String batchId(Random rng) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder sb = new StringBuilder(24);
        // 64 symbols, so each of the 24 characters carries 6 bits; 144 bits per id.
        for (int i = 0; i < 24; i++) sb.append(alphabet.charAt(rng.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** ISO-8601 UTC with Z — the time the event `at` / batch `sentAt` carry. */
    static String iso(long epochMs) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; e.g. 0 formats as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

}
