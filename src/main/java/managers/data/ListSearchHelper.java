package managers.data;

import java.util.LinkedList;
import java.util.Locale;

import objects.Song;

/**
 * Filtering helpers for queue/playlist in-list search.
 */
public final class ListSearchHelper {

    private ListSearchHelper() {
    }

    /**
     * Case-insensitive match on title, artist, album, or genre.
     */
    public static boolean matches(Song song, String query) {
        if (song == null)
            return false;

        if (query == null)
            return true;

        // A blank query matches every non-null song.
        String trimmed = query.trim();
        if (trimmed.isEmpty())
            return true;

        // Both sides lowercase with the default locale, so matching follows device language casing
        // rules.
        String normalized = trimmed.toLowerCase(Locale.getDefault());
        return contains(song.getTitle(), normalized)
                || contains(song.getArtist(), normalized)
                || contains(song.getAlbum(), normalized)
                || contains(song.getGenre(), normalized);
    }

    /**
     * Returns the subset of {@code ids} whose songs match {@code query}, preserving
     * list order. Empty or blank query returns a copy of the full list.
     */
    public static LinkedList<String> filterSongIds(LinkedList<String> ids, String query) {
        LinkedList<String> filtered = new LinkedList<>();
        if (ids == null || ids.isEmpty())
            return filtered;

        // The query is only trimmed here; matches lowercases it.
        String normalizedQuery = query == null ? "" : query.trim();
        if (normalizedQuery.isEmpty()) {
            filtered.addAll(ids);
            return filtered;
        }

        for (String id : ids) {
            try {
                // A failing lookup skips that id instead of aborting the whole filter.
                if (matches(ArrayHelper.getSongFromId(id), normalizedQuery))
                    filtered.add(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filtered;
    }

    private static boolean contains(String haystack, String lowerNeedle) {
        if (haystack == null || haystack.isEmpty())
            return false;
        return haystack.toLowerCase(Locale.getDefault()).contains(lowerNeedle);
    }
}
