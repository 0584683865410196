package managers.UI;

/**
 * Pure decision for the periodic upsell nudge: an entitled owner is never shown the
 * nudge, non-ads flavors never show it, a lifetime cap applies, otherwise the
 * play-count threshold AND the re-arm window must both hold. Kept free of
 * Android/clock deps so callers pass explicit timestamps.
 */
public final class UpsellNudgeLogic
{
    /** Default plays between nudges (caller passes its tunable). */
    public static final int DEFAULT_THRESHOLD = 50;
    /** Re-arm window after a nudge (2 weeks). */
    public static final long DEFAULT_COOLDOWN_MS = 14L * 24 * 60 * 60 * 1000;
    /** Hard ceiling on nudges ever shown to one install. */
    public static final int MAX_LIFETIME_SHOWS = 5;

    private UpsellNudgeLogic() {}

    public static boolean shouldShowNudge(int playsSinceLastNudge, int threshold,
                                          boolean isEntitled, boolean isAdsFlavor,
                                          long lastNudgeMs, long nowMs, long cooldownMs,
                                          int nudgeShowCount)
    {
        // Checks run cheapest-to-reason first; any single veto returns false before plays or time
        // are compared.
        if (isEntitled) return false;
        if (!isAdsFlavor) return false;
        if (nudgeShowCount >= MAX_LIFETIME_SHOWS) return false;
        if (playsSinceLastNudge < threshold) return false;
        // A lastNudgeMs of zero or less means no nudge has been shown, so the cooldown is skipped.
        if (lastNudgeMs <= 0) return true;
        // Difference in epoch ms, e.g. a nudge 15 days ago gives 1,296,000,000 ms, past the
        // 1,209,600,000 ms default.
        return (nowMs - lastNudgeMs) >= cooldownMs;
    }
}
