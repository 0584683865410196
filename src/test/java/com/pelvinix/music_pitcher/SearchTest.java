/*
 * Drives search as another app would open it: each test sends the external search broadcast to the
 * receiver, runs the main thread until the search view shows, checks the result lists against the
 * five-song library, then taps a result to see where the app lands. Songs match the query on
 * title, artist, album or genre regardless of case, and the song list comes back in title order.
 */
package com.pelvinix.music_pitcher;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import managers.receivers.ExternalIntentReceiver;
import objects.Constants;
import view.adapters.grid.AdvancedGridAdapter;
import view.custom.SongSearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Search, which another app opens with the app's search intent (the toolbar's search button is
 * hidden): a query lists the matching songs, albums, artists and genres, and a tap goes there.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Title, artist, album and genre per song. The query "ra" hits each field at least once: Night
     * Train by title, Slow Tide by artist, Morning Light by album and Paper Boats by genre, while
     * Blue Sky matches nowhere.
     */
    private static final String[][] SONGS = {
            {"Morning Light", "Ana Vale", "First Rays", "Ambient"},
            {"Night Train", "The Signals", "Crossings", "Trance"},
            {"Slow Tide", "Mira Holt", "Harbour", "Ambient"},
            {"Paper Boats", "The Signals", "Crossings", "Trance"},
            {"Blue Sky", "Ana Vale", "Blue", "Ambient"}};

    private Main main;

    /** Another app asks for a search, the way Android delivers its broadcast. */
    private SongSearchView searchFromAnotherApp(String query) throws Exception {
        // Created once per test, so a second search in the same test reuses the screen the first
        // one left.
        if (main == null) main = DeviceSongs.startMain(SONGS);
        new ExternalIntentReceiver().onReceive(main, new Intent(Constants.EXTERNAL_INTENT_ACTION)
                .putExtra("package_name", "org.example.launcher")
                .putExtra(Constants.EXTERNAL_INTENT_ACTION, "com.pelvinix.music_pitcher.intent.external.special.SEARCH")
                .putExtra("search_query", query));
        // Runs 2.1 s of the main thread's queued and delayed work, so the receiver's posts run
        // before settle waits on the background pool.
        DeviceSongs.runMainThreadFor(2100);
        Screen.settle();
        SongSearchView search = main.extraViewContainer.getSongSearchView();
        assertEquals(View.VISIBLE, search.getVisibility());
        return search;
    }

    private static List<String> names(AdvancedGridAdapter grid, boolean artists) {
        List<String> names = new ArrayList<>();
        // The flag picks which field names a grid item: the artist for the artist grid, the album
        // for the album grid.
        for (int i = 0; i < grid.getItemCount(); i++) names.add(artists ? grid.getItem(i).getArtist() : grid.getItem(i).getAlbum());
        return names;
    }

    @Test
    public void aQueryListsEveryKindOfMatchAndAnAlbumTapOpensIt() throws Exception {
        SongSearchView search = searchFromAnotherApp("ra");
        assertEquals("ra", search.searchView.getQuery().toString());
        assertEquals(List.of("Mira Holt"), names(search.artistListAdapter, true));
        assertEquals(List.of("First Rays"), names(search.albumListAdapter, false));
        assertEquals(1, search.genresListAdapter.getItemCount());
        assertEquals("Trance", search.genresListAdapter.getSimpleItem(0).getName());
        assertEquals(List.of("Morning Light", "Night Train", "Paper Boats", "Slow Tide"), Screen.titles(search.songsListAdapter));

        Screen.row(search.albumListAdapter, 0).performClick();
        Screen.settle();
        // Tapping an album removes the search view and opens the albums page on First Rays, whose
        // only song is Morning Light.
        assertNull(main.extraViewContainer.getSongSearchView());
        assertEquals(Constants.TYPE_FRAGMENT.ALBUMS.getValue(), main.viewPager.getCurrentItem());
        assertEquals(List.of("Morning Light"), Screen.titles(main.innerContainerView.songListAdapter));
    }

    @Test
    public void typingNarrowsTheResultsAndAGenreOrSongTapGoesThere() throws Exception {
        SongSearchView search = searchFromAnotherApp("");
        // An empty query lists all five songs.
        assertEquals(5, search.songsListAdapter.getItemCount());
        // false only fills in the query without submitting it, yet the lists still narrow to the
        // two Trance songs.
        search.searchView.setQuery("trance", false);
        Screen.settle();
        assertEquals(List.of("Night Train", "Paper Boats"), Screen.titles(search.songsListAdapter));

        Screen.row(search.genresListAdapter, 0).performClick();
        Screen.settle();
        assertEquals(Constants.TYPE_FRAGMENT.GENRES.getValue(), main.viewPager.getCurrentItem());
        assertEquals(List.of("Night Train", "Paper Boats"), Screen.titles(main.innerContainerView.songListAdapter));

        // A new search on the same screen after the genre tap; row 1 of the title-ordered results
        // is Paper Boats.
        search = searchFromAnotherApp("trance");
        Screen.row(search.songsListAdapter, 1).performClick();
        assertEquals(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue(), main.viewPager.getCurrentItem());
        assertEquals("Paper Boats", Screen.startedSong());
    }
}
