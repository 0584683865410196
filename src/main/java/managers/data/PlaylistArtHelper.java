package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.data.database.PlaylistsInfoDatabase;

import objects.PlaylistArtLogic;

/**
 * Resolves the cover image for any playlist (user, Favorites, Recents) using the
 * playlist art database (managers.data.database.PlaylistsInfoDatabase), keyed by
 * {@link PlaylistArtLogic#artKey(String, String)}. Returns null when no custom
 * art exists so callers can fall back to the default resource.
 */
public class PlaylistArtHelper {

    /**
     * Log tag used by saveArt when a mapping is stored.
     */
    private static final String TAG = PlaylistArtHelper.class.getName();

    // path ("" = no art) cache, avoiding repeated db reads.
    private static final Map<String, String> artCache = new ConcurrentHashMap<String, String>();

    private PlaylistArtHelper() {
    }

    /**
     * The absolute art file path for a playlist, or null when it has no usable custom art.
     *
     * @param playlistId   database id for a user playlist, or null for Favorites/Recents
     * @param playlistName playlist name used to build the art key
     */
    public static String getArtPath(final Context context, final String playlistId, final String playlistName) {
        try {
            final String key = PlaylistArtLogic.artKey(playlistId, playlistName);
            if (key == null) {
                return null;
            }
            // An empty string caches a confirmed miss, so a playlist without art is read from the
            // database only once; null means not yet looked up.
            String path = artCache.get(key);
            if (path == null) {
                final String fromDb = PlaylistsInfoDatabase.getInstance(context).getArt(key);
                path = (fromDb != null) ? fromDb : "";
                artCache.put(key, path);
            }
            // The cached path is checked on disk each call, so a file deleted outside this class
            // yields null without clearing the cache entry.
            return PlaylistArtLogic.hasArt(path) && new File(path).exists() ? path : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Persist a custom cover path for the given playlist key and prime the cache.
     */
    public static void saveArt(final Context context, final String key, final String path) {
        try {
            // Empty or null input is ignored, so this can never store the empty miss marker as a
            // real path.
            if (key == null || path == null || path.length() == 0) {
                return;
            }
            // The database is written before the cache, so a failed write throws before the cache
            // is primed and leaves it unchanged.
            PlaylistsInfoDatabase.getInstance(context).putArt(key, path);
            artCache.put(key, path);
            Log.d(TAG, "saveArt " + key + " -> " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Remove a playlist's custom cover (file + mapping) so it falls back to the default. */
    public static void removeArt(final Context context, final String key) {
        if (key == null) {
            return;
        }
        try {
            // Reads the database rather than the cache so the stored file is found even when this
            // key was never cached.
            final String path = PlaylistsInfoDatabase.getInstance(context).getArt(key);
            if (PlaylistArtLogic.hasArt(path)) {
                final File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }
            PlaylistsInfoDatabase.getInstance(context).removeArt(key);
            // Caching an empty string rather than removing the key records the absence, so the
            // next lookup skips the database.
            artCache.put(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Promote a temporary (pending) cover file into the playlist's managed art file and
     * map it to the playlist. Returns true when art is now attached.
     */
    public static boolean attachPendingCover(final Context context, final String playlistName, final String pendingPath) {
        try {
            // Pending covers are keyed by name alone, which is the form used when no database id
            // exists yet.
            final String key = PlaylistArtLogic.artKeyForName(playlistName);
            if (key == null || pendingPath == null || pendingPath.length() == 0) {
                return false;
            }
            final File pending = new File(pendingPath);
            // A missing or zero-length temp file is rejected so an empty image is never attached.
            if (!pending.exists() || pending.length() == 0) {
                return false;
            }
            final File target = StorageHelper.prepareInternalFile(PlaylistArtLogic.artFileName(key));
            if (target == null) {
                return false;
            }
            // A rename is used instead of a copy, so on success the pending file no longer exists
            // at its old path; on failure it stays for the caller to discard.
            if (!pending.renameTo(target)) {
                return false;
            }
            // The cache is primed with the new target path, so the next getArt call finds it
            // without a database read.
            saveArt(context, key, target.getPath());
            if (!target.getPath().equals(PlaylistsInfoDatabase.getInstance(context).getArt(key))) {
                target.renameTo(pending);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Best-effort delete of a pending cover temp file. */
    public static void discardPendingCover(final String pendingPath) {
        if (pendingPath == null) {
            return;
        }
        try {
            final File pending = new File(pendingPath);
            if (pending.exists()) {
                pending.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
