package com.pelvinix.music_pitcher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.media.session.MediaButtonReceiver;
import androidx.test.platform.app.InstrumentationRegistry;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import managers.UI.MusicManagerWidget;
import managers.UI.WidgetUiHelper;
import managers.data.PlayListsManager;
import objects.Constants;
import objects.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Playback jobs as a user runs them: from the songs page of Main, the players and the
 * notification, and from the components Android calls (media buttons, receivers, the home-screen
 * widget, other apps). The BASS stand-in is what plays; the tests read the channel back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private Main main;
    private ServiceController<MusicService> service;
    private int startId;

    /**
     * Starts Main on three songs; the songs page lists them by title (Blue River, Morning Light,
     * Night Train). Each plays for an hour, the short one for four seconds.
     */
    private void start(String shortSong) throws Exception {
        // Besides what DeviceSongs clears, the player, the session and the tuning are statics too.
        stopEngine();
        MusicService.player = null;
        MusicService.songsShuffle = null;
        Constants.mediaSessionCompat = null;
        Constants.whichPitch = Constants.SWITCH_PITCH.NONE.getValue();
        Constants.isEarphonesPlugged = false;
        app = RuntimeEnvironment.getApplication();
        main = DeviceSongs.startMain(new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"}});
        for (Song song : MusicService.songsList) {
            DeviceSongs.lengthen(song.getPath(), song.getTitle().equals(shortSong) ? 4 : 3600);
        }
        runService();
    }

    /**
     * Frees the BASS stand-in's channels, whose end syncs would otherwise run on its timer thread
     * into the next test, and marks the service gone.
     */
    @After
    public void stopEngine() {
        BASS.BASS_Free();
        MusicService.isServiceActive = false;
    }

    /**
     * Lets the main thread run and hands each intent the app started MusicService with to the
     * service, as Android does, until none is left.
     */
    private void runService() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            DeviceSongs.runMainThreadFor(400);
            Intent intent;
            boolean delivered = false;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                    continue;
                }
                delivered = true;
                if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                    // A service that stopped itself is gone; Android makes a new one.
                    service.destroy();
                    service = null;
                }
                if (service == null) {
                    service = Robolectric.buildService(MusicService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            if (!delivered) {
                return;
            }
        }
    }

    /**
     * Waits (bounded) until the BASS stand-in's end sync, on its timer thread, has asked the
     * service for the next song, then runs the service.
     */
    private void awaitTrackEnd() throws InterruptedException {
        for (int i = 0; i < 200 && !asksToPlay(); i++) {
            Thread.sleep(50);
        }
        runService();
    }

    private boolean asksToPlay() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getIntExtra("music_service_action", -1) == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()) {
                return true;
            }
        }
        return false;
    }

    private void tapSong(int position) throws InterruptedException {
        View row = main.mainPage.recyclerContainer.recycler.findViewHolderForAdapterPosition(position).itemView;
        click(row.findViewById(R.id.song_rl));
    }

    private void click(View view) throws InterruptedException {
        view.performClick();
        runService();
    }

    private static Song song(String title) {
        for (Song song : MusicService.songsList) {
            if (song.getTitle().equals(title)) {
                return song;
            }
        }
        throw new AssertionError("no song " + title);
    }

    private static String playing() {
        return Constants.selectedSongToPlay.getTitle();
    }

    private static boolean channelPlays() {
        return BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PLAYING;
    }

    private static float channelPitch() {
        BASS.FloatValue pitch = new BASS.FloatValue();
        BASS.BASS_ChannelGetAttribute(AudioPlayer432.channel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch);
        return pitch.value;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(9);
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Tapping a song in the songs page plays its file on a BASS tempo channel pitched by the
     * selected tuning, shows it in the mini player and posts notification 9.
     */
    @Test
    public void tappingASongPlaysItTunedAndShowsIt() throws Exception {
        start(null);
        tapSong(1);

        assertEquals(song("Morning Light").getPath(), BASS.sourceOf(AudioPlayer432.channel));
        assertTrue(channelPlays());
        assertEquals(Constants.pitch432Change, channelPitch(), 0);
        assertEquals("Morning Light", main.playerView.songLabel.getText().toString());
        assertEquals("First Rays", main.playerView.albumName.getText().toString());
        // The big player's total time is the file's length.
        TextView total = main.bigPlayerView.findViewById(R.id.carDuration_Text);
        DeviceSongs.runMainThreadUntil(() -> total.getText().toString().equals("1:00:00"));
        assertEquals("1:00:00", total.getText().toString());
        Notification notification = notification();
        assertEquals("Morning Light", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tuning to 432hz", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        // With the 528 tuning selected the next song is shifted up instead.
        Constants.whichPitch = Constants.SWITCH_PITCH.LOVE.getValue();
        tapSong(2);
        assertEquals(song("Night Train").getPath(), BASS.sourceOf(AudioPlayer432.channel));
        assertEquals(Constants.pitch528Change, channelPitch(), 0);
    }

    /**
     * The mini player's button pauses the channel and the big player's resumes it; the buttons
     * follow.
     */
    @Test
    public void playerButtonsPauseAndResume() throws Exception {
        start(null);
        tapSong(0);
        assertEquals(R.drawable.btn_pause, imageOf(main.playerView.btnPlay));

        click(main.playerView.btnPlay);
        assertEquals(BASS.BASS_ACTIVE_PAUSED, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
        assertEquals(R.drawable.btn_play, imageOf(main.playerView.btnPlay));

        View bigPlay = main.bigPlayerView.findViewById(R.id.carPlay_Button);
        click(bigPlay);
        assertTrue(channelPlays());
        assertEquals("Blue River", playing());
        assertEquals(R.drawable.btn_pause, imageOf(main.playerView.btnPlay));
        assertEquals(R.drawable.btn_pause, bigPlay.getTag());
    }

    /**
     * With fading on, a resume tapped while the pause still fades out keeps the song playing once
     * the fade's delayed pause (2 s) is due.
     */
    @Test
    public void resumeDuringAFadingPauseKeepsPlaying() throws Exception {
        start(null);
        MusicService.localDataBase.putBoolean("fade_on", true);
        tapSong(0);

        click(main.playerView.btnPlay);
        click(main.bigPlayerView.findViewById(R.id.carPlay_Button));
        assertTrue(channelPlays());
        for (int i = 0; i < 60 && channelPlays(); i++) {
            Thread.sleep(50);
        }
        assertTrue(channelPlays());
    }

    /**
     * Next and previous step through the list the song was picked from, and the end of a track
     * plays the one after it.
     */
    @Test
    public void nextPreviousAndTrackEndFollowTheList() throws Exception {
        start("Morning Light");
        tapSong(0);

        click(main.playerView.btnNext);
        assertEquals("Morning Light", playing());
        assertTrue(channelPlays());

        awaitTrackEnd();
        assertEquals("Night Train", playing());
        assertTrue(channelPlays());

        click(main.playerView.btnPrevious);
        assertEquals("Morning Light", playing());
    }

    /**
     * A queued song comes before the list. Shuffle is stored and shown, and then the shuffled
     * order decides what comes next.
     */
    @Test
    public void queueThenShuffleDecideWhatComesNext() throws Exception {
        start(null);
        tapSong(0);
        main.continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song("Night Train"));
        click(main.playerView.btnNext);
        assertEquals("Night Train", playing());

        click(main.playerView.btnShuffle);
        assertTrue(MusicService.localDataBase.getBoolean("shuffle"));
        assertEquals(R.drawable.btn_shuffle_focused, imageOf(main.playerView.btnShuffle));
        LinkedList<String> order = MusicService.songsShuffle;
        String next = order.get((order.indexOf(Constants.selectedSongToPlay.getId()) + 1) % order.size());
        click(main.playerView.btnNext);
        assertEquals(next, Constants.selectedSongToPlay.getId());
    }

    /**
     * Repeat-one is stored and shown, and a song that ends plays again on a new channel.
     */
    @Test
    public void repeatOneReplaysASongThatEnds() throws Exception {
        start("Morning Light");
        tapSong(1);
        click(main.playerView.btnRepeat);
        assertEquals(1, MusicService.localDataBase.getInt("repeat"));
        assertEquals(R.drawable.img_btn_repeat_1, imageOf(main.playerView.btnRepeat));

        int ended = AudioPlayer432.channel;
        awaitTrackEnd();
        assertEquals("Morning Light", playing());
        assertNotEquals(ended, AudioPlayer432.channel);
        assertTrue(channelPlays());
    }

    /**
     * The mini player's 432 label bypasses the tuning of the playing channel and restores it; the
     * notification says which.
     */
    @Test
    public void bypassChangesThePitchAndTheNotification() throws Exception {
        start(null);
        tapSong(0);

        click(main.playerView.bypass);
        assertEquals(0, channelPitch(), 0);
        assertEquals("No Tuning", notification().extras.getString(Notification.EXTRA_SUB_TEXT));

        click(main.playerView.bypass);
        assertEquals(Constants.pitch432Change, channelPitch(), 0);
        assertEquals("Tuning to 432hz", notification().extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    /**
     * Dragging the mini player's progress bar moves the channel to that point.
     */
    @Test
    public void progressBarSeeksTheChannel() throws Exception {
        start(null);
        tapSong(0);
        assertEquals(3600000, main.playerView.songProgressBar.getMax());

        // What the bar does when a finger moves it.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, main.playerView.songProgressBar, "setProgressInternal",
                from(int.class, 1800000), from(boolean.class, true), from(boolean.class, false));
        long position = MusicService.player.getPlayedDuration();
        assertTrue("position " + position, position >= 1800000 && position < 1805000);
    }

    /**
     * Dragging the mini player's progress bar moves the big player's bar to the same point.
     */
    @Test
    public void progressBarDragMovesTheBigPlayersBar() throws Exception {
        start(null);
        tapSong(0);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, main.playerView.songProgressBar, "setProgressInternal",
                from(int.class, 1800000), from(boolean.class, true), from(boolean.class, false));
        assertEquals(1800000, main.bigPlayerView.bigSeekBar.getProgress());
    }

    /** Sends the PendingIntent behind the notification's action with this title, as a tap does. */
    private void tapNotificationAction(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                runService();
                return;
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    /**
     * The notification's buttons, sent as the PendingIntents the service built, pause, play, skip,
     * toggle shuffle and repeat, and exit.
     */
    @Test
    public void notificationActionsControlPlayback() throws Exception {
        start(null);
        tapSong(0);

        tapNotificationAction("pause");
        assertFalse(channelPlays());
        tapNotificationAction("play");
        assertTrue(channelPlays());
        tapNotificationAction("next");
        assertEquals("Morning Light", playing());
        tapNotificationAction("prev");
        assertEquals("Blue River", playing());
        tapNotificationAction("shuffle");
        assertTrue(MusicService.localDataBase.getBoolean("shuffle"));
        tapNotificationAction("repeat");
        assertEquals(1, MusicService.localDataBase.getInt("repeat"));

        tapNotificationAction("pause");
        int channel = AudioPlayer432.channel;
        tapNotificationAction("exit");
        assertNull(Constants.selectedSongToPlay);
        assertNull(BASS.sourceOf(channel));
        for (int i = 0; i < 60 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Headset and Bluetooth buttons reach the media session through MediaButtonReceiver and the
     * service; a controller such as the lock screen seeks and stops through the session.
     */
    @Test
    @Config(shadows = SessionService.class)
    public void mediaButtonsReachTheSession() throws Exception {
        start(null);
        tapSong(0);
        // The session offers its actions from its start; the playing state follows the song's metadata.
        MediaControllerCompat session = Constants.mediaSessionCompat.getController();
        assertTrue((session.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0);
        DeviceSongs.runMainThreadUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(channelPlays());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(channelPlays());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Morning Light", playing());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Blue River", playing());

        SessionService.deliver("onSeekTo", from(long.class, 60000L));
        runService();
        assertTrue(MusicService.player.getPlayedDuration() >= 60000);
        SessionService.deliver("onStop");
        runService();
        assertFalse(channelPlays());
        assertEquals("Blue River", playing());
    }

    private void pressMediaButton(int keyCode) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new MediaButtonReceiver().onReceive(app, intent);
        runService();
    }

    /**
     * Android's media session service, which Robolectric leaves out: what a controller sends
     * reaches the app's session through the session's callback stub, as it does from the system.
     */
    @Implements(MediaController.class)
    public static class SessionService extends ShadowMediaController {

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            deliver("onMediaButtonFromController",
                    from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            return true;
        }

        static void deliver(String call, ReflectionHelpers.ClassParameter<?>... args) {
            Object stub = ReflectionHelpers.getField(Constants.mediaSessionCompat.getMediaSession(), "mCbStub");
            ReflectionHelpers.ClassParameter<?>[] all = new ReflectionHelpers.ClassParameter<?>[args.length + 3];
            all[0] = from(String.class, "com.android.systemui");
            all[1] = from(int.class, 1);
            all[2] = from(int.class, 1000);
            System.arraycopy(args, 0, all, 3, args.length);
            ReflectionHelpers.callInstanceMethod(stub, call, all);
        }
    }

    /**
     * Unplugging headphones and a Bluetooth drop pause; plugging headphones in resumes when the
     * earphones setting is on.
     */
    @Test
    public void headphonesAndBluetoothPauseAndResume() throws Exception {
        start(null);
        MusicService.localDataBase.putBoolean("listen_earphones", true);
        tapSong(0);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runService();
        assertFalse(channelPlays());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        runService();
        assertTrue(channelPlays());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        runService();
        assertFalse(channelPlays());
    }

    private View placeWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MusicManagerWidget.class, R.layout.widget_layout));
    }

    /**
     * The home-screen widget shows the playing song, and its buttons pause and skip.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheSongAndItsButtonsControlPlayback() throws Exception {
        start(null);
        View widget = placeWidget();
        tapSong(0);
        // The widget job the new song queued with AsyncManager (Robolectric keeps jobs unrun).
        WidgetUiHelper.updateWidget(app, Constants.TYPE_CALLBACK.ALBUM_COVER.getValue());
        assertEquals("Blue River", ((TextView) widget.findViewById(R.id.songName)).getText().toString());
        assertEquals("First Rays", ((TextView) widget.findViewById(R.id.album_name)).getText().toString());
        assertEquals(R.drawable.btn_pause, imageOf(widget.findViewById(R.id.btnPlay)));

        click(widget.findViewById(R.id.btnPlay));
        assertFalse(channelPlays());
        click(widget.findViewById(R.id.btnNext));
        assertEquals("Morning Light", playing());
        assertTrue(channelPlays());
    }

    /**
     * After the user exits the app without having played anything, the widget's play button starts
     * the first song.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetPlayAfterExitStartsTheFirstSong() throws Exception {
        start(null);
        View widget = placeWidget();
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_no).performClick();
        runService();
        leaveMain();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        for (int i = 0; i < 60 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }

        click(widget.findViewById(R.id.btnPlay));
        assertEquals("Blue River", playing());
        assertTrue(channelPlays());
    }

    /**
     * Android's widget host, which Robolectric keeps for whole updates only: a partial update lays
     * its views over what the widget shows.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The user leaves the app: Main is paused and stopped. */
    private void leaveMain() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
    }

    /** Broadcasts what another app sends: its package and the request, with one extra. */
    private void sendExternal(String request, String extra, Object value) throws Exception {
        Intent intent = new Intent(Constants.EXTERNAL_INTENT_ACTION);
        intent.putExtra("package_name", "org.example.remote");
        intent.putExtra(Constants.EXTERNAL_INTENT_ACTION, Constants.EXTERNAL_INTENT_ACTION + "." + request);
        if (value instanceof Long) {
            intent.putExtra(extra, (long) (Long) value);
        } else if (value != null) {
            intent.putExtra(extra, (String) value);
        }
        app.sendBroadcast(intent);
        runService();
    }

    /**
     * Another app, while this one is in the background, pauses, plays, skips and toggles shuffle
     * and repeat.
     */
    @Test
    public void otherAppsControlPlayback() throws Exception {
        start(null);
        tapSong(0);
        leaveMain();

        sendExternal("action.PAUSE", null, null);
        assertFalse(channelPlays());
        sendExternal("action.PLAY", null, null);
        assertTrue(channelPlays());
        sendExternal("action.FFW", null, null);
        assertEquals("Morning Light", playing());
        sendExternal("action.SHUFFLE", null, null);
        assertTrue(MusicService.localDataBase.getBoolean("shuffle"));
        sendExternal("action.REPEAT", null, null);
        assertEquals(1, MusicService.localDataBase.getInt("repeat"));
    }

    /**
     * Another app, while this one is in the background, plays an artist, an album, a song and a
     * playlist, and gets the playlists back as JSON in the intent that opens it.
     */
    @Test
    public void otherAppsPlayByNameAndGetThePlaylists() throws Exception {
        start(null);
        MusicService.localDataBase.putBoolean("alt_playlists", true);
        PlayListsManager.createEmptyPlaylist(app, "Road Trip");
        LinkedList<String> trip = new LinkedList<>();
        trip.add(song("Morning Light").getId());
        PlayListsManager.insertSongsToPlayList(app, "Road Trip", trip, false, false);
        PlayListsManager.getAllPlayLists(app);
        leaveMain();

        sendExternal("play.ARTIST", "artist", "Ana Vale");
        assertEquals("Blue River", playing());
        sendExternal("action.FFW", null, null);
        assertEquals("Morning Light", playing());
        sendExternal("play.ALBUM", "album_id", song("Blue River").getAlbumId());
        assertEquals("Blue River", playing());
        sendExternal("play.SONG", "song_path", song("Night Train").getPath());
        assertEquals("Night Train", playing());
        sendExternal("play.PLAYLIST", "playlist_id", MusicService.playLists.getFirst().getId());
        assertEquals("Morning Light", playing());
        assertTrue(channelPlays());

        ComponentName caller = new ComponentName("org.example.remote", "org.example.remote.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(caller);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(caller, launcher);
        sendExternal("get.PLAYLISTS", null, null);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(caller, reply.getComponent());
        JSONObject tripJson = new JSONObject(reply.getStringExtra("response")).getJSONArray("data").getJSONObject(1);
        assertEquals("Road Trip", tripJson.getString("name"));
        assertEquals(song("Morning Light").getId(), tripJson.getJSONArray("songs").getString(0));
    }

    /**
     * An audio file opened from another app plays when it is one of the songs; one that is not
     * plays nothing, even when a song's file name ends with its name.
     */
    @Test
    public void anAudioFileOpenedFromAnotherAppPlaysWhenItIsASong() throws Exception {
        start(null);
        File train = new File(song("Night Train").getPath());
        DeviceSongs.started.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(train)));
        runService();
        assertEquals(train.getPath(), BASS.sourceOf(AudioPlayer432.channel));

        File download = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), train.getName().substring("Night ".length()));
        Files.copy(train.toPath(), download.toPath());
        DeviceSongs.started.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(download)));
        assertFalse(Screen.serviceAsked(Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()));
    }
}
