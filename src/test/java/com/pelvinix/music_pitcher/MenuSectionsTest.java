/*
 * Tests the side menu's Theme, Playback, General and Radio rows under Robolectric, each run on a
 * Main started with one song. section opens the menu through more_button when it is closed and
 * returns the row view at the given position; Screen.tap then presses a labelled entry inside it.
 * Checks read what the tap stored in MusicService.localDataBase, the window's flags and
 * orientation, callbacks sent to the service, a dialog, the panel opened in extraLayout, or the
 * next started activity.
 */
package com.pelvinix.music_pitcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import objects.Constants;
import view.custom.CustomCountDownView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other rows of the side menu's Theme, Playback, General and Radio sections, each doing what
 * its code does when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSectionsTest {

    private Main main;

    /** Opens the side menu and returns its section at this position (Theme, Playback, General, Radio). */
    private View section(int position) {
        // The button is pressed only while the menu is closed, so calling this on an open menu
        // leaves it as it is.
        if (!main.slidingMenuLayer.isOpened()) main.findViewById(R.id.more_button).performClick();
        return Screen.row(main.menuView.getAdapter(), position);
    }

    private void start() throws Exception {
        main = DeviceSongs.startMain(new String[][]{{"Morning Light", "Ana Vale", "First Rays"}});
    }

    /** Rows that keep a setting: a tap flips (or cycles) what is stored. */
    @Test
    public void settingRowsFlipWhatTheyStore() throws Exception {
        start();
        // Keys are section positions; each array alternates a row label and the stored key it
        // sets, e.g. Playback holds two pairs and Radio three.
        Map<Integer, String[]> rows = Map.of(
                0, new String[]{main.getString(R.string.adaptive_color_off), "adaptive_colors"},
                1, new String[]{main.getString(R.string.earphones_listen), "listen_earphones", main.getString(R.string.fade_music), "fade_on"},
                3, new String[]{main.getString(R.string.radio_bypass_show_title), "hide_vote", main.getString(R.string.favourite_stations), "hide_radio_favourites",
                        main.getString(R.string.recent_stations), "hide_radio_recent"});
        for (Map.Entry<Integer, String[]> section : rows.entrySet()) {
            View rowsOf = section(section.getKey());
            // Steps by two to take one label and key pair at a time.
            for (int i = 0; i < section.getValue().length; i += 2) {
                String key = section.getValue()[i + 1];
                // The key is the assertion message, so a failure names the setting.
                assertFalse(key, MusicService.localDataBase.getBoolean(key));
                Screen.tap(rowsOf, section.getValue()[i]);
                assertTrue(key, MusicService.localDataBase.getBoolean(key));
            }
        }

        // The sort is compared with its stored value before the tap, since a cycling row has no
        // single expected value.
        String sort = MusicService.localDataBase.getString("radio_sort_by");
        Screen.tap(section(3), main.getString(R.string.sort_by));
        assertNotEquals(sort, MusicService.localDataBase.getString("radio_sort_by"));
    }

    /** Rows whose setting acts at once on the window, the screen's orientation or the player. */
    @Test
    public void rowsThatActOnTheScreenAndThePlayer() throws Exception {
        start();
        // The General row view is reused for the later taps, including the exit tap after Playback
        // is opened.
        View general = section(2);
        Screen.tap(general, main.getString(R.string.keep_screen_on));
        // Only the keep-screen-on bit of the window flags is tested.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Screen.tap(general, main.getString(R.string.landscape_widget));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        Screen.tap(general, main.getString(R.string.sticky_title));
        assertTrue(MusicService.localDataBase.getBoolean("sticky_on"));
        // The sticky row also sends the service the restart-audio-manager callback.
        assertTrue(Screen.serviceAsked(Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue()));

        View playback = section(1);
        Screen.tap(playback, main.getString(R.string.supported_device));
        assertTrue(MusicService.localDataBase.getBoolean("supported_device"));
        // Turning on supported_device is expected to show the row container tagged
        // sample_rate_container.
        assertEquals(View.VISIBLE, playback.findViewWithTag("sample_rate_container").getVisibility());
        Screen.tap(playback, main.getString(R.string.sample_rate));
        assertTrue(MusicService.localDataBase.getBoolean("hq_sample_rate"));

        Screen.tap(general, main.getString(R.string.exit_app));
        // Only the EXIT callback sent to the service is checked.
        assertTrue(Screen.serviceAsked(Constants.TYPE_CALLBACK.EXIT.getValue()));
    }

    /** Rows that open something: the buffer slider, the sleep timer, the web pages. */
    @Test
    public void rowsThatOpenADialogAPanelOrAPage() throws Exception {
        start();
        Screen.tap(section(1), main.getString(R.string.buffer_setting));
        // The buffer row's slider sits in the latest dialog, found as the first SeekBar in its
        // decor view.
        AlertDialog buffer = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) Screen.first(buffer.getWindow().getDecorView(), SeekBar.class)).setProgress(250);
        buffer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        // The positive button stores the slider's 250 as the buffer in milliseconds.
        assertEquals(250, MusicService.localDataBase.getInt("realtime_buffer_ms"));

        Screen.tap(section(1), main.getString(R.string.timer_setting));
        // The timer row closes the menu and puts a countdown view, shown, as the first child of
        // extraLayout.
        assertFalse(main.slidingMenuLayer.isOpened());
        assertTrue(main.extraViewContainer.extraLayout.getChildAt(0) instanceof CustomCountDownView);
        assertEquals(View.VISIBLE, main.extraViewContainer.extraLayout.getChildAt(0).getVisibility());

        Screen.tap(section(2), main.getString(R.string.privacy_policy));
        // Each check takes the next started intent, so the two pages are matched in tap order.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        Screen.tap(section(2), main.getString(R.string.cancel_subscribtion));
        assertEquals("support.google.com", shadowOf(main).getNextStartedActivity().getData().getHost());
    }
}
