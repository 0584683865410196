package objects;

/**
 * How radio track fields are shown.
 */
public final class RadioDisplayRules {

    private RadioDisplayRules() {
    }

    /** The artist to show, trimmed; "" when there is none. */
    public static String displayRadioArtist(String artist) {
        return artist != null ? artist.trim() : "";
    }
}
