package com.pelvinix.music_pitcher;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: puts audio files in the device's Music folder and their rows in the media store
 * (Robolectric's fake media provider), as a phone's media scanner would.
 */
final class DeviceSongs {

    private DeviceSongs() {
    }

    /**
     * Each entry is {title, artist, album}; the files are 20 KB, above the app's small-file filter.
     */
    static void add(Context context, String[][] songs) throws IOException {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        for (int i = 0; i < songs.length; i++) {
            File file = new File(music, songs[i][0] + ".mp3");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[20 * 1024]);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            values.put(MediaStore.Audio.Media.TITLE, songs[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, songs[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, songs[i][2]);
            values.put(MediaStore.Audio.Media.ALBUM_ID, songs[i][2].hashCode() & 0xffff);
            values.put(MediaStore.Audio.Media.DURATION, 180000 + i * 1000);
            values.put(MediaStore.Audio.Media.TRACK, i + 1);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
