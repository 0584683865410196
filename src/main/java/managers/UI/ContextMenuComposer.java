package managers.UI;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure assembly of the context-menu item lists.
 *
 * Each method returns the ordered item list as string-resource ids, computed
 * from plain booleans (the caller samples its state).
 */
public class ContextMenuComposer {

    private ContextMenuComposer() {
    }

    /**
     * Song context menu. Only audio files get the entries past "play". When the
     * file was opened from the recents list (inRecents) the add/remove-to-playlist
     * entry is hidden; otherwise it flips to remove when the file sits inside a
     * playlist (insidePlaylist).
     */
    public static List<Integer> songMenuItems(boolean isAudio, boolean inQueue,
                                              boolean inRecents, boolean insidePlaylist,
                                              boolean hasArtist, boolean canDelete,
                                              boolean showAlbumNav, boolean showArtistNav) {
        List<Integer> items = new ArrayList<>();
        // Play is always first and is the only entry for non-audio files, so callers can rely on a
        // one-item list in that case.
        items.add(R.string.play_song);
        if (isAudio) {
            // Add-or-remove play-next is one entry: its title follows whether
            // the file already sits in the queue.
            items.add(inQueue ? R.string.remove_from_play_next : R.string.add_to_play_next);
            // Recents opens skip the playlist entry entirely, regardless of insidePlaylist.
            if (!inRecents) {
                // Add/remove flips on whether the file already sits inside
                // the playlist. Hidden for recents opens.
                items.add(insidePlaylist ? R.string.remove_folder_to_playlist : R.string.add_folder_to_playlist);
            }
            // Order from here is fixed: pitch, metadata edit, optional album and artist
            // navigation, artist info, ringtone, then delete last.
            items.add(R.string.base_hz_menu);
            items.add(R.string.meta_edit);
            if (showAlbumNav) items.add(R.string.song_album);
            if (showArtistNav) items.add(R.string.song_artist);
            if (hasArtist) items.add(R.string.artist_info);
            items.add(R.string.song_ringtone);
            // Delete is appended last so it never shifts the position of the other entries.
            if (canDelete) items.add(R.string.delete_song);
        }
        return items;
    }

    /**
     * Playlist menu. The two-arg form defaults to a non-recents playlist.
     */
    public static List<Integer> playlistMenuItems(boolean isPlayNext, boolean isFavorites) {
        // Equivalent to passing isRecents false.
        return playlistMenuItems(isPlayNext, isFavorites, false);
    }

    /**
     * @param isPlayNext   the open menu targets the play-next queue.
     * @param isFavorites  the open menu targets the saved favorites.
     * @param isRecents    the menu targets recents; only select and cover are offered.
     */
    public static List<Integer> playlistMenuItems(boolean isPlayNext, boolean isFavorites, boolean isRecents) {
        List<Integer> items = new ArrayList<>();
        items.add(R.string.select_playlist);
        // Recents returns early with just select and cover, so its list is always two items long.
        if (isRecents) {
            items.add(R.string.playlist_cover);
            return items;
        }
        items.add(R.string.add_folder_to_playlist);
        items.add(R.string.playlist_cover);
        // When both isPlayNext and isFavorites are true, the favorites branch wins and clear
        // favorites is offered.
        if (!isPlayNext && !isFavorites) {
            // Saved named playlist is deletable. Favorites and play-next
            // cannot be deleted, only cleared.
            items.add(R.string.delete_playlist);
        } else if (isFavorites) {
            items.add(R.string.clear_favorites);
        } else {
            items.add(R.string.clear_play_next);
        }
        return items;
    }

    /**
     * Web-radio menu. Favorite add/remove flips on whether the station is
     * already saved; isInRecents adds the remove-from-recents entry.
     */
    public static List<Integer> radioMenuItems(boolean isFavourite, boolean isInRecents) {
        List<Integer> items = new ArrayList<>();
        items.add(R.string.play_radio);
        items.add(R.string.vote_radio);
        // One slot either way, so the recents entry, when present, is always fourth.
        items.add(isFavourite ? R.string.remove_radio_favorite : R.string.add_radio_favorite);
        if (isInRecents) {
            items.add(R.string.remove_radio_recents);
        }
        return items;
    }

    /** Shared head of the album/genre/artist menus; each appends its cover-art entry. */
    private static List<Integer> collectionMenuBase() {
        // Each call returns a fresh list, so album, genre and artist menus can append without
        // affecting each other.
        List<Integer> items = new ArrayList<>();
        items.add(R.string.play_all);
        items.add(R.string.shuffle_all);
        items.add(R.string.add_folder_to_playlist);
        items.add(R.string.add_to_play_next);
        return items;
    }

    /** Album menu. */
    public static List<Integer> albumMenuItems() {
        List<Integer> items = collectionMenuBase();
        items.add(R.string.album_cover_art);
        return items;
    }

    /** Genre menu. */
    public static List<Integer> genreMenuItems() {
        List<Integer> items = collectionMenuBase();
        items.add(R.string.genre_cover_art);
        return items;
    }

    /** Artist menu. */
    public static List<Integer> artistMenuItems() {
        List<Integer> items = collectionMenuBase();
        items.add(R.string.artist_cover_art);
        return items;
    }
}
