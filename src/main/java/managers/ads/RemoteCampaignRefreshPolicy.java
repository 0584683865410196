/*
 * Holds timing constants and stateless checks that decide whether a remote outcome may show, how
 * long until the next status poll, and whether polling should run at all.
 */
package managers.ads;

/**
 * Pure gates for remote campaign lifecycle and render integrity.
 */
public final class RemoteCampaignRefreshPolicy {
    private RemoteCampaignRefreshPolicy() { }

    // All values below are milliseconds.
    public static final long MANIFEST_WATCHDOG_MS = 6_000L;
    public static final long CREATIVE_PAINT_DEADLINE_MS = 8_000L;
    public static final int STATUS_TIMEOUT_MS = 1_400;
    public static final long STATUS_DEADLINE_MS = 5_500L;
    public static final long POLL_INTERVAL_MS = 24_000L;
    public static final long MAX_KILL_LATENCY_MS = 30_000L;
    public static final long REVISION_REFRESH_RETRY_MS = 2_000L;
    /**
     * A count of attempts, not a duration.
     */
    public static final int MAX_REVISION_REFRESH_ATTEMPTS = 3;

    public static boolean revisionMatches(String manifestRevision, RemoteCampaignStatusRepository.Status status) {
        // True only when the status is present and enabled and reports the same revision as the
        // manifest; a null manifest revision never matches.
        return status != null && status.enabled
                && manifestRevision != null
                && manifestRevision.equals(status.revision);
    }

    public static boolean canDisplayRemoteOutcome(String type,
            String manifestRevision,
            RemoteCampaignStatusRepository.Status status,
            boolean paid) {
        // The none type never displays, and a paid user never sees a remote outcome, whatever the
        // revision.
        return !paid
                && ("house".equals(type)
                || "affiliate".equals(type)
                || "admob".equals(type))
                && revisionMatches(manifestRevision, status);
    }

    /** Remaining delay until the next status poll, measured from the last one sent. */
    public static long nextPollDelay(long lastSentAtMs, long nowMs) {
        // With no earlier send (a time of zero or below) or a clock that went backwards, wait a
        // full interval.
        if (lastSentAtMs <= 0L || nowMs < lastSentAtMs) {
            return POLL_INTERVAL_MS;
        }
        // Example: last send at 1000 and now 10000 gives 9000 elapsed and a delay of 15000; once
        // 24000 or more has passed, the delay is 0.
        return Math.max(0L, POLL_INTERVAL_MS - (nowMs - lastSentAtMs));
    }

    public static boolean shouldPoll(boolean foreground, boolean visible,
            boolean remoteNonNone, boolean paid) {
        return foreground && visible && remoteNonNone && !paid;
    }
}
