package managers.UI;

/**
 * The full track picker's sort preference, as a pure Android-free helper for the
 * defaulting and option<->row mapping. The last chosen sort is stored and reused.
 */
public class PickerSortLogic {

    /** SharedPreferences key for the picker's sort choice. */
    public static final String PREF_KEY = "sort_picker_by";

    public static final String BY_NAME = "name";
    public static final String BY_DATE = "date";
    public static final String BY_ARTIST = "artist";
    public static final String BY_ALBUM = "album";

    /** The sort options, in display order. */
    public static final String[] OPTIONS = {BY_NAME, BY_DATE, BY_ARTIST, BY_ALBUM};

    private PickerSortLogic() {
    }

    /** Coerces a stored value to a known option, defaulting unknown/blank to name. */
    public static String sanitize(String stored) {
        // The match ignores case and surrounding whitespace, and the result is always the
        // canonical lowercase constant, so "  Date " becomes "date".
        if (stored == null) return BY_NAME;
        String trimmed = stored.trim();
        for (String option : OPTIONS) {
            if (option.equalsIgnoreCase(trimmed)) return option;
        }
        return BY_NAME;
    }

    /** The row index of the active sort, for the selected state. */
    public static int activeIndex(String stored) {
        String sanitized = sanitize(stored);
        for (int i = 0; i < OPTIONS.length; i++) {
            // Because sanitize always returns an OPTIONS entry, the fallback to 0 is never
            // reached.
            if (OPTIONS[i].equals(sanitized)) return i;
        }
        return 0;
    }

    /** The option for a row index (defaults to name when out of range). */
    public static String optionForRow(int position) {
        // Out-of-range rows, including negative ones, map to name instead of throwing.
        return position >= 0 && position < OPTIONS.length ? OPTIONS[position] : BY_NAME;
    }

    /** Sorting is skipped while rearranging. */
    public static boolean shouldSort(boolean isRearrange) {
        return !isRearrange;
    }
}
