/*
 * Tests the folders page and the choice of folders the song scan reads, under Robolectric. Each
 * test starts Main on the three songs in SONGS, acts through views and adapters with the Screen
 * helpers, and calls Screen.settle() before each check. The folder choice is checked through the
 * "folders_to_scan" list in MusicService.localDataBase and through the songs page after
 * DeviceSongs.runSongScan() runs again. Each test starts its own Main, so no test depends on
 * another.
 */
package com.pelvinix.music_pitcher;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import objects.Constants;
import view.adapters.list.FoldersListAdapter;
import view.adapters.list.FoldersListSelectableAdapter;
import view.containers.RecyclerContainer;

import static org.junit.Assert.assertEquals;

/**
 * The folders page (browse, open, play, back up) and the choice of folders the song scan reads.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Each row is title, artist, album, genre and a last column that matches the folder names the
     * tests expect: two songs under Calm and one under Loud.
     */
    private static final String[][] SONGS = {
            {"Morning Light", "Ana Vale", "First Rays", "Ambient", "Calm"},
            {"Blue River", "Ana Vale", "First Rays", "Ambient", "Calm"},
            {"Night Train", "The Signals", "Crossings", "Rock", "Loud"}};

    /**
     * Reads the file name of each item's path in adapter order, so an equality check tests both
     * which folders are listed and their order.
     */
    private static List<String> names(FoldersListAdapter folders) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getItemCount(); i++) names.add(folders.getItem(i).toFile().getName());
        return names;
    }

    @Test
    public void openAFolderPlayAFileInItAndGoBackUp() throws Exception {
        Main main = DeviceSongs.startMain(SONGS);
        main.viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.FOLDERS.getValue());
        Screen.settle();
        assertEquals(List.of("Calm", "Loud"), names(main.foldersPage.directoriesAdapter));

        // Row 0 is Calm, going by the order asserted just above, so the file list shows only its
        // two songs.
        Screen.row(main.foldersPage.directoriesAdapter, 0).performClick();
        Screen.settle();
        assertEquals(List.of("Blue River", "Morning Light"), Screen.titles(main.foldersPage.filesAdapter));
        // Row 1 is Morning Light, given the order asserted above.
        Screen.row(main.foldersPage.filesAdapter, 1).performClick();
        assertEquals("Morning Light", Screen.startedSong());
        // The songs queued for playing are the opened folder's own list, not the whole library.
        assertEquals(main.foldersPage.localSongsList, MusicService.playingSongsList);

        // From inside a folder, Back returns to the folder list and hides the page's back control.
        main.onBackPressed();
        Screen.settle();
        assertEquals(List.of("Calm", "Loud"), names(main.foldersPage.directoriesAdapter));
        assertEquals(View.GONE, main.foldersPage.back.getVisibility());
    }

    /**
     * Chosen folders are saved and the songs scanned again from them alone; the toolbar then shows
     * the filter, which opens the choice again, where All lifts it.
     */
    @Test
    public void scanningOnlyTheChosenFolders() throws Exception {
        Main main = DeviceSongs.startMain(SONGS);
        main.extraViewContainer.initFolderSelectionView(null);
        Screen.settle();
        View choice = main.extraViewContainer.extraLayout.getChildAt(0);
        RecyclerContainer folders = choice.findViewById(R.id.internal_folders);
        // Row 1 is the folder read back as loud below; only that folder is picked before OK saves
        // the choice.
        Screen.row(folders.getAdapter(), 1).performClick();
        choice.findViewById(R.id.folder_ok).performClick();
        Screen.settle();
        // The scan runs again after the save, so the songs page can reflect the new choice.
        DeviceSongs.runSongScan();
        Screen.settle();

        String loud = ((FoldersListSelectableAdapter) folders.getAdapter()).getItem(1).toFile().getPath();
        assertEquals(List.of(loud), MusicService.localDataBase.getList("folders_to_scan"));
        // Only Night Train sits in the chosen folder, so it is the only song left.
        assertEquals(List.of("Night Train"), Screen.titles(main.mainPage.songListAdapter));
        View filter = main.toolbarHeaderView.findViewById(R.id.folders_indicator);
        assertEquals(View.VISIBLE, filter.getVisibility());

        filter.performClick();
        Screen.settle();
        // The filter reopens the same choice view, now the first child of extraLayout again, and
        // All is pressed there.
        main.extraViewContainer.extraLayout.getChildAt(0).findViewById(R.id.folder_all).performClick();
        Screen.settle();
        DeviceSongs.runSongScan();
        Screen.settle();
        // After All and a new scan, all three songs are back and the filter is hidden.
        assertEquals(3, main.mainPage.songListAdapter.getItemCount());
        assertEquals(View.GONE, filter.getVisibility());
    }

    /**
     * Opened on a saved choice, the box above the list selects every folder on its first
     * press and clears them on its second; OK then lifts the filter.
     */
    @Test
    public void clearingTheSavedChoiceLiftsTheFilter() throws Exception {
        Main main = DeviceSongs.startMain(SONGS);
        // The first scanned song's parent folder is saved as the choice before the view opens.
        String folder = new File(MusicService.songsList.get(0).getPath()).getParent();
        MusicService.localDataBase.putList("folders_to_scan", new ArrayList<>(List.of(folder)));
        main.extraViewContainer.initFolderSelectionView(null);
        Screen.settle();
        View choice = main.extraViewContainer.extraLayout.getChildAt(0);
        choice.findViewById(R.id.check_all).performClick();
        choice.findViewById(R.id.check_all).performClick();
        choice.findViewById(R.id.folder_ok).performClick();
        Screen.settle();
        // The saved choice ends as an empty list.
        assertEquals(List.of(), MusicService.localDataBase.getList("folders_to_scan"));
    }
}
