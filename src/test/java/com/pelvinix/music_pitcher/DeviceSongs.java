package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import managers.background.AsyncManager;
import managers.background.ThreadPoolManager;
import managers.data.database.PlaylistsDatabase;
import managers.data.database.SongExtrasDatabase;
import objects.Constants;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: adds songs to the device: rows in the media store (Robolectric's fake media provider)
 * and the audio files it keeps for them in the Music folder.
 */
final class DeviceSongs {

    private DeviceSongs() {
    }

    /** The Main that startMain started last, to re-create, restart or end it. */
    static ActivityController<Main> started;

    /**
     * Starts the app like a new process on a device holding these songs (see add).
     */
    static Main startMain(String[][] songs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        add(app, songs);
        return restartMain();
    }

    /**
     * Starts the app again like a new process: the statics the screens keep their state in are
     * cleared (they outlive a test under Robolectric), files, settings and databases stay; Main
     * starts and its song scan runs.
     */
    static Main restartMain() throws Exception {
        // Background work of the app's earlier run ends first, so it cannot reach the new one.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolManager.getThreadPool();
        for (int wait = 0; wait < 2000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); wait++) Thread.sleep(5);
        MusicService.songsList = null;
        MusicService.localDataBase = null;
        MusicService.currentSongsList = MusicService.playingSongsList = MusicService.queueList = null;
        MusicService.playLists = null;
        MusicService.songsExtrasMap = null;
        Constants.isScanning = Constants.isScanningExtras = Constants.needScanExtras = false;
        PlaylistsDatabase.instance = null;
        SongExtrasDatabase.instance = null;
        // Earlier runs' screens are still registered with the process-wide broadcast manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Constants.selectedSongToPlay = null;
        Constants.currentlySelectedPlayList = null;
        Constants.currentlySelectedGenre = null;
        Constants.currentlySelectedArtist = "";
        Constants.currentlySelectedAlbum = Constants.currentlySelectedAlbumInArtist = -1;
        Constants.currentFolder = null;
        Constants.extraViewShown = false;
        started = Robolectric.buildActivity(Main.class).setup();
        Main main = started.get();
        runSongScan();
        runMainThreadFor(500);
        return main;
    }

    /**
     * Runs the song scan that Main queued with AsyncManager, the way its job does (Robolectric's
     * JobScheduler keeps queued jobs without running them), and delivers the scan's broadcast;
     * then the same for the extras scan queued after it.
     */
    static void runSongScan() {
        AsyncManager jobs = Robolectric.buildService(AsyncManager.class).create().get();
        jobs.songsScanTask();
        shadowOf(Looper.getMainLooper()).idle();
        // The finished scan queues the extras scan (genres, art) for songs new to its cache.
        if (Constants.needScanExtras) {
            try {
                Method work = AsyncManager.class.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                work.invoke(jobs, new Intent().putExtra("inner_async_callback_action", Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue()));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the main thread run what is due in the next few moments, including the tasks that the
     * pages build their lists with on background threads.
     */
    static void runMainThreadFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lets the main thread run until the condition holds, for at most about 20 seconds, for work
     * that background threads hand to it (their first run may load many classes).
     */
    static void runMainThreadUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) runMainThreadFor(100);
    }

    /**
     * Each entry is {title, artist, album} or {title, artist, album, genre}, optionally followed
     * by a folder under the Music folder. Each song is a real MP3 (the app's 440 Hz tone, about
     * 3 s, above the app's small-file filter) carrying those tags, and its media-store row holds
     * what the device's scanner reads from them.
     */
    static void add(Context context, String[][] songs) throws IOException {
        try (ContentProviderClient store = context.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY)) {
            if (store == null || !(store.getLocalContentProvider() instanceof MediaStoreWithGenres)) Robolectric.setupContentProvider(MediaStoreWithGenres.class, MediaStore.AUTHORITY);
        }
        // As on a device, the shared storage the media store keeps songs in also holds the app's
        // own folder (Android/data/...); Robolectric keeps the two apart.
        String appFiles = context.getExternalFilesDir(null).getPath();
        ShadowEnvironment.setExternalStorageDirectory(new File(appFiles.substring(0, appFiles.indexOf("/Android/"))).toPath());
        byte[] frames = toneFrames(context);
        for (int i = 0; i < songs.length; i++) {
            String genre = songs[i].length > 3 ? songs[i][3] : null;
            String folder = songs[i].length > 4 ? songs[i][4] + "/" : "";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, songs[i][0] + ".mp3");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + folder);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The provider picks the file's path; the song is written there, then tagged.
            File file;
            try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                file = new File(row.getString(0));
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int copy = 0; copy < 3; copy++) out.write(frames);
            }
            long durationMs;
            try {
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTagOrCreateAndSetDefault();
                tag.setField(FieldKey.TITLE, songs[i][0]);
                tag.setField(FieldKey.ARTIST, songs[i][1]);
                tag.setField(FieldKey.ALBUM, songs[i][2]);
                tag.setField(FieldKey.TRACK, String.valueOf(i + 1));
                if (genre != null) tag.setField(FieldKey.GENRE, genre);
                audio.commit();
                AudioHeader header = AudioFileIO.read(file).getAudioHeader();
                durationMs = header.getTrackLength() * 1000L;
                // On a device MediaMetadataRetriever and MediaExtractor read the length from the file.
                DataSource source = DataSource.toDataSource(file.getPath());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
                MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", header.getSampleRateAsNumber(), "Mono".equals(header.getChannels()) ? 1 : 2);
                format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
                ShadowMediaExtractor.addTrack(source, format, new byte[0]);
            } catch (Exception e) {
                throw new IOException(e);
            }
            values = new ContentValues();
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.TITLE, songs[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, songs[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, songs[i][2]);
            values.put(MediaStore.Audio.Media.ALBUM_ID, songs[i][2].hashCode() & 0xffff);
            values.put(MediaStore.Audio.Media.DURATION, durationMs);
            values.put(MediaStore.Audio.Media.TRACK, i + 1);
            if (genre != null) {
                values.put(MediaStore.Audio.Media.GENRE, genre);
                values.put(MediaStore.Audio.Media.GENRE_ID, genre.hashCode() & 0xffff);
            }
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Makes an added song last this many seconds: its file gets the size that the BASS stand-in
     * plays for that long (16000 bytes a second), and the media classes give that length for it.
     */
    static void lengthen(String path, long seconds) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(seconds * 16000);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        extractor.getTrackFormat(0).setLong(MediaFormat.KEY_DURATION, seconds * 1000000);
    }

    /** The MPEG audio frames of the app's 440 Hz tone, without its ID3 tags. */
    private static byte[] toneFrames(Context context) throws IOException {
        byte[] mp3;
        try (InputStream in = context.getResources().openRawResource(R.raw.pure440hztone)) {
            mp3 = in.readAllBytes();
        }
        int start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        int end = new String(mp3, mp3.length - 128, 3, "ISO-8859-1").equals("TAG") ? mp3.length - 128 : mp3.length;
        return Arrays.copyOfRange(mp3, start, end);
    }

    /**
     * The media store: Robolectric's fake media provider, plus the genre tables the device's
     * scanner fills from the files' genre tags (the fake keeps only the media rows): the genre
     * list, each genre's members and each song's genre. MediaStore names a file's volume from a
     * /storage/NAME path, which the host's shared storage (a temporary folder) lacks, so it names
     * every file "internal": those requests are served from the external volume the files are in.
     * Deleting by a selection deletes the rows it matches (the fake deletes single rows only), and
     * a row may be added for a file the app wrote by giving its path.
     */
    static final class MediaStoreWithGenres extends ContentProvider {

        private final FakeMediaProvider store = new FakeMediaProvider();

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            store.attachInfo(context, info);
            super.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return query(uri, projection, selection, args, sortOrder, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder, CancellationSignal signal) {
            Cursor genres = genres(uri);
            return genres != null ? genres : store.query(onDevice(uri), projection, selection, args, sortOrder, signal);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            Cursor genres = genres(uri);
            return genres != null ? genres : store.query(onDevice(uri), projection, queryArgs, signal);
        }

        private static Uri onDevice(Uri uri) {
            List<String> path = uri.getPathSegments();
            if (path.isEmpty() || !path.get(0).equals("internal")) return uri;
            return uri.buildUpon().path("external/" + String.join("/", path.subList(1, path.size()))).build();
        }

        /** Answers audio/genres, audio/genres/#/members and audio/media/#/genres; null for others. */
        private Cursor genres(Uri uri) {
            List<String> path = uri.getPathSegments();
            if (!path.contains("genres")) return null;
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (path.get(path.size() - 1).equals("members")) {
                return store.query(media, null, MediaStore.Audio.Media.GENRE_ID + "=?", new String[]{path.get(3)}, null);
            }
            String selection = path.get(2).equals("media") ? MediaStore.Audio.Media._ID + "=" + Long.parseLong(path.get(3)) : null;
            Map<String, Long> found = new LinkedHashMap<>();
            try (Cursor rows = store.query(media, new String[]{MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.GENRE_ID}, selection, null, null)) {
                while (rows.moveToNext()) {
                    if (rows.getString(0) != null) found.put(rows.getString(0), rows.getLong(1));
                }
            }
            MatrixCursor result = new MatrixCursor(new String[]{MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID});
            for (Map.Entry<String, Long> genre : found.entrySet()) result.addRow(new Object[]{genre.getKey(), genre.getValue()});
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return store.getType(onDevice(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            if (path != null) {
                // A row for a file the app wrote itself: the fake files rows by name and folder.
                File file = new File(path);
                values = new ContentValues(values);
                values.remove(MediaStore.MediaColumns.DATA);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.getExternalStorageDirectory().toPath().relativize(file.getParentFile().toPath()) + "/");
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            }
            return store.insert(onDevice(uri), values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            uri = onDevice(uri);
            if (selection == null || uri.getLastPathSegment().matches("\\d+")) return store.delete(uri, selection, args);
            int deleted = 0;
            try (Cursor rows = store.query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
                while (rows.moveToNext()) deleted += store.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
            }
            return deleted;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return store.update(onDevice(uri), values, selection, args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return store.openFile(onDevice(uri), mode);
        }
    }
}
