package managers.ads;

import com.pelvinix.music_pitcher.BuildConfig;

/**
 * The placement names this app reports to the campaign and store back end. The radio build has
 * its own manifests (android-radio.json), so its placements carry the radio prefix.
 */
public final class AdApp {

    private AdApp() {
    }

    /** The player-top banner strip. */
    public static String strip() {
        return app() + "_player_top";
    }

    /** The store screen. */
    public static String store() {
        return app() + "_store";
    }

    private static String app() {
        return BuildConfig.RADIO ? "android_radio" : "android";
    }
}
