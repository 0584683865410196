/*
 * Decides which main-screen tabs exist, their order and their titles. Radio is currently the only
 * available tab. getVisibleTabs returns the defaults and does not read the database.
 * saveVisibleTabs filters the list and writes it under KEY_VISIBLE_TABS. The position and type
 * lookups convert between pager index and fragment type, falling back to index 0 or the Radio
 * type. Titles come from string resources and are then rewritten by adjustTitleByVersion.
 */
package managers.data;

import android.content.Context;
import android.text.TextUtils;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import managers.data.database.LocalDataBase;

import objects.Constants;

public class TabsManager {
    public static final String KEY_VISIBLE_TABS = "visible_tabs";

    public static boolean isTabsProLocked() {
        return false;
    }

    /** True when the only difference between the saved and current tab lists is the Radio
     *  tab. */
    public static boolean isRadioOnlyChange(List<Integer> saved, List<Integer> current, int radioType) {
        // Nulls and radioType are removed from both lists, which are then compared in order, and a
        // null list counts as empty. Saved [1, 2, 7] and current [1, 2] with radio 7 give true;
        // [2, 1] against [1, 2] gives false.
        return stripType(saved, radioType).equals(stripType(current, radioType));
    }

    private static ArrayList<Integer> stripType(List<Integer> list, int type) {
        ArrayList<Integer> out = new ArrayList<>();
        if (list != null) {
            for (Integer i : list) {
                // The null check must come first because i != type unboxes i.
                if (i != null && i != type) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    /**
     * A new list is built on each call, so callers can change it without affecting later calls.
     */
    public static ArrayList<Integer> getAvailableTabs() {
        ArrayList<Integer> tabs = new ArrayList<>();
        tabs.add(Constants.TYPE_FRAGMENT.RADIO.getValue());
        return tabs;
    }

    public static ArrayList<Integer> getDefaultTabs() {
        return getAvailableTabs();
    }

    public static ArrayList<Integer> getVisibleTabs(LocalDataBase localDataBase) {
        if (localDataBase == null) {
            return getDefaultTabs();
        }

        return getDefaultTabs();
    }

    public static void saveVisibleTabs(LocalDataBase localDataBase, List<Integer> tabs) {
        if (localDataBase == null) {
            return;
        }

        ArrayList<Integer> sanitizedTabs = sanitizeTabs(tabs);
        // sanitizeTabs already falls back to all available tabs, so the empty check here is a
        // second guard.
        localDataBase.putListInt(KEY_VISIBLE_TABS, sanitizedTabs.isEmpty() ? getDefaultTabs() : sanitizedTabs);
    }

    public static int getPositionForType(List<Integer> visibleTabs, int type) {
        if (visibleTabs == null || visibleTabs.isEmpty()) {
            return 0;
        }

        // indexOf boxes type and matches with equals. A type that is not visible maps to position
        // 0.
        int position = visibleTabs.indexOf(type);
        return position >= 0 ? position : 0;
    }

    public static int getPositionForType(LocalDataBase localDataBase, int type) {
        return getPositionForType(getVisibleTabs(localDataBase), type);
    }

    public static int getTypeForPosition(List<Integer> visibleTabs, int position) {
        // An empty list or an out-of-range position returns the Radio type instead of throwing.
        if (visibleTabs == null || visibleTabs.isEmpty() || position < 0 || position >= visibleTabs.size()) {
            return Constants.TYPE_FRAGMENT.RADIO.getValue();
        }

        return visibleTabs.get(position);
    }

    public static int getTypeForPosition(LocalDataBase localDataBase, int position) {
        return getTypeForPosition(getVisibleTabs(localDataBase), position);
    }

    /**
     * Types not listed here fall back to the All Songs header.
     */
    public static int getTitleResForType(int type) {
        if (type == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
            return R.string.header_all_songs;
        } else if (type == Constants.TYPE_FRAGMENT.ALBUMS.getValue()) {
            return R.string.header_album;
        } else if (type == Constants.TYPE_FRAGMENT.ARTISTS.getValue()) {
            return R.string.header_artist;
        } else if (type == Constants.TYPE_FRAGMENT.GENRES.getValue()) {
            return R.string.header_genre;
        } else if (type == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
            return R.string.header_playlists;
        } else if (type == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
            return R.string.header_folders;
        } else if (type == Constants.TYPE_FRAGMENT.RADIO.getValue()) {
            return R.string.header_radio;
        }

        return R.string.header_all_songs;
    }

    public static String getTabTitle(Context context, int type) {
        if (context == null) {
            return "";
        }

        return adjustTitleByVersion(context, context.getString(getTitleResForType(type)));
    }

    public static String getTabsSummary(Context context, List<Integer> tabs) {
        if (context == null || tabs == null || tabs.isEmpty()) {
            return "";
        }

        // Null types and empty labels are skipped, so [Radio, null] yields a single label.
        List<String> labels = new ArrayList<>();
        for (Integer type : tabs) {
            if (type == null) {
                continue;
            }

            String label = getTabTitle(context, type);
            if (!TextUtils.isEmpty(label)) {
                labels.add(label);
            }
        }

        return TextUtils.join(", ", labels);
    }

    /**
     * Keeps only available types and removes duplicates, keeping first-seen order. If nothing
     * valid remains, all available tabs are returned in their default order.
     */
    private static ArrayList<Integer> sanitizeTabs(List<Integer> tabs) {
        ArrayList<Integer> availableTabs = getAvailableTabs();
        Set<Integer> availableSet = new LinkedHashSet<>(availableTabs);
        Set<Integer> selectedTabs = new LinkedHashSet<>();

        if (tabs != null) {
            for (Integer tab : tabs) {
                if (tab != null && availableSet.contains(tab)) {
                    selectedTabs.add(tab);
                }
            }
        }

        if (selectedTabs.isEmpty()) {
            selectedTabs.addAll(availableTabs);
        }

        return new ArrayList<>(selectedTabs);
    }

    private static String adjustTitleByVersion(Context context, String value) {
        if (context == null || value == null) {
            return value;
        }

        // replaceAll treats the player_name text as a regular expression. When whichPitch equals
        // the LOVE value, each "432" is then replaced with "528".
        String adjusted = value.replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio));
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                adjusted = adjusted.replaceAll("432", "528");
            }
        }

        return adjusted;
    }
}
