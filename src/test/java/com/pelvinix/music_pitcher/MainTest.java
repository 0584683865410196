/*
 * Tests Main's start-up, its Back handling and its re-check of a stored paid state, under
 * Robolectric. startWithSongs clears MusicService.songsList, grants READ_MEDIA_AUDIO, adds three
 * device songs, builds the activity through setup() and then runs the song scan; the first two
 * tests start from it. The paid-state test instead sets values in a new LocalDataBase before each
 * activity build and reads them back afterwards.
 */
package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import managers.UI.PlayerUiHelper;
import managers.data.database.LocalDataBase;
import objects.Constants;
import view.containers.SlidingUpPanelLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main startWithSongs() throws Exception {
        // Statics outlive a test under Robolectric; each test starts like a new process.
        MusicService.songsList = null;
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built and before the scan runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSongs.add(app, new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"}});
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DeviceSongs.runSongScan();
        return main;
    }

    /**
     * Start-up: the song scan finds the device's songs and the pager opens on the songs page,
     * which lists them.
     */
    @Test
    public void startShowsTheDeviceSongsOnTheSongsPage() throws Exception {
        Main main = startWithSongs();

        // A set is compared, so only which songs are listed is checked, not their order.
        assertEquals(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue(), main.viewPager.getCurrentItem());
        assertEquals(3, main.mainPage.songListAdapter.getItemCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) titles.add(main.mainPage.songListAdapter.getItem(i).getTitle());
        assertEquals(Set.of("Morning Light", "Blue River", "Night Train"), titles);
    }

    /**
     * Back closes the expanded player first, then the open album list, which returns the albums
     * page to its grid.
     */
    @Test
    public void backClosesThePlayerThenTheAlbumList() throws Exception {
        Main main = startWithSongs();
        // Opening the first listed song's album is expected to show two songs, so the test relies
        // on that row being a First Rays song.
        PlayerUiHelper.goSelectedSongAlbum(new WeakReference<>(main), main.mainPage.songListAdapter.getItem(0), true);
        // Lets queued main-thread work run before the player panel is expanded.
        DeviceSongs.runMainThreadFor(1000);
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(Constants.TYPE_FRAGMENT.ALBUMS.getValue(), main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.innerContainerView.getVisibility());
        assertEquals(2, main.innerContainerView.songListAdapter.getItemCount());

        // The first Back only collapses the expanded player; the album list stays open.
        main.onBackPressed();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.slidingLayout.getPanelState());
        assertEquals(View.VISIBLE, main.innerContainerView.getVisibility());

        // The second Back closes the album list, clears the selected album to -1 and leaves the
        // grid with both albums.
        main.onBackPressed();
        DeviceSongs.runMainThreadFor(1000);
        assertEquals(View.GONE, main.innerContainerView.getVisibility());
        assertEquals(-1, Constants.currentlySelectedAlbum);
        assertEquals(2, main.albumsPage.albumGridAdapter.getItemCount());
    }

    /**
     * The purchase re-check at start: while billing finds no purchase, a stored paid state is
     * kept within three days of the last check and cleared after them.
     */
    @Test
    public void startClearsAPaidStateLastCheckedOverThreeDaysAgo() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the L keeps the product a
        // long.
        long day = 24 * 60 * 60 * 1000L;
        MusicService.localDataBase = new LocalDataBase(RuntimeEnvironment.getApplication());
        MusicService.localDataBase.putBoolean("pro_activated", true);
        // Two days ago falls within three days, so the paid state is expected to be kept.
        MusicService.localDataBase.putLong("last_pro_check", System.currentTimeMillis() - 2 * day);
        // The first activity runs its whole life down to destroy before the second is built.
        Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
        assertTrue(MusicService.localDataBase.getBoolean("pro_activated"));

        // Four days ago is over three, so the next start is expected to clear the paid state.
        MusicService.localDataBase.putLong("last_pro_check", System.currentTimeMillis() - 4 * day);
        Robolectric.buildActivity(Main.class).setup();
        assertFalse(MusicService.localDataBase.getBoolean("pro_activated"));
    }
}
