package managers.UI;

import android.content.Context;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import objects.RadioSort;

import view.custom.menu.MenuSectionType;

/**
 * Shared sort selector for the radio list. Reads and writes the app-level
 * {@code radio_sort_by} preference and refreshes the radio surfaces in place
 * when a selection changes.
 */
public final class RadioSortPopup {

    // Long labels for the sort list.
    private static final int[] LONG = {
            R.string.radio_sort_name, R.string.radio_sort_votes,
            R.string.radio_sort_popular, R.string.radio_sort_newest,
            R.string.radio_sort_quality, R.string.radio_sort_country};
    // Short labels for compact display.
    private static final int[] SHORT = {
            R.string.sort_name, R.string.sort_votes,
            R.string.radio_sort_chip_popular, R.string.radio_sort_chip_newest,
            R.string.radio_sort_chip_quality, R.string.radio_sort_country};

    private RadioSortPopup() {
    }

    /** The current canonical sort token. */
    public static String current() {
        // Falls back to "name" when the database is not ready. The stored value goes through
        // RadioSort.canonical before it is used as an index.
        return MusicService.localDataBase != null
                ? RadioSort.canonical(MusicService.localDataBase.getString("radio_sort_by"))
                : "name";
    }

    /** The long display label for the current sort. */
    public static String label(Context context) {
        // The LONG and SHORT arrays must stay index-aligned with RadioSort's ordering, because the
        // index from RadioSort.indexOf is used on them directly.
        return context.getString(LONG[RadioSort.indexOf(current())]);
    }

    /** The short display label for the current sort. */
    public static String shortLabel(Context context) {
        return context.getString(SHORT[RadioSort.indexOf(current())]);
    }

    /** Shows the sort picker sheet; a selection persists and refreshes the radio surfaces. */
    public static void show(final Context c) {
        List<String> labels = new ArrayList<>();
        for (int id : LONG) {
            labels.add(c.getString(id));
        }
        // The selected index is mapped back through RadioSort.KEYS, so the label list built from
        // LONG must keep the same order as KEYS.
        SortSheet.show(c, c.getString(R.string.radio_sort_title), labels,
                RadioSort.indexOf(current()),
                index -> apply(c, RadioSort.KEYS[index]));
    }

    private static void apply(Context c, String key) {
        try {
            // When the save fails, the method returns early so the surfaces are not refreshed for
            // a sort that was never stored.
            MusicService.localDataBase.putString("radio_sort_by", key);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Only a Main context has surfaces to refresh; any other context just saves the
        // preference.
        if (!(c instanceof Main)) {
            return;
        }
        Main main = (Main) c;
        // Each refresh is guarded on its own, so one failure does not skip the others.
        try {
            if (main.radioPage != null) {
                main.radioPage.refreshAllAdapters();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keep the toolbar and menu sort labels in sync.
        try {
            if (main.toolbarHeaderView != null) {
                main.toolbarHeaderView.updateRadioSortToolbarLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (main.menuView != null) {
                main.menuView.updateSection(MenuSectionType.RADIO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
