/*
 * Routes in-app broadcasts to the Main activity. Each intent carrying BROADCAST_INTENT_ACTION is
 * dispatched by an integer id to a UI method on Main or one of its pages. The payload kind is
 * chosen by which extra is present. inner_callback_action carries playback, radio and menu events.
 * callback_async_callback_action carries results of background work such as scans, lyrics and
 * artwork. EXTERNAL_INTENT_ACTION is handed to ExternalIntentReceiver. The activity is reached
 * only through a weak reference, and every branch runs inside one outer try block, so an exception
 * in any handler is printed and the broadcast is dropped.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ArtistArtFetcher;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.Constants;

import view.containers.SlidingUpPanelLayout;
import view.custom.menu.MenuSectionType;

//Local receivers are used to transfer messages inside the app, in our case most calls to main are done through here
public class LocalMusicBroadcastReceiver extends BroadcastReceiver {

    public static String TAG = BroadcastReceiver.class.getName();

    //Using weak reference to prevent memory leak when activity gets destroyed
    private WeakReference<Main> mainWeakReference;

    /**
     * The receiver keeps only this weak reference, so it does not hold the activity alive. Each
     * handler calls get() at the point of use, and get() returns null once Main has been
     * collected.
     */
    public LocalMusicBroadcastReceiver(WeakReference<Main> activity) {
        this.mainWeakReference = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            if (intent == null || action == null)
                return;

            //Return if it is not intended for us
            if (!action.equals(Constants.BROADCAST_INTENT_ACTION))
                return;

            // The three payload kinds are checked in this order. An intent carrying both
            // inner_callback_action and callback_async_callback_action is therefore handled only
            // as an inner callback.
            if (intent.hasExtra("inner_callback_action")) {
                // The id is matched against Constants.TYPE_CALLBACK values in an if-else chain,
                // and an id matching none of them does nothing. The two extra arrays are read for
                // every callback, may be null when the sender did not add them, and only
                // RADIO_VOTED uses them.
                int action_id = intent.getIntExtra("inner_callback_action", -1);
                int[] extra_int_array = intent.getIntArrayExtra("extra_ints");
                String[] extra_string_array = intent.getStringArrayExtra("extra_strings");

                if(action_id == Constants.TYPE_CALLBACK.EXIT.getValue()) {
                    Log.d(TAG, "onReceive - EXIT");
                    mainWeakReference.get().finish();
                }
                else if (action_id == Constants.TYPE_CALLBACK.NEW_PLAYER.getValue()) {
                    Log.d(TAG, "onReceive - NEW_PLAYER");
                    // Main is re-registered as the player's UI listener only for a local track
                    // with a player present; for live radio the listener is left as it is.
                    if(!MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay) && MusicService.player != null)
                        AudioPlayer432.setOnPlayerUIChangedListener(mainWeakReference.get());
                }
                else if(action_id == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                    Log.d(TAG, "onReceive - PLAY_ACTION");
                    // PLAY_ACTION splits on what is selected. Live radio restarts the radio page's
                    // playing UI. A local track first re-attaches Main as the AudioPlayer432
                    // listener and then toggles the play UI.
                    if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay))
                        mainWeakReference.get().radioPage.startRadioUI(true);
                    else if(MusicService.player != null){
                        AudioPlayer432.setOnPlayerUIChangedListener(mainWeakReference.get());
                        mainWeakReference.get().playToggle();
                    }
                }
                else if(action_id == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {
                    Log.d(TAG, "onReceive - PAUSE_ACTION");
                    // PAUSE_ACTION changes the UI only for live radio; for a local track nothing
                    // is done in this branch.
                    if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay))
                        mainWeakReference.get().radioPage.stopRadioUI();
                }
                else if (action_id == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                    Log.d(TAG, "onReceive - BYPASS");
                }
                else if (action_id == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                    Log.d(TAG, "onReceive - REPEAT");
                    // Repeat and shuffle only refresh the small player's button state; the modes
                    // themselves are not changed here.
                    mainWeakReference.get().bigPlayerView.handleSmallPlayerRepeatButtonUi();
                }
                else if (action_id == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                    Log.d(TAG, "onReceive - SHUFFLE");
                    mainWeakReference.get().bigPlayerView.handleSmallPlayerShuffleUi();
                }
                else if (action_id == Constants.TYPE_CALLBACK.TRACK_STARTED.getValue()) {
                    // TRACK_STARTED and TRACK_PAUSED mirror the player's state into Main's play
                    // and pause UI through playToggle and pauseToggle.
                    Log.d(TAG, "onReceive - TRACK_STARTED");
                    //In case we paused it manually
                    mainWeakReference.get().playToggle();
                }
                else if (action_id == Constants.TYPE_CALLBACK.TRACK_END.getValue()) {
                    Log.d(TAG, "onReceive - TRACK_END");
                    // A finished track advances to the next one through
                    // MediaActionHelper.nextCommand, with Main as the context.
                    MediaActionHelper.nextCommand(mainWeakReference.get(), true, false);
                }
                else if (action_id == Constants.TYPE_CALLBACK.TRACK_PAUSED.getValue()) {
                    Log.d(TAG, "onReceive - TRACK_PAUSED");
                    mainWeakReference.get().pauseToggle();
                }
                else if (action_id == Constants.TYPE_CALLBACK.TRACK_PITCH.getValue()) {
                    // Both pitch callbacks refresh the same small-player bypass UI. The local case
                    // passes false and false, while RADIO_PITCH and RADIO_STARTED pass true with
                    // the selected station's isOverride432 value.
                    Log.d(TAG, "onReceive - TRACK_PITCH");
                    //Only pitch the local songs
                    mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(false, false);
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_START.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_START");
                    // RADIO_START passes false to startRadioByService; the START_PLAYING_RADIO
                    // async result calls the same method with true.
                    mainWeakReference.get().radioPage.startRadioByService(false);
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_STOP.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_STOP");
                    mainWeakReference.get().radioPage.stopRadioByService();
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_PITCH.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_PITCH");
                    //Only pitch the radio
                    mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(true, Constants.selectedSongToPlay.isOverride432());
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_STARTED.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_STARTED");
                    // RADIO_STARTED syncs three things in order: the radio page's playing UI,
                    // removal of any loading progress, and the small player's bypass UI for the
                    // selected station.
                    mainWeakReference.get().radioPage.startRadioUI(true);
                    mainWeakReference.get().radioPage.stopProgressIfNeeded();
                    mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(true, Constants.selectedSongToPlay.isOverride432());
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_STOPPED.getValue()) {
                    //In case we paused the player before we started the radio
                    if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                        // The stop UI is shown only while a live radio object is still selected,
                        // so a stop that arrives after a local track was chosen leaves the local
                        // UI alone.
                        Log.d(TAG, "onReceive - RADIO_STOPPED");
                        mainWeakReference.get().radioPage.stopRadioUI();
                    }
                }
                else if (action_id == Constants.TYPE_CALLBACK.RADIO_VOTED.getValue()) {
                    // The sender must supply a non-empty extra_strings array, because element 0 is
                    // read for the log. The whole array is then passed to continueLoad together
                    // with the RADIO_VOTED id.
                    Log.d(TAG, "onReceive - RADIO_VOTED: " + extra_string_array[0]);
                    mainWeakReference.get().radioPage.continueLoad(Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(), extra_string_array);
                }
                else if (action_id == Constants.TYPE_CALLBACK.RE_SCAN.getValue()) {
                    Log.d(TAG, "onReceive - RE_SCAN");
                    mainWeakReference.get().reloadSongsDelay();
                }
                else if (action_id == Constants.TYPE_CALLBACK.CAST_DEVICE_SELECTED.getValue()) {
                    Log.d(TAG, "onReceive - CAST_DEVICE_SELECTED");
                    // A chosen cast device only refreshes the CAST section of the menu.
                    mainWeakReference.get().menuView.updateSection(MenuSectionType.CAST);
                }
            }
            /* Else case it is an async callback */
            else if (intent.hasExtra("callback_async_callback_action")) {
                // Async results are matched against Constants.ASYNC_TYPE values. String, int,
                // boolean and byte-array results arrive in the inner_async_callback_* extras, and
                // each branch reads only the one it needs.
                int action_id = intent.getIntExtra("callback_async_callback_action", -1);
                if (action_id == Constants.ASYNC_TYPE.SONG_SCAN.getValue()) {
                    Log.d(TAG, "onReceive - SONG_SCAN");
                    // A finished song scan is handed to PlayerUiHelper with the weak reference
                    // itself rather than the activity.
                    PlayerUiHelper.finishScanningMedia(mainWeakReference);
                }
                else if (action_id == Constants.ASYNC_TYPE.RADIO_SCAN.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_SCAN");
                }
                else if (action_id == Constants.ASYNC_TYPE.LYRICS_LOAD.getValue()) {
                    Log.d(TAG, "onReceive - LYRICS_LOAD");
                    String lyrics = intent.getStringExtra("inner_async_callback_string");
                    // Loaded lyrics are applied when the sliding panel is expanded or anchored. In
                    // any other panel state they are applied only when the extra view container
                    // has a metadata view; otherwise the result is dropped.
                    if(mainWeakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                            mainWeakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = lyrics;
                        mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(lyrics);
                    }
                    else {
                        if(mainWeakReference.get().extraViewContainer.getMetaDataView() != null) {
                            mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = lyrics;
                            mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(lyrics);
                        }
                    }
                }
                else if (action_id == Constants.ASYNC_TYPE.LYRICS_SEARCH.getValue()) {
                    Log.d(TAG, "onReceive - LYRICS_SEARCH");
                    String lyrics = intent.getStringExtra("inner_async_callback_string");
                    // The search result is stored in lyricsText before
                    // finishLookingForLyricsOnline is called, since that method takes no
                    // arguments.
                    mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = lyrics;
                    mainWeakReference.get().bigPlayerView.songLyricsView.finishLookingForLyricsOnline();
                }
                else if (action_id == Constants.ASYNC_TYPE.LYRICS_UPDATE.getValue()) {
                    Log.d(TAG, "onReceive - LYRICS_UPDATE");
                    String newLyrics = intent.getStringExtra("inner_async_callback_string");
                    // LYRICS_UPDATE passes the new text straight to finishUpdatingLyrics without
                    // storing it in lyricsText.
                    mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(newLyrics);
                }
                else if (action_id == Constants.ASYNC_TYPE.SONG_SELECT.getValue()) {
                    Log.d(TAG, "onReceive - SONG_SELECT");
                    int songId = intent.getIntExtra("inner_async_callback_int", -1);
                }
                else if (action_id == Constants.ASYNC_TYPE.FILES_SCAN.getValue()) {
                    Log.d(TAG, "onReceive - FILES_SCAN");
                    // The folders page reads the directory results from the intent itself, so the
                    // whole intent is passed on.
                    mainWeakReference.get().foldersPage.finishDirectoryLoading(intent);
                }
                else if (action_id == Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue()) {
                    Log.d(TAG, "onReceive - LOAD_NEXT_SONG");
                    String nextSongTitle = intent.getStringExtra("inner_async_callback_string");
                    // The next-song title is applied only while the next-song view is visible;
                    // when that view is hidden, the result is dropped.
                    if(mainWeakReference.get().bigPlayerView.nextSongView.getVisibility() == View.VISIBLE) {
                        mainWeakReference.get().bigPlayerView.nextSongView.finishDecidingNextSong(mainWeakReference, nextSongTitle);
                    }
                }
                else if (action_id == Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue()) {
                    try {
                        Log.d(TAG, "onReceive - ALBUM_ART_SEARCH");
                        // The string extra is either artwork data for the metadata view or the
                        // marker FINISHED. A path or null goes to newArtworkFromLocalOrNetwork.
                        // FINISHED skips that call and shows the search-finished alert instead.
                        String finishedOrPath = intent.getStringExtra("inner_async_callback_string");
                        if(finishedOrPath != null)
                            Log.d(TAG, "onReceive - ALBUM_ART_SEARCH: " + finishedOrPath);

                        //Only Call if something changed and it is not only an intention
                        if (finishedOrPath == null || !finishedOrPath.equals("FINISHED")) {
                            mainWeakReference.get().extraViewContainer.getMetaDataView().newArtworkFromLocalOrNetwork(finishedOrPath);
                        }
                        if (finishedOrPath != null && finishedOrPath.equals("FINISHED"))
                            AlertHelper.albumArtSearchFinished(mainWeakReference);
                    } catch(Exception e) { e.printStackTrace(); }
                }
                else if (action_id == Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue()) {
                    try {
                        Log.d(TAG, "onReceive - ARTIST_ALBUM_ART_SEARCH");
                        boolean isNewImage = intent.getBooleanExtra("inner_async_callback_boolean", false);
                        Log.d(TAG, "refresh artists? - " + isNewImage);

                        // Only a new image triggers a refresh. Outside the inner artists page, the
                        // artists grid is emptied and its views restarted. Inside that page, only
                        // the list header's cover is reloaded from the artist. After a refresh
                        // that does not throw, artist_art_search is cleared, and SONGS_EXTRA_SCAN
                        // reads that flag below.
                        if(isNewImage) {
                            try {
                                if (Constants.whichFragment != Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                                    mainWeakReference.get().artistsPage.localSongsGrid = new LinkedList<>();
                                    mainWeakReference.get().artistsPage.restartViews();
                                } else
                                    mainWeakReference.get().innerContainerView.recycler.listHeaderView.setViewAlbumCoverFromArtist();
                                MusicService.localDataBase.putBoolean("artist_art_search", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch(Exception e) { e.printStackTrace(); }
                }
                else if (action_id == Constants.ASYNC_TYPE.RADIO_FAV_INSERT.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_FAV_INSERT");
                    // A new radio favourite updates both the radio page's favourites row and the
                    // big player's favourites; a new recent updates only the recents row.
                    StreamingHelper.initFavouritesIfNeeded(mainWeakReference.get().radioPage.favoritesHorizontalRecyclerView, mainWeakReference.get().radioPage);
                    mainWeakReference.get().bigPlayerView.initFavorites();
                }
                else if (action_id == Constants.ASYNC_TYPE.RADIO_RECENT_INSERT.getValue()) {
                    Log.d(TAG, "onReceive - RADIO_RECENT_INSERT");
                    StreamingHelper.initRecentsIfNeeded(mainWeakReference.get().radioPage.recentsHorizontalRecyclerView, mainWeakReference.get().radioPage);
                }
                else if (action_id == Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue()) {
                    Log.d(TAG, "onReceive - SONG_LIST_PITCH");
                    // The boolean tells whether the current song is in 432 Hz mode, and it is
                    // false when the extra is absent.
                    boolean isCurrent432 = intent.getBooleanExtra("inner_async_callback_boolean", false);
                    //New UI photos for 432 Hz
                    PlayerUiHelper.handleSongListBypasses(mainWeakReference, isCurrent432);
                }
                else if (action_id == Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue()) {
                    Log.d(TAG, "onReceive - COMBINE_ALBUM_ART");
                    byte[] imageBytes = intent.getByteArrayExtra("inner_async_callback_bytes");
                    mainWeakReference.get().playListPage.setViewAlbumCoverFromBitmap(imageBytes);
                }
                else if (action_id == Constants.ASYNC_TYPE.START_PLAYING_RADIO.getValue()) {
                    Log.d(TAG, "onReceive - START_PLAYING_RADIO");
                    mainWeakReference.get().radioPage.startRadioByService(true);
                }
                else if (action_id == Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue()) {
                    Log.d(TAG, "onReceive - SONGS_EXTRA_SCAN");
                    boolean needsRefresh = intent.getBooleanExtra("inner_async_callback_boolean", false);
                    // Adapters refresh only when the extra scan reported changes and no main scan
                    // is running. For example, needsRefresh true while Constants.isScanning is
                    // true only logs.
                    if(!Constants.isScanning && needsRefresh) {
                        Log.d(TAG, "SONGS_EXTRA_SCAN needsRefresh");
                        PlayerUiHelper.notifyAllAdaptersAlbumRefresh(mainWeakReference);
                    }
                    else
                        Log.d(TAG, "SONGS_EXTRA_SCAN no need to Refresh");
                    // Artist art is loaded whatever the refresh outcome. While artist_art_search
                    // is set, the fetcher service is started. Otherwise ArtistArtFetcher's load
                    // task runs. The ARTIST_ALBUM_ART_SEARCH branch clears this flag after a new
                    // image.
                    if(MusicService.localDataBase.getBoolean("artist_art_search"))
                        //Running ArtistArtFetchService to find more artist images
                        IntentManager.startArtistArtFetcher(context);
                    else
                        //Actually load artist art and not per song basis
                        ArtistArtFetcher.loadArtistAlbumArtTask(context);
                }
            }
            else if (intent.hasExtra(Constants.EXTERNAL_INTENT_ACTION))
                ExternalIntentReceiver.handleExternalIntent(mainWeakReference, intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
