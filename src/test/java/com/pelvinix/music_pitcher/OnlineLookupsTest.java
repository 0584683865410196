/*
 * Tests the lyrics-site chain, the lyrics panel's "Find online" with ChartLyrics, and the Last.fm
 * and MusicBrainz cover answers, on a device that reports itself online. Each test first puts
 * pages into hosts.pages, keyed by host, path and query without the scheme, then runs a lookup and
 * checks the parsed result and, where order matters, the keys recorded in hosts.asked. The setup
 * and teardown methods swap StreamingHelper.RADIO_URL and restore it, and they open and close the
 * hosts, so no static state leaks into the next test. search turns the callback-based scraper into
 * a blocking call that returns the first answer.
 */
package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import managers.background.LyricsScraper;
import managers.background.NetworkHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.database.SongLyricsDatabase;
import managers.stream.StreamingHelper;
import objects.Song;
import view.custom.LyricView;
import view.custom.LyricsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online lookups (lyrics sites, Last.fm, MusicBrainz) on an online device whose every
 * connection goes to FixedHosts on 127.0.0.1, which answers with pages the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineLookupsTest {

    /**
     * A new one is made before each test and closed after it, so pages and asked requests never
     * carry over between tests.
     */
    private FixedHosts hosts;
    private Application app;
    /**
     * JUnit builds a new instance for each test, so this holds the static value as it was before
     * fixedHosts overwrites it, and close puts it back.
     */
    private final String radioUrl = StreamingHelper.RADIO_URL;

    @Before
    public void fixedHosts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A precondition for the whole class: the lookups under test only ask the hosts on a
        // device that reports itself online.
        assertFalse(NetworkHelper.isNetworkOffline(app));
        // A loopback address with port 1 keeps any radio request made while the app runs on this
        // machine.
        StreamingHelper.RADIO_URL = "http://127.0.0.1:1/json/";
        hosts = new FixedHosts();
    }

    @After
    public void close() throws Exception {
        hosts.close();
        StreamingHelper.RADIO_URL = radioUrl;
    }

    /**
     * An error is turned into a non-null "error: ..." string, so the wait still ends and a failed
     * lookup shows its message in the assertion instead of a missing answer.
     */
    private String search(String artist, String title) throws InterruptedException {
        AtomicReference<String> found = new AtomicReference<>();
        new LyricsScraper().searchLyrics(artist, title, new LyricsScraper.LyricsCallback() {
            @Override
            public void onLyricsFound(String lyrics) {
                found.set(lyrics);
            }

            @Override
            public void onError(Exception e) {
                found.set("error: " + e.getMessage());
            }
        });
        DeviceSongs.runMainThreadUntil(() -> found.get() != null);
        return found.get();
    }

    /**
     * The lookup chain asks the sites in its order and takes the first page that holds lyrics:
     * Lyricsify's synced LRC, which LyricView then plays line by line, or, when the LRC sites
     * have nothing, Genius' plain text.
     */
    @Test
    public void lyricsSitesPagesGiveTheirLyrics() throws Exception {
        // The Lyricsify slug is the lowercased artist and title with spaces turned into hyphens,
        // for example "ana-vale/morning-light"; each <br> in the lyrics div becomes a newline in
        // the result.
        hosts.pages.put("www.lyricsify.com/lyrics/ana-vale/morning-light", "<html><body><div id=\"lyrics_7_details\">"
                + "[ar:Ana Vale]<br>[ti:Morning Light]<br>[00:01.00]First line<br>[00:05.00]Second line</div></body></html>");
        String lrc = search("Ana Vale", "Morning Light");
        assertEquals("[ar:Ana Vale]\n[ti:Morning Light]\n[00:01.00]First line\n[00:05.00]Second line", lrc);
        LyricView synced = new LyricView(app);
        synced.loadLyrics(lrc);
        // 6000 ms lies past the [00:05.00] tag (5000 ms), so the second line is current, and
        // LyricView reports the current line as its content description.
        synced.setCurrentTimeMillis(6000);
        assertEquals("Second line", synced.getContentDescription());

        // Clearing asked means the order checked below holds only the requests made by the second
        // search.
        hosts.asked.clear();
        hosts.pages.put("genius.com/search?q=The+Signals+Night+Train+lyrics",
                "<html><body><a class=\"mini_card\" href=\"https://genius.com/The-signals-night-train-lyrics\">Night Train</a></body></html>");
        hosts.pages.put("genius.com/The-signals-night-train-lyrics", "<html><body>"
                + "<div class=\"Lyrics__Container-sc-1\">[Verse 1]<br>Rails in the dark<br>Lights going by</div></body></html>");
        // Genius text is flattened differently from the LRC page: the [Verse 1] header is dropped
        // and <br> becomes a space, not a newline.
        assertEquals("Rails in the dark Lights going by", search("The Signals", "Night Train"));
        // The four LRC-site requests come first and get no page, and the Genius search link leads
        // to the song page. The chain then stops, so no later site, such as AZLyrics or
        // ChartLyrics, appears in the list.
        assertEquals(List.of("www.lyricsify.com/lyrics/the-signals/night-train", "www.lyricsify.com/search?q=The+Signals+Night+Train",
                "www.megalobiz.com/search/all?qry=The+Signals+Night+Train", "viewlrc.com/search?q=The+Signals+Night+Train",
                "genius.com/search?q=The+Signals+Night+Train+lyrics", "genius.com/The-signals-night-train-lyrics"), hosts.asked);
    }

    /**
     * A Genius song page without lyrics text is no answer: the chain goes on to AZLyrics.
     */
    @Test
    public void emptyGeniusPageFallsThroughToAZLyrics() throws Exception {
        hosts.pages.put("genius.com/search?q=The+Signals+Night+Train+lyrics",
                "<html><body><a class=\"mini_card\" href=\"https://genius.com/The-signals-night-train-lyrics\">Night Train</a></body></html>");
        // The Lyrics container exists but is empty, which is what has to count as "no lyrics"
        // here.
        hosts.pages.put("genius.com/The-signals-night-train-lyrics", "<html><body><div class=\"Lyrics__Container-sc-1\"></div></body></html>");
        // The AZLyrics path is the artist and title lowercased with the spaces removed, as in
        // "thesignals/nighttrain". The usage comment and the banner comment are left out of the
        // result.
        hosts.pages.put("www.azlyrics.com/lyrics/thesignals/nighttrain.html", "<html><body><div>"
                + "<!-- Usage of azlyrics.com content by any third-party lyrics provider is prohibited by our licensing agreement. Sorry about that. -->"
                + "Rails in the dark<br>Lights going by</div><!-- MxM banner --></body></html>");
        assertEquals("Rails in the dark Lights going by", search("The Signals", "Night Train"));
    }

    /** Shows the song's saved lyrics in the panel, waits for them, then taps "Find online"; gives the lyrics text view. */
    private static TextView showLyricsThenFindOnline(LyricsView lyrics, Song song) throws InterruptedException {
        lyrics.showLyrics(song, false);
        TextView shown = lyrics.findViewById(R.id.lyrics_text);
        DeviceSongs.runMainThreadUntil(() -> shown.getText().length() > 0);
        lyrics.findViewById(R.id.lyrics_find).performClick();
        return shown;
    }

    /**
     * "Find online" in the lyrics panel when no site has the song: after the whole chain and
     * ChartLyrics the progress stops and the saved lyrics stay.
     */
    @Test
    public void findOnlineWithNoAnswerStopsTheProgressAndKeepsTheLyrics() throws Exception {
        // Clearing these statics makes Main start as a fresh process would, building its own song
        // list, settings store and lyrics database.
        MusicService.songsList = null;
        MusicService.localDataBase = null;
        SongLyricsDatabase.instance = null;
        // Without this permission the song scan would not read the rows DeviceSongs.add puts into
        // the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSongs.add(app, new String[][]{{"Morning Light", "Ana Vale", "First Rays"}});
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main main = screen.get();
        DeviceSongs.runSongScan();
        Song song = MusicService.songsList.get(0);
        // The saved lyrics make the panel show text, which showLyricsThenFindOnline waits for
        // before it taps the button.
        SongLyricsDatabase.getInstance(app).createSongExtra(song.getId(), "Saved words");
        LyricsView lyrics = main.bigPlayerView.songLyricsView;
        TextView shown = showLyricsThenFindOnline(lyrics, song);
        // The progress shows as soon as the tap happens, before any host has answered.
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.progress).getVisibility());
        DeviceSongs.runMainThreadUntil(() -> lyrics.findViewById(R.id.progress).getVisibility() == View.GONE);
        // No page was put for this song, so every site answers with nothing, and ChartLyrics,
        // asked last, proves the whole chain ran before the progress stopped.
        assertTrue(hosts.asked.get(hosts.asked.size() - 1).startsWith("api.chartlyrics.com/"));
        assertEquals(View.GONE, lyrics.findViewById(R.id.progress).getVisibility());
        assertEquals("Saved words", shown.getText().toString());
        screen.pause().stop().destroy();
    }

    /**
     * "Find online" for an artist with "&" in the name: ChartLyrics is asked for the whole name
     * and title, and the lyrics it gives replace the saved ones.
     */
    @Test
    public void findOnlineAsksChartLyricsForTheWholeArtistName() throws Exception {
        SongLyricsDatabase.instance = null;
        Main main = DeviceSongs.startMain(new String[][]{{"The Boxer", "Simon & Garfunkel", "Bridge"}});
        // The & is encoded as %26 and the spaces as +, so this key only matches when the full name
        // "Simon & Garfunkel" is sent as one artist value. A name cut at the & would match
        // nothing, and the saved words would stay.
        hosts.pages.put("api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist=Simon+%26+Garfunkel&song=The+Boxer",
                "<GetLyricResult><LyricUrl>u</LyricUrl><Lyric>I am just a poor boy</Lyric></GetLyricResult>");
        Song song = null;
        // The song is looked up by title because the order of the scanned list is not relied on.
        for (Song each : MusicService.songsList) if (each.getTitle().equals("The Boxer")) song = each;
        SongLyricsDatabase.getInstance(app).createSongExtra(song.getId(), "Saved words");
        LyricsView lyrics = main.bigPlayerView.songLyricsView;
        TextView shown = showLyricsThenFindOnline(lyrics, song);
        DeviceSongs.runMainThreadUntil(() -> lyrics.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("I am just a poor boy", shown.getText().toString());
        // DeviceSongs.started is the controller startMain built; destroying it stops the screen
        // from receiving the app's broadcasts in later tests.
        DeviceSongs.started.pause().stop().destroy();
    }

    /**
     * Cover search answers: Last.fm's album lookup gives its large image, the track lookup falls
     * back to the medium one, and MusicBrainz' release-group list gives its first id (none for
     * an empty list).
     */
    @Test
    public void coverSearchAnswersAreRead() throws Exception {
        Song song = new Song("/music/night-train.mp3");
        song.setTitle("Night Train");
        song.setArtist("The Signals");
        song.setAlbum("Crossings");
        // The album answer lists small, medium and large images, and the large one is expected
        // back.
        hosts.pages.put("ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=1&artist=The+Signals&album=Crossings",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><album><name>Crossings</name>"
                        + "<image size=\"small\">https://img.test/s.png</image><image size=\"medium\">https://img.test/m.png</image>"
                        + "<image size=\"large\">https://img.test/l.png</image></album></lfm>");
        // The track answer has no large image, so the medium one, tm.png, is expected as the
        // fallback.
        hosts.pages.put("ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=1&track=Night+Train&artist=The+Signals",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><track><album>"
                        + "<image size=\"small\">https://img.test/ts.png</image><image size=\"medium\">https://img.test/tm.png</image>"
                        + "</album></track></lfm>");
        assertEquals("https://img.test/l.png", SongsMetaDataHelper.retrieveAlbumArtByAlbumId(app, song, null));
        assertEquals("https://img.test/tm.png", SongsMetaDataHelper.retrieveAlbumArtByTrackId(app, song, null));

        String groups = "<?xml version=\"1.0\"?><metadata><release-group-list count=\"2\"><release-group id=\"rg-1\"><title>Crossings</title>"
                + "</release-group><release-group id=\"rg-2\"/></release-group-list></metadata>";
        // The id comes from the first release-group element in document order; rg-2, which has no
        // title, is never reached.
        assertEquals("rg-1", SongsMetaDataHelper.getMBIDForRArtistRelease(new ByteArrayInputStream(groups.getBytes(StandardCharsets.UTF_8))));
        String none = "<?xml version=\"1.0\"?><metadata><release-group-list count=\"0\"/></metadata>";
        // A list with count 0 and no release-group element gives null rather than an empty id.
        assertNull(SongsMetaDataHelper.getMBIDForRArtistRelease(new ByteArrayInputStream(none.getBytes(StandardCharsets.UTF_8))));
    }
}
