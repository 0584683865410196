package managers.UI;

/**
 * Pure house-ad rotation: picks which of the app's own upgrade surfaces the
 * once-per-session slot shows, and where tapping it routes.
 *
 * The Hz keys (528 or solfeggio, 639, 963) open the pitch picker; every other
 * key opens the paywall. The trial key only joins while the trial is live.
 */
public final class HouseAdRotation {

    public static final String KEY_HEAR_528 = "hear_528";
    public static final String KEY_SOLFEGGIO = "solfeggio";
    public static final String KEY_EQ = "eq";
    public static final String KEY_TRIAL = "trial";
    public static final String KEY_NO_BANNER = "no_banner";
    public static final String KEY_SKINS = "skins";
    public static final String KEY_HEAR_639 = "hear_639";
    public static final String KEY_HEAR_963 = "hear_963";
    public static final String KEY_RADIO = "radio";

    /** Tapping opens the paywall. */
    public static final String DEST_PAYWALL = "paywall";

    /** Tapping opens the pitch picker. */
    public static final String DEST_PICKER = "picker";

    private HouseAdRotation() {
    }

    /**
     * Which house ad the slot shows this session, or null when nothing
     * promotes. Sessions cycle through the rotation in order.
     */
    public static Variant variantFor(long sessionCount, boolean trialLive, boolean altFlavor) {
        if (!promotesIn(sessionCount)) {
            return null;
        }
        // The featured Hz slot depends on the flavor; the trial appears twice
        // per cycle while it is live.
        String hz = altFlavor ? KEY_SOLFEGGIO : KEY_HEAR_528;
        // With the trial live the cycle is nine long and the trial sits at positions 1 and 4;
        // otherwise the cycle is seven.
        String[] rotation = trialLive
                ? new String[]{KEY_TRIAL, hz, KEY_EQ, KEY_TRIAL, KEY_HEAR_639, KEY_NO_BANNER, KEY_SKINS, KEY_HEAR_963, KEY_RADIO}
                : new String[]{hz, KEY_EQ, KEY_HEAR_639, KEY_NO_BANNER, KEY_SKINS, KEY_HEAR_963, KEY_RADIO};
        // Session 1 maps to index 0; with a seven-key rotation, session 8 wraps back to the Hz
        // key.
        String key = rotation[(int) ((sessionCount - 1) % rotation.length)];
        // Only the Hz keys route to the picker; trial, eq, banner, skins and radio go to the
        // paywall.
        String destination = KEY_HEAR_528.equals(key) || KEY_SOLFEGGIO.equals(key)
                || KEY_HEAR_639.equals(key) || KEY_HEAR_963.equals(key)
                ? DEST_PICKER : DEST_PAYWALL;
        return new Variant(key, destination);
    }

    /** House ads show from the first counted session on. */
    public static boolean promotesIn(long sessionCount) {
        // Zero or negative counts never promote, which also keeps the index in variantFor
        // non-negative.
        return sessionCount > 0;
    }

    /** One session's house ad: its key and where tapping it routes. */
    public static final class Variant {
        public final String key;
        public final String destination;

        Variant(String key, String destination) {
            this.key = key;
            this.destination = destination;
        }
    }
}
