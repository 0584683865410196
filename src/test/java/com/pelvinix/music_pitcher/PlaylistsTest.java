package com.pelvinix.music_pitcher;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedList;
import java.util.List;

import managers.data.ArrayHelper;
import managers.data.PlayListsManager;
import objects.Constants;
import objects.Song;
import view.adapters.list.RearrangeableAdapter;
import view.containers.RecyclerContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlists page: the Favourites, Recent and Play-next cards, and user playlists: created by
 * name, filled with the song picker, rearranged, trimmed, cleared and deleted, and still there
 * after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static final String[][] SONGS = {
            {"Morning Light", "Ana Vale", "First Rays"},
            {"Blue River", "Ana Vale", "First Rays"},
            {"Night Train", "The Signals", "Crossings"}};

    private Main main;

    /**
     * The host's media store keeps no playlist members, so the app keeps its playlists in its own
     * database (its "alt_playlists" setting), as it does on devices that refuse playlist writes.
     */
    private void openPlaylists(Main started) throws Exception {
        main = started;
        MusicService.localDataBase.putBoolean("alt_playlists", true);
        main.viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.PLAYLISTS.getValue());
        Screen.settle();
    }

    private static String id(String title) {
        for (Song song : MusicService.songsList) if (song.getTitle().equals(title)) return song.getId();
        throw new AssertionError(title);
    }

    private List<String> stored(String playlist) {
        return PlayListsManager.getAllPlaylistSongs(main, playlist);
    }

    private List<String> shown() {
        return Screen.titles(main.innerContainerView.songListAdapter);
    }

    private void tap(int view) throws Exception {
        main.playListPage.findViewById(view).performClick();
        Screen.settle();
    }

    private void menuOf(String playlist, int item) throws Exception {
        for (int i = 0; i < MusicService.playLists.size(); i++) {
            if (MusicService.playLists.get(i).getName().equals(playlist)) {
                Screen.row(main.playListPage.recyclerContainer.getAdapter(), i).performLongClick();
                Screen.choose(main.getString(item));
                Screen.settle();
                return;
            }
        }
        throw new AssertionError(playlist);
    }

    @Test
    public void theFavouritesPlayNextAndRecentCardsOpenTheirSongs() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        PlayListsManager.insertSongToPlayList(main, PlayListsManager.FAVORITES_TAG, id("Night Train"));
        ArrayHelper.addRemoveSongFromQueue(id("Blue River"));
        openPlaylists(main);

        tap(R.id.favorites_playlist);
        assertEquals(List.of("Night Train"), shown());
        main.onBackPressed();
        tap(R.id.queue_playlist);
        assertEquals(List.of("Blue River"), shown());
        main.onBackPressed();
        tap(R.id.recent_playlist);
        assertEquals(3, shown().size());
    }

    /**
     * A new playlist needs a name (an empty one is refused and the dialog stays), then the song
     * picker fills it, its search narrowing the library and its Select all taking or dropping the
     * songs on show; the database keeps it across a restart.
     */
    @Test
    public void aNamedPlaylistGetsSongsFromThePickerAndOutlivesARestart() throws Exception {
        openPlaylists(DeviceSongs.startMain(SONGS));
        tap(R.id.add_new_playlist_container);
        Screen.enter("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PlayListsManager.checkIfPlaylistExists(main, ""));
        Screen.enter("Road Trip");
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        Screen.settle();

        View picker = main.extraViewContainer.extraLayout.getChildAt(0);
        RecyclerContainer songs = picker.findViewById(R.id.play_list_list_view);
        assertEquals(3, songs.getAdapter().getItemCount());
        TextView count = picker.findViewById(R.id.play_list_header_count);
        TextView all = picker.findViewById(R.id.play_list_all);
        // Select all takes every song on show; then reading Deselect all, it drops them.
        all.performClick();
        assertEquals("3", count.getText().toString());
        assertEquals("Deselect all", all.getText().toString());
        all.performClick();
        assertEquals("0", count.getText().toString());
        assertEquals("Select all", all.getText().toString());
        ((SearchView) picker.findViewById(R.id.search_songs)).setQuery("river", false);
        assertEquals(1, songs.getAdapter().getItemCount());
        Screen.row(songs.getAdapter(), 0).performClick();
        // With the search narrowing the list, Select all takes only the song on show.
        ((SearchView) picker.findViewById(R.id.search_songs)).setQuery("train", false);
        assertEquals("Select all", all.getText().toString());
        all.performClick();
        assertEquals("2", count.getText().toString());
        assertEquals("Deselect all", all.getText().toString());
        // A search that matches no song leaves nothing on show to deselect.
        ((SearchView) picker.findViewById(R.id.search_songs)).setQuery("zzzz", false);
        assertEquals("Select all", all.getText().toString());
        picker.findViewById(R.id.play_list_ok).performClick();
        Screen.settle();
        assertEquals(List.of(id("Blue River"), id("Night Train")), stored("Road Trip"));

        openPlaylists(DeviceSongs.restartMain());
        assertEquals("Road Trip", MusicService.playLists.get(0).getName());
        assertEquals(List.of(id("Blue River"), id("Night Train")), stored("Road Trip"));
    }

    /**
     * Rearranging by drag stores the new order, a song removed from the open playlist leaves it,
     * Favourites can be cleared and a playlist deleted; the database holds all that after a
     * restart.
     */
    @Test
    public void rearrangeTrimClearAndDelete() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        MusicService.localDataBase.putBoolean("alt_playlists", true);
        PlayListsManager.createEmptyPlaylist(main, "Mix");
        PlayListsManager.insertSongsToPlayList(main, "Mix", new LinkedList<>(List.of(id("Morning Light"), id("Blue River"), id("Night Train"))), false, false);
        PlayListsManager.insertSongToPlayList(main, PlayListsManager.FAVORITES_TAG, id("Night Train"));
        openPlaylists(main);

        menuOf("Mix", R.string.rearrange_playlist);
        View rearrange = main.extraViewContainer.extraLayout.getChildAt(0);
        RearrangeableAdapter order = (RearrangeableAdapter) ((RecyclerContainer) rearrange.findViewById(R.id.play_list_list_view)).getAdapter();
        order.onItemMove(0, 1);
        order.onItemMove(1, 2);
        rearrange.findViewById(R.id.play_list_ok).performClick();
        Screen.settle();
        assertEquals(List.of(id("Blue River"), id("Night Train"), id("Morning Light")), stored("Mix"));
        Screen.row(main.playListPage.recyclerContainer.getAdapter(), 0).performClick();
        Screen.settle();
        assertEquals(List.of("Blue River", "Night Train", "Morning Light"), shown());

        Screen.row(main.innerContainerView.songListAdapter, 1).performLongClick();
        Screen.choose(main.getString(R.string.remove_folder_to_playlist));
        Screen.settle();
        assertEquals(List.of(id("Blue River"), id("Morning Light")), stored("Mix"));
        // Not playing from it, the playlist closes onto the refreshed playlists page.
        assertEquals(View.GONE, main.innerContainerView.getVisibility());
        assertEquals(2, MusicService.playLists.get(0).getNumber());

        main.playListPage.findViewById(R.id.favorites_playlist).performLongClick();
        Screen.choose(main.getString(R.string.clear_favorites));
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        Screen.settle();
        menuOf("Mix", R.string.delete_playlist);
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        Screen.settle();
        assertTrue(MusicService.playLists.isEmpty());

        openPlaylists(DeviceSongs.restartMain());
        assertTrue(MusicService.playLists.isEmpty());
        assertFalse(PlayListsManager.checkIfPlaylistExists(main, "Mix"));
        assertTrue(stored(PlayListsManager.FAVORITES_TAG).isEmpty());
    }

    /**
     * Removing a song from a playlist that no longer exists changes nothing, and a song added to
     * Favourites after it is still there after a restart.
     */
    @Test
    public void removingFromAMissingPlaylistKeepsLaterChanges() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        MusicService.localDataBase.putBoolean("alt_playlists", true);
        PlayListsManager.removeSongFromPlaylist(main, "Gone", id("Blue River"));
        PlayListsManager.insertSongToPlayList(main, PlayListsManager.FAVORITES_TAG, id("Night Train"));

        openPlaylists(DeviceSongs.restartMain());
        assertEquals(List.of(id("Night Train")), stored(PlayListsManager.FAVORITES_TAG));
    }
}
