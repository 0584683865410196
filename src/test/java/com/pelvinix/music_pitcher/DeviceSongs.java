package com.pelvinix.music_pitcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import managers.background.AsyncManager;
import managers.data.database.SongExtrasDatabase;
import managers.data.database.SongLyricsDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: adds songs to the device: rows in the media store (Robolectric's fake media provider)
 * and the audio files it keeps for them in the Music folder.
 */
final class DeviceSongs {

    private DeviceSongs() {
    }

    /**
     * Runs the song scan that Main queued with AsyncManager, the way its job does (Robolectric's
     * JobScheduler keeps queued jobs without running them), and delivers the scan's broadcast.
     */
    static void runSongScan() {
        Robolectric.buildService(AsyncManager.class).create().get().songsScanTask();
        shadowOf(Looper.getMainLooper()).idle();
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
     * Empties the app's databases, as on a new device: their files and the helpers' static
     * instances outlive a test under Robolectric.
     */
    static void clearDatabases(Context context) {
        SongExtrasDatabase.instance = null;
        SongLyricsDatabase.instance = null;
        for (String name : context.databaseList()) context.deleteDatabase(name);
    }

    /**
     * Each entry is {title, artist, album}; the files are 20 KB, above the app's small-file filter.
     */
    static void add(Context context, String[][] songs) throws IOException {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        for (int i = 0; i < songs.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, songs[i][0] + ".mp3");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.SIZE, 20 * 1024);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            values.put(MediaStore.Audio.Media.TITLE, songs[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, songs[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, songs[i][2]);
            values.put(MediaStore.Audio.Media.ALBUM_ID, songs[i][2].hashCode() & 0xffff);
            values.put(MediaStore.Audio.Media.DURATION, 180000 + i * 1000);
            values.put(MediaStore.Audio.Media.TRACK, i + 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The provider picks the file's path; the song is written there.
            File file;
            try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                file = new File(row.getString(0));
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[20 * 1024]);
            }
        }
    }
}
