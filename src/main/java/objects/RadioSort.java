package objects;

import java.util.Arrays;
import java.util.Locale;

/**
 * The radio sort choices as stored in "radio_sort_by", in the order the sort labels list them.
 */
public final class RadioSort {

    public static final String[] KEYS = {"name", "vote", "popular", "newest", "quality", "country"};

    private RadioSort() {
    }

    /** The stored value as one of KEYS; anything else, empty included, is "name". */
    public static String canonical(String value) {
        if (value != null) {
            String key = value.trim().toLowerCase(Locale.US);
            if (Arrays.asList(KEYS).contains(key))
                return key;
        }
        return KEYS[0];
    }

    /** The position of the value in KEYS, 0 for an unknown one. */
    public static int indexOf(String value) {
        return Arrays.asList(KEYS).indexOf(canonical(value));
    }
}
