/*
 * Checks each item of the song menu on a three-song library, with each test starting its own
 * screen through start(). pick() long-presses a row of the songs page, taps the menu item by its
 * displayed text and lets the screen settle. Each test then inspects the player service, the
 * play-next queue, the playlists, the page on show, the system ringtone or the media store.
 */
package com.pelvinix.music_pitcher;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.File;
import java.util.List;

import managers.data.PlayListsManager;
import objects.Constants;
import objects.Song;
import view.adapters.list.AdvancedArrayAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The song menu (a long press on a song): play, play next, add to a playlist, go to the album or
 * artist, set as ringtone, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {

    private Main main;

    /** Long-presses the song at this row of the songs page and picks the menu item. */
    private Song pick(int row, int item) throws Exception {
        AdvancedArrayAdapter songs = main.mainPage.songListAdapter;
        // The song is read before the menu acts, so the caller still holds it after the song is
        // deleted from the list.
        Song song = songs.getItem(row);
        Screen.row(songs, row).performLongClick();
        // The item is matched by its shown text, so a string the menu does not offer fails with
        // the menu's items listed.
        Screen.choose(main.getString(item));
        Screen.settle();
        return song;
    }

    private void start() throws Exception {
        main = DeviceSongs.startMain(new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"}});
    }

    @Test
    public void playAndPlayNextToggle() throws Exception {
        start();
        Song song = pick(1, R.string.play_song);
        // startedSong also checks that the player service received the play action.
        assertEquals(song.getTitle(), Screen.startedSong());

        Song next = pick(2, R.string.add_to_play_next);
        assertEquals(List.of(next.getId()), MusicService.queueList);
        // The queue holds song ids. Once the song is queued, the same menu offers removal instead,
        // and that empties the queue again.
        pick(2, R.string.remove_from_play_next);
        assertTrue(MusicService.queueList.isEmpty());
    }

    @Test
    public void addToPlaylistPutsTheSongInTheChosenOne() throws Exception {
        start();
        Song song = pick(0, R.string.add_folder_to_playlist);
        // The playlist chooser is the extra layout's first child; tapping favourites adds the song
        // and removes the chooser, leaving the layout empty.
        View playlists = main.extraViewContainer.extraLayout.getChildAt(0);
        assertEquals(View.VISIBLE, playlists.getVisibility());
        playlists.findViewById(R.id.favorites_playlist).performClick();
        assertEquals(List.of(song.getId()), PlayListsManager.getAllPlaylistSongs(main, PlayListsManager.FAVORITES_TAG));
        assertEquals(0, main.extraViewContainer.extraLayout.getChildCount());
    }

    @Test
    public void goToAlbumAndArtistOpenTheirLists() throws Exception {
        start();
        // Row 2 is Night Train, the only song on Crossings, so the albums page lists just that
        // song.
        pick(2, R.string.song_album);
        assertEquals(Constants.TYPE_FRAGMENT.ALBUMS.getValue(), main.viewPager.getCurrentItem());
        assertEquals(List.of("Night Train"), Screen.titles(main.innerContainerView.songListAdapter));

        // Return to the songs page first, because pick() always reads the main page's list.
        main.viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue());
        Screen.settle();
        pick(0, R.string.song_artist);
        assertEquals(Constants.TYPE_FRAGMENT.ARTISTS.getValue(), main.viewPager.getCurrentItem());
        // Row 0 is one of Ana Vale's two songs, and her artist page lists both in title order.
        assertEquals(List.of("Blue River", "Morning Light"), Screen.titles(main.innerContainerView.songListAdapter));
    }

    /**
     * Without the right to change system settings the app asks for it first; once granted, the
     * song's copy becomes the phone's ringtone.
     */
    @Test
    public void setAsRingtoneAsksForTheSettingsRightThenSetsIt() throws Exception {
        start();
        ShadowAppOpsManager settingsRight = shadowOf(main.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies the write-settings right for this app's uid and package, so the menu
        // has to ask for it.
        settingsRight.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        Song song = pick(0, R.string.song_ringtone);
        // The request is an activity started for result with the manage-write-settings action, and
        // no ringtone is set yet.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        settingsRight.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        pick(0, R.string.song_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        // The ringtone Uri is a media-store row: its title is the song's, IS_RINGTONE is 1, and
        // its display name names a file beside the song with the same length, i.e. a copy.
        try (Cursor row = main.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(song.getTitle(), row.getString(0));
            assertEquals(1, row.getInt(1));
            File copy = new File(new File(song.getPath()).getParent(), row.getString(2));
            assertEquals(new File(song.getPath()).length(), copy.length());
        }
    }

    /** A song whose file is gone does not become the ringtone. */
    @Test
    public void setAsRingtoneLeavesTheRingtoneUnsetWhenTheFileIsGone() throws Exception {
        start();
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Deletes the file under the first row while the list still shows that row.
        assertTrue(new File(main.mainPage.songListAdapter.getItem(0).getPath()).delete());
        pick(0, R.string.song_ringtone);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    /** Deleting asks first, then removes the file and its media-store row, and the list drops it. */
    @Test
    public void deleteRemovesTheFileTheRowAndTheListEntry() throws Exception {
        start();
        AdvancedArrayAdapter songs = main.mainPage.songListAdapter;
        Song song = pick(1, R.string.delete_song);
        // Choosing delete only opens the confirm dialog; the file stays until yes is pressed.
        assertTrue(new File(song.getPath()).exists());
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        Screen.settle();

        assertFalse(new File(song.getPath()).exists());
        // No media-store row may keep the deleted path.
        try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(2, songs.getItemCount());
        assertFalse(Screen.titles(songs).contains(song.getTitle()));
        // The service's current song list drops the id as well as the adapter.
        assertFalse(MusicService.currentSongsList.contains(song.getId()));
    }

}
