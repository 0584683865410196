package objects;

/**
 * String rules for playlist covers (PlaylistArtHelper). A user playlist is keyed by its database
 * id; Favorites, Recents and playlists not yet saved are keyed by name.
 */
public final class PlaylistArtLogic {

    private PlaylistArtLogic() {
    }

    /** A stored art path is set when it is not blank ("" marks no art). */
    public static boolean hasArt(String path) {
        return AlbumInfoLogic.hasValue(path);
    }

    public static String artKey(String playlistId, String playlistName) {
        return AlbumInfoLogic.hasValue(playlistId) ? "id:" + playlistId.trim() : artKeyForName(playlistName);
    }

    /** Null when the name is blank. */
    public static String artKeyForName(String playlistName) {
        return AlbumInfoLogic.hasValue(playlistName) ? "name:" + playlistName.trim() : null;
    }

    public static String artFileName(String key) {
        return "playlistart_" + AlbumInfoLogic.fileSafe(key) + ".jpg";
    }
}
