package managers.data;

/**
 * Pure persistence gating: decides whether enough time has passed for a write.
 */
public final class PlaybackPersistencePolicy {

    /** Minimum gap between position writes during active playback. */
    public static final long POSITION_WRITE_INTERVAL_MS = 10_000L;

    /** Minimum gap between stats flushes during active playback. */
    public static final long STATS_FLUSH_INTERVAL_MS = 15_000L;

    private PlaybackPersistencePolicy() {
    }

    public static boolean shouldWritePosition(long lastWriteMs, long nowMs) {
        return shouldWrite(lastWriteMs, nowMs, POSITION_WRITE_INTERVAL_MS);
    }

    public static boolean shouldFlushStats(long lastFlushMs, long nowMs) {
        return shouldWrite(lastFlushMs, nowMs, STATS_FLUSH_INTERVAL_MS);
    }

    /**
     * First write is always allowed. Otherwise allow when at least
     * {@code intervalMs} have elapsed since {@code lastWriteMs}. A backward
     * clock jump also allows the write to avoid permanently stalling saves.
     */
    public static boolean shouldWrite(long lastWriteMs, long nowMs, long intervalMs) {
        // Zero or negative means no previous write, so the first save always goes through.
        if (lastWriteMs <= 0L)
            return true;
        // Without this, a clock set back would block writes until it caught up again.
        if (nowMs < lastWriteMs)
            return true;
        // Example: last 5_000, now 15_000, interval 10_000 gives 10_000 elapsed, so it writes.
        return nowMs - lastWriteMs >= intervalMs;
    }
}
