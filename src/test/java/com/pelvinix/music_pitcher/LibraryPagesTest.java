/*
 * Tests the songs, albums, artists and genres pages under Robolectric. Each test calls open, which
 * starts Main on the five songs in SONGS, turns the pager to one page and settles, leaving the
 * activity in main. Taps on grid rows open an inner container over the pager; taps there or on the
 * songs page fill MusicService.playingSongsList or songsShuffle with song ids. The titles helpers
 * turn those ids back into titles or album names through ArrayHelper.getSongFromId, so the checks
 * compare what plays with what is shown.
 */
package com.pelvinix.music_pitcher;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import objects.Constants;
import view.adapters.grid.AdvancedGridAdapter;
import view.adapters.list.AdvancedArrayAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The songs, albums, artists and genres pages: each lists what the device's songs hold, and an
 * album, artist or genre opens its songs over the page, where they play as one list.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagesTest {

    /**
     * Columns are title, artist, album and genre. Harbour holds songs from two artists, and
     * Ambient spans two artists and two albums.
     */
    private static final String[][] SONGS = {
            {"Morning Light", "Ana Vale", "First Rays", "Ambient"},
            {"Blue River", "Ana Vale", "First Rays", "Ambient"},
            {"Night Train", "The Signals", "Crossings", "Rock"},
            {"Paper Boats", "The Signals", "Harbour", "Rock"},
            {"Slow Tide", "Mira Holt", "Harbour", "Ambient"}};

    /**
     * Set by open; each test calls open before touching it.
     */
    private Main main;

    private void open(Constants.TYPE_FRAGMENT page) throws Exception {
        main = DeviceSongs.startMain(SONGS);
        main.viewPager.setCurrentItem(page.getValue());
        Screen.settle();
    }


    /**
     * With artists set it reads each item's artist, otherwise its album, in grid order.
     */
    private static List<String> gridNames(AdvancedGridAdapter grid, boolean artists) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getItemCount(); i++) names.add(artists ? grid.getItem(i).getArtist() : grid.getItem(i).getAlbum());
        return names;
    }

    @Test
    public void tappingASongOnTheSongsPagePlaysItInTheWholeList() throws Exception {
        open(Constants.TYPE_FRAGMENT.ALL_SONGS);
        AdvancedArrayAdapter songs = main.mainPage.songListAdapter;
        assertEquals(5, songs.getItemCount());
        Screen.row(songs, 2).performClick();

        assertEquals(songs.getItem(2).getTitle(), Screen.startedSong());
        // Whichever row is tapped, all five songs are queued.
        assertEquals(5, MusicService.playingSongsList.size());
    }

    @Test
    public void anAlbumOpensItsSongsAndPlayAllPlaysTheFirst() throws Exception {
        open(Constants.TYPE_FRAGMENT.ALBUMS);
        AdvancedGridAdapter albums = main.albumsPage.albumGridAdapter;
        // Albums are listed by name, so row 2 below is Harbour.
        assertEquals(List.of("Crossings", "First Rays", "Harbour"), gridNames(albums, false));

        Screen.row(albums, 2).performClick();
        Screen.settle();
        assertEquals(View.VISIBLE, main.innerContainerView.getVisibility());
        // Harbour's songs come from two artists, and both are listed.
        assertEquals(List.of("Paper Boats", "Slow Tide"), Screen.titles(main.innerContainerView.songListAdapter));
        // The open list hides the album grid beneath it; the background image still shows behind.
        assertFalse(main.viewPager.isShown());
        assertTrue(main.backgroundImage.isShown());

        main.innerContainerView.findViewById(R.id.play_all_list).performClick();
        assertEquals("Paper Boats", Screen.startedSong());
        // The queued ids, turned into titles, must match the shown list in the same order.
        assertEquals(List.of(Screen.titles(main.innerContainerView.songListAdapter).toArray()), titles(MusicService.playingSongsList));

        main.onBackPressed();
        Screen.settle();
        assertEquals(View.GONE, main.innerContainerView.getVisibility());
        assertTrue(main.viewPager.isShown());
    }

    @Test
    public void anArtistOpensTheirSongsAlbumsStripAndShuffleAll() throws Exception {
        open(Constants.TYPE_FRAGMENT.ARTISTS);
        AdvancedGridAdapter artists = main.artistsPage.artistGridAdapter;
        assertEquals(List.of("Ana Vale", "Mira Holt", "The Signals"), gridNames(artists, true));

        // Row 2 is The Signals, going by the names asserted above.
        Screen.row(artists, 2).performClick();
        Screen.settle();
        assertEquals(List.of("Night Train", "Paper Boats"), Screen.titles(main.innerContainerView.songListAdapter));
        // The strip holds song ids; titles with false maps them to album names, one per album.
        assertEquals(List.of("Crossings", "Harbour"), titles(main.innerContainerView.recycler.listHeaderView.albumsList, false));

        main.innerContainerView.findViewById(R.id.shuffle_all_list).performClick();
        // Shuffle queues both of the artist's songs. Only membership of the started song is
        // checked, since the shuffled order is not fixed by the test.
        assertEquals(2, MusicService.songsShuffle.size());
        assertEquals(true, Screen.titles(main.innerContainerView.songListAdapter).contains(Screen.startedSong()));
    }

    @Test
    public void aGenreOpensItsSongsAndATapPlaysOneInThatList() throws Exception {
        open(Constants.TYPE_FRAGMENT.GENRES);
        List<String> genres = new ArrayList<>();
        for (int i = 0; i < main.genrePage.genreGridAdapter.getItemCount(); i++) {
            // Genre items are read with getSimpleItem and named by getName.
            genres.add(main.genrePage.genreGridAdapter.getSimpleItem(i).getName());
        }
        assertEquals(List.of("Ambient", "Rock"), genres);

        // Row 0 is Ambient: three songs from two artists and two albums.
        Screen.row(main.genrePage.genreGridAdapter, 0).performClick();
        Screen.settle();
        assertEquals(List.of("Blue River", "Morning Light", "Slow Tide"), Screen.titles(main.innerContainerView.songListAdapter));

        // Row 2 is Slow Tide; the queue is the genre's three songs, not all five.
        Screen.row(main.innerContainerView.songListAdapter, 2).performClick();
        assertEquals("Slow Tide", Screen.startedSong());
        assertEquals(List.of("Blue River", "Morning Light", "Slow Tide"), titles(MusicService.playingSongsList));
    }

    private static List<String> titles(List<String> ids) {
        return titles(ids, true);
    }

    /**
     * With songTitle false it yields album names, used for the artist's albums strip.
     */
    private static List<String> titles(List<String> ids, boolean songTitle) {
        List<String> titles = new ArrayList<>();
        for (String id : ids) {
            objects.Song song = managers.data.ArrayHelper.getSongFromId(id);
            titles.add(songTitle ? song.getTitle() : song.getAlbum());
        }
        return titles;
    }
}
