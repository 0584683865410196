package com.pelvinix.music_pitcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.un4seen.bass.BASS;

import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.stream.StreamingHelper;
import objects.Constants;
import objects.StreamingPlaylistItem;
import radio.StationDirectoryServer;
import view.adapters.grid.RadioStationsAdapter;
import view.containers.RecyclerContainer;
import view.custom.RadioHorizontalRecyclerView;
import view.custom.RadioStationView;
import view.custom.SongSearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio jobs, from Main, against a local station directory (StationDirectoryServer on
 * 127.0.0.1), which StreamingHelper.RADIO_URL points at before Main starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private static final String[] SONG = {"Morning Light", "Ana Vale", "First Rays"};

    private StationDirectoryServer directory;
    private ServiceController<MusicService> service;
    private ActivityController<Main> activity;
    private int startId;

    @Before
    public void startDirectory() throws Exception {
        directory = new StationDirectoryServer();
        StreamingHelper.RADIO_URL = directory.apiUrl();
    }

    @After
    public void stopMainAndDirectory() throws Exception {
        // A Main left running keeps its broadcast receiver, which would also take later tests' broadcasts.
        if (activity != null && !activity.get().isDestroyed()) activity.pause().stop().destroy();
        directory.stop();
    }

    /**
     * Starts Main like a new process (see DeviceSongs.startMain), here also without a player left
     * from an earlier test; with no songs given, on the device as it is.
     */
    private Main startMain(String[]... songs) throws Exception {
        if (MusicService.player != null) MusicService.player.stopImmediate();
        MusicService.player = null;
        Main main = DeviceSongs.startMain(songs);
        activity = DeviceSongs.started;
        return main;
    }

    /** Starts Main and opens the radio page; returns once the top voted row shows its stations. */
    private Main openRadioPage() throws Exception {
        Main main = startMain(SONG);
        main.viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.RADIO.getValue(), false);
        until("top voted loaded", () -> !cards(row(main, R.id.radio_top_voted)).isEmpty());
        return main;
    }

    /**
     * Lets the main thread run, and MusicService take the intents the app sent it (as Android
     * would), until the condition holds: the directory answers on worker threads.
     */
    private void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (!intent.getComponent().getClassName().equals(MusicService.class.getName())) continue;
                if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static RadioHorizontalRecyclerView row(Main main, int id) {
        return main.radioPage.findViewById(id);
    }

    private static List<String> names(RadioHorizontalRecyclerView row) {
        return names(row.getRadioStationsRecycler());
    }

    /** The names of the stations a list shows, in order. */
    private static List<String> names(RecyclerContainer list) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        if (adapter instanceof RadioStationsAdapter) {
            for (StreamingPlaylistItem item : ((RadioStationsAdapter) adapter).getItems()) names.add(item.getItemName());
        }
        return names;
    }

    /** The station cards the row has laid out. */
    private static List<RadioStationView> cards(RadioHorizontalRecyclerView row) {
        List<RadioStationView> cards = new ArrayList<>();
        RecyclerView recycler = row.getRadioStationsRecycler().getRecycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            cards.add(recycler.getChildAt(i).findViewById(R.id.radio_station_view));
        }
        return cards;
    }

    /**
     * Opening the radio page loads the top lists from the directory: the audio stations (the FLV
     * one left out), in name order, each card with its name, bitrate and votes.
     */
    @Test
    public void radioPageShowsTheDirectorysTopLists() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);

        List<String> all = List.of("Alpine Jazz FM", "Berlin Techno", "London Talk", "Paris Chanson", "Tokyo Lo-Fi 432");
        // The three rows load by separate requests, one after another.
        until("rows loaded", () -> names(top).equals(all) && names(row(main, R.id.radio_top_clicked)).equals(all)
                && names(row(main, R.id.radio_top_new)).equals(all));
        RadioStationView first = cards(top).get(0);
        assertEquals("Alpine Jazz FM", first.songText.getText().toString());
        assertEquals("128Kbps", first.bitrate.getText().toString());
        assertEquals(View.VISIBLE, first.bitrate.getVisibility());
        assertEquals("40", first.votes.getText().toString());
    }

    /**
     * Picks the value in the row's filter dialog (opened from the row's subtitle) and waits for
     * the row to hold the stations the directory finds for it.
     */
    private void pickFilter(Main main, RadioHorizontalRecyclerView row, String value, List<String> expected) throws Exception {
        until("filters loaded", () -> row.findViewById(R.id.radio_horizontal_recycler_sub_title).hasOnClickListeners());
        row.findViewById(R.id.radio_horizontal_recycler_sub_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view.custom.SearchableSpinnerDialog");
        RecyclerView list = dialog.requireView().findViewById(R.id.search_recycler);
        View item = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            if (title.getText().toString().equals(value)) item = list.getChildAt(i);
        }
        item.performClick();
        until(value + " stations", () -> names(row).equals(expected));
        assertEquals(value, ((TextView) row.findViewById(R.id.radio_horizontal_recycler_sub_title)).getText().toString());
    }

    /**
     * Filter rows: a country, a language and a codec picked from their lists give the stations
     * the directory holds for them, and each choice is stored.
     */
    @Test
    public void filterRowsShowTheStationsOfThePickedCountryLanguageAndCodec() throws Exception {
        Main main = openRadioPage();

        pickFilter(main, row(main, R.id.radio_by_country), "France", List.of("Paris Chanson"));
        pickFilter(main, row(main, R.id.radio_by_language), "english", List.of("Berlin Techno", "London Talk"));
        pickFilter(main, row(main, R.id.radio_by_codec), "OGG", List.of("Tokyo Lo-Fi 432"));

        assertEquals("France", MusicService.localDataBase.getString("filter_by_country"));
        assertEquals("english", MusicService.localDataBase.getString("filter_by_language"));
        assertEquals("OGG", MusicService.localDataBase.getString("filter_by_codec"));
    }

    /**
     * A filter dialog open while Android builds the screen again (as after the app's process was
     * ended in the background) closes, and the screen comes back.
     */
    @Test
    public void anOpenFilterDialogClosesWhenTheScreenIsBuiltAgain() throws Exception {
        Main main = openRadioPage();
        View subTitle = row(main, R.id.radio_by_country).findViewById(R.id.radio_horizontal_recycler_sub_title);
        until("filters loaded", subTitle::hasOnClickListeners);
        subTitle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DeviceSongs.started.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Main again = DeviceSongs.started.get();
        assertTrue(again != main && !again.isFinishing());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("view.custom.SearchableSpinnerDialog"));
    }

    /** How many requests the directory has had for this path. */
    private long asked(String path) {
        synchronized (directory.requests) {
            return directory.requests.stream().filter(r -> r.contains(path)).count();
        }
    }

    /**
     * The search view, on a submitted query of three or more letters, lists the stations whose
     * name or tags hold it; a tap on one plays it on the radio page.
     */
    @Test
    public void searchViewFindsStationsByNameAndByTag() throws Exception {
        Main main = startMain(SONG);
        main.findViewById(R.id.search_button).performClick();
        SongSearchView search = main.extraViewContainer.getSongSearchView();
        RecyclerContainer results = search.findViewById(R.id.radio_stations);
        SearchView query = search.findViewById(R.id.search_all);

        query.setQuery("Berlin", true);
        until("found by name", () -> names(results).equals(List.of("Berlin Techno")));
        // A query no station matches is asked once: its empty answer starts no new search.
        query.setQuery("Nowhere", true);
        until("nothing found", () -> search.findViewById(R.id.radio_stations_container).getVisibility() == View.GONE);
        query.setQuery("chill", true);
        until("found by tag", () -> names(results).equals(List.of("Tokyo Lo-Fi 432")));
        assertEquals(1, asked("/stations/bytag/Nowhere?"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.radio_stations_container).getVisibility());

        results.getRecycler().getChildAt(0).findViewById(R.id.song_icon_container).performClick();
        assertEquals(Constants.TYPE_FRAGMENT.RADIO.getValue(), main.viewPager.getCurrentItem());
        assertEquals("a1f0c3d2-0004", Constants.selectedSongToPlay.getId());
    }

    /**
     * A tap on a station card plays it: the directory's url/{uuid} gives the stream the BASS
     * stand-in opens, and the mini player and the notification name the station. The player's
     * button stops it.
     */
    @Test
    public void tappedStationPlaysTheResolvedStreamAndStops() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);

        // The station sends no track title, so the players keep showing its name.
        directory.station("a1f0c3d2-0001").put("now_playing", "");
        cards(top).get(0).songLayout.performClick();
        String stream = directory.streamBase() + "stream/a1f0c3d2-0001";
        until("stream playing", () -> stream.equals(BASS.sourceOf(AudioPlayer432.getNetSourceChannel()))
                && BASS.BASS_ChannelIsActive(AudioPlayer432.getChannel()) == BASS.BASS_ACTIVE_PLAYING);
        assertEquals(8, directory.station("a1f0c3d2-0001").getInt("clickcount"));
        until("player shows the station", () -> main.playerView.songLabel.getText().toString().equals("Alpine Jazz FM"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        until("notification shows the station", () -> shadowOf(notifications).getNotification(9) != null
                && "Alpine Jazz FM".equals(shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TITLE)));

        main.playerView.btnPlay.performClick();
        until("radio stopped", () -> MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay));
        assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(AudioPlayer432.getChannel()));
    }

    /** The text of the app's latest toast (its own layout, text in R.id.text). */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The vote button on a card: the directory counts the vote and the card shows the new count;
     * a second vote within ten minutes is refused by the directory and the app says so.
     */
    @Test
    public void voteIsCountedOnceAndASecondOneRefused() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);
        RadioStationView card = cards(top).get(0);

        card.votesCardView.performClick();
        until("vote shown", () -> card.votes.getText().toString().equals("41"));
        assertEquals(41, directory.station("a1f0c3d2-0001").getInt("votes"));
        assertEquals(main.getString(R.string.voted_station), latestToast());

        card.votesCardView.performClick();
        until("vote refused", () -> main.getString(R.string.vote_not_allowed).equals(latestToast()));
        assertEquals(41, directory.station("a1f0c3d2-0001").getInt("votes"));
        assertEquals("41", card.votes.getText().toString());
    }

    /** Long-presses the card and picks the choice in the station menu that opens. */
    private static void stationMenu(RadioStationView card, String choice) {
        card.songLayout.performLongClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.ld_choices);
        for (int i = 0; i < choices.getCount(); i++) {
            if (choice.equals(choices.getItemAtPosition(i))) choices.performItemClick(null, i, i);
        }
    }

    private static RadioStationView card(RadioHorizontalRecyclerView row, String name) {
        for (RadioStationView card : cards(row)) {
            if (card.songText.getText().toString().equals(name)) return card;
        }
        throw new AssertionError(name + " not shown");
    }

    /** The view and all views under it. */
    private static List<View> tree(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(tree(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** Opens the side menu, opens its radio section and clicks the switch or row that has the text. */
    private static void radioMenu(Main main, String text) {
        if (!main.slidingMenuLayer.isOpened()) main.findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (View header : tree(main.menuView)) {
            if (header.getId() == R.id.section_header_container && main.getString(R.string.radio_menu_header)
                    .equals(((TextView) header.findViewById(R.id.section_header_label)).getText().toString())
                    && ((View) header.getParent()).findViewById(R.id.section_inner_container).getVisibility() != View.VISIBLE) {
                header.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : tree(main.menuView)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                while (!view.hasOnClickListeners()) view = (View) view.getParent();
                assertTrue(text + " shown", view.isShown());
                view.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

    /**
     * Favourites and recents: a played station joins the recents and one added from the station
     * menu the favourites; both rows show them again after a restart (looked up by uuid), a
     * station removed from its row leaves it, and a row is hidden when empty or switched off.
     */
    @Test
    public void favouritesAndRecentsAreKeptShownAndRemoved() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);
        assertEquals(View.GONE, row(main, R.id.radio_favourites).getVisibility());
        assertEquals(View.GONE, row(main, R.id.radio_recents).getVisibility());

        card(top, "Alpine Jazz FM").songLayout.performClick();
        stationMenu(card(top, "Berlin Techno"), main.getString(R.string.add_radio_favorite));
        until("recents shown", () -> names(row(main, R.id.radio_recents)).equals(List.of("Alpine Jazz FM")));
        until("favourites shown", () -> names(row(main, R.id.radio_favourites)).equals(List.of("Berlin Techno")));

        activity.pause().stop().destroy();
        Main restarted = startMain();
        restarted.viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.RADIO.getValue(), false);
        RadioHorizontalRecyclerView favourites = row(restarted, R.id.radio_favourites);
        RadioHorizontalRecyclerView recents = row(restarted, R.id.radio_recents);
        until("rows loaded by uuid", () -> names(favourites).equals(List.of("Berlin Techno"))
                && names(recents).equals(List.of("Alpine Jazz FM")) && !cards(recents).isEmpty());
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(View.VISIBLE, recents.getVisibility());

        stationMenu(card(recents, "Alpine Jazz FM"), restarted.getString(R.string.remove_radio_recents));
        until("recents hidden", () -> recents.getVisibility() == View.GONE);
        assertEquals(List.of(), MusicService.localDataBase.getList("recent_radio_stations"));
        radioMenu(restarted, restarted.getString(R.string.favourite_stations));
        assertEquals(View.GONE, favourites.getVisibility());
        assertEquals(List.of("a1f0c3d2-0002"), MusicService.localDataBase.getList("favourite_radio_stations"));
    }

    /**
     * Sort: the radio menu's sort row switches the rows between name order and most votes first.
     */
    @Test
    public void menuSortOrdersTheRowsByVotesOrName() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);

        radioMenu(main, main.getString(R.string.sort_by) + " Votes");
        until("sorted by votes", () -> names(top).equals(List.of("Tokyo Lo-Fi 432", "Alpine Jazz FM", "Paris Chanson", "Berlin Techno", "London Talk")));
        assertEquals(names(top), names(row(main, R.id.radio_top_clicked)));
        assertEquals("vote", MusicService.localDataBase.getString("radio_sort_by"));

        radioMenu(main, main.getString(R.string.sort_by) + " Name");
        until("sorted by name", () -> names(top).equals(List.of("Alpine Jazz FM", "Berlin Techno", "London Talk", "Paris Chanson", "Tokyo Lo-Fi 432")));
    }

    /**
     * Now playing: the station's ICY title "Artist - Title" is split and the players show the
     * title over the artist; it is asked for again while the station plays and follows a change.
     */
    @Test
    public void icyTitleIsSplitAndShownWhileTheStationPlays() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);

        card(top, "Alpine Jazz FM").songLayout.performClick();
        until("title shown", () -> main.playerView.songLabel.getText().toString().equals("So What"));
        assertEquals("Miles Davis", main.playerView.albumName.getText().toString());
        assertEquals("Miles Davis", Constants.selectedSongToPlay.getArtist());

        directory.station("a1f0c3d2-0001").put("now_playing", "Chet Baker - Almost Blue");
        until("next title shown", () -> main.playerView.songLabel.getText().toString().equals("Almost Blue"));
        assertEquals("Chet Baker", main.playerView.albumName.getText().toString());
    }

    /**
     * A title that fills its ICY block to the last byte ("StreamTitle='Keane - Bedshaped';" is 32
     * bytes, two blocks of 16 with no padding) is read whole.
     */
    @Test
    public void icyTitleFillingItsWholeBlockIsRead() throws Exception {
        SongsMetaDataHelper.parseRadioStreamData.TrackData track = icyTrack("Keane - Bedshaped");
        assertEquals("Keane", track.artist);
        assertEquals("Bedshaped", track.title);
    }

    /** The track that the ICY reader finds in station a1f0c3d2-0003's stream while it plays nowPlaying. */
    private SongsMetaDataHelper.parseRadioStreamData.TrackData icyTrack(String nowPlaying) throws Exception {
        directory.station("a1f0c3d2-0003").put("now_playing", nowPlaying);
        return new SongsMetaDataHelper.parseRadioStreamData()
                .getTrackDetails(new URL(directory.streamBase() + "station/a1f0c3d2-0003"));
    }

    /** An artist with a hyphen in its name ("A-ha - Take On Me") is split at " - ", not inside the name. */
    @Test
    public void icyTitleWithAHyphenatedArtistKeepsTheArtistWhole() throws Exception {
        SongsMetaDataHelper.parseRadioStreamData.TrackData track = icyTrack("A-ha - Take On Me");
        assertEquals("A-ha", track.artist);
        assertEquals("Take On Me", track.title);
    }

    /**
     * The now-playing answer goes to the radio page that asked: after the screen is re-created
     * while a station plays (a rotation), the station stopped and started there shows its title.
     */
    @Test
    public void nowPlayingReachesTheRecreatedScreen() throws Exception {
        Main main = openRadioPage();
        RadioHorizontalRecyclerView top = row(main, R.id.radio_top_voted);
        card(top, "Alpine Jazz FM").songLayout.performClick();
        until("title shown", () -> main.playerView.songLabel.getText().toString().equals("So What"));

        activity.recreate();
        Main again = activity.get();
        directory.station("a1f0c3d2-0001").put("now_playing", "Chet Baker - Almost Blue");
        again.playerView.btnPlay.performClick();
        until("radio stopped", () -> MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay));
        again.playerView.btnPlay.performClick();
        until("title on the new screen", () -> again.playerView.songLabel.getText().toString().equals("Almost Blue"));
    }
}
