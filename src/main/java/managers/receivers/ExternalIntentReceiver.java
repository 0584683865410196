/*
 * Receives broadcasts from other apps and acts on the action string carried in the
 * EXTERNAL_INTENT_ACTION extra. onReceive fills that extra from the intent action when it is
 * missing and drops any request whose package_name extra is absent or shorter than three
 * characters. When Constants.isActivityRunning is true it forwards a copy through
 * LocalBroadcastManager. Otherwise it handles non-UI requests itself through
 * handleExternalIntentNoActivity and refuses navigate and special requests with a toast.
 * handleExternalIntent is the activity-side handler: it changes screens in Main and passes
 * playback, song and query work to handleExternalIntentNoActivity, with shared state kept in
 * static fields of Constants and MusicService.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.Locale;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.StorageHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

import org.json.JSONArray;
import org.json.JSONObject;

import view.custom.ToolbarHeaderView;

/**
 * Routing in every handler is two-staged: a substring test picks a family by prefix (navigate,
 * action, play, special, get), then a switch on the full action string picks the exact request; a
 * string with a known prefix but unknown suffix runs only the family's common steps.
 */
public class ExternalIntentReceiver extends BroadcastReceiver {

    /**
     * Used as the log tag and also passed into the MusicPlayingHelper checks.
     */
    private static String TAG = "managers.receivers.ExternalIntentReceiver";

    /**
     * Runs on the activity side and expects main to hold a live Main, since every branch
     * dereferences main.get() without a check. Any exception, including one from a missing action
     * extra, is caught at the end and only printed, so a bad request never reaches the caller.
     */
    public static void handleExternalIntent(WeakReference<Main> main,Intent intent) {
        try {

            Log.d(TAG, "handleExternalIntent");
            Log.d(TAG, "intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION: " + intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION));

            // Same gate as in onReceive, repeated so it also holds when this method is called
            // directly: "ab" is rejected, "abc" passes.
            if(intent.getStringExtra("package_name")==null || intent.getStringExtra("package_name").length() < 3) {
                Log.d(TAG, "No Package name is trying to connect..");
                return;
            }

            Log.d(TAG, "handleExternalIntent - package_name: " + intent.getStringExtra("package_name"));


            // Before switching tabs, the stored last-song state is cleared and every current
            // selection is reset (album indexes to -1, artist, genre and playlist to null), and
            // the inner container is hidden so the pager page is visible.
            if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.navigate")) {
                StorageHelper.clearLastSongState();
                Constants.currentlySelectedAlbum = -1;
                Constants.currentlySelectedAlbumInArtist = -1;
                Constants.currentlySelectedArtist = null;
                Constants.currentlySelectedGenre = null;
                Constants.currentlySelectedPlayList = null;

                main.get().innerContainerView.hide();

                // The false argument asks the ViewPager to jump to the page without a smooth
                // scroll; an unknown suffix leaves the page unchanged, though the reset above has
                // already happened.
                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.navigate.RADIO":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.RADIO.getValue(), false);
                        break;

                    case "com.pelvinix.music_pitcher.intent.external.navigate.FILES":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.FOLDERS.getValue(), false);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.navigate.PLAYLISTS":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.PLAYLISTS.getValue(), false);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.navigate.GENRES":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.GENRES.getValue(), false);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.navigate.ARTISTS":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ARTISTS.getValue(), false);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.navigate.ALBUMS":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ALBUMS.getValue(), false);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.navigate.ALL_SONGS":
                        main.get().viewPager.setCurrentItem(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue(), false);
                        break;

                }
            }else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.action")) {


                // The playback side runs first, so the seek or favorite toggle takes effect before
                // the switch below updates only the views that reflect it.
                handleExternalIntentNoActivity(main.get(), intent);

                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.action.SEEK":
                        // the seek position is passed in the "playlist_id" extra
                        long progress = intent.getLongExtra("playlist_id", 0);

                        // A missing extra reads as 0 and stops here, as does any negative value.
                        if (progress<=0) {
                            Log.d(TAG, "no extraL");
                            return;
                        }


                        float totalDuration = AudioPlayer432.getDuration();

                        Log.d(TAG, "progress: " + progress);
                        Log.d(TAG, "totalDuration: " + totalDuration);

                        float newProgress = (progress / totalDuration) * 100;

                        Log.d(TAG, "newProgress: " + newProgress);

                        // Both the mini player's bar and the big player's bar receive the raw
                        // position cast to int, so they stay in the same units as the value sent
                        // to seekTo in handleExternalIntentNoActivity.
                        main.get().playerView.songProgressBar.setProgress((int)progress);
                        main.get().bigPlayerView.bigSeekBar.setProgress((int)progress);

                        break;
                    case "com.pelvinix.music_pitcher.intent.external.action.FAVORITE":

                        // The favorite was already toggled by handleExternalIntentNoActivity
                        // above; here only the big player's favorite display is refreshed, and
                        // only when a song is selected.
                        if(Constants.selectedSongToPlay!=null) {
                            main.get().bigPlayerView.initFavorites();
                        }

                        break;

                }

            }

            else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.play")) {
                // Same reset as the navigate family, so the IntentManager calls below start from
                // no current selection.
                StorageHelper.clearLastSongState();
                Constants.currentlySelectedAlbum = -1;
                Constants.currentlySelectedAlbumInArtist = -1;
                Constants.currentlySelectedArtist = null;
                Constants.currentlySelectedGenre = null;
                Constants.currentlySelectedPlayList = null;

                main.get().innerContainerView.hide();

                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.play.RADIO":

                        // Radio play requests are accepted but do nothing on this side.
                        break;

                    case "com.pelvinix.music_pitcher.intent.external.play.PLAYLIST":
                        // The playlist path sets Constants.autoPlay after opening the playlist,
                        // while genre, artist and album open their view and then simulate a tap on
                        // playAll; go* must run first so playAll belongs to the opened view.
                        IntentManager.goPlaylist(main, intent,true);
                        Constants.autoPlay = true;

                        break;

                    case "com.pelvinix.music_pitcher.intent.external.play.GENRE":
                        IntentManager.goGenre(main, intent);
                        main.get().innerContainerView.playAll.performClick();

                        break;

                    case "com.pelvinix.music_pitcher.intent.external.play.ARTIST":
                        IntentManager.goArtist(main, intent);
                        main.get().innerContainerView.playAll.performClick();

                        break;
                    case "com.pelvinix.music_pitcher.intent.external.play.ALBUM":
                        IntentManager.goAlbum(main, intent);
                        main.get().innerContainerView.playAll.performClick();

                        break;
                    case "com.pelvinix.music_pitcher.intent.external.play.SONG":

                        // A single song needs no screen change, so it is handed to the
                        // playback-side handler.
                        handleExternalIntentNoActivity(main.get(), intent);

                        break;
                }

            } else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.special")) {
                // Hidden first so the search view or metadata screen opened below is not covered
                // by the inner container.
                main.get().innerContainerView.hide();
                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {

                    case "com.pelvinix.music_pitcher.intent.external.special.SEARCH":
                        String extraString = intent.getStringExtra("search_query");

                        // A search request without search_query ends here without storing
                        // anything.
                        if (extraString == null) {
                            Log.d(TAG, "no extraString");
                            return;
                        }

                        // The query is stored under "local_search" before the delayed task is
                        // queued.
                        MusicService.localDataBase.putString("local_search", extraString);

                        // The task runs on the main thread after 2000 ms and creates the song
                        // search view only if none exists yet, so a second search reuses the
                        // existing view.
                        ThreadPoolManager.getThreadPoolManager()
                                .getMainThreadDelayedExecutor(2000)
                                .execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Needs its own catch because it runs after the outer try
                                        // block has already returned.
                                        try {
                                            ToolbarHeaderView toolbarHeaderView = main.get().toolbarHeaderView;
                                            if (main.get().extraViewContainer.getSongSearchView() == null) {

                                                main.get().extraViewContainer.initSongSearchView(toolbarHeaderView);
                                            }

                                        } catch (Exception ignore) {
                                            ignore.printStackTrace();
                                        }
                                    }
                                });


                        break;
                    case "com.pelvinix.music_pitcher.intent.external.special.EDIT":
                        // The song is rebuilt from the intent extras by IntentManager; if it
                        // yields null the request is dropped.
                        Song song = IntentManager.getSong(intent);
                        if(song==null) {
                            Log.d(TAG, "no song");
                            return;
                        }

                        // Passes the SHOW_META callback value and the song to Main.continueLoad.
                        main.get().continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(),song);

                        break;
                }

            }else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).toLowerCase(Locale.ROOT).contains("com.pelvinix.music_pitcher.intent.external.get")) {
                handleExternalIntentNoActivity(main.get(), intent);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs only a Context, so the receiver can call it when no activity exists. It handles the
     * action, play and get families; navigate and special strings match no branch and are ignored.
     * Exceptions are caught and printed.
     */
    public static void handleExternalIntentNoActivity(Context context,Intent intent) {
        try {

            Log.d(TAG, "handleExternalIntentNoActivity");
            Log.d(TAG, "intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION: " + intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION));

            if(intent.getStringExtra("package_name")==null || intent.getStringExtra("package_name").length() < 3) {
                Log.d(TAG, "No Package name is trying to connect..");
                return;
            }

            Log.d(TAG, "onReceive - package_name: " + intent.getStringExtra("package_name"));


            if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.action")) {

                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.action.PLAY":
                        // Acts only when isSomethingPlaying reports false; the first matching
                        // check returns. Radio checks come before player checks: radio active and
                        // paused does nothing; radio active and not paused clears
                        // AudioPlayer432.isLoading and calls stopRadio; otherwise a paused player
                        // gets playEvent, a playing player gets pauseEvent, and a missing player
                        // gets playEvent.
                        if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG) == false) {
                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                                return;
                            }

                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay) == false) {
                                AudioPlayer432.isLoading = false;
                                MediaBroadcastManager.stopRadio(context);
                                return;
                            }

                            if (MusicService.player != null && MusicService.player.isPlayerPaused()) {
                                MusicEventsManager.playEvent(context, true);
                                return;
                            }

                            if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                                MusicEventsManager.pauseEvent(context, true, false);
                                return;
                            }

                            if (MusicService.player == null) {
                                MusicEventsManager.playEvent(context, true);
                                return;
                            }

                        }

                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.PAUSE":
                        // Same ladder as PLAY, but entered only when isSomethingPlaying reports
                        // true; when it reports false the request ends without any call.
                        if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG) == true) {
                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                                return;
                            }

                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay) == false) {
                                AudioPlayer432.isLoading = false;
                                MediaBroadcastManager.stopRadio(context);
                                return;
                            }

                            if (MusicService.player != null && MusicService.player.isPlayerPaused()) {
                                MusicEventsManager.playEvent(context, true);
                                return;
                            }

                            if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                                MusicEventsManager.pauseEvent(context, true, false);
                                return;
                            }

                            if (MusicService.player == null) {
                                MusicEventsManager.playEvent(context, true);
                                return;
                            }

                        }

                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.FFW":

                        // Next and previous track requests pass straight to MusicEventsManager
                        // with no state checks.
                        MusicEventsManager.nextEvent(context);

                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.FBW":

                            MusicEventsManager.previousEvent(context);
                        return;


                    case "com.pelvinix.music_pitcher.intent.external.action.SHUFFLE":
                            // SHUFFLE, REPEAT and PITCH each call one MusicEventsManager method
                            // with true as the second argument; PITCH maps to bypassEvent.
                            MusicEventsManager.shuffleEvent(context,true);
                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.REPEAT":
                            MusicEventsManager.repeatEvent(context,true);
                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.PITCH":
                            MusicEventsManager.bypassEvent(context,true);
                        return;

                    case "com.pelvinix.music_pitcher.intent.external.action.FAVORITE":

                        // Toggles membership of the selected song in the
                        // "PITCHER_FAVORITES_PLAYLIST" playlist by id; with no selected song
                        // nothing changes.
                        if(Constants.selectedSongToPlay!=null) {
                            if (PlayListsManager.isSongInFavorites(context, Constants.selectedSongToPlay.getId())) {
                                PlayListsManager.removeSongFromPlaylist(context, "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());
                            } else {

                                PlayListsManager.insertSongToPlayList(context, "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());

                            }
                        }

                        return;
                    case "com.pelvinix.music_pitcher.intent.external.action.SEEK":
                        // the seek position is passed in the "playlist_id" extra
                        long progress = intent.getLongExtra("playlist_id", 0);

                        // Same rule as the activity side: a missing or non-positive position ends
                        // the request.
                        if (progress<=0) {
                            Log.d(TAG, "no extraL");
                            return;
                        }

                        float totalDuration = AudioPlayer432.getDuration();

                        Log.d(TAG, "progress: " + progress);
                        Log.d(TAG, "totalDuration: " + totalDuration);

                        float newProgress = (progress / totalDuration) * 100;

                        Log.d(TAG, "newProgress: " + newProgress);

                        // Seeks the service player and then reports the PLAY state; if
                        // MusicService.player is null the call throws and the outer catch ends the
                        // request.
                        MusicService.player.seekTo(progress,true);
                        MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PLAY.getValue());

                        break;

                }

            } else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.play")) {
                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.play.RADIO":

                        return;

                    case "com.pelvinix.music_pitcher.intent.external.play.PLAYLIST":
                        // Only the playlist path checks that a playlist was selected after
                        // preparePlaylist; genre, artist and album play straight after their
                        // prepare call.
                        IntentManager.preparePlaylist(context, intent,true);

                        if(Constants.currentlySelectedPlayList!=null) {

                            // With shuffle on, a song is chosen from the shuffle list; otherwise
                            // the first id in MusicService.playingSongsList is played. If that
                            // list is empty, get(0) throws and the outer catch ends the request.
                            if (Constants.isShuffle){

                                playShuffleSongs(context);

                            }else{
                                // The song is looked up before playSongs runs, so it comes from
                                // the list as IntentManager left it, before playSongs replaces
                                // playingSongsList with currentSongsList.
                                playSongs(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0)));
                            }
                        }

                        break;

                    case "com.pelvinix.music_pitcher.intent.external.play.GENRE":
                        IntentManager.prepareGenre(context, intent);

                        if (Constants.isShuffle){

                            playShuffleSongs(context);

                        }else{
                            playSongs(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0)));
                        }

                        break;

                    case "com.pelvinix.music_pitcher.intent.external.play.ARTIST":
                        IntentManager.prepareArtist(context, intent);

                        if (Constants.isShuffle){
                            playShuffleSongs(context);
                        }else{
                            playSongs(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0)));
                        }

                        break;
                    case "com.pelvinix.music_pitcher.intent.external.play.ALBUM":

                        IntentManager.prepareAlbum(context, intent);

                        if (Constants.isShuffle){

                            playShuffleSongs(context);

                        }else{
                            playSongs(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(0)));
                        }

                        break;
                    case "com.pelvinix.music_pitcher.intent.external.play.SONG":

                        Song song = IntentManager.getSong(intent);
                        if(song==null) {
                            Log.d(TAG, "no song");
                            return;
                        }
                        //handle shuffle
                        ArrayHelper.handleShuffleArray(context);
                        Constants.selectedSongToPlay =  null;

                        MediaActionHelper.playSong(context, song,false);

                        break;
                }

                // Returns after any play request, known or not.
                return;
            } else if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).toLowerCase(Locale.ROOT).contains("com.pelvinix.music_pitcher.intent.external.get")) {

                switch (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                    case "com.pelvinix.music_pitcher.intent.external.get.PLAYLISTS":
                        // Builds a JSON array of playlists; a null result drops the request.
                        JSONArray playlists = StorageHelper.createPlaylistsJSON(context);

                        if (playlists == null) {
                            Log.d(TAG, "playlists null");
                            return;
                        }

                        JSONObject parent = new JSONObject();
                        // The reply for this request wraps the array as {"data": [...]}, while the
                        // single-playlist reply below sends its object unwrapped.
                        parent.put("data", playlists);

                        String extraString = parent.toString();

                        if (extraString == null) {
                            Log.d(TAG, "no extraString");
                            return;
                        }

                        Log.d(TAG, "package_name: " + intent.getStringExtra("package_name"));

                        PackageManager manager = context.getPackageManager();
                        // The reply is delivered by launching the requesting package's launch
                        // activity; getLaunchIntentForPackage returns null for a package with no
                        // launcher activity, and the resulting exception is caught by the outer
                        // catch.
                        Intent packageIntent = manager.getLaunchIntentForPackage(intent.getStringExtra("package_name"));
                        packageIntent.putExtra(Constants.EXTERNAL_INTENT_ACTION, "com.pelvinix.music_pitcher.intent.external.get.PLAYLISTS");
                        packageIntent.putExtra("response", extraString);
                        // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is
                        // called from a non-activity context such as a receiver.
                        packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Start the Intent
                        context.startActivity(packageIntent);
                        break;
                    case "com.pelvinix.music_pitcher.intent.external.get.PLAYLIST":
                        // Here "playlist_id" is read as a String, while the SEEK requests read the
                        // same key as a long.
                        String playlistId = intent.getStringExtra("playlist_id");
                        Log.d(TAG, "playlist_id: " + intent.getStringExtra("playlist_id"));

                        // The id is passed as given; a null JSON result drops the request.
                        JSONObject playlistJson = StorageHelper.createPlaylistJSON(context, playlistId);

                        if (playlistJson == null) {
                            Log.d(TAG, "playlists null");
                            return;
                        }

                        String playlistsStr = playlistJson.toString();

                        if (playlistsStr == null) {
                            Log.d(TAG, "no jsonString");
                            return;
                        }

                        Log.d(TAG, "package_name: " + intent.getStringExtra("package_name"));

                        PackageManager manager2 = context.getPackageManager();
                        // The reply goes back to the requester the same way as the playlists
                        // reply, carrying the same action string and the JSON under "response".
                        Intent packageIntent2 = manager2.getLaunchIntentForPackage(intent.getStringExtra("package_name"));
                        packageIntent2.putExtra(Constants.EXTERNAL_INTENT_ACTION, "com.pelvinix.music_pitcher.intent.external.get.PLAYLIST");
                        packageIntent2.putExtra("response", playlistsStr);
                        packageIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Start the Intent
                        context.startActivity(packageIntent2);

                        break;


                }

                // Returns after any get request, known or not.
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points playingSongsList at the same list object as currentSongsList, clears
     * Constants.isShuffle, calls shuffleEvent, clears selectedSongToPlay, and then plays the song
     * at the middle index of MusicService.songsShuffle. With 9 ids it plays index 4; with 10 ids
     * it plays index 5. An empty shuffle list gives index 0, which throws and is caught by the
     * caller.
     */
    private  static  void  playShuffleSongs(Context context){

        Log.d(TAG, "playShuffledSong");

        MusicService.playingSongsList = MusicService.currentSongsList;

        Constants.isShuffle = false;
        MusicEventsManager.shuffleEvent(context,true);
        Constants.selectedSongToPlay =  null;
        MediaActionHelper.playSong(context,ArrayHelper.getSongFromId(MusicService.songsShuffle.get(MusicService.songsShuffle.size()/2)),false);
    }

    /**
     * Unlike playShuffleSongs, this plays the song the caller already looked up. The same list
     * reassignment happens first, then handleShuffleArray is called and selectedSongToPlay is
     * cleared.
     */
    private  static  void  playSongs(Context context,Song song){

        Log.d(TAG, "playSong");

        MusicService.playingSongsList = MusicService.currentSongsList;

        ArrayHelper.handleShuffleArray(context);
        Constants.selectedSongToPlay =  null;


        MediaActionHelper.playSong(context,song,false);
    }

    /**
     * Entry point for broadcasts from other apps. Any exception is caught and printed, so the
     * receiver never fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            // Lets a sender supply the request as the intent action alone; if both the action and
            // the extra are null, the contains tests below throw and the catch ends the request.
            if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION) == null) {
                intent.putExtra(Constants.EXTERNAL_INTENT_ACTION, action);
            }

            if(intent.getStringExtra("package_name")==null || intent.getStringExtra("package_name").length() < 3) {

                Log.d(TAG, "No Package name is trying to connect..");
                return;
            }
            Log.d(TAG, "onReceive - broadcast");

            Log.d(TAG, "onReceive - package_name: " + intent.getStringExtra("package_name"));

            // putExtras copies every extra of the incoming intent after the action is set, so when
            // the sender supplied its own EXTERNAL_INTENT_ACTION extra, that value replaces the
            // one taken from the action.
            Intent broadcast =  new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcast.putExtra(Constants.EXTERNAL_INTENT_ACTION,action);
            broadcast.putExtras(intent);

            // Navigate and special requests need Main's views, so they are never handled in the
            // receiver itself.
            if (intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.navigate")==true ||
                    intent.getStringExtra(Constants.EXTERNAL_INTENT_ACTION).contains("com.pelvinix.music_pitcher.intent.external.special")==true) {

                Log.d(TAG, "onReceive - UI Request");

                if (Constants.isActivityRunning == false) {
                    Log.d(TAG, "onReceive - UI Request: Player not running..");
                    // With no activity the UI request is dropped after showing a long toast;
                    // nothing is queued.
                    Toast.makeText(context, "UI Request: Player not running..", Toast.LENGTH_LONG).show();

                } else {
                    Log.d(TAG, "onReceive - run activity");

                    // LocalBroadcastManager delivers the copy only to receivers registered inside
                    // this app.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

                }

            }else{
                Log.d(TAG, "onReceive - Regular Request");



                if (Constants.isActivityRunning == false) {

                    Log.d(TAG, "onReceive - run service");

                    // With no activity, playback, play and get requests run directly in the
                    // receiver through the Context-only handler.
                    handleExternalIntentNoActivity(context,intent);

                } else {
                    Log.d(TAG, "onReceive - run activity");

                    // With an activity running, regular requests are also forwarded, and the
                    // activity-side handler passes the action, play-song and get requests back to
                    // handleExternalIntentNoActivity.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
