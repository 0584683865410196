/*
 * Time thresholds and checks that decide when the TV screen switches to ambient mode, when hints
 * hide, and whether ambient mode takes key presses.
 */
package managers.tv;

public final class TvIdlePolicy {

    public static final long AMBIENT_AFTER_MS = 60_000L;

    public static final long HINT_HIDE_MS = 5_000L;

    public static final long AMBIENT_DRIFT_MS = 12_000L;

    private TvIdlePolicy() {}

    /**
     * Ambient mode needs playback running and no sheet open; then 59,999 ms idle gives false and
     * 60,000 ms gives true.
     */
    public static boolean shouldEnterAmbient(long msIdle, boolean playing, boolean sheetOpen) {
        return playing && !sheetOpen && msIdle >= AMBIENT_AFTER_MS;
    }

    public static boolean shouldHideHints(long msSinceShown) {
        return msSinceShown >= HINT_HIDE_MS;
    }

    public static boolean consumesKey(boolean ambientShowing) {
        return ambientShowing;
    }
}
