package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import managers.stream.StreamingHelper;
import radio.StationDirectoryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher, not a test: `mvn -B test -Dtest=StartMain` starts the app's main screen under
 * Robolectric on a phone-sized screen with a few songs on the device, lets it run for a few
 * seconds and saves a picture of the window to target/main-screen.png. Its radio page gets its
 * stations from a local station directory (radio.StationDirectoryServer on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartMain {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSongs.add(app, new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"},
                {"Paper Boats", "The Signals", "Crossings"},
                {"Slow Tide", "Mira Holt", "Harbour"}});

        StreamingHelper.RADIO_URL = new StationDirectoryServer().apiUrl();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DeviceSongs.runSongScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getAbsolutePath());
    }
}
