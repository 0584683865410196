package view.custom;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import objects.Song;

/**
 * Pure derivations behind the list header: an info bar with scope
 * counts and the album chip strip built against the viewed artist.
 *
 * Everything here is a pure helper; this class never touches a View.
 */
public class ListHeaderLogic {

    private ListHeaderLogic() {}

    /**
     * The artist scope the list is painted against: the
     * globally-selected artist, or the first song's artist when no
     * selection has been made.
     */
    public static String resolveViewedArtist(String globallySelectedArtist, String firstSongArtist) {
        // Empty counts as unselected, like null; the fallback may itself be null.
        if ((globallySelectedArtist == null) || (globallySelectedArtist.length() == 0)) {
            return firstSongArtist;
        }
        return globallySelectedArtist;
    }

    /**
     * Artist the chip strip queries against: the viewed artist when
     * it is non-empty, otherwise the globally-selected artist.
     */
    public static String chipArtistKey(String viewedArtist, String globallySelectedArtist) {
        // Each resolver treats empty like null, so a selection of "" falls through to the other
        // value.
        if ((viewedArtist != null) && (viewedArtist.length() > 0)) {
            return viewedArtist;
        }
        return globallySelectedArtist;
    }

    /** Chips are hidden when there is no artist key. */
    public static boolean shouldHideChips(String chipArtistKey) {
        return (chipArtistKey == null) || (chipArtistKey.length() == 0);
    }

    /**
     * The info-bar counts cell: "ALBUMS · n · SONGS · m" (album part
     * omitted when n == 0). The caller supplies the two labels.
     */
    public static String infoBarCountsLabel(String albumsWord, int albumCount, String songsWord, int songCount) {
        // Labels are upper-cased with the default locale; for example, 2 albums and 14 songs give
        // "ALBUMS · 2 · SONGS · 14".
        String albums = (albumCount > 0) ? (albumsWord.toUpperCase() + " · " + albumCount + " · ") : "";
        return albums + songsWord.toUpperCase() + " · " + songCount;
    }

    /**
     * Distinct album count of the given song list; 0 for a null or
     * empty list.
     */
    public static int countDistinctAlbums(List<Song> resolvedSongs) {
        try {
            if ((resolvedSongs == null) || (resolvedSongs.isEmpty())) {
                return 0;
            }
            Set<Object> albumIds = new HashSet<>();
            for (Song song : resolvedSongs) {
                // Null songs are skipped; a null album id still counts as one distinct album.
                if (song != null) {
                    albumIds.add(song.getAlbumId());
                }
            }
            return albumIds.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
