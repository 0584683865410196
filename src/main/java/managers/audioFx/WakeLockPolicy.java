package managers.audioFx;

public final class WakeLockPolicy {

    /** Extra time added on top of the track length. */
    public static final long MARGIN_MS = 10L * 60L * 1_000L;
    /** Upper bound for the timeout; also used when the duration is unknown. */
    public static final long MAX_TIMEOUT_MS = 4L * 60L * 60L * 1_000L;
    /** Lower bound for the timeout. */
    public static final long MIN_TIMEOUT_MS = 10L * 60L * 1_000L;

    private WakeLockPolicy() {}

    public static boolean shouldHold(boolean isPlaying) {
        return isPlaying; // boolean following isPlaying exactly
    }

    /** Maximum held time for one track: trackDurationMs + MARGIN_MS, clamped to [MIN, MAX]. */
    public static long timeoutMsFor(long trackDurationMs) {
        // Zero or negative durations are treated as unknown and get the longest timeout.
        if (trackDurationMs <= 0L) return MAX_TIMEOUT_MS; // unknown duration -> safe ceiling
        long withMargin = trackDurationMs + MARGIN_MS;
        if (withMargin < MIN_TIMEOUT_MS) withMargin = MIN_TIMEOUT_MS;
        if (withMargin > MAX_TIMEOUT_MS) withMargin = MAX_TIMEOUT_MS;
        return withMargin;
    }
}
