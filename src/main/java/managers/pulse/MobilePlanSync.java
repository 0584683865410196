/*
 * Sends the current plan snapshot to the syncMobilePlan cloud function without blocking the
 * caller. syncIfDue and syncNow differ only in the force flag they pass to schedule, which queues
 * a task on the shared thread pool. That task runs sync while holding LOCK, so sync runs in this
 * process never overlap. sync reads the stored fingerprint and last attempt time and lets
 * MobilePlanSyncGate decide whether to go on. It then resolves the email, Parse user and device
 * key through PulseIdentity, records the attempt and calls the server.
 */
package managers.pulse;

import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.ParseCloud;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import managers.background.ThreadPoolManager;
import managers.other.BillingHelper;

import objects.MobilePlanSnapshot;
import objects.MobilePlanSyncGate;

/**
 * Forwards the current Google Play plan snapshot to the syncMobilePlan cloud function on a
 * background thread, when MobilePlanSyncGate allows it. Scheduling never throws.
 */

public final class MobilePlanSync {
    private static final String TAG = "MobilePlanSync";

    static final String KEY_FINGERPRINT = "mobile_plan_fingerprint";
    static final String KEY_ATTEMPT_AT = "mobile_plan_sync_at";
    /**
     * Held around each whole sync run, so one run has written its fingerprint and attempt time
     * before the next run reads them to ask the gate.
     */
    private static final Object LOCK = new Object();

    private MobilePlanSync() {
    }

    /**
     * Syncs only when the gate considers a sync due.
     */
    public static void syncIfDue(final String surface) {
        schedule(surface, false);
    }

    /**
     * Syncs with the gate's force flag set.
     */
    public static void syncNow(final String surface) {
        schedule(surface, true);
    }

    /**
     * The outer catch covers failure to get the pool or submit to it, and the inner one covers
     * anything thrown by sync, so neither the caller nor a pool thread sees an exception.
     */
    private static void schedule(final String surface, final boolean force) {
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (LOCK) {
                            sync(surface, force);
                        }
                    } catch (Throwable error) {
                        Log.d(TAG, "sync failed: " + error);
                    }
                }
            });
        } catch (Throwable error) {
            Log.d(TAG, "sync not scheduled: " + error);
        }
    }

    /**
     * Runs on the calling thread and can block, both in the anonymous login and in the cloud call;
     * each unmet precondition returns before anything is written.
     */
    static void sync(String surface, boolean force) {
        if (MusicService.localDataBase == null) {
            return;
        }
        String email = PulseIdentity.knownEmail();
        MobilePlanSnapshot snapshot = BillingHelper.currentPlanSnapshot();
        // A missing snapshot becomes an empty one, so the gate still gets flags and a fingerprint
        // to judge.
        if (snapshot == null) {
            snapshot = MobilePlanSnapshot.empty();
        }

        String fingerprint = snapshot.fingerprint();
        String last = MusicService.localDataBase.getString(KEY_FINGERPRINT);
        long attemptAt = MusicService.localDataBase.getLong(KEY_ATTEMPT_AT);
        if (!MobilePlanSyncGate.shouldSync(
                email != null && !email.isEmpty(),
                snapshot.isComplete(),
                snapshot.hasPurchase(),
                snapshot.hasUnknownType(),
                fingerprint,
                last,
                attemptAt,
                System.currentTimeMillis(),
                force)) {
            return;
        }

        // This return comes before the attempt is recorded, so a failed login leaves the gate's
        // inputs unchanged for the next check.
        if (PulseIdentity.ensureOwner() == null) {
            return;
        }
        String deviceKey = PulseIdentity.deviceKey();
        if (deviceKey == null) {
            return;
        }

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("email", email);
        params.put("deviceKey", deviceKey);
        params.put("platform", PulseIdentity.platform());
        params.put("appVersion", "1.46");
        params.put("surface", surface == null ? "app_open" : surface);
        try {
            String language = Locale.getDefault().getLanguage();
            // The language key is sent only when the default locale gives at least two letters,
            // such as "en".
            if (language != null && language.length() >= 2) {
                params.put("language", language);
            }
        } catch (Exception ignore) {
        }
        Map<String, Object> plan = snapshot.planParams();
        if (plan != null) {
            params.put("plan", plan);
        }

        // Record the attempt and fingerprint before calling the server.
        MusicService.localDataBase.putLong(KEY_ATTEMPT_AT, System.currentTimeMillis());
        // Because these writes come first, a declined or unreadable response still leaves this
        // fingerprint stored; only an exception clears it below, and the attempt time stays either
        // way.
        MusicService.localDataBase.putString(KEY_FINGERPRINT, fingerprint);
        try {
            Object result = ParseCloud.callFunction("syncMobilePlan", params);
            boolean ok = false;
            String state = null;
            if (result instanceof Map) {
                Map<String, Object> response = (Map<String, Object>) result;
                ok = Boolean.TRUE.equals(response.get("ok"));
                Object reported = response.get("state");
                // The state falls back to the response's reason; when neither is present,
                // String.valueOf yields "null" in the log.
                state = reported == null ? String.valueOf(response.get("reason")) : String.valueOf(reported);
            }
            Log.d(TAG, "syncMobilePlan " + (ok ? "ok " : "declined ") + state);
        } catch (Exception error) {
            // clear the fingerprint so the next check does not treat this plan as synced
            MusicService.localDataBase.putString(KEY_FINGERPRINT, "");
            Log.d(TAG, "syncMobilePlan failed: " + error.getMessage());
        }
    }
}
