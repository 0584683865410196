package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.ref.WeakReference;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.AsyncManager;
import managers.background.NetworkHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.database.ArtistsInfoDatabase;
import managers.other.BillingHelper;
import managers.data.database.PlaylistsDatabase;
import managers.data.database.SongExtrasDatabase;
import managers.data.database.SongLyricsDatabase;
import objects.Constants;
import objects.Song;
import view.containers.SlidingUpPanelLayout;
import view.custom.EqualizerControlsView;
import view.custom.LyricView;
import view.custom.LyricsView;
import view.custom.MetaDataView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panels Main opens, each from the button or menu item that opens it: equalizer, sleep
 * timer, tag editor, lyrics, up next, about, subscription and thank-you, artist header. The
 * device is offline: no lookup leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    private Application app;
    private Main main;
    private ActivityController<Main> screen;
    private ServiceController<MusicService> service;
    private int startId;

    @Before
    public void songsOnAnOfflineDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        assertTrue(NetworkHelper.isNetworkOffline(app));
        DeviceSongs.add(app, new String[][]{
                {"Morning Light", "Ana Vale", "First Rays"},
                {"Blue River", "Ana Vale", "First Rays"},
                {"Night Train", "The Signals", "Crossings"}});
        // A minute each, so that none ends while a test runs.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            while (rows.moveToNext()) DeviceSongs.lengthen(rows.getString(0), 60);
        }
    }

    /** Starts the app as a new process would, after the one before is gone. */
    private void start() throws Exception {
        closeScreen();
        MusicService.songsList = null;
        MusicService.localDataBase = null;
        MusicService.player = null;
        Constants.selectedSongToPlay = null;
        Constants.mediaSessionCompat = null;
        Constants.extraViewShown = false;
        MusicService.queueList = null;
        PlaylistsDatabase.instance = null;
        SongExtrasDatabase.instance = null;
        SongLyricsDatabase.instance = null;
        service = null;
        screen = Robolectric.buildActivity(Main.class).setup();
        main = screen.get();
        DeviceSongs.runSongScan();
    }

    /** A screen left open would keep getting the app's local broadcasts in the next test. */
    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
    }

    /** Delivers the intents the app sent to MusicService, as Android would, until none is left. */
    private void runService() throws InterruptedException {
        for (int round = 0; round < 10; round++) {
            DeviceSongs.runMainThreadFor(300);
            Intent intent;
            boolean any = false;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!MusicService.class.getName().equals(intent.getComponent().getClassName())) continue;
                any = true;
                if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
            }
            if (!any) return;
        }
    }

    private Song song(String title) {
        for (Song song : MusicService.songsList) if (song.getTitle().equals(title)) return song;
        throw new AssertionError(title);
    }

    private void play(String title) throws InterruptedException {
        MediaActionHelper.playSong(main, song(title), false);
        runService();
    }

    private static float[] bandGains(int channel) {
        List<Object> eqs = BASS.effectsOf(channel, BASS.BASS_FX_DX8_PARAMEQ);
        float[] gains = new float[10];
        for (int i = 0; i < 10; i++) gains[i] = ((BASS.BASS_DX8_PARAMEQ) eqs.get(i)).fGain;
        return gains;
    }

    private static View clickableWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Equalizer (toolbar button): switching it on, choosing Dance and dragging the first band to
     * the top set the playing channel's band gains and are stored; a new start reads them back.
     * Each rebuild of the effects leaves one compressor on the channel, not one more per rebuild.
     */
    @Test
    public void equalizerSettingsReachTheChannelAndAreReadBackAfterARestart() throws Exception {
        start();
        play("Morning Light");
        main.findViewById(R.id.equalizer_button).performClick();
        EqualizerControlsView panel = main.extraViewContainer.getEqualizerControlsView();
        panel.findViewById(R.id.eq_enable).performClick();
        ((Spinner) panel.findViewById(R.id.eq_preset)).setSelection(2);
        DeviceSongs.runMainThreadFor(300);
        View curve = panel.findViewById(R.id.eq_curve);
        long now = SystemClock.uptimeMillis();
        curve.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        curve.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        float[] dance = {15f, 3.2f, 2.1f, 0f, 0f, -2.7f, -2f, -2.2f, -0.6f, 0.1f};
        assertEquals(java.util.Arrays.toString(dance), java.util.Arrays.toString(bandGains(AudioPlayer432.getChannel())));
        assertEquals(1, BASS.effectsOf(AudioPlayer432.getChannel(), 1).size());

        start();
        play("Blue River");
        assertEquals(java.util.Arrays.toString(dance), java.util.Arrays.toString(bandGains(AudioPlayer432.getChannel())));
    }

    /**
     * Sleep timer (Playback menu): five minutes set and started count down, and at zero playback
     * pauses.
     */
    @Test
    public void sleepTimerCountsDownAndPausesPlaybackAtZero() throws Exception {
        start();
        play("Morning Light");
        clickableWithText(main.menuView, main.getString(R.string.timer_setting)).performClick();
        View timer = main.extraViewContainer.extraLayout.getChildAt(0);
        timer.findViewById(R.id.count_down_more).performClick();
        timer.findViewById(R.id.count_down_start).performClick();
        TextView time = timer.findViewById(R.id.count_down_time);
        String started = time.getText().toString();

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(started.equals(time.getText().toString()));
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.getChannel()));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        runService();
        assertEquals(BASS.BASS_ACTIVE_PAUSED, BASS.BASS_ChannelIsActive(AudioPlayer432.getChannel()));
    }

    /**
     * Tag editor (song menu → SHOW_META): the new title, artist, album, genre, track and the
     * cover picked through the image picker go into the file's tag and the media store row, and
     * the lists show the new values.
     */
    @Test
    public void tagEditorSavesIntoTheFileTheMediaStoreAndTheLists() throws Exception {
        start();
        Song song = song("Night Train");
        main.continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
        MetaDataView panel = main.extraViewContainer.getMetaDataView();
        int[] fields = {R.id.meta_title, R.id.meta_artist, R.id.meta_album, R.id.meta_genre, R.id.meta_track};
        String[] values = {"Night Bus", "The Signals Band", "Crossroads", "Jazz", "7"};
        for (int i = 0; i < fields.length; i++) ((EditText) panel.findViewById(fields[i])).setText(values[i]);

        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        File picked = new File(app.getCacheDir(), "cover.png");
        Files.write(picked.toPath(), png);
        panel.findViewById(R.id.meta_cover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ld_btn_yes).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        panel.findViewById(R.id.meta_save).performClick();

        Tag tag = AudioFileIO.read(new File(song.getPath())).getTag();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK};
        for (int i = 0; i < keys.length; i++) assertEquals(values[i], tag.getFirst(keys[i]));
        // The picture itself is in the tag, not a link to the app's copy of it.
        assertArrayEquals(png, tag.getFirstArtwork().getBinaryData());
        assertEquals("image/png", tag.getFirstArtwork().getMimeType());
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Night Bus|The Signals Band|Crossroads", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        }

        DeviceSongs.runMainThreadFor(1500);
        DeviceSongs.runSongScan();
        DeviceSongs.runMainThreadFor(500);
        assertEquals(3, main.mainPage.songListAdapter.getItemCount());
        Song listed = song("Night Bus");
        assertEquals("The Signals Band|Crossroads", listed.getArtist() + "|" + listed.getAlbum());
        assertTrue(String.valueOf(listed.getAlbumArtForDisplay(true)).endsWith("picked_album_art.jpg"));
    }

    /**
     * Lyrics (big player's lyrics button): the lyrics in the file's tag show; "find online" on an
     * offline device asks nothing and changes nothing; an edit is saved to the tag and the
     * lyrics database, timed (LRC) text shows synced at once, and lyrics saved empty stay gone;
     * the close button closes the panel and leaves the player open.
     */
    @Test
    public void lyricsFromTheTagShowAndAnEditIsSavedToTheTagAndTheDatabase() throws Exception {
        Song song;
        start();
        song = song("Morning Light");
        AudioFile file = AudioFileIO.read(new File(song.getPath()));
        file.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "Plain words\nsecond line");
        file.commit();
        play("Morning Light");
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        main.bigPlayerView.lyricsBig.performClick();
        LyricsView lyrics = main.bigPlayerView.songLyricsView;
        TextView shown = lyrics.findViewById(R.id.lyrics_text);
        DeviceSongs.runMainThreadUntil(() -> shown.getText().length() > 0);
        assertEquals("Plain words\nsecond line", shown.getText().toString());

        lyrics.findViewById(R.id.lyrics_find).performClick();
        DeviceSongs.runMainThreadFor(300);
        assertEquals(View.GONE, lyrics.findViewById(R.id.progress).getVisibility());
        assertEquals("Plain words\nsecond line", shown.getText().toString());

        lyrics.findViewById(R.id.lyrics_edit).performClick();
        ((EditText) lyrics.findViewById(R.id.lyrics_edit_text)).setText("New words");
        lyrics.findViewById(R.id.lyrics_save).performClick();
        assertEquals("New words", AudioFileIO.read(new File(song.getPath())).getTag().getFirst(FieldKey.LYRICS));
        assertEquals("New words", SongLyricsDatabase.getInstance(app).getExtraFromId(song.getId())[0]);
        assertEquals("New words", shown.getText().toString());

        // Timed (LRC) lyrics saved from the editor show synced at once.
        lyrics.findViewById(R.id.lyrics_edit).performClick();
        ((EditText) lyrics.findViewById(R.id.lyrics_edit_text)).setText("[ti:Morning Light]\n[00:00.00]First line\n[00:10.00]Second line");
        lyrics.findViewById(R.id.lyrics_save).performClick();
        assertEquals(View.VISIBLE, lyrics.lyricsTextViewAdvanced.getVisibility());
        assertEquals(View.GONE, shown.getVisibility());

        // Saved empty, the lyrics leave the tag and the database, and the panel opened again shows none.
        lyrics.findViewById(R.id.lyrics_edit).performClick();
        ((EditText) lyrics.findViewById(R.id.lyrics_edit_text)).setText("");
        lyrics.findViewById(R.id.lyrics_save).performClick();
        assertEquals("", AudioFileIO.read(new File(song.getPath())).getTag().getFirst(FieldKey.LYRICS));
        assertEquals("", SongLyricsDatabase.getInstance(app).getExtraFromId(song.getId())[0]);
        main.bigPlayerView.lyricsBig.performClick();
        main.bigPlayerView.lyricsBig.performClick();
        Screen.settle();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals("", shown.getText().toString());
        assertEquals(View.GONE, lyrics.lyricsTextViewAdvanced.getVisibility());

        lyrics.findViewById(R.id.lyrics_close).performClick();
        Screen.settle();
        assertNotEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, main.slidingLayout.getPanelState());
    }

    /**
     * Synced (LRC) lyrics from the lyrics database show in LyricView, whose highlighted line
     * follows the playing position as it moves.
     */
    @Test
    public void syncedLyricsFollowThePlayingPosition() throws Exception {
        start();
        SongLyricsDatabase.getInstance(app).createSongExtra(song("Blue River").getId(),
                "[ar:Ana Vale]\n[ti:Blue River]\n[00:00.00]First line\n[00:10.00]Second line\n[00:20.00]Third line");
        play("Blue River");
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        main.bigPlayerView.lyricsBig.performClick();
        LyricView synced = main.bigPlayerView.songLyricsView.lyricsTextViewAdvanced;
        DeviceSongs.runMainThreadUntil(() -> synced.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, synced.getVisibility());

        MusicService.player.seekTo(12000, true);
        DeviceSongs.runMainThreadFor(500);
        assertEquals("Second line", synced.getContentDescription());
        MusicService.player.seekTo(21000, true);
        DeviceSongs.runMainThreadFor(500);
        assertEquals("Third line", synced.getContentDescription());
    }
    /**
     * The collapsed player panel dragged up from a spot of it that takes no touch itself opens.
     */
    @Test
    public void draggingTheCollapsedPanelUpFromAPlainSpotOpensIt() {
        SlidingUpPanelLayout panels = new SlidingUpPanelLayout(app);
        panels.addView(new View(app));
        panels.addView(new View(app));
        panels.setPanelHeight(100);
        panels.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        panels.layout(0, 0, 500, 1000);
        long now = SystemClock.uptimeMillis();
        panels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 950, 0));
        panels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 250, 910, 0));
        panels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 250, 500, 0));
        panels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 500, 0));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panels.getPanelState());
    }

    private void runNextSongJob() {
        Robolectric.buildService(AsyncManager.class).create().get().nextSongTask();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The big player's "up next" row shows the song that plays next; its button puts the playing
     * song into play-next, which then comes next, and takes it out again.
     */
    @Test
    public void upNextShowsTheNextSongAndItsButtonTogglesThePlayingOneInPlayNext() throws Exception {
        start();
        Song first = main.mainPage.songListAdapter.getItem(0);
        Song second = main.mainPage.songListAdapter.getItem(1);
        play(first.getTitle());
        main.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        runNextSongJob();
        ViewGroup upNext = main.bigPlayerView.nextSongView;
        TextView title = (TextView) upNext.getChildAt(0);
        assertEquals(View.VISIBLE, ((View) upNext.getParent()).getVisibility());
        assertEquals(second.getTitle() + " - " + second.getArtist(), title.getText().toString());

        upNext.findViewById(R.id.next_playlist).performClick();
        runNextSongJob();
        assertEquals(List.of(first.getId()), MusicService.queueList);
        assertEquals(first.getTitle() + " - " + first.getArtist(), title.getText().toString());

        upNext.findViewById(R.id.next_playlist).performClick();
        runNextSongJob();
        assertTrue(MusicService.queueList.isEmpty());
        assertEquals(second.getTitle() + " - " + second.getArtist(), title.getText().toString());
    }

    /**
     * About panel (ExtraViewContainer.initCreditsView): it shows the installed version and back
     * closes it. Subscription dialog: it shows the plans, and a plan starts BillingHelper's
     * purchase, which the billing stand-in leaves unpaid: the app stays free. A purchase the store
     * reports opens the thank-you dialog, once.
     */
    @Test
    public void creditsSubscriptionAndThankYouPanels() throws Exception {
        start();
        main.extraViewContainer.initCreditsView(null);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(main.getString(R.string.panel_credits_version, version),
                ((TextView) main.extraViewContainer.getCreditsView().findViewById(R.id.credits_version)).getText().toString());
        main.onBackPressed();
        assertEquals(null, main.extraViewContainer.getCreditsView());

        main.extraViewContainer.initSubscriptionView();
        Dialog plans = ShadowDialog.getLatestDialog();
        assertTrue(plans.isShowing());
        assertEquals(main.getString(R.string.subscription_benefits), ((TextView) plans.findViewById(R.id.sub_benefits)).getText().toString());
        plans.findViewById(R.id.sub_full).performClick();
        DeviceSongs.runMainThreadFor(300);
        assertFalse(plans.isShowing());
        assertFalse(MusicService.localDataBase.getBoolean("pro_activated"));
        assertEquals(plans, ShadowDialog.getLatestDialog());

        Purchase bought = new Purchase("{\"productIds\":[\"" + BillingHelper.radioSubAndInAppId
                + "\"],\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        main.billingManager.onPurchasesUpdated(ok, List.of(bought));
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        thanks.findViewById(R.id.thanks_ok).performClick();
        assertFalse(thanks.isShowing());
        main.billingManager.onPurchasesUpdated(ok, List.of(bought));
        assertEquals(thanks, ShadowDialog.getLatestDialog());
    }

    /**
     * Artist art and bio: what the artists database holds for an artist shows in the artist's
     * list header once the extras pass is over.
     */
    @Test
    public void cachedArtistImageAndBioShowInTheArtistsList() throws Exception {
        File image = new File(app.getCacheDir(), "signals.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        ArtistsInfoDatabase.getInstance(app).createArtistExtra("the signals", image.getPath(), "The Signals play night songs.");
        start();
        MediaBroadcastManager.finisSongsExtrasUIBroadcast(app, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PlayerUiHelper.goSelectedSongArtist(new WeakReference<>(main), song("Night Train"), true);
        DeviceSongs.runMainThreadFor(1000);
        ViewGroup bio = main.innerContainerView.findViewById(R.id.expand_text_view);
        assertEquals(View.VISIBLE, ((View) bio.getParent()).getVisibility());
        assertEquals("The Signals play night songs.", ((TextView) bio.getChildAt(0)).getText().toString());
        assertEquals(image.getPath(), SongsMetaDataHelper.artistImagesMap.get("the signals")[0]);
    }
}
