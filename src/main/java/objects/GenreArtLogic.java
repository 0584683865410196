package objects;

/**
 * String rules for per-genre covers (GenreArtHelper).
 */
public final class GenreArtLogic {

    private GenreArtLogic() {
    }

    /** The database key of a genre: its trimmed name; null when it has no name. */
    public static String genreKey(String genreName) {
        return AlbumInfoLogic.albumKey(genreName);
    }
}
