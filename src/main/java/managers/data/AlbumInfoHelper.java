/*
 * Reads a per-album name override and art path from the AlbumsInfo database through a lazily
 * filled in-memory cache keyed by album key. Each write goes to the database first and then evicts
 * that key's cache entry, so the next read reloads the fresh row. Art can be attached in three
 * ways: by renaming a pending cover file into place, by copying a local file, or by downloading an
 * http address to a temp file and renaming it. The copy and download paths run on a pool thread,
 * and their result is posted back to the main thread through OnlineArtCallback.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.background.ThreadPoolManager;
import managers.data.database.AlbumsInfoDatabase;

import objects.AlbumInfoLogic;
import objects.Song;

/**
 * Serves per-album custom display name and album art from the AlbumsInfo
 * database, cached lazily in an in-memory map.
 */
public class AlbumInfoHelper {

    private static final String TAG = AlbumInfoHelper.class.getName();

    /**
     * Each value is a two-element array: index 0 holds the name override and index 1 the art path.
     * When the database has no row, an array of two nulls is stored, so a missing row is cached
     * too and is not queried again.
     */
    private static final Map<String, String[]> infoCache = new ConcurrentHashMap<>();

    private AlbumInfoHelper() {
    }

    private static String[] getInfo(Context context, String albumKey) {
        // The map is read without the lock. Only a miss takes the map's monitor, which is the same
        // monitor the save and remove methods hold while they evict.
        String[] info = infoCache.get(albumKey);
        if (info == null) {
            synchronized (infoCache) {
                // The result is never null. Callers can therefore index [0] or [1] directly.
                info = AlbumsInfoDatabase.getInstance(context).getInfo(albumKey);
                if (info == null)
                    info = new String[2];
                infoCache.put(albumKey, info);
            }
        }
        return info;
    }

    /**
     * Returns the custom display name for the album, or the original album
     * name when no override exists.
     */
    public static String getDisplayName(Context context, String originalAlbumName) {
        try {
            // A null key means the name cannot be keyed. In that case the original name is shown
            // unchanged.
            String key = AlbumInfoLogic.albumKey(originalAlbumName);
            if (key == null)
                return originalAlbumName;

            String override = getInfo(context, key)[0];
            // The stored override, which may be null, and the original name are both handed to
            // AlbumInfoLogic.displayName, which chooses between them.
            return AlbumInfoLogic.displayName(override, originalAlbumName);
        } catch (Exception e) {
            e.printStackTrace();
            return originalAlbumName;
        }
    }

    /**
     * Returns the custom art path if it exists, or null.
     */
    public static String getArtPath(Context context, String originalAlbumName) {
        try {
            String key = AlbumInfoLogic.albumKey(originalAlbumName);
            if (key == null)
                return null;

            String artPath = getInfo(context, key)[1];
            // The file's existence is checked on every call, not cached. A recorded path whose
            // file has since been deleted is reported as no art.
            if (!AlbumInfoLogic.hasValue(artPath) || !new File(artPath).exists())
                return null;

            return artPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveName(Context context, String albumKey, String nameOverride) {
        if (albumKey == null)
            return;

        try {
            // The database is written before the cache entry is evicted. A later getInfo then
            // reloads the new value instead of keeping the old array.
            AlbumsInfoDatabase.getInstance(context).putName(albumKey, nameOverride);
            synchronized (infoCache) { infoCache.remove(albumKey); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveArt(Context context, String albumKey, String artPath) {
        try {
            // A null or empty path is ignored here. Clearing art goes through removeArt instead.
            if (albumKey != null && artPath != null && artPath.length() != 0) {
                AlbumsInfoDatabase.getInstance(context).putArt(albumKey, artPath);
                synchronized (infoCache) { infoCache.remove(albumKey); }
                Log.d(TAG, "saveArt " + albumKey + " -> " + artPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeArt(Context context, String albumKey) {
        if (albumKey == null)
            return;

        try {
            // The current path is read from the database rather than the cache, so the file
            // deleted is the one actually recorded.
            String currentArt = AlbumsInfoDatabase.getInstance(context).getInfo(albumKey)[1];
            if (AlbumInfoLogic.hasValue(currentArt)) {
                File file = new File(currentArt);
                if (file.exists())
                    file.delete();
            }

            // The art column is overwritten with an empty string rather than the row being
            // removed. This leaves any name override in place.
            AlbumsInfoDatabase.getInstance(context).putArt(albumKey, "");
            synchronized (infoCache) { infoCache.remove(albumKey); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the pending cover into the album's art file and saves its path.
     */
    public static boolean attachPendingCover(Context context, String albumKey, String pendingPath) {
        try {
            if (albumKey == null || pendingPath == null || pendingPath.length() == 0)
                return false;

            File pending = new File(pendingPath);
            // A missing pending file or a zero-length one is rejected before anything is renamed.
            if (!pending.exists() || pending.length() == 0)
                return false;

            File target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
            if (target == null)
                return false;

            // renameTo moves the file rather than copying it. If the move fails, the pending file
            // stays where it is and false is returned, so the caller may still call
            // discardPendingCover.
            if (pending.renameTo(target)) {
                saveArt(context, albumKey, target.getPath());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void discardPendingCover(String pendingPath) {
        if (pendingPath == null)
            return;

        try {
            File file = new File(pendingPath);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the file in 8 KB chunks. Success is judged by the target existing and being
     * non-empty, so an empty source yields false.
     */
    private static boolean copyFile(File source, File target) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);

            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            out.flush();

            return target.exists() && target.length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each stream is closed in its own try block. A failure to close the input still lets
            // the output be closed.
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Retrieves album art (file source -> copy, online source -> download first)
     * and stores it as the album's art. Runs off the main thread; the callback
     * is posted to the main thread.
     */
    public static void fetchOnlineArt(final Context context, final Song representativeSong, final String albumKey, final OnlineArtCallback callback) {
        try {
            if (albumKey == null || representativeSong == null) {
                if (callback != null)
                    callback.onResult(null);
                return;
            }

            // The lookup and file work run on the shared pool, so this method returns before any
            // art is stored.
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    String resultArtPath = null;
                    try {
                        // The album-id lookup is tried first. The track-id lookup is used only
                        // when the first result is null or empty.
                        String artAddress = SongsMetaDataHelper.retrieveAlbumArtByAlbumId(context, representativeSong, null);
                        if (artAddress == null || artAddress.length() == 0)
                            artAddress = SongsMetaDataHelper.retrieveAlbumArtByTrackId(context, representativeSong, null);

                        if (artAddress != null && artAddress.length() > 0) {
                            // An address that does not start with "http" is treated as a local
                            // file. It is copied rather than moved, so the source is left
                            // untouched.
                            if (!artAddress.startsWith("http")) {
                                File source = new File(artAddress);
                                if (source.exists() && source.length() > 0) {
                                    File target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
                                    if (target != null && copyFile(source, target)) {
                                        saveArt(context, albumKey, target.getPath());
                                        resultArtPath = target.getPath();
                                    }
                                }
                            } else {
                                // Each pool thread uses its own temp file name, so concurrent
                                // fetches do not share a temp file.
                                String tmpPath = StorageHelper.saveOnlineImageToStorage(context, artAddress, "albuminfo_dl_tmp_" + Thread.currentThread().getId() + ".jpg");
                                if (tmpPath != null && tmpPath.length() > 0 && new File(tmpPath).exists() && new File(tmpPath).length() > 0) {
                                    File target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
                                    // The downloaded temp file is renamed into the album's art
                                    // file. saveArt runs only when that rename succeeds.
                                    if (target != null && new File(tmpPath).renameTo(target)) {
                                        saveArt(context, albumKey, target.getPath());
                                        resultArtPath = target.getPath();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String result = resultArtPath;
                    try {
                        // The callback is always posted. It receives null when any step above
                        // failed, and the stored art path otherwise.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onResult(result);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // When scheduling fails, or when required arguments are missing, the callback runs
            // synchronously on the calling thread with null.
            if (callback != null)
                callback.onResult(null);
        }
    }

    public interface OnlineArtCallback {
        void onResult(String artPath);
    }
}
