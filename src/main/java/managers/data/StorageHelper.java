/*
 * Static helpers that connect the app's storage, its saved state and its playback entry points.
 * They share state through static fields in Constants (folder Files, the selected song and the
 * current selections) and MusicService (localDataBase, songsList, playLists, the player).
 * initStorageParams sets the storage roots and makes sure localDataBase exists before
 * createFoldersIfNeeded builds the folder tree and starts the background tone copy, which reads
 * that database. The other helpers handle album art files, saving and restoring UI and song
 * selection, starting playback from a path or Uri, backups under the public Documents folder, and
 * the recent and favourite radio lists. Many methods catch Exception and only print it, so
 * failures usually show up as a false, empty or null result rather than a thrown error.
 */
package managers.data;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.art.colorparser.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import managers.UI.ImageCompression;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.database.LocalDataBase;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageHelper {
    /**
     * Tag for every Log call that uses TAG in this class; it holds the fully qualified class name,
     * not the simple one.
     */
    private static final String TAG = StorageHelper.class.getName();

    /**
     * Content URI of the audio table on the primary external volume, resolved once when the class
     * loads.
     */
    public static final Uri MEDIA_CONTENT_URI =
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Content URI of the playlists table on the volume named "external", also resolved once at
     * class load.
     */
    public static final Uri PLAYLIST_URI =
            MediaStore.Audio.Playlists.getContentUri("external");


    /**
     * Chooses the collection by API level. On Android 10 (API 29) and later it is the audio
     * collection of the external volume. On older devices it is the generic Files collection of
     * that volume, so a query against the older result sees every file type unless the caller
     * filters on media type.
     */
    public static Uri getAudioMediaUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
    }

    /**
     * Returns the text after the last dot of a name, or "" when there is none. The scan walks from
     * the end and stops before index 0, so a dot in the first position is ignored: "song.mp3"
     * gives "mp3", "a.tar.gz" gives "gz", and ".nomedia" and "readme" both give "". A null name
     * throws inside the try and also yields "".
     */
    public static String getExtension(String name) {
        String ext = "";
        try {

            final char[] tmp = name.toCharArray();
            for (int i = tmp.length - 1; i > 0; i--)
                if (tmp[i] == '.') {
                    ext = name.substring(i + 1, name.length());
                    break;
                }
        } catch (Exception ex) {
            ex.printStackTrace();
            ext = "";
        }
        return ext;
    }

    // 1 MB when small files are filtered out, otherwise 10 KB
    public static int getFileSizeFilter() {
        // The flag is read from MusicService.localDataBase on every call, so a changed setting
        // applies on the next call. If localDataBase has not been created yet, this line throws,
        // because nothing here catches.
        return MusicService.localDataBase.getBoolean("filter_small_files") ? 1048576 : 10240;
    }

    public static String getMimeType(File f) {
        String mime = "audio/*";
        try {
            final String extension = getExtension(f.getName());
            mime = getMimeTypeFromExtension(extension);
        } catch (Exception ex) {
            ex.printStackTrace();
            mime = "audio/*";
        }
        return mime;
    }
    /**
     * Looks the extension up in the platform MimeTypeMap, first exactly as given and then, when
     * getFileExtensionFromUrl returns non-null for it, in lower case. A lookup that yields null
     * becomes "audio/" plus the extension, so an unknown "xyz" gives "audio/xyz". If neither
     * branch runs, the result stays the empty string assigned on entry, because only null is
     * replaced afterwards.
     */
    public static String getMimeTypeFromExtension(final String extension) {
        String mime = "audio/*";
        try {
            mime = "";
            if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (MimeTypeMap.getFileExtensionFromUrl(extension) != null) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            if (mime == null) {
                mime = "audio/" + extension;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mime = "audio/*";
        }
        if (mime == null) {
            mime = "audio/*";
        }
        return mime;
    }

    /**
     * Returns true when the permission this app checks for is not granted: READ_MEDIA_AUDIO on API
     * 33 and later, WRITE_EXTERNAL_STORAGE before that. createFoldersIfNeeded, restoreFolders,
     * loadPlaylistsFromFile and loadSharedPreferencesFromFile all return early when this is true,
     * so on API 33+ those paths depend only on media-audio access.
     */
    public static boolean permissionsNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            Log.d(TAG, "Is Tiramisu? - true");
            return (ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED);
        } else {
            Log.d(TAG, "Is Marshmallow? - true");
            return (ContextCompat
                    .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Adds one to the persisted "songs_played" count by reading the value and writing it back. Any
     * failure, such as localDataBase not yet existing, is printed and ignored.
     */
    public static void addSongPlays() {
        try {
            MusicService.localDataBase.putInt("songs_played",  MusicService.localDataBase.getInt("songs_played") + 1);
            Log.d(TAG, "User listened to - " +  (MusicService.localDataBase.getInt("songs_played") + 1) + " songs");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves a file name to a File in the art folder and deletes an existing non-empty file
     * there, so the caller writes into a fresh file; a zero-length file is left in place and is
     * truncated by the callers' FileOutputStream anyway. The first log line needs
     * Constants.artFolderFile to be set. A null name makes loadArtFromStorage return null and
     * getPath throw; both callers run this inside a try that turns that into a failed result.
     */
    public static File prepareInternalFile(String mSelectedPhotoPath) {
        Log.d(TAG, "prepareInternalFile Constants.artFolderFile: " + Constants.artFolderFile.getPath());

        File mSelectedPhotoFile =
                loadArtFromStorage(mSelectedPhotoPath);
        Log.d(TAG, "prepareInternalFile: " + mSelectedPhotoFile.getPath());
        if (mSelectedPhotoFile.exists() && mSelectedPhotoFile.length() > 0) {
            Log.d(TAG, "Delete internal file first?");
            boolean result = mSelectedPhotoFile.delete();
            Log.d(TAG, result + "");
        }

        return  mSelectedPhotoFile;
    }

    /**
     * Plays whatever a file browser hands the app as a Uri. For a content Uri whose path contains
     * "msf:", the document id has the form type:id, and the part after the colon is looked up as a
     * song id in the loaded songs; for example, document id "msf:42" looks up song "42" and
     * replaces path with that song's path. Content Uris return true and file Uris return false
     * after selecting; null, other schemes and any exception also return false.
     */
    public static boolean initSpecificFileFromDevice(Context context, Uri mUri) {
        try {
            Log.e(TAG, "Try Play From Files Browser(scheme)");
            String path;
            String scheme;
            if (mUri == null) {
                Log.e(TAG, "Try Play From Files Browser - mUri = null");
                return false;
            }
            scheme = mUri.getScheme();
            path = mUri.getPath();
            Log.e(TAG, "Play From Files Browser(scheme):" + scheme);
            // A Uri without a scheme makes getScheme return null, so equals throws here and the
            // catch returns false.
            if (scheme.equals("content")) {
                Log.e(TAG, "Play From Files Browser: " + path);
                if (path.contains("msf:")) {

                    String docId = DocumentsContract.getDocumentId(mUri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    // If the lookup gives null, the next line throws and the method returns false
                    // through the outer catch.
                    Song linkSong = ArrayHelper.getSongFromId(split[1]);
                    Log.e(TAG, "Play From Files Browser song: " + linkSong.getPath());
                    path = linkSong.getPath();
                }
                // The radio check runs on the final path, so a document id that maps to a song
                // with a stream path is started as a radio song rather than searched among local
                // files.
                if (MusicPlayingHelper.isLiveRadioPath(path)) {
                    forceStopPlayerBeforeNewSong(context,
                            SongsQueryManager.createRadioSong(context, path));
                    return true;
                } else {
                    selectSongByPath(context, path);
                    return true;
                }
            } else if (scheme.equals("file")) {
                Log.e(TAG, "Play From Files Browser:" + path);
                selectSongByPath(context, path);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the Constants storage fields that the folder and backup helpers read. mostParentPath
     * starts as the app's external files dir and is then cut by getSubStringBeforeLastMark at
     * "/Android/". The SD root comes from EXTERNAL_SD_PATH1, else EXTERNAL_SD_PATH2, else
     * decideSdCardPath. localDataBase is created here when missing, before "is_in_sd" is read and
     * before createFoldersIfNeeded, whose background task reads it.
     */
    public static void initStorageParams(Context context) {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; getPath then
            // throws, and the catch skips the rest of the setup, including folder creation.
            Constants.mostParentPath = context.getExternalFilesDir(null);
            Constants.mostParentPath =
                    new File(ExternalStorageHelper.getSubStringBeforeLastMark(
                            Constants.mostParentPath.getPath(),
                            "/Android/"));
            Log.e(TAG, "mostParentPath:" + Constants.mostParentPath.getPath());
            // Called before the two EXTERNAL_SD_PATH fields are read below, so this order must
            // stay.
            ExternalStorageHelper.prepareStorage(context);
            // When set, PATH1 always replaces an earlier SD root, while PATH2 and decideSdCardPath
            // are only used while the root is still null. On a repeat call, an SD root from an
            // earlier call is kept unless PATH1 is set.
            if (ExternalStorageHelper.EXTERNAL_SD_PATH1 != null) {
                Constants.mostParentSDPath = new File(ExternalStorageHelper.EXTERNAL_SD_PATH1);
            }
            if (Constants.mostParentSDPath == null &&
                    ExternalStorageHelper.EXTERNAL_SD_PATH2 != null) {
                Constants.mostParentSDPath = new File(ExternalStorageHelper.EXTERNAL_SD_PATH2);
            }
            if (Constants.mostParentSDPath != null &&
                    Constants.mostParentSDPath != null) {
                Log.e(TAG, "mostParentSDPath:" + Constants.mostParentSDPath.getPath());
            }
            if (Constants.mostParentSDPath == null) {
                Constants.mostParentSDPath =
                        ExternalStorageHelper.decideSdCardPath(context);
            }
            if (MusicService.localDataBase == null) {
                MusicService.localDataBase = new LocalDataBase(context);
            }
            // isInSD is reloaded from the stored "is_in_sd" flag on every call, so the database
            // must exist at this point, which the check just above ensures.
            Constants.isInSD = MusicService.localDataBase.getBoolean("is_in_sd");
            createFoldersIfNeeded(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the app folder tree under the external files dir: a main folder named by the app
     * name string, with art, extra, m3u, pls and temp folders inside it. Each Constants File is
     * built only while it is null, so the paths chosen by the first successful call stay for the
     * life of the process. Without the permission it returns before doing anything, including the
     * tone seeding. An exception during folder setup still reaches loadExtraMusicFromRaw, which
     * sits after the try.
     */
    public static void createFoldersIfNeeded(Context context) {
        try {
            if (StorageHelper.permissionsNeeded(context)) {
                Log.e(TAG, "No Write Permission");
                return;
            }
            if (Constants.mainFolderFile == null) {
                // mkdirs also creates missing parents, so the external files dir does not have to
                // exist yet; the nested folders below are built on this one.
                Constants.mainFolderFile = new File(context
                        .getExternalFilesDir(null)
                        + File.separator + context.getString(R.string.app_name));
                Constants.mainFolderFile.mkdirs();
                Log.d(TAG, "Constants.mainFolderFile: " + Constants.mainFolderFile.getPath());
            } else {
                Log.d(TAG, "Constants.mainFolderFile: " + Constants.mainFolderFile.getPath());
            }
            // The sub-folders are only built when their field is null, and they are placed under
            // whatever mainFolderFile holds at that moment, including a value set elsewhere.
            if (Constants.artFolderFile == null) {
                Constants.artFolderFile = new File(Constants.mainFolderFile
                        + File.separator + Constants.artFolder);
                Constants.artFolderFile.mkdirs();
            }
            Log.d(TAG, "Constants.artFolderFile: " + Constants.artFolderFile.getPath());
            if (Constants.extraFolderFile == null) {
                Constants.extraFolderFile = new File(Constants.mainFolderFile
                        + File.separator + Constants.extraFolder);
                Constants.extraFolderFile.mkdirs();
            }
            if (Constants.m3uFolderFile == null) {
                Constants.m3uFolderFile = new File(Constants.mainFolderFile
                        + File.separator + Constants.m3uFolder);
                Constants.m3uFolderFile.mkdirs();
            }
            if (Constants.plsFolderFile == null) {
                Constants.plsFolderFile = new File(Constants.mainFolderFile
                        + File.separator + Constants.plsFolder);
                Constants.plsFolderFile.mkdirs();
            }
            // The temp folder, unlike the others, is rebuilt on every call rather than only while
            // null.
            manageTempFolder();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadExtraMusicFromRaw(context);
    }

    /**
     * Always reassigns Constants.tempFolderFile under the main folder and creates it when missing.
     * When it already exists and MusicService.player is null, isRadioActive is called with the
     * selected song and TAG, and the boolean it returns is discarded. If mainFolderFile is null,
     * string concatenation builds the path from the text "null".
     */
    public static void manageTempFolder() {
        Constants.tempFolderFile = new File(Constants.mainFolderFile
                + File.separator + Constants.tempFolder);
        if (!Constants.tempFolderFile.exists()) {
            Constants.tempFolderFile.mkdirs();
        } else {
            if (MusicService.player == null) {
                MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            }
        }
    }

    /**
     * Seeds the extra folder with one bundled tone file on a pool thread, so the caller does not
     * wait for the copy. It does nothing when the stored flag "deleted_tune_check_on_purpose" is
     * set, or when the extra folder already holds any entry. That makes it a one-time copy: once
     * the tone is written, the folder is no longer empty.
     */
    private static void loadExtraMusicFromRaw(Context context) {
        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            try {
                if (MusicService.localDataBase.getBoolean("deleted_tune_check_on_purpose")) {
                    Log.d(TAG, "cancel pure440hztone Saving...");
                    return;
                }
                // listFiles returns null when the folder does not exist or cannot be read, and
                // that case is treated like an empty folder.
                if (Constants.extraFolderFile.listFiles() == null ||
                        Constants.extraFolderFile.listFiles().length == 0) {
                    String fileName = "";
                    InputStream in = null;
                    // The resource follows Constants.whichPitch: NONE and PURE both copy
                    // pure440hztone and LOVE copies pure523hztone. The saved file takes the
                    // resource name with an .mp3 suffix.
                    if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
                        Log.d(TAG, "pure440hztone is Saving...");
                        in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure440hztone);
                        fileName = "pure440hztone.mp3";
                    } else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                        Log.d(TAG, "pure523hztone is Saving...");
                        fileName = "pure523hztone.mp3";
                        in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure523hztone);
                    } else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) {
                        Log.d(TAG, "pure440hztone is Saving...");
                        in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure440hztone);
                        fileName = "pure440hztone.mp3";
                    }
                    FileOutputStream out = new FileOutputStream(Constants.extraFolderFile.getPath() + File.separator + fileName);
                    byte[] buff = new byte[1024];
                    int read = 0;
                    try {
                        // Copies in 1 KB chunks until read reports end of stream with -1; a
                        // zero-byte read also ends the loop.
                        while ((read = in.read(buff)) > 0) {
                            out.write(buff, 0, read);
                        }
                    } finally {
                        in.close();
                        out.close();
                        Log.d(TAG, fileName + " is Saved...");
                        try {
                            SongsMetaDataHelper.notifyMediaScanner(context,
                                    Constants.extraFolderFile.getPath() + File.separator + fileName, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Recursively copies a file or directory tree. For a directory, the target is created with
     * mkdir, which is enough because each recursion level creates its own folder before its
     * children, provided the top target's parent exists. It then recurses into every child whose
     * name does not end with "Backups", "AlbumArt" or "hztone.mp3", so backup folders, album art
     * folders and the seeded tone files are left out. A plain file is copied byte for byte in 1 KB
     * chunks, replacing any existing target.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) {

        if (sourceLocation.isDirectory()) {
            try {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }
                String[] children = sourceLocation.list();
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    // Errors are caught per child, so one failed entry does not stop the copy of
                    // its siblings.
                    try {
                        if (!children[i].endsWith("Backups") &&
                                !children[i].endsWith("AlbumArt") &&
                                !children[i].endsWith("AlbumArt") &&
                                !children[i].endsWith("hztone.mp3")) {
                            copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                                    new File(targetLocation, children[i]));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The streams are closed in the try and again by closeQuietly in finally; the second
            // close has no effect on the normal path and covers the exception path.
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (IOException in1) {
                in1.printStackTrace();
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * Returns the path without its last component, ignoring one trailing separator.
     * endsWithoutSlash is true when the path does end with the separator, which moves the search
     * start back past it. "/a/b/c" and "/a/b/c/" both give "/a/b", "/a" gives "", and "abc" makes
     * lastIndexOf return -1, so substring throws and null is returned. A null path also returns
     * null.
     */
    @Nullable
    public static String getParentDirPath(String currentDirPath) {
        String parentDirPath = null;
        try {
            boolean endsWithoutSlash = currentDirPath.endsWith(File.separator);
            parentDirPath = currentDirPath.substring(0, currentDirPath.lastIndexOf(File.separatorChar,
                    endsWithoutSlash ? currentDirPath.length() - 2 : currentDirPath.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentDirPath;
    }

    /**
     * Blanks the persisted last-song keys: id and path become empty strings and the played
     * position becomes 0.
     */
    public static void clearLastSongState() {
        try {
            Log.i(TAG, "clear LastSongState");
            MusicService.localDataBase.putString("song_id", "");
            MusicService.localDataBase.putString("song_path", "");
            MusicService.localDataBase.putLong("song_played_duration", 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets both the in-memory selection in Constants and the persisted UI keys. Writing -1 to
     * "which_fragment" means a later loadLastUIState matches none of its cases and restores
     * nothing, and the album keys set to 0 also fail the greater-than-zero checks there.
     */
    public static void clearLastUIState() {
        try {
            Log.i(TAG, "clear LastUIState");
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ALL_SONGS.getValue();
            Constants.currentlySelectedAlbum = -1;
            Constants.currentlySelectedPlayList = null;
            Constants.currentlySelectedArtist = null;
            Constants.currentlySelectedGenre = null;
            MusicService.localDataBase.putInt("which_fragment", -1);
            MusicService.localDataBase.putString("playlist_id", "");
            MusicService.localDataBase.putLong("album_name", 0L);
            MusicService.localDataBase.putString("artist_name", "");
            MusicService.localDataBase.putLong("artist_album_name", 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether the album art provider serves a file for albumId by appending the id to
     * Constants.albumArtInAndroid and opening the result read-only. The descriptor is closed at
     * once, and only whether it was non-null is returned. openFileDescriptor throws
     * FileNotFoundException when there is no art, and every exception is swallowed here, so
     * missing art and any error both give false. The Uri path must also be at least 5 characters
     * long.
     */
    public static boolean albumArtExistsForId(Context context, long albumId) {
        try {
            Uri artUri = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), albumId);
            if (artUri != null && artUri.getPath().length() >= 5) {
                ParcelFileDescriptor artDescriptor = context.getContentResolver().openFileDescriptor(artUri, "r");
                closeQuietly(artDescriptor);
                return artDescriptor != null;
            }
            Log.d(TAG, "album art not found");
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Resolves an art file name inside Constants.artFolderFile; a null name gives null. If
     * artFolderFile is itself null, File(File, String) treats the parent as absent and returns a
     * relative File holding just the name, instead of failing.
     */
    public static File loadArtFromStorage(String path) {
        if (path == null) {
            return null;
        }
        File f = null;
        try {
            f = new File(Constants.artFolderFile, path);
        } catch (Exception ex) {
            f = null;
        }
        return f;
    }

    /**
     * Resolves the same way as loadArtFromStorage, but from the folder's path string. A null
     * artFolderFile therefore throws on getPath, and the catch returns null instead of a relative
     * File.
     */
    public static File loadArtFromInternal(String path) {
        if (path == null) {
            return null;
        }
        File f = null;
        try {
            f = new File(Constants.artFolderFile.getPath(), path);
        } catch (Exception ex) {
            f = null;
        }
        return f;
    }

    /**
     * Writes a bitmap as JPEG at quality 75 into the art folder under the given name and returns
     * the written path, or "" on any failure. An existing file is deleted first; the delete result
     * is only logged, and FileOutputStream truncates a file that survives.
     */
    public static String saveLocalImageToStorage(String mSelectedPhotoInternalPath,
                                                 Bitmap finalBitmap) {
        try {
            File file = loadArtFromStorage(
                    mSelectedPhotoInternalPath);
            Log.d(ExternalStorageHelper.TAG, "saveLocalImageToStorage: " + file);
            if (file.exists()) {
                Log.d(ExternalStorageHelper.TAG, "Delete external file first");
                boolean result = file.delete();
                Log.d(ExternalStorageHelper.TAG, result + "");
            }
            OutputStream outputStream = new FileOutputStream(file.getPath());
            try {
                // Bitmap.getConfig returns null when the bitmap's internal format is not one of
                // the public configs. Such a bitmap is first copied into an immutable RGB_565
                // bitmap. A failed copy returns "", and the stream that is already open is closed
                // by the finally block.
                if (finalBitmap.getConfig() == null) {
                    finalBitmap = finalBitmap.copy(Bitmap.Config.RGB_565, false);
                    if (finalBitmap == null) {
                        return "";
                    }
                }
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                outputStream.close();
            } finally {
                closeQuietly(outputStream);
            }
            return file.getPath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Copies the image behind a content Uri into the art folder under mSelectedPhotoPath and
     * returns the copy's path, or "" when copying or compressing fails. The descriptor is opened
     * before the try, so a Uri that cannot be opened throws FileNotFoundException to the caller
     * instead of returning "". Reads are buffered 8 KB at a time and written out in chunks of up
     * to 1 KB.
     */
    public static String saveLocalImageToStorage(Context context,
                                                 Uri uri, String mSelectedPhotoPath) throws FileNotFoundException {

        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        InputStream stream = new FileInputStream(fileDescriptor);
        FileOutputStream fos = null;
        try {
            BufferedInputStream bufferInStream = new BufferedInputStream(stream, 8192);
            // The target is prepared only after the source has opened, so a Uri that cannot be
            // opened leaves existing art with this name untouched.
            File mSelectedPhotoFile = prepareInternalFile(mSelectedPhotoPath);
            fos = new FileOutputStream(mSelectedPhotoFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = bufferInStream.read(buf)) > 0) {

                fos.write(buf, 0, len);
            }
            // The streams are closed before compressing, so compressFile works on the complete
            // file. It is then called three times on the same file before the path is returned.
            try {
                fos.flush();
                stream.close();
                bufferInStream.close();
                fos.close();
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile name - " + mSelectedPhotoPath);
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile Path - "
                        + mSelectedPhotoFile.getPath());
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile Size - "
                        + mSelectedPhotoFile.length());
                ImageCompression.compressFile(mSelectedPhotoFile);
                ImageCompression.compressFile(mSelectedPhotoFile);
                ImageCompression.compressFile(mSelectedPhotoFile);
                return mSelectedPhotoFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            closeQuietly(fos);
            closeQuietly(stream);
            closeQuietly(parcelFileDescriptor);
        }
    }

    /**
     * Downloads an image URL into the art folder under mProfileImgPath, compresses it three times
     * and returns its path. Unlike the two local variants, a null URL or any failure returns null
     * rather than "", so callers need a null check. The target is prepared before the connection
     * is made, so when a download fails, any earlier file with that name has already been deleted
     * or is left partly written.
     */
    public static String saveOnlineImageToStorage(Context context, String file_url, String mProfileImgPath) {
        if (file_url == null) {
            return null;
        }
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            Log.d("Downloading Album Art", "From:" + file_url);
            Log.d("Downloading Album Art", "Named:" + mProfileImgPath);
            // A malformed URL throws MalformedURLException here, which the outer catch turns into
            // null.
            URL url = new URL(file_url);
            File mSelectedPhotoFile = prepareInternalFile(mProfileImgPath);
            fos = new FileOutputStream(mSelectedPhotoFile);
            URLConnection conection = url.openConnection();
            conection.connect();
            in = new BufferedInputStream(url.openStream(), 8192);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {

                fos.write(buf, 0, len);
            }
            try {
                in.close();
                fos.flush();
                fos.close();
                ImageCompression.compressFile(mSelectedPhotoFile);
                ImageCompression.compressFile(mSelectedPhotoFile);
                ImageCompression.compressFile(mSelectedPhotoFile);
                return mSelectedPhotoFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(fos);
        }
    }

    public static boolean isLegitImageFile(String profileImgUrl) {
        return profileImgUrl != null &&
                ((profileImgUrl.length() > 10 && profileImgUrl.startsWith("http")) ||
                        profileImgUrl.toLowerCase().endsWith("png") ||
                        profileImgUrl.toLowerCase().endsWith("jpg") ||
                        profileImgUrl.toLowerCase().endsWith("jpeg") ||
                        profileImgUrl.toLowerCase().endsWith("gif"));
    }

    public static void loadLastSongState(final WeakReference<Main> weakReference, boolean overrideSingleSong) {
        Log.d(TAG, "try LastSongState");
        try {
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            clearLastSongState();
            return;
        }
    }

    /**
     * Restores the screen and selection saved by saveLastUIState, switching on the persisted
     * "which_fragment" value. Some codes share behaviour: 1 and 10 open an album, 2, 20 and 200 an
     * artist, 3 and 30 a genre, and 4 and 40 a playlist, while 0 reloads the whole song list, 5
     * shows folders and 6 restores a radio station. Unknown codes, including the -1 written by
     * clearLastUIState, do nothing. Each case catches its own errors; only a failure outside them,
     * such as reading the database, clears the stored UI state.
     */
    public static void loadLastUIState(final WeakReference<Main> weakReference) {
        try {
            Log.i(TAG, "load LastUIState:");
            Log.i(TAG, "which_fragment - " + MusicService.localDataBase.getInt("which_fragment"));

            switch (MusicService.localDataBase.getInt("which_fragment")) {
                case 0: {
                    try {
                        // Case 0 first clears the saved state, which writes -1, then copies the
                        // main page's local songs into a new LinkedList. Adding to or removing
                        // from one list afterwards does not change the other.
                        clearLastUIState();
                        MusicService.currentSongsList =
                                new LinkedList<>(weakReference.get().mainPage.localSongsList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 1: {
                    Log.i(TAG, "album - " + MusicService.localDataBase.getLong("album_name"));
                    try {
                        // Album ids are restored only when above 0, and clearLastUIState stores 0,
                        // so a cleared state skips this.
                        if (MusicService.localDataBase.getLong("album_name") > 0) {
                            Constants.currentlySelectedAlbum = MusicService.localDataBase.getLong("album_name");
                            PlayerUiHelper.goSelectedSongAlbum(weakReference,
                                    Constants.currentlySelectedAlbum, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    try {
                        Log.i(TAG, "artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
                        // The artist restore resets the album selection to -1 and reloads both the
                        // artist name and the album chosen inside that artist before navigating,
                        // with false passed to goSelectedSongArtist.
                        Constants.currentlySelectedAlbum = -1;
                        Constants.currentlySelectedArtist = MusicService.localDataBase.getString("artist_name");
                        Constants.currentlySelectedAlbumInArtist = MusicService.localDataBase.getLong("artist_album_name");
                        PlayerUiHelper.goSelectedSongArtist(weakReference,
                                Constants.currentlySelectedArtist, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    Log.i(TAG, "genre - " + MusicService.localDataBase.getString("genre"));
                    try {
                        if (MusicService.localDataBase.getString("genre") != null) {
                            Constants.currentlySelectedGenre = MusicService.localDataBase.getString("genre");
                            PlayerUiHelper.goSelectedSongGenre(weakReference,
                                    Constants.currentlySelectedGenre, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 4:
                case 40: {
                    try {
                        String id = MusicService.localDataBase.getString("playlist_id");
                        Log.i(TAG, "playlist id - " + id);
                        // A saved PLAY_NEXT id with an empty queue is not restored, which leaves
                        // the default view. For any other id, an empty playlist set or an empty id
                        // ends the method. Otherwise the first playlist with an equal id is
                        // selected, the pager jumps to the playlists page without a smooth scroll,
                        // the playlist is entered, and the method returns at once.
                        if (id.equals(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()) &&
                                (MusicService.queueList == null || MusicService.queueList.isEmpty())) {
                            Log.i(TAG, "playlist id - " + id);
                            Log.i(TAG, "Load Regular All Songs");
                        } else {
                            if (MusicService.playLists == null ||
                                    MusicService.playLists.isEmpty()) {
                                return;
                            }
                            if (id == null || id.length() <= 0) {
                                return;
                            }
                            for (PlayList pList : MusicService.playLists) {
                                if (pList.getId().equals(id)) {
                                    Constants.currentlySelectedPlayList = pList;
                                    weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.PLAYLISTS.getValue(), false);
                                    PlayListsManager.enterPlaylist(weakReference.get(),
                                            Constants.currentlySelectedPlayList.getId(), true);
                                    Log.i(TAG, "song found in playlistFragment");
                                    return;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 5: {
                    try {
                        // A non-empty last folder path only switches the pager to the folders
                        // page; no folder is opened here.
                        Log.i(TAG, "last folder path - " + MusicService.localDataBase.getString("last_folder_path"));
                        if (MusicService.localDataBase.getString("last_folder_path") != null
                                && MusicService.localDataBase.getString("last_folder_path").length() > 0) {

                            Log.i(TAG, "song found in folder - " + MusicService.localDataBase.getString("last_folder_path"));
                            weakReference.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.FOLDERS.getValue(), false);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 6: {
                    // radio
                    try {
                        Log.i(TAG, "last_radio_station_id - " + MusicService.localDataBase.getString("last_radio_station_id"));
                        // Radio is restored only when no song is already selected and a station
                        // uuid was saved. The station is fetched by uuid asynchronously, so the
                        // method returns before the result arrives. The callback takes the first
                        // item of the returned playlist and posts to radioPage, where
                        // Constants.onlyPrepareRadio is set to true just before
                        // radioPage.continueLoad receives the item as RADIO_SELECTED.
                        if (Constants.selectedSongToPlay == null) {
                            if (MusicService.localDataBase.getString("last_radio_station_id") != null
                                    && MusicService.localDataBase.getString("last_radio_station_id").length() > 0) {

                                Log.i(TAG, "song is radio - " + MusicService.localDataBase.getString("last_radio_station_id"));

                                List<String> uuids = new ArrayList<>();
                                uuids.add(MusicService.localDataBase.getString("last_radio_station_id"));
                                StreamingHelper.loadRadioStationsByUUIDs(weakReference.get(), uuids,
                                        Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), new MusicCallback() {
                                            @Override
                                            public void continueLoad(int what, Object response) {
                                                try {
                                                    Log.d(TAG, "loadRadioStationsByUUIDs continueLoad");
                                                    StreamingPlaylist object = (StreamingPlaylist) response;
                                                    if (object == null) {
                                                        return;
                                                    }
                                                    if (object.getPlaylistItems() == null) {
                                                        return;
                                                    }
                                                    // get(0) requires a non-empty item list; an empty
                                                    // list throws here, and the surrounding catch prints
                                                    // it.
                                                    StreamingPlaylistItem streamingPlaylistItem = object.getPlaylistItems().get(0);
                                                    if (streamingPlaylistItem == null) {
                                                        return;
                                                    }
                                                    if (weakReference.get() == null) {
                                                        Log.d(TAG, "loadRadioStationsByUUIDs weakReference null");
                                                    }
                                                    if (weakReference.get().radioPage == null) {
                                                        Log.d(TAG, "loadRadioStationsByUUIDs radioPage null");
                                                    }
                                                    weakReference.get().radioPage.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Constants.onlyPrepareRadio = true;
                                                                weakReference.get().radioPage.continueLoad(
                                                                        Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(),
                                                                        streamingPlaylistItem);
                                                            }catch (Exception ex){
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    return;
                                                }catch(Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                return;
                            }
                        }
                        // When no station request is made, onlyPrepareRadio is set back to false.
                        Constants.onlyPrepareRadio = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                // Code 10 repeats the album restore of code 1.
                case 10: {
                    Log.i(TAG, "album - " + MusicService.localDataBase.getLong("album_name"));
                    try {
                        if (MusicService.localDataBase.getLong("album_name") > 0) {
                            Constants.currentlySelectedAlbum = MusicService.localDataBase.getLong("album_name");
                            PlayerUiHelper.goSelectedSongAlbum(weakReference,
                                    Constants.currentlySelectedAlbum, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                // Codes 20 and 200 repeat the artist restore of code 2.
                case 20: {
                    try {
                        Log.i(TAG, "artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
                        Constants.currentlySelectedAlbum = -1;
                        Constants.currentlySelectedArtist = MusicService.localDataBase.getString("artist_name");
                        Constants.currentlySelectedAlbumInArtist = MusicService.localDataBase.getLong("artist_album_name");
                        PlayerUiHelper.goSelectedSongArtist(weakReference,
                                Constants.currentlySelectedArtist, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                // Code 30 repeats the genre restore of code 3.
                case 30: {
                    Log.i(TAG, "genre - " + MusicService.localDataBase.getString("genre"));
                    try {
                        if (MusicService.localDataBase.getString("genre") != null) {
                            Constants.currentlySelectedGenre = MusicService.localDataBase.getString("genre");
                            PlayerUiHelper.goSelectedSongGenre(weakReference,
                                    Constants.currentlySelectedGenre, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 200: {
                    try {
                        Log.i(TAG, "artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
                        Constants.currentlySelectedAlbum = -1;
                        Constants.currentlySelectedArtist = MusicService.localDataBase.getString("artist_name");
                        Constants.currentlySelectedAlbumInArtist = MusicService.localDataBase.getLong("artist_album_name");
                        PlayerUiHelper.goSelectedSongArtist(weakReference,
                                Constants.currentlySelectedArtist, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Reached only by failures outside the per-case catches, such as getInt failing on a
            // null database; the saved UI state is then wiped.
            ex.printStackTrace();
            clearLastUIState();
        }
    }

    /**
     * Persists the selected song's id and path under "song_id" and "song_path". With no selected
     * song, the previous values stay. The played position key that clearLastSongState resets is
     * not written here.
     */
    public static void saveLastSongState() {
        try {
            Log.i(TAG, "saveLastSongState");
            if (Constants.selectedSongToPlay != null) {
                Log.i(TAG, "song id - " + Constants.selectedSongToPlay.getId());
                Log.i(TAG, "song title - " + Constants.selectedSongToPlay.getTitle());
                MusicService.localDataBase.putString("song_id", Constants.selectedSongToPlay.getId());
                MusicService.localDataBase.putString("song_path", Constants.selectedSongToPlay.getPath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the current browsing selection from Constants into localDataBase. While a radio stream
     * is active, it only switches Constants.whichFragment to the radio page, resets all in-memory
     * selections and returns without writing anything. Otherwise each key is written in its own
     * try, so one failure does not stop the rest. The playlist id is written unless it is a
     * PLAY_NEXT playlist, the album id only above 0 and the artist only when non-empty; the
     * artist's album and the genre are always written, even as -1 or null. The "which_fragment"
     * key is not written by this method.
     */
    public  static void saveLastUIState() {
        try {
            Log.i(TAG, "Save Last App State:");
            try {
                if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, null)) {
                    Constants.whichFragment = Constants.TYPE_FRAGMENT.RADIO.getValue();

                    Constants.currentlySelectedAlbum = -1;
                    Constants.currentlySelectedAlbumInArtist = -1;
                    Constants.currentlySelectedPlayList = null;
                    Constants.currentlySelectedArtist = null;
                    Constants.currentlySelectedGenre = null;
                    return;
                }
                Log.i(TAG, "which_fragment - " + Constants.whichFragment);
                Log.i(TAG, "Constants.currentlySelectedAlbum: " + Constants.currentlySelectedAlbum);
                Log.i(TAG, "Constants.currentlySelectedPlayList: " + Constants.currentlySelectedPlayList);
                Log.i(TAG, "Constants.currentlySelectedArtist: " + Constants.currentlySelectedArtist);
                Log.i(TAG, "Constants.currentlySelectedAlbumInArtist: " + Constants.currentlySelectedAlbumInArtist);
                Log.i(TAG, "Constants.currentlySelectedGenre: " + Constants.currentlySelectedGenre);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (Constants.currentlySelectedPlayList != null) {
                    if (!Constants.currentlySelectedPlayList.getPlaylistType()
                            .equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue())) {
                        MusicService.localDataBase.putString("playlist_id", Constants.currentlySelectedPlayList.getId());
                        Log.i(TAG, "last playlist - " + MusicService.localDataBase.getString("playlist_id"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (Constants.currentlySelectedAlbum > 0) {
                    MusicService.localDataBase.putLong("album_name", Constants.currentlySelectedAlbum);
                    Log.i(TAG, "last album - " + MusicService.localDataBase.getLong("album_name"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (Constants.currentlySelectedArtist != null) {
                    if (Constants.currentlySelectedArtist.length() > 0) {
                        MusicService.localDataBase.putString("artist_name", Constants.currentlySelectedArtist);
                        Log.i(TAG, "last artist - " + MusicService.localDataBase.getString("artist_name"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                MusicService.localDataBase.putLong("artist_album_name", Constants.currentlySelectedAlbumInArtist);
                Log.i(TAG, "last artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                MusicService.localDataBase.putString("genre", Constants.currentlySelectedGenre);
                Log.i(TAG, "last genre - " + MusicService.localDataBase.getString("genre"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The folder path is read and logged but not written here.
                if (MusicService.localDataBase.getString("last_folder_path") != null) {
                    Log.i(TAG, "last folder path - " + MusicService.localDataBase.getString("last_folder_path"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts playback of the loaded song that matches a path. A song matches when its stored path
     * equals the given path or its absolute form, ignoring case, or when only the file names
     * match. So "/sdcard/Music/a.mp3" matches a song stored as "/storage/x/A.MP3", and the first
     * such song in MusicService.songsList wins. With no loaded songs nothing happens; the result
     * is true in every case.
     */
    public static boolean selectSongByPath(Context context, String path) {
        Log.d(TAG, "selectSongByPath: " + path);
        if (MusicService.songsList != null &&
                !MusicService.songsList.isEmpty()) {
            Log.d(TAG, "Constants.songsList: " + MusicService.songsList.size());
            // The File is built once before the loop; a null path makes this constructor throw
            // before any search.
            File file = new File(path);
            for (int i = 0; i < MusicService.songsList.size(); i++) {
                Log.d(TAG, "Look for path: " + file.getPath());
                Log.d(TAG, "Look for absolute path: " + file.getAbsolutePath());
                Log.d(TAG, "Look for name: " + file.getName());
                Song lookSong = MusicService.songsList.get(i);
                Log.d(TAG, "Song path: " + lookSong.getPath());
                if (lookSong.getPath().equalsIgnoreCase(file.getPath()) ||
                        lookSong.getPath().equalsIgnoreCase(file.getAbsolutePath()) ||
                        new File(lookSong.getPath()).getName().equalsIgnoreCase(file.getName())) {
                    forceStopPlayerBeforeNewSong(context, lookSong);
                    return true;
                }
            }
            // No loaded song matched, so the path is handed to
            // SongsQueryManager.loadSingleSongFromFoldersNoMediaScan instead of being played here.
            SongsQueryManager.loadSingleSongFromFoldersNoMediaScan(context, path);
        }
        return true;
    }

    /**
     * Stops the current playback, clears the selection and both saved states, then plays
     * songClick. The stop runs before selectedSongToPlay is set to null, because isRadioActive
     * inspects that song to choose between stopping a stream and stopping local playback. When the
     * current queue is missing or empty, it is rebuilt from the ids of every loaded song before
     * playSong is called. A null songClick throws on the first log line.
     */
    public static void forceStopPlayerBeforeNewSong(Context context, Song songClick) {
        Log.d(TAG, "forceStopPlayerBeforeNewSong" + songClick.getId());
        if (MusicService.player != null) {
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, StorageHelper.class.getName())) {
                MediaActionHelper.stopStreaming(context, true);
            } else {
                MediaActionHelper.stopPlaying(TAG);
            }
        }
        Constants.selectedSongToPlay = null;
        clearLastUIState();
        clearLastSongState();
        if (MusicService.songsList != null &&
                (MusicService.currentSongsList == null ||
                        MusicService.currentSongsList.isEmpty())) {
            Log.d(TAG, "recreate currentSongsList");
            MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
        }
        MediaActionHelper.playSong(context, songClick, false);
    }

    /**
     * Copies oldLocation into newLocation through 8 KB buffered streams, replacing the target's
     * contents; the old file is not deleted. A missing source throws IOException before anything
     * is opened. A read or write failure is rethrown as a new IOException naming both paths, and
     * errors while closing are only logged.
     */
    public static void moveFile(File oldLocation, File newLocation) throws IOException {

        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
            try {
                byte[] buff = new byte[8192];
                int numChars;
                while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, numChars);
                }
            } catch (IOException ex) {
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
        }
    }

    /**
     * Closes any Closeable, ignoring null and printing close errors instead of propagating them,
     * so it can be used in finally blocks on streams that may already be closed or never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes depth first, so every directory is emptied before its own delete. Delete results are
     * ignored, so a file that cannot be removed silently leaves its parent directories in place.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Builds the favorites playlist as JSON with the keys id, name, path, number and songs. songs
     * is the list PlayListsManager.getAllPlaylistSongs returns for the fixed favorites name, and
     * number is its size. The id is the string form of the FAVORITES id constant, which
     * loadPlaylistsFromFile uses to avoid adding favorites as a new playlist. It returns null when
     * favorites are empty or anything throws.
     */
    public static JSONObject createFavoritesJSON(Context context) {
        try {
            PlayList pList = new PlayList("PITCHER_FAVORITES_PLAYLIST",
                    PlayListsManager.getPlayListCount(context, "PITCHER_FAVORITES_PLAYLIST", null),
                    String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
            LinkedList<String> playlistSongs =
                    PlayListsManager.getAllPlaylistSongs(context, pList.getName());
            if (playlistSongs == null || playlistSongs.size() <= 0) {
                return null;
            }
            Log.d(TAG, "id: " + pList.getId());
            Log.d(TAG, "path: " + pList.getLocation());
            Log.d(TAG, "number: " + playlistSongs.size());
            JSONObject obj = new JSONObject();
            obj.put("id", pList.getId());
            obj.put("name", pList.getName());
            obj.put("path", pList.getLocation());
            obj.put("number", playlistSongs.size());
            obj.put("songs", new JSONArray(playlistSongs));
            Log.d(TAG, "createFavoritesJSON " + obj.toString());
            return obj;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Looks the playlist up by id and serialises it; a null playlist ends as null through the
     * overload's catch.
     */
    public static JSONObject createPlaylistJSON(Context context, String playlistId) {
        PlayList pList = PlayListsManager.getPlayListFromId(context, playlistId);
        return createPlaylistJSON(context, pList);
    }
    /**
     * Serialises a playlist with the same keys as the favorites JSON. Unlike the favorites
     * version, an empty song list is still written, with number 0; only a null list or an
     * exception, including one from a null pList, gives null.
     */
    public static JSONObject createPlaylistJSON(Context context, PlayList pList) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", pList.getId());
            obj.put("name", pList.getName());
            obj.put("path", pList.getLocation());
            LinkedList<String> playlistSongs =
                    PlayListsManager.getAllPlaylistSongs(context, pList.getName());
            if (playlistSongs == null) {
                return null;
            }
            Log.d(TAG, "id: " + pList.getId());
            Log.d(TAG, "path: " + pList.getLocation());
            Log.d(TAG, "number: " + playlistSongs.size());
            obj.put("number", playlistSongs.size());
            obj.put("songs", new JSONArray(playlistSongs));
            Log.d(TAG, "createPlaylistJSON " + obj.toString());
            return obj;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Collects the favorites object first and then every playlist in MusicService.playLists. The
     * favorites result is put without a null check, so the first slot can hold null when there are
     * no favorites, while other playlists are added only when non-null. MusicService.playLists
     * must be non-null because the loop is not inside a try; savePlaylistsToFile checks this
     * before calling.
     */
    public static JSONArray createPlaylistsJSON(Context context) {
        JSONArray playlistsJsonArray = new JSONArray();
        JSONObject favoritesJson = createFavoritesJSON(context);
        playlistsJsonArray.put(favoritesJson);
        for (PlayList pList : MusicService.playLists) {
            JSONObject playlistObj  = createPlaylistJSON(context, pList);
            if (playlistObj != null) {
                playlistsJsonArray.put(playlistObj);
            }
        }
        return playlistsJsonArray;
    }

    /**
     * Deletes the app's cache directory and everything in it through deleteDir. Its boolean result
     * is ignored, so a partial deletion still logs "Cleared Cache".
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
            Log.d(TAG, "Cleared Cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or a directory tree depth first and returns true only if everything was
     * removed. It stops at the first child that cannot be deleted, leaving that child, its
     * remaining siblings and the directory itself; if the second of three children fails, the
     * third is never tried. null, or a path that is neither a file nor a directory, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Records a played song as recent by passing its id to IntentManager.startAsyncManager as
     * RECENT_INSERT, wrapped in a one-element array. A null song or id is ignored.
     */
    public static void putRecentMusicTrack(Context context, Song selectedSong) {
        if (selectedSong == null || selectedSong.getId() == null) {
            return;
        }
        IntentManager.
                startAsyncManager(context, Constants.ASYNC_TYPE.RECENT_INSERT.getValue(),
                new String[] {selectedSong.getId()}, null);
    }

    /**
     * Adds a station to the persisted recent list under "recent_radio_stations", keyed by the
     * "stationuuid" field of its JSON. It then adds the station to the recents row on the radio
     * page and tells callback with RADIO_REC_CHANGE. context must be the Main activity; any other
     * context makes the cast throw, and only the storage update takes effect.
     */
    public static void putRecentRadioStation(
            Context context,
            StreamingPlaylistItem streamingPlaylistItem,
            MusicCallback callback) {
        try {
            if (streamingPlaylistItem == null || streamingPlaylistItem.getItemJson() == null) {
                return;
            }
            LinkedList<String> newRadiosList = new LinkedList<>();
            LinkedList<String> radiosLocal = null;
            if (MusicService.localDataBase.getList("recent_radio_stations") != null) {
                radiosLocal = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
                newRadiosList = radiosLocal;
            }
            // Only a station not already stored is written, but a station that is already known
            // still reaches the UI update further down.
            if (!newRadiosList.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d("putRecentRadioStation (broadcast)", streamingPlaylistItem.getItemJson().toString() + "");

                if (MusicService.localDataBase.getList("recent_radio_stations") != null &&
                        !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()) {

                    try {
                        LinkedList<String> discoveredRadio = new LinkedList<>();
                        discoveredRadio.addAll(MusicService.localDataBase.getList("recent_radio_stations"));
                        // Trimming removes a single element: the loop starts at the last index and
                        // breaks on its first pass, because that index is above 9. With 11 stored
                        // ids, index 10 goes, leaving 10, and the new id brings it back to 11.
                        // With 10 stored, nothing is removed and the list grows to 11. A list that
                        // starts at 11 entries or fewer therefore never grows beyond 11.
                        if (discoveredRadio.size() > 10) {
                            for (int i = discoveredRadio.size() - 1; i >= 0; i--) {
                                if (i > 9) {
                                    discoveredRadio.remove(i);
                                    break;
                                }
                            }
                        }
                        Log.d(TAG, "Add Radio Recent - " + streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        // The new id goes to the front, and the LinkedHashSet drops any later
                        // duplicates while keeping this newest-first order.
                        discoveredRadio.add(0, streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        Set<String> set = new LinkedHashSet<String>(discoveredRadio);
                        discoveredRadio = new LinkedList<>(set);
                        Log.d(TAG, "Radio Recents: " + discoveredRadio.size());
                        MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(discoveredRadio));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // With no stored list, or an empty one, the id becomes the first and only
                    // entry.
                    try {
                        newRadiosList.add(streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(newRadiosList));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                // If the recents row has no playlist yet, it is initialised first. The station is
                // then appended at the end of the displayed list, while storage puts it at the
                // front, and this happens even when the station was already stored.
                if (((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations() == null) {
                    StreamingHelper.initRecentsIfNeeded(((Main) context).radioPage.recentsHorizontalRecyclerView,
                            ((Main) context).radioPage);
                }
                ((Main) context).radioPage.recentsHorizontalRecyclerView.
                        getRadioStations().getPlaylistItems().
                        add(streamingPlaylistItem);
                callback.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue(),
                        ((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same flow as putRecentRadioStation, but for the "favourite_radio_stations" key
     * and the favourites row, reporting RADIO_FAV_CHANGE. It applies the same one-element trim, so
     * the stored favourites never grow beyond 11 ids once at or below that size.
     */
    public static void putFavouriteRadioStation(
            Context context,
            StreamingPlaylistItem streamingPlaylistItem,
            MusicCallback callback) {
        try {
            if (streamingPlaylistItem == null || streamingPlaylistItem.getItemJson() == null) {
                return;
            }
            LinkedList<String> currentSongsList = new LinkedList<>();
            if (MusicService.localDataBase.getList("favourite_radio_stations") != null) {
                currentSongsList = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
            }
            if (!currentSongsList.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d("putFavouriteRadioStation (broadcast)", streamingPlaylistItem.getItemJson().toString() + "");

                if (MusicService.localDataBase.getList("favourite_radio_stations") != null &&
                        !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {

                    try {
                        LinkedList<String> discoveredRadio = new LinkedList<>();
                        discoveredRadio.addAll(MusicService.localDataBase.getList("favourite_radio_stations"));
                        if (discoveredRadio.size() > 10) {
                            for (int i = discoveredRadio.size() - 1; i >= 0; i--) {
                                if (i > 9) {
                                    discoveredRadio.remove(i);
                                    break;
                                }
                            }
                        }
                        Log.d(TAG, "Add Radio Favourite - " + streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        discoveredRadio.add(0, streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        Set<String> set = new LinkedHashSet<String>(discoveredRadio);
                        discoveredRadio = new LinkedList<>(set);
                        Log.d(TAG, "Radio Favourite: " + discoveredRadio.size());
                        MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(discoveredRadio));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        currentSongsList.add(streamingPlaylistItem.getItemJson().optString("stationuuid"));
                        MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(currentSongsList));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                if (((Main) context).radioPage.favoritesHorizontalRecyclerView.getRadioStations() == null) {
                    StreamingHelper.initFavouritesIfNeeded(((Main) context).radioPage.favoritesHorizontalRecyclerView,
                            ((Main) context).radioPage);
                }
                ((Main) context).radioPage.favoritesHorizontalRecyclerView.
                        getRadioStations().getPlaylistItems().
                        add(streamingPlaylistItem);
                callback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue(),
                        ((Main) context).radioPage.favoritesHorizontalRecyclerView.getRadioStations());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a station from the stored recents by its stationuuid, then from the recents row by
     * matching item URLs, and reports the row through RADIO_REC_CHANGE. Storage and UI are matched
     * on different fields, so the two removals are independent. Only the first match is removed
     * from each list. A context that is not Main, or a row without a playlist, ends in the catch.
     */
    public static void removeRecentRadioStation(Context context, StreamingPlaylistItem streamingPlaylistItem, MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItem == null || streamingPlaylistItem.getItemJson() == null) {
                return;
            }
            LinkedList<String> currentSongsList = new LinkedList<>();
            if (MusicService.localDataBase.getList("recent_radio_stations") != null) {
                currentSongsList = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
            }
            if (currentSongsList.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d("putRecentRadioStation (remove)", streamingPlaylistItem.getItemJson().toString() + "");
                LinkedList<String> discoveredRadio = new LinkedList<>();
                discoveredRadio.addAll(MusicService.localDataBase.getList("recent_radio_stations"));
                discoveredRadio.remove(streamingPlaylistItem.getItemJson().optString("stationuuid"));
                MusicService.localDataBase.putList("recent_radio_stations",
                        new ArrayList<>(discoveredRadio));
            }
            StreamingPlaylist recentRadios = ((Main) context).radioPage.
                    recentsHorizontalRecyclerView.getRadioStations();
            List<StreamingPlaylistItem> items = recentRadios.getPlaylistItems();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getItemUrl().equals(streamingPlaylistItem.getItemUrl())) {
                    items.remove(j);
                    break;
                }
            }
            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue(), recentRadios);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Favourites counterpart of removeRecentRadioStation: it uses the "favourite_radio_stations"
     * key and the favourites row and reports RADIO_FAV_CHANGE; the local named recentRadios holds
     * the favourites row.
     */
    public static void removeFavouriteRadioStation(
            Context context,
            StreamingPlaylistItem streamingPlaylistItem,
            MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItem == null || streamingPlaylistItem.getItemJson() == null) {
                return;
            }
            LinkedList<String> currentSongsList = new LinkedList<>();
            if (MusicService.localDataBase.getList("favourite_radio_stations") != null) {
                currentSongsList = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
            }
            if (currentSongsList.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))) {
                Log.d("removeFavouriteRadioStation (remove)", streamingPlaylistItem.getItemJson().toString() + "");
                LinkedList<String> discoveredRadio = new LinkedList<>();
                discoveredRadio.addAll(MusicService.localDataBase.getList("favourite_radio_stations"));
                discoveredRadio.remove(streamingPlaylistItem.getItemJson().optString("stationuuid"));
                MusicService.localDataBase.putList("favourite_radio_stations",
                        new ArrayList<>(discoveredRadio));
            }
            StreamingPlaylist recentRadios = ((Main) context).radioPage.
                    favoritesHorizontalRecyclerView.getRadioStations();
            List<StreamingPlaylistItem> items = recentRadios.getPlaylistItems();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getItemUrl().equals(streamingPlaylistItem.getItemUrl())) {
                    items.remove(j);
                    break;
                }
            }
            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue(), recentRadios);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void copyFileForRingtone(Context context, File sourceFile, String title, File newFile) {
        try {
            FileChannel src = null;
            FileChannel dst = null;
            boolean copied = false;
            try {
                src = new FileInputStream(sourceFile).getChannel();
                dst = new FileOutputStream(newFile).getChannel();
                try {
                    src.transferTo(0, src.size(), dst);
                    copied = true;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                } finally {
                    try {
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    } catch (IOException ioE) {
                        ioE.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeQuietly(src);
                closeQuietly(dst);
                if (copied) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, newFile.getPath());
                        values.put(MediaStore.MediaColumns.TITLE, title);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, newFile.length());
                        values.put(MediaStore.MediaColumns.ARTIST, context.getString(com.art.colorparser.R.string.app_name));
                        values.put(MediaStore.Audio.Media.DURATION, 230);
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        // getContentUriForPath chooses the internal or external audio table from
                        // where the file lives, so the delete and insert below act on the matching
                        // table.
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newFile.getAbsolutePath());
                        // Replace any existing entry for this path, then insert the new one
                        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{newFile.getAbsolutePath()});
                        Uri newUri = context.getContentResolver().insert(uri, values);
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                        PlayerUiHelper.showSpecialToast(context,
                                title + " " +
                                        context.getString(com.pelvinix.music_pitcher.R.string.song_as_ringtone),
                                Toast.LENGTH_SHORT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the song as ringtone when the app may already write system settings. Otherwise it opens
     * the system screen that grants that right to this package, using request code 1234, and does
     * not set the ringtone; setting it takes a later call once the activity result arrives.
     */
    public static void requestSettingsPermissionCode(Song selectedSong, Activity activity) {
        if (android.provider.Settings.System.canWrite(activity)) {
            SongsQueryManager.setSongAsRingtone(selectedSong, activity);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1234);
        }
    }

    /**
     * Copies the main app folder into Documents/<app name>/Backups/Data on shared storage. Each
     * level is created with mkdir, which makes one folder at a time, so the calls must stay in
     * parent-to-child order. Adding File.separator and rebuilding the File gives the same
     * normalised path, so the last mkdir targets the Data folder again. If that folder cannot be
     * created, the exists check skips the copy.
     */
    public static void backupFolders(Context context) {
        File documentDirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + context.getString(R.string.app_name));
        documentDirs.mkdir();
        File subDirs = new File(documentDirs + File.separator + "Backups");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator + "Data");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator);
        subDirs.mkdir();
        File sourceFolder = Constants.mainFolderFile;
        if (subDirs.exists()) {
            try {
                copyDirectoryOneLocationToAnotherLocation(sourceFolder, subDirs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies Documents/<app name>/Backups/Data back into the main app folder, after the permission
     * check. The backup folders are created if absent, so a first run copies an empty folder and
     * changes nothing. Files with the same names are overwritten, files present only in the app
     * folder stay, and the same names skipped during backup are skipped here.
     */
    public static void restoreFolders(Context context) {
        if (permissionsNeeded(context)) {
            Log.d(TAG, "No Write Permissions");
            return;
        }
        File documentDirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + context.getString(R.string.app_name));
        documentDirs.mkdir();
        File subDirs = new File(documentDirs + File.separator + "Backups");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator + "Data");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator);
        subDirs.mkdir();
        File fileFolder = Constants.mainFolderFile;
        if (subDirs.exists()) {
            try {
                copyDirectoryOneLocationToAnotherLocation(subDirs, fileFolder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Restores playlists from Documents/<app name>/Backups/Playlists/<package name>_playlist.json,
     * the file savePlaylistsToFile writes as one JSON document. Each entry is handled on its own,
     * so one bad entry does not stop the rest. A playlist that is not already known by id, other
     * than favorites, is added to MusicService.playLists with its saved count, and then its song
     * ids are inserted by playlist title. Finally the list is sorted by title and then by type.
     */
    public static void loadPlaylistsFromFile(Context context) {
        try {
            if (StorageHelper.permissionsNeeded(context)) {
                Log.d(TAG, "No Write Permissions");
                return;
            }
            if (MusicService.playLists == null) {
                Log.e(TAG, "playLists are null");
            }
            File documentsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));
            File backupsPath = new File(documentsPath + File.separator + "Backups");
            File playlistsPath = new File(backupsPath + File.separator + "Playlists");
            File newPath = new File(playlistsPath + File.separator);
            File playlistFile = new File(newPath, context.getPackageName() + "_playlist.json");
            if (playlistFile.exists()) {
                FileInputStream fis = new FileInputStream(playlistFile.getAbsoluteFile());
                // Lines are appended without separators, which still parses because the whole file
                // is one JSON document.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } finally {
                    bufferedReader.close();
                }
                JSONObject jsonObject = new JSONObject( stringBuilder.toString() );
                JSONArray playlistsJsonArray = jsonObject.getJSONArray("playlists");
                Log.e(TAG, "playlistsJsonArray: " + playlistsJsonArray.length());
                for( int i=0; i < playlistsJsonArray.length(); i++ ) {
                    try {
                        if (playlistsJsonArray.getJSONObject(i) != null) {
                            try {
                                JSONObject playListJson = playlistsJsonArray.getJSONObject(i);
                                JSONArray songsJsonArray = playListJson.getJSONArray("songs");
                                String playListId = null;
                                String playListTitle = playListJson.optString("name");
                                // optString turns a JSON null into the text "null", so that text
                                // is treated the same as a missing name and the entry is skipped.
                                if (playListTitle == null || playListTitle.equals("null") ||
                                        playListTitle.length() == 0) {
                                    continue;
                                }
                                playListId = playListJson.optString("id");
                                String playListLocation = playListJson.optString("path");
                                // Favorites are never added as a new playlist here, but their
                                // songs are still inserted below.
                                if (!playListId.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                                    if (!ArrayHelper.containsPlaylistById(MusicService.playLists, playListId)) {
                                        Log.d(TAG, "Playlist not already in: " + playListTitle);
                                        PlayList newPlaylist = new PlayList(playListTitle, 0, playListId, playListLocation);
                                        newPlaylist.setNumber(playListJson.getInt("number"));
                                        Log.d(TAG, "Playlist from Device Backup: " + newPlaylist.getName());
                                        MusicService.playLists.add(newPlaylist);
                                    }
                                }
                                LinkedList<String> songs = new LinkedList<>();
                                for (int j = 0; j < songsJsonArray.length(); j++) {
                                    songs.add(songsJsonArray.optString(j));
                                }
                                Log.d(TAG, "Playlist songs: " + songsJsonArray.length());
                                // The playlist is addressed by its title here, not by the id read
                                // above.
                                PlayListsManager.insertSongsToPlayList(context, playListTitle, songs, true, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "Playlist from Device Json is null");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Two sorting passes run, title first and type last, and each result replaces
                // MusicService.playLists.
                MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TITLE_ASCENDING);
                MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TYPE);
                Log.e(TAG, "playLists loaded");
            } else {
                Log.e(TAG, "playLists error");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the default preferences file by copying Documents/<app
     * name>/Backups/Settings/<package name>_preferences.xml over the file of the same name under
     * Environment.getDataDirectory. With the data root "/data", the target is "/data/data/<package
     * name>/shared_prefs/<package name>_preferences.xml". The backup folders are created first, so
     * when no backup exists the FileInputStream throws, the IOException is caught and "Error" is
     * logged.
     */
    public static void loadSharedPreferencesFromFile(Context context) {
        if (StorageHelper.permissionsNeeded(context)) {
            Log.d(TAG, "No Write Permissions");
            return;
        }
        File documentDirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                , context.getString(R.string.app_name));
        documentDirs.mkdir();
        File backupsPath = new File(documentDirs + File.separator + "Backups");
        backupsPath.mkdir();
        File settingsPath = new File(backupsPath + File.separator + "Settings");
        settingsPath.mkdir();
        File newPath = new File(settingsPath + File.separator);
        newPath.mkdir();

        File sd = Environment.getDataDirectory();
        newPath.mkdir();
        if (newPath.exists()) {
            String prefFile = context.getPackageName() + "_preferences.xml";
            File fileLocation = new File(newPath, prefFile);
            prefFile = "/data/"+context.getPackageName()+"/shared_prefs/"+prefFile;
            File dataFile = new File(sd, prefFile);
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(fileLocation).getChannel();
                dst = new FileOutputStream(dataFile).getChannel();
                // transferFrom copies up to src.size() bytes into the target, starting at position
                // 0, and FileOutputStream has just truncated that target.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.e(TAG, "Done");
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                Log.e(TAG, "Error");
            } finally {
                closeQuietly(src);
                closeQuietly(dst);
            }
        } else {
            Log.e(TAG, "Failed");
        }
    }

    /**
     * Writes every playlist as {"playlists": [...]} to Documents/<app
     * name>/Backups/Playlists/<package name>_playlist.json, the file loadPlaylistsFromFile reads.
     * It returns false when MusicService.playLists is null or empty or anything throws, and true
     * otherwise, including when the folder could not be made and nothing was written.
     */
    public static boolean savePlaylistsToFile(Context context) {
        if (MusicService.playLists == null ||
                MusicService.playLists.isEmpty()) {
            Log.e(TAG, "playLists are empty");
            return false;
        }
        try {
            File documentDirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    + File.separator + context.getString(R.string.app_name));
            documentDirs.mkdir();
            File subDirs = new File(documentDirs + File.separator + "Backups");
            subDirs.mkdir();
            subDirs = new File(subDirs + File.separator + "Playlists");
            subDirs.mkdir();
            subDirs = new File(subDirs + File.separator);
            subDirs.mkdir();
            if (subDirs.exists()) {
                JSONArray playlistsArray =
                        createPlaylistsJSON(context);
                if (playlistsArray.length() > 0) {
                    JSONObject finalObject = new JSONObject();
                    finalObject.put("playlists", playlistsArray);
                    File myFile = new File(subDirs, context.getPackageName() + "_playlist.json");
                    // createNewFile only creates a missing file; FileWriter then truncates and
                    // rewrites it, so the latest backup replaces the previous one.
                    myFile.createNewFile();
                    Log.e(TAG, "playList save: " + myFile.getPath());
                    BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                    writer.write(finalObject.toString());
                    writer.close();
                }
                Log.e(TAG, "playLists saved");
            } else {
                Log.e(TAG, "playLists error");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the app's shared preferences file into the Documents backup folder.
     *
     * @return {@code true} if the backup folder exists, otherwise {@code false}.
     */
    public static boolean saveSharedPreferencesToFile(Context context) {
        // Mirrors loadSharedPreferencesFromFile in the other direction, reading
        // "/data/data/<package name>/shared_prefs/<package name>_preferences.xml". The target is
        // created empty first, so a failed read leaves an earlier backup as it was, or an empty
        // file on first use.
        File documentDirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + context.getString(R.string.app_name));
        documentDirs.mkdir();
        File subDirs = new File(documentDirs + File.separator + "Backups");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator + "Settings");
        subDirs.mkdir();
        subDirs = new File(subDirs + File.separator);
        subDirs.mkdir();
        File sd = Environment.getDataDirectory();
        if (subDirs.exists()) {
            String prefFile = context.getPackageName() + "_preferences.xml";
            File fileLocation = new File(subDirs, prefFile);
            try {
                fileLocation.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            prefFile = "/data/"+context.getPackageName()+"/shared_prefs/"+prefFile;
            File dataFile = new File(sd, prefFile);
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(dataFile).getChannel();
                dst = new FileOutputStream(fileLocation).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.e(TAG, "Done");
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                Log.e(TAG, "Error");
            } finally {
                closeQuietly(src);
                closeQuietly(dst);
            }
            return true;
        } else {
            Log.e(TAG, "Failed");
            return false;
        }
    }

    /**
     * When no check time is stored, or at least 259200000 ms have passed since it, the current
     * time is stored and "pro_activated" is set to false. A check stored four days ago is
     * therefore replaced and the flag cleared, while one stored a day ago leaves both unchanged. A
     * stored time in the future makes the difference negative, so nothing changes until three days
     * after that time.
     */
    public static void saveOrUpdateLastProCheckDate() {
        try {
            Log.d(TAG, "saveOrUpdateLastProCheckDate");
            long lastProCheckDate = MusicService.localDataBase.getLong("last_pro_check");

            long nowTime = new Date().getTime();
            if (lastProCheckDate <= 0 || (nowTime - lastProCheckDate) >= 259200000L) {// three days in millis
                MusicService.localDataBase.putLong("last_pro_check", nowTime);
                MusicService.localDataBase.putBoolean("pro_activated", false);
            }
            Log.d(TAG, "last_pro_check - " + MusicService.localDataBase.getLong("last_pro_check"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
