package managers.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import managers.ads.AdsLog;
import managers.ads.RemoteCampaignStatusRepository;
import managers.other.BillingHelper;

import objects.Constants;

/**
 * The app-process owner of whether the store exists at all: what the
 * manifest says, what the kill-switch status says, and the catalog they
 * resolve to for this user.
 */
public final class StoreAvailability {

    /** How long a held result is reused before a full re-check. */
    public static final long MENU_RECHECK_MS = 60L * 1000L;
    /** How long to wait for the kill-switch status before giving up. */
    private static final long KILL_WAIT_MS = 5500L;

    /** What every caller gets under one check, no matter how many asked. */
    public static final class Result {
        public final StoreGate.Decision decision;
        public final StoreManifest manifest;
        /** The catalog this exact manifest yields for this user. Never null. */
        public final StoreCatalog catalog;
        /**
         * elapsedRealtime value at which this exact evaluation was confirmed,
         * or 0 when it was not a confirmation.
         */
        public final long confirmedAtMs;

        Result(final StoreGate.Decision decision, final StoreManifest manifest,
               final StoreCatalog catalog, final long confirmedAtMs) {
            this.decision = decision;
            this.manifest = manifest;
            // A null catalog becomes the empty catalog, so callers never need a null check.
            this.catalog = catalog == null ? StoreCatalog.empty() : catalog;
            this.confirmedAtMs = confirmedAtMs;
        }

        public boolean shows() {
            return decision == StoreGate.Decision.SHOW;
        }
    }

    public interface Listener {
        void onResult(Result result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final StoreCheckQueue<Listener> queue = new StoreCheckQueue<>();

    private static Context appContext;
    private static Result last;
    /**
     * The elapsedRealtime of the last finish, which refreshIfDue ages against MENU_RECHECK_MS.
     */
    private static long lastAt;
    /** The kill flag reported by the most recent status read. */
    private static boolean lastKillSeen;

    private StoreAvailability() {
    }

    /** The ads manifest the store manifest URL is derived from. */
    public static String adsManifestUrl = "https://assets.example/ads/production/manifests/android-radio.json";

    /** The manifest location, or null when this build has no store. */
    public static String manifestUrl() {
        if (!StoreGate.buildHasStore(false, false)) {
            return null;
        }
        return StoreGate.manifestUrlFrom(adsManifestUrl);
    }

    /**
     * Whether the user is to be treated as Pro right now. Everything
     * downstream fails closed behind this one boolean.
     */
    public static boolean pro() {
        try {
            // Reading entitlement through this one call keeps store and analytics on the same
            // answer.
            return StoreGate.treatAsPro(Constants.isProEntitled(), BillingHelper.entitlementReadyForAds());
        } catch (final Throwable ignored) {
            // Any failure counts as pro, so the store stays closed.
            return true;
        }
    }

    public static Result lastResult() {
        return last;
    }

    /** Cheap gate for the entry item: a held result that is still trusted. */
    public static boolean menuEntryVisibleNow() {
        return manifestUrl() != null && trustedShow() != null;
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static Result trustedShow() {
        final Result held = last;
        // Returns the held result only while the gate still trusts its confirmation time against
        // now.
        return held == null || !StoreGate.menuEntryVisible(held.decision, held.confirmedAtMs, now()) ? null : held;
    }

    /**
     * Re-derives the catalog from the held result when it is recent enough,
     * otherwise runs a full check.
     */
    public static void refreshIfDue(final Context context, final Listener listener) {
        // Only reused within sixty seconds and with no check running; otherwise a full check is
        // queued.
        if (last != null && now() - lastAt < MENU_RECHECK_MS && !queue.inFlight()) {
            last = recompute(last);
            if (listener != null) {
                listener.onResult(last);
            }
            return;
        }
        check(context, false, listener);
    }

    public static void check(final Context context, final boolean forceManifest, final Listener listener) {
        appContext = context.getApplicationContext();
        // The queue merges concurrent callers; only a START action actually runs a check, the rest
        // wait for its result.
        final StoreCheckQueue.Action action = queue.request(listener, forceManifest);
        if (action == StoreCheckQueue.Action.START || action == StoreCheckQueue.Action.START_FORCED) {
            run(appContext, action == StoreCheckQueue.Action.START_FORCED);
        }
    }

    private static void run(final Context app, final boolean force) {
        final String url = manifestUrl();
        if (url == null) {
            // A build without a store closes with no manifest and no confirmation.
            finish(new Result(StoreGate.Decision.CLOSED, null, null, 0L));
            return;
        }
        StoreRepository.load(app, url, force, manifest -> {
            // With no manifest the status location is derived from the manifest URL instead.
            final String statusUrl = manifest == null ? StoreGate.statusUrlFor(url) : manifest.statusUrl;
            readStatus(app, statusUrl, (status, killSeen) -> {
                final Result result = decide(manifest, status, killSeen);
                // A stale answer from an unforced load retries once with a forced load; a second
                // stale becomes UNAVAILABLE.
                if (result.decision == StoreGate.Decision.STALE && !force) {
                    StoreRepository.load(app, url, true,
                            fresh -> finish(stale(decide(fresh, status, killSeen))));
                    return;
                }
                finish(stale(result));
            });
        });
    }

    private static Result stale(final Result result) {
        return result.decision == StoreGate.Decision.STALE
                ? new Result(StoreGate.Decision.UNAVAILABLE, result.manifest, null, 0L)
                : result;
    }

    private static Result decide(final StoreManifest manifest,
                                 final RemoteCampaignStatusRepository.Status status,
                                 final boolean killSeen) {
        final StoreCatalog catalog = StoreCatalog.forUser(manifest, pro(), System.currentTimeMillis());
        final StoreGate.Decision decision = StoreGate.decide(status != null,
                status != null && status.enabled,
                status == null ? null : status.revision,
                killSeen, manifest, catalog);
        AdsLog.d("store: " + decision + " (" + RemoteCampaignStatusRepository.describe(status)
                + (status == null && killSeen ? ", kill remembered" : "")
                + ", store version " + (manifest == null ? "none" : manifest.version)
                + ", " + catalog.itemCount() + " items for this user)");
        // Only SHOW keeps its catalog and a confirmation time; every other decision carries
        // neither.
        final boolean confirmed = decision == StoreGate.Decision.SHOW;
        return new Result(decision, manifest, confirmed ? catalog : null,
                confirmed ? now() : 0L);
    }

    /**
     * Re-runs the catalog step with the current entitlement while the
     * confirmation time stays as measured.
     */
    private static Result recompute(final Result previous) {
        // Non-SHOW results and results without a manifest pass through unchanged.
        if (previous.manifest == null || previous.decision != StoreGate.Decision.SHOW) {
            return previous;
        }
        final StoreCatalog catalog = StoreCatalog.forUser(previous.manifest, pro(),
                System.currentTimeMillis());
        // If the user's entitlement now yields no items, the store closes and the confirmation is
        // dropped.
        return catalog.isEmpty()
                ? new Result(StoreGate.Decision.CLOSED, previous.manifest, null, 0L)
                : new Result(StoreGate.Decision.SHOW, previous.manifest, catalog,
                previous.confirmedAtMs);
    }

    /**
     * The kill-switch status read, bounded by {@link #KILL_WAIT_MS}: if no
     * answer arrives in time the callback gets no status and the last known
     * kill flag. Whichever comes first wins; the other is ignored.
     */
    private static void readStatus(final Context app, final String statusUrl, final StatusCallback callback) {
        // Plain flag without locking: both the timeout and the status callback are expected on the
        // main thread.
        final boolean[] done = new boolean[1];
        final Runnable giveUp = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            callback.onStatus(null, lastKillSeen);
        };
        MAIN.postDelayed(giveUp, KILL_WAIT_MS);
        RemoteCampaignStatusRepository.checkForStore(app, statusUrl,
                (status, killSeen) -> {
            // The flag is remembered even for a late answer, so the next timeout reports it.
            lastKillSeen = killSeen;
            if (done[0]) {
                return;
            }
            done[0] = true;
            MAIN.removeCallbacks(giveUp);
            callback.onStatus(status, killSeen);
                });
    }

    private interface StatusCallback {
        void onStatus(RemoteCampaignStatusRepository.Status status, boolean killSeenBefore);
    }

    private static void finish(final Result result) {
        last = result;
        lastAt = now();
        // Every waiting listener gets the same result; one listener's failure does not stop the
        // rest.
        for (final Listener listener : queue.finish()) {
            try {
                listener.onResult(result);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // A forced request that arrived mid-check runs once more, always with the manifest forced.
        if (queue.takeRerun() && appContext != null) {
            run(appContext, true);
        }
    }
}
