package objects;

/**
 * String rules for per-album name and cover overrides (AlbumInfoHelper, AlbumEditLogic).
 */
public final class AlbumInfoLogic {

    private AlbumInfoLogic() {
    }

    public static boolean hasValue(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** The database key of an album: its trimmed name; null when it has no name. */
    public static String albumKey(String albumName) {
        return hasValue(albumName) ? albumName.trim() : null;
    }

    /** The override if one is set, else the album's own name. */
    public static String displayName(String override, String originalName) {
        return hasValue(override) ? override.trim() : originalName;
    }

    /**
     * The override to store for a typed name: null (clear) when it is blank or the album's own
     * name.
     */
    public static String nameOverrideToStore(String typedName, String originalName) {
        if (!hasValue(typedName) || (originalName != null && typedName.trim().equals(originalName.trim())))
            return null;
        return typedName.trim();
    }

    public static String artFileName(String albumKey) {
        return "albuminfo_" + fileSafe(albumKey) + ".jpg";
    }

    /** Reserved file-name characters become "_", as in the other art file names. */
    static String fileSafe(String key) {
        return key.replaceAll("[;\\\\/:*?\"<>|& ']", "_");
    }
}
