package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import managers.cast.dlna.SimulatedRenderer;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;
import objects.Constants;
import objects.Song;
import view.custom.CastSheetView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting through Main: the toolbar's cast button opens the cast sheet, which finds the program's
 * own test renderer (SimulatedRenderer, on 127.0.0.1) at the DLNA address the user entered, and
 * casts the playing song to it as the app's WAV stream.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private static final String TV = "432 Simulated TV";

    private final SimulatedRenderer renderer = new SimulatedRenderer();
    private Application app;
    private String rendererAddress;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test under Robolectric; each test starts like a new process.
        MusicService.songsList = null;
        Constants.selectedSongToPlay = null;
        Field engine = CastEngine.class.getDeclaredField("instance");
        engine.setAccessible(true);
        engine.set(null, null);
        app = RuntimeEnvironment.getApplication();
        renderer.start();
        rendererAddress = new URL(renderer.descriptionUrl()).getAuthority();
    }

    @After
    public void tearDown() {
        CastEngine engine = CastEngine.peekInstance();
        if (engine != null) engine.stopCasting();
        renderer.stop();
    }

    /** Main with songs on the device, playing the first one (that many seconds long) as a tap on its row does. */
    private Main startPlaying(long seconds) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSongs.add(app, new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"}});
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DeviceSongs.runSongScan();
        Song song = main.mainPage.songListAdapter.getItem(0);
        DeviceSongs.lengthen(song.getPath(), seconds);
        main.mainPage.onItemClick(main.mainPage.songListAdapter, 0, song);
        deliverToService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
        return main;
    }

    private static CastSheetView openSheet(Main main) {
        main.findViewById(R.id.casting_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CastSheetView sheet = find(main.extraViewContainer, CastSheetView.class);
        assertNotNull("the cast sheet did not open", sheet);
        return sheet;
    }

    /** Connect by IP: the sheet's dialog, confirmed with {@code address}. */
    private static void enterManualAddress(CastSheetView sheet, String address) {
        sheet.findViewById(R.id.cast_sheet_manual_ip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(address);
        dialog.findViewById(R.id.ld_btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device list's row showing {@code name}, null if none. */
    private static View deviceRow(CastSheetView sheet, String name) {
        ViewGroup list = sheet.findViewById(R.id.cast_sheet_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(text(row, R.id.cast_device_name))) return row;
        }
        return null;
    }

    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Android would start the service and deliver what the app sent it. */
    private void deliverToService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            else service.withIntent(intent);
            service.startCommand(0, 1);
        }
    }

    /** Lets the main thread and the service run while the network threads work, for at most 15 s. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 15, condition);
    }

    private void waitFor(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == seconds * 20) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverToService();
        }
    }

    /** What the renderer was told to do, without the state polls. */
    private List<String> commands() {
        List<String> commands = renderer.actions();
        commands.removeIf(action -> action.startsWith("Get"));
        return commands;
    }

    /** Opens the sheet with the renderer's address saved from an earlier session; it is listed. */
    private CastSheetView openSheetWithSavedAddress(Main main) throws InterruptedException {
        MusicService.localDataBase.putString(CastSheetView.KEY_MANUAL_DLNA_IP, rendererAddress);
        CastSheetView sheet = openSheet(main);
        waitFor("the renderer's row", () -> deviceRow(sheet, TV) != null);
        return sheet;
    }

    /** Job: the cast button's sheet lists this phone and the renderer at the saved DLNA address. */
    @Test
    public void sheetListsThisPhoneAndTheRendererFound() throws Exception {
        Main main = startPlaying(180);
        CastSheetView sheet = openSheetWithSavedAddress(main);

        assertEquals("Playing here · 432Hz", text(sheet, R.id.cast_row_phone_sublabel));
        assertEquals("DLNA", text(deviceRow(sheet, TV), R.id.cast_device_sublabel));
    }

    /**
     * Job: tapping the renderer casts the playing song: the phone pauses, the renderer is handed
     * the app's own stream URL and plays it, reading WAV from the BASS tap, and the sheet shows
     * the cast.
     */
    @Test
    public void castingThePlayingSongPausesThePhoneAndTheRendererPlaysOurStream() throws Exception {
        Main main = startPlaying(180);
        CastSheetView sheet = openSheetWithSavedAddress(main);
        deviceRow(sheet, TV).performClick();

        waitFor("the renderer reading the stream", () -> renderer.streamBytes() > 0);
        assertNotEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
        assertEquals(List.of("Stop", "SetAVTransportURI", "Play"), renderer.actions().subList(0, 3));
        String url = CastEngine.peekInstance().getActiveMedia().streamUrl;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/stream/\\w+\\.wav"));
        assertEquals(url, renderer.argument("SetAVTransportURI", "CurrentURI"));
        String didl = renderer.argument("SetAVTransportURI", "CurrentURIMetaData");
        assertTrue(didl, didl.contains("<dc:title>" + Constants.selectedSongToPlay.getTitle() + " (432Hz)</dc:title>"));
        ByteBuffer header = ByteBuffer.wrap(renderer.streamHeader()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(renderer.streamHeader(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(renderer.streamHeader(), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));

        waitFor("the casting state", () -> "Casting · 432Hz".equals(text(deviceRow(sheet, TV), R.id.cast_device_sublabel)));
        assertEquals("Casting to " + TV, text(sheet, R.id.cast_wifi_session_note));
        assertEquals("Tap to play on this phone", text(sheet, R.id.cast_row_phone_sublabel));
    }

    /**
     * Job: the phone row stops casting; the renderer is stopped and the phone plays on from where
     * the renderer was. (The sheet has no pause or seek: DlnaBackendRendererTest has those.)
     */
    @Test
    public void stopFromThePhoneRowResumesThePhoneWhereTheRendererWas() throws Exception {
        Main main = startPlaying(180);
        CastSheetView sheet = openSheetWithSavedAddress(main);
        AtomicLong remote = new AtomicLong(-1);
        CastEngine engine = CastEngine.peekInstance();
        engine.addListener(new CastEngine.Listener() {
            @Override public void onDevicesChanged() { }

            @Override public void onSessionChanged(CastEngine.SessionState state, CastDevice432 active) { }

            @Override public void onRemotePositionChanged(long positionMs) { remote.set(positionMs); }
        });
        deviceRow(sheet, TV).performClick();
        waitFor("the cast", () -> engine.getActiveMedia() != null && engine.getActiveMedia().streamUrl != null);
        long pausedAt = engine.getActiveMedia().startOffsetMs;
        waitFor("a remote position 2 s on", () -> remote.get() >= pausedAt + 2000);
        long remoteAt = remote.get();

        sheet.findViewById(R.id.cast_row_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CastEngine.SessionState.IDLE, engine.getState());
        waitFor("Stop at the renderer", () -> "STOPPED".equals(renderer.transportState()));
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
        long local = MusicService.player.getPlayedDuration();
        // The player seeks in whole seconds; one poll (2 s) may have moved the remote on since.
        assertTrue(local + " vs remote " + remoteAt, local >= remoteAt / 1000 * 1000 && local <= remoteAt + 3000);
        assertEquals("Playing here · 432Hz", text(sheet, R.id.cast_row_phone_sublabel));
    }

    /**
     * Job: while casting, the player's play icon follows the renderer, and its play button pauses
     * and resumes the renderer, not the phone.
     */
    @Test
    public void playButtonPausesAndResumesTheRendererWhileCasting() throws Exception {
        Main main = startPlaying(180);
        deviceRow(openSheetWithSavedAddress(main), TV).performClick();
        CastEngine engine = CastEngine.peekInstance();
        waitFor("the Pause icons as the renderer plays", () -> engine.isRemotePlaying()
                && icon(main.playerView.btnPlay) == R.drawable.btn_pause && icon(main.findViewById(R.id.btn_play_mini)) == R.drawable.btn_pause);

        main.playerView.btnPlay.performClick();
        waitFor("Pause at the renderer", () -> "PAUSED_PLAYBACK".equals(renderer.transportState()));
        waitFor("the Play icon", () -> icon(main.playerView.btnPlay) == R.drawable.btn_play);
        main.playerView.btnPlay.performClick();
        waitFor("Play at the renderer", () -> "PLAYING".equals(renderer.transportState()));

        assertEquals(List.of("Stop", "SetAVTransportURI", "Play", "Pause", "Play"), commands());
        assertEquals(CastEngine.SessionState.CASTING, engine.getState());
        assertNotEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
    }

    /**
     * Job: the cast song's end moves the renderer to the next song of the list, which the small
     * player shows; the phone's player stays paused on the song it had.
     */
    @Test
    public void castSongsEndMovesTheRendererToTheNextSong() throws Exception {
        // Long enough that, after the seconds the phone plays before the cast, the renderer's
        // last 2 s poll while playing still falls within the end slack (3 s, or half the rest).
        Main main = startPlaying(20);
        Song first = Constants.selectedSongToPlay;
        Song next = main.mainPage.songListAdapter.getItem(1);
        DeviceSongs.lengthen(next.getPath(), 180);
        deviceRow(openSheetWithSavedAddress(main), TV).performClick();
        CastEngine engine = CastEngine.peekInstance();

        waitFor("the next song at the renderer", 20 + 15, () -> commands().size() == 6 && engine.isRemotePlaying());
        assertEquals(List.of("Stop", "SetAVTransportURI", "Play", "Stop", "SetAVTransportURI", "Play"), commands());
        assertTrue(renderer.argument("SetAVTransportURI", "CurrentURIMetaData").contains("<dc:title>" + next.getTitle() + " (432Hz)</dc:title>"));
        assertEquals(next, Constants.selectedSongToPlay);
        assertEquals(next.getTitle(), text(main.playerView, R.id.songName));
        assertEquals(first.getPath(), BASS.sourceOf(AudioPlayer432.channel));
        assertNotEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
    }

    /**
     * Job: Connect by IP. An address where nothing answers (a closed loopback port) ends in "not
     * found"; the renderer's address adds its row.
     */
    @Test
    public void manualAddressWithoutRendererIsNotFound_theRenderersAddressAddsIt() throws Exception {
        Main main = startPlaying(180);
        CastSheetView sheet = openSheet(main);
        String closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
        TextView status = sheet.findViewById(R.id.cast_manual_probe_status);

        enterManualAddress(sheet, closed);
        assertEquals("Looking for a device at " + closed + "…", status.getText().toString());
        assertEquals(closed, MusicService.localDataBase.getString(CastSheetView.KEY_MANUAL_DLNA_IP));
        // The sheet gives up after 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("No device found at " + closed, status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertNull(deviceRow(sheet, TV));

        enterManualAddress(sheet, rendererAddress);
        waitFor("the renderer's row", () -> deviceRow(sheet, TV) != null);
        waitFor("the status line to close", () -> status.getVisibility() == View.GONE);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
