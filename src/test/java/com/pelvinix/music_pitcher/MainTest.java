package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import objects.Constants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Start-up: the song scan finds the device's songs and the pager opens on the songs page,
     * which lists them.
     */
    @Test
    public void startShowsTheDeviceSongsOnTheSongsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSongs.add(app, new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"}});

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DeviceSongs.runSongScan();

        assertEquals(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue(), main.viewPager.getCurrentItem());
        assertEquals(3, main.mainPage.songListAdapter.getItemCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) titles.add(main.mainPage.songListAdapter.getItem(i).getTitle());
        assertEquals(Set.of("Morning Light", "Blue River", "Night Train"), titles);
    }
}
