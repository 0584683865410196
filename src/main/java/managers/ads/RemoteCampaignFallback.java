package managers.ads;

/**
 * Pure decisions for what a banner slot does when the remote campaign path fails, and how
 * the legacy house pill reacts to AdMob's answers. No AdMob or view types are involved, so
 * every branch can be unit-tested on the JVM.
 */
public final class RemoteCampaignFallback {

    /** No manifest is available. */
    public static final String MANIFEST_MISSING = "manifest_missing";
    /** A manifest arrived but was malformed. */
    public static final String MANIFEST_INVALID = "manifest_invalid";
    /** The status is unavailable. */
    public static final String STATUS_MISSING = "status_missing";
    /** The status could not be read. */
    public static final String STATUS_INVALID = "status_invalid";
    /** The creative did not paint in time. */
    public static final String PAINT_TIMEOUT = "paint_timeout";
    /** The status and the manifest disagree on the revision. */
    public static final String REVISION_MISMATCH = "revision_mismatch";
    /** Any other failure. */
    public static final String ERROR = "error";

    private RemoteCampaignFallback() {}

    /** What a banner slot does after an outage. */
    public enum Outcome {
        /** Load nothing: the user is paying or a kill was seen. */
        NOTHING,
        /** Fall back to the legacy unit. */
        LEGACY,
        /** Show the house creative until a status arrives. */
        HOUSE_UNTIL_STATUS,
        /** Show the house creative. */
        HOUSE
    }

    /** What the slot does to its legacy house pill when AdMob answers. */
    public enum PillChange { SHOW, HIDE, LEAVE }

    /**
     * Only a slot AdMob owns reacts: a fill hides the pill, a miss shows it unless the
     * slot was filled before.
     */
    public static PillChange onAdMobAnswer(boolean filledNow, boolean adMobOwnsSlot, boolean everFilled) {
        if (!adMobOwnsSlot) return PillChange.LEAVE;
        if (filledNow) return PillChange.HIDE;
        return everFilled ? PillChange.LEAVE : PillChange.SHOW;
    }

    /** The legacy unit shows the house pill when no ad filled and a house variant exists. */
    public static boolean legacyShowsHousePill(boolean adFilled, boolean hasHouseVariant) {
        return !adFilled && hasHouseVariant;
    }

    /** Only a cached status that is present and disabled is a kill. */
    public static boolean killSeen(boolean hasCachedStatus, boolean cachedEnabled) {
        return hasCachedStatus && !cachedEnabled;
    }

    /**
     * Paying users and a seen kill get nothing; a missing or invalid manifest falls back to
     * legacy; status, revision and paint failures show house until a status arrives; anything
     * else shows house.
     */
    public static Outcome onOutage(String reason, boolean paid, boolean killSeen) {
        // Paid and kill are checked before the reason, so they override every outage kind.
        if (paid || killSeen) return Outcome.NOTHING;
        if (MANIFEST_MISSING.equals(reason) || MANIFEST_INVALID.equals(reason)) return Outcome.LEGACY;
        if (STATUS_MISSING.equals(reason) || STATUS_INVALID.equals(reason)
                || REVISION_MISMATCH.equals(reason) || PAINT_TIMEOUT.equals(reason))
            return Outcome.HOUSE_UNTIL_STATUS;
        return Outcome.HOUSE;
    }

    /** Known reasons are reported as they are; everything else as {@link #ERROR}. */
    public static String decisionReason(String reason) {
        // PAINT_TIMEOUT is in this list, so it is reported as itself, just as onOutage
        // handles it on its own.
        if (MANIFEST_MISSING.equals(reason) || MANIFEST_INVALID.equals(reason)
                || STATUS_MISSING.equals(reason) || STATUS_INVALID.equals(reason)
                || REVISION_MISMATCH.equals(reason) || PAINT_TIMEOUT.equals(reason)) return reason;
        return ERROR;
    }
}
