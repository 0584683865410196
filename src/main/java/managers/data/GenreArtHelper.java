/*
 * Looks up a per-genre art path in the GenresInfo database through an in-memory cache keyed by
 * GenreArtLogic.genreKey. A miss is cached as an empty string. saveArt and removeArt write to the
 * database and then update the cache entry directly, without evicting it.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.data.database.GenresInfoDatabase;

import objects.GenreArtLogic;
import objects.PlaylistArtLogic;

/**
 * Serves per-genre custom art path from the GenresInfo database, cached
 * in an in-memory map.
 */
public class GenreArtHelper {

    private static final String TAG = GenreArtHelper.class.getName();

    /**
     * An empty string marks a key already known to have no art. Only a null from the map triggers
     * a database read.
     */
    private static final Map<String, String> artCache = new ConcurrentHashMap<>();

    private GenreArtHelper() {
    }

    /**
     * Returns the cached custom art path if it exists, or null.
     */
    public static String getArtPath(Context context, String genreName) {
        try {
            String key = GenreArtLogic.genreKey(genreName);
            if (key == null)
                return null;

            String artPath = artCache.get(key);
            if (artPath == null) {
                // A null from the database becomes "". The miss is then cached, so the same genre
                // does not query again.
                artPath = GenresInfoDatabase.getInstance(context).getArt(key);
                if (artPath == null)
                    artPath = "";
                artCache.put(key, artPath);
            }

            // File existence is checked on every call. Art deleted from disk therefore reads as
            // null even though the cache still holds its path.
            if (!PlaylistArtLogic.hasArt(artPath) || !new File(artPath).exists())
                return null;

            return artPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the key form, not the genre name. Callers must pass the value produced by
     * GenreArtLogic.genreKey so that getArtPath finds it.
     */
    public static void saveArt(Context context, String key, String artPath) {
        try {
            if (key != null && artPath != null && artPath.length() != 0) {
                GenresInfoDatabase.getInstance(context).putArt(key, artPath);
                artCache.put(key, artPath);
                Log.d(TAG, "saveArt " + key + " -> " + artPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeArt(Context context, String key) {
        if (key == null)
            return;

        try {
            String currentArt = GenresInfoDatabase.getInstance(context).getArt(key);
            if (PlaylistArtLogic.hasArt(currentArt)) {
                File file = new File(currentArt);
                if (file.exists())
                    file.delete();
            }

            GenresInfoDatabase.getInstance(context).removeArt(key);
            // Caching "" after removing the row lets getArtPath return null without another
            // database query.
            artCache.put(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
