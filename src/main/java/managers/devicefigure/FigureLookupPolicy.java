package managers.devicefigure;

/**
 * When a figure lookup is allowed to spend a network call, and how the daily
 * budget is counted.
 *
 * <p>Pure Java: no {@code android.*}.
 */
public final class FigureLookupPolicy {

    private FigureLookupPolicy() {}

    /** How long a lookup that found nothing ("none") blocks another one. */
    public static final long MISS_RETRY_MS = 7L * 24 * 60 * 60 * 1000;

    /** Length of a budget day; days are counted from the epoch in UTC. */
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Lookups allowed per budget day. */
    public static final int LOOKUPS_PER_DAY = 6;

    /** Total ceiling for one figure lookup. */
    public static final long LOOKUP_DEADLINE_MS = 45_000;

    /** In-flight lookups older than this are considered stale. */
    public static final long STALE_IN_FLIGHT_MS = LOOKUP_DEADLINE_MS + 45_000;

    /**
     * True when this call may go out to the network: no figure saved for the
     * device ("img"), no recent miss ("none" within {@link #MISS_RETRY_MS}),
     * and the daily budget not spent. A {@code budgetDay} other than today's
     * means a full budget.
     */
    public static boolean mayLookUp(String state, long stateAtMs, long budgetDay,
                                    int budgetUsed, long nowMs) {
        // A saved figure blocks for good; no budget check follows.
        if ("img".equals(state)) return false;
        if ("none".equals(state)) {
            long sinceMissMs = nowMs - stateAtMs;
            // A miss within the retry window blocks another lookup.
            if (sinceMissMs >= 0 && sinceMissMs < MISS_RETRY_MS) return false;
        }
        // A new day is a new budget.
        return budgetDay != nowMs / DAY_MS
                || budgetUsed < LOOKUPS_PER_DAY;
    }

    /** The day count to persist after spending one more lookup. */
    public static int usedAfterOneMore(long budgetDay, int budgetUsed, long nowMs) {
        // On a new day the count restarts at 1, not at the stored value plus one.
        return (budgetDay == nowMs / DAY_MS ? budgetUsed : 0) + 1;
    }
}
