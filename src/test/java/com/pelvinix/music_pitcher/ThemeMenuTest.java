/*
 * Drives the theme section of the side menu on a one-song library. themeSection opens the menu and
 * binds its first row, and Screen.tap presses a labelled entry in it. Each choice is then checked
 * in the static Constants, in the local database or in the files it writes. The colour test
 * restarts the screen to show the choices are stored, and the theme switch rebuilds the activity.
 */
package com.pelvinix.music_pitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import objects.Constants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The theme section of the side menu: dark or light, the main, player and widget colours, the
 * background image and the thumbnail of songs without art.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeMenuTest {

    private static final String[][] SONGS = {{"Morning Light", "Ana Vale", "First Rays"}};

    private Main main;

    /** Opens the side menu with the toolbar's button and returns its theme section. */
    private View themeSection() throws Exception {
        main.findViewById(R.id.more_button).performClick();
        assertTrue(main.slidingMenuLayer.isOpened());
        // The theme section is the menu adapter's row 0, bound fresh by Screen.row.
        return Screen.row(main.menuView.getAdapter(), 0);
    }

    /** Taps the colour wheel on show at this point of a 400 px square and confirms. */
    private static int pick(float x, float y) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView wheel = Screen.first(dialog.getWindow().getDecorView(), ColorPickerView.class);
        // The wheel is laid out by hand to 400 × 400 so that touch coordinates land on it. The
        // callers touch it at three different spots: right edge, bottom edge and left edge.
        wheel.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, and the selected colour is read back after confirming.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the colour is applied before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return wheel.getSelectedColor();
    }

    @Test
    public void theColourPickersRecolourTheScreenAndAreKept() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        View theme = themeSection();
        int before = Constants.primaryColor;

        Screen.tap(theme, main.getString(R.string.select_color));
        int primary = pick(399, 200);
        // The pick must change the colour, otherwise the checks below could pass without the
        // picker doing anything.
        assertNotEquals(before, primary);
        assertEquals(primary, Constants.primaryColor);
        // The side menu's background is the new primary colour blended 80% toward black.
        assertEquals(ColorUtils.blendARGB(primary, Color.BLACK, 0.8f), ((ColorDrawable) main.menuView.getBackground()).getColor());

        Screen.tap(theme, main.getString(R.string.select_bottom_color));
        int bottom = pick(200, 399);
        Screen.tap(theme, main.getString(R.string.select_widget_color));
        int widget = pick(1, 200);
        // A widget colour change sends the music service an update action.
        assertTrue(Screen.serviceAsked(Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue()));

        // After a restart all three colours read back, so they are stored and not only held in
        // Constants.
        DeviceSongs.restartMain();
        assertEquals(primary, Constants.primaryColor);
        assertEquals(bottom, Constants.primaryBottomColor);
        assertEquals(widget, Constants.primaryWidgetColor);
    }

    @Test
    public void theThemeRowSwitchesBetweenDarkAndLight() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        Screen.tap(themeSection(), main.getString(R.string.switch_to_light_theme));
        Screen.settle();
        // After switching to light, the stored theme value is 1.
        assertEquals(1, MusicService.localDataBase.getInt("main_theme_color"));
        // The screen is built again, now light.
        assertTrue(main.isDestroyed());
        // The switch destroys this activity. The resumed one, found through the lifecycle monitor,
        // is the rebuilt screen, and its configuration is not in night mode.
        Main again = (Main) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** A picked image becomes the screen's background, or the thumbnail of songs without art. */
    @Test
    public void pickedImagesBecomeTheBackgroundAndTheDefaultThumbnail() throws Exception {
        main = DeviceSongs.startMain(SONGS);
        View theme = themeSection();
        // An 8 × 8 PNG written to the cache dir is the image the picker returns.
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Screen.tap(theme, main.getString(R.string.select_background));
        // Yes on the confirm dialog starts the image picker for result, and the test answers it
        // with the photo's file Uri.
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String background = MusicService.localDataBase.getString(Constants.CUSTOM_BACKGROUND_URI);
        // The stored background path names a byte-for-byte copy of the picked file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(background).toPath()));

        Screen.tap(theme, main.getString(R.string.select_thumb));
        Screen.press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String thumbnail = MusicService.localDataBase.getString(Constants.CUSTOM_ICON_URI);
        // The thumbnail copy is stored under the fixed name 432_default_image.jpg, with the picked
        // bytes unchanged.
        assertEquals("432_default_image.jpg", new File(thumbnail).getName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(thumbnail).toPath()));
    }
}
