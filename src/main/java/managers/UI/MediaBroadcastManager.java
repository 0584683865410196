/*
 * Turns playback, radio and scan events into notices for the rest of the app. Most methods end in
 * one of two local broadcasts on Constants.BROADCAST_INTENT_ACTION. sendInnerBroadcast puts a
 * TYPE_CALLBACK value under "inner_callback_action"; sendAsyncInnerBroadcast puts an ASYNC_TYPE
 * value under "callback_async_callback_action" plus an optional payload whose key depends on the
 * overload, so receivers tell the routes apart by key. The widget methods instead start the widget
 * helper, and when asked the music service, through IntentManager. Radio changes are recorded with
 * MusicEventsManager before their broadcast.
 */
package managers.UI;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.audioFx.MediaActionHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.MediaFolder;

public class MediaBroadcastManager {

    private static final String TAG = MediaBroadcastManager.class.getName();
    /**
     * Sends a payload-free event; endedTrack, exitBroadcast, playBroadcast, shuffleBroadcast and
     * the other one-line senders below have the same shape.
     */
    public static void newPlayerBroadcast(final Context mContext) {
        Log.d(TAG, "newPlayerBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.NEW_PLAYER.getValue());
    }

    public static void bypassBroadcast(final Context mContext) {
        Log.d(TAG, "bypassBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.BYPASS.getValue());
    }

    /**
     * The widget helper always receives BYPASS. The service is started only when
     * changeNotification is true, and then gets the notification-update enum's value, not the
     * TYPE_CALLBACK one. repeatWidgets, playWidgets and shuffleWidgets follow the same pattern.
     */
    public static void bypassWidgets(final Context mContext, boolean changeNotification) {
        Log.d(TAG, "bypassWidgets");
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.BYPASS.getValue());
        if (changeNotification)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.BYPASS.getValue());
    }

    /**
     * newPlayerUI does nothing without a player, but the ALBUM_COVER request to the widget helper
     * goes out either way.
     */
    public static void continuePlayerUI(final Context mContext){
        newPlayerUI(mContext);
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.ALBUM_COVER.getValue());
    }

    public static void endedTrack(final Context mContext) {
        Log.d(TAG, "endedTrack");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.TRACK_END.getValue());
    }

    public static void exitBroadcast(final Context mContext) {
        Log.d(TAG, "exitBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.EXIT.getValue());
    }

    /**
     * Travels on the async route, with the lyrics text under "inner_async_callback_string".
     */
    public static void lyricsScanUIBroadcast(final Context mContext, String lyrics) {
        Log.d(TAG, "lyricsScanUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.LYRICS_LOAD.getValue(), lyrics);
    }

    public static void newPlayerUI(final Context mContext) {
        // The title read for the log throws when no song is selected; the catch then swallows it,
        // and neither widget intent is sent.
        try {
            if (MusicService.player != null) {
                Log.i(TAG, "Play Song in Service - " + Constants.selectedSongToPlay.getTitle());
                // PLAY_ACTION is requested before BYPASS.
                IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
                IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.BYPASS.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The song id goes under the same string key that the lyrics and URL senders use.
     */
    public static void nextSongUIBroadcast(Context mContext, String song_id) {
        Log.d(TAG, "nextSongUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue(), song_id);
    }

    public static void pauseBroadcast(final Context mContext) {
        Log.d(TAG, "pauseBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
    }

    /**
     * TRACK_PAUSED is a separate value from the PAUSE_ACTION that pauseBroadcast sends, so
     * receivers can treat the two differently.
     */
    public static void pauseTrack(final Context mContext) {
        Log.d(TAG, "pauseTrack");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.TRACK_PAUSED.getValue());
    }

    public static void repeatWidgets(final Context mContext, boolean changeNotification) {
        Log.d(TAG, "repeatWidgets");
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.REPEAT.getValue());
        if (changeNotification)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.REPEAT.getValue());
    }

    /**
     * changeNotification takes precedence: stopService is read only when it is false, and then the
     * service is started with CLOSE_NOTIFICATION from TYPE_CALLBACK. With both false, only the
     * widget helper is told.
     */
    public static void pauseWidgets(final Context mContext, boolean changeNotification, boolean stopService) {
        Log.d(TAG, "pauseWidgets");
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
        if (changeNotification)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PAUSE_ACTION.getValue());
        else if (stopService)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue());
    }

    /**
     * Payload-free async event; radioRecentsUIBroadcast sends RECENT_INSERT the same way.
     */
    public static void radioFavouritesUIBroadcast(final Context mContext) {
        Log.d(TAG, "radioFavouritesUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.RADIO_FAV_INSERT.getValue());
    }

    public static void radioRecentsUIBroadcast(Context mContext) {
        Log.d(TAG, "radioRecentsUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.RECENT_INSERT.getValue());
    }

    public static void pitchRadio(final Context mContext) {
        Log.d(TAG, "pitchRadio");
        // The event is recorded before the broadcast, the same order as in startedRadio and
        // stoppedRadio.
        MusicEventsManager.bypassRadioEvent(mContext);
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RADIO_PITCH.getValue());
    }

    public static void pitchTrack(final Context mContext) {
        Log.d(TAG, "pitchTrack");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.TRACK_PITCH.getValue());
    }

    public static void playBroadcast(final Context mContext) {
        Log.d(TAG, "playBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
    }

    public static void playWidgets(final Context mContext, boolean changeNotification) {
        Log.d(TAG, "playWidgets");
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
        if (changeNotification)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue());
    }

    public static void radioScanUIBroadcast(final Context mContext) {
        Log.d(TAG, "radioScanUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.RADIO_SCAN.getValue());
    }

    public static void repeatBroadcast(final Context mContext) {
        Log.d(TAG, "repeatBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.REPEAT.getValue());
    }

    public static void restartBroadcast(final Context mContext) {
        Log.d(TAG, "restartBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RE_SCAN.getValue());
    }

    public static void shuffleBroadcast(final Context mContext) {
        Log.d(TAG, "shuffleBroadcast");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.SHUFFLE.getValue());
    }

    public static void shuffleWidgets(final Context mContext, boolean changeNotification) {
        Log.d(TAG, "shuffleWidgets");
        IntentManager.startWidgetUiHelper(mContext, Constants.TYPE_CALLBACK.SHUFFLE.getValue());
        if (changeNotification)
            IntentManager.startMusicServiceWithExtra(mContext, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.SHUFFLE.getValue());
    }

    public static void songScanUIBroadcast(final Context mContext) {
        Log.i(TAG, "songScanUIBroadcast");
        try {
            // Nothing is sent while the app is not open. An exception from that check is printed
            // here, whereas startRadio lets it reach its caller.
            if (MusicPlayingHelper.checkIfAppOpened(mContext))
                sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.SONG_SCAN.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startRadio(final Context mContext) {
        Log.d(TAG, "startRadio");
        // With the app open, the activity is left to start the stream from the RADIO_START
        // broadcast. Otherwise playback starts here only if the selected item is a live radio
        // object; any other item gets no action.
        if (MusicPlayingHelper.checkIfAppOpened(mContext)) {
            Log.d(TAG, "activity active");
            sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RADIO_START.getValue());
        } else if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
            // No activity to handle the broadcast, so start playback directly
            Log.d(TAG, "activity not active");
            MediaActionHelper.playSong(mContext, Constants.selectedSongToPlay, false);
        }
    }

    public static void startedRadio(final Context mContext) {
        Log.d(TAG, "startedRadio");
        MusicEventsManager.startedRadioEvent(mContext);
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RADIO_STARTED.getValue());
    }

    public static void startTrack(final Context mContext) {
        Log.d(TAG, "startTrack");
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.TRACK_STARTED.getValue());
    }

    /**
     * Unlike startRadio, this goes over the async route with START_PLAYING_RADIO and carries no
     * payload.
     */
    public static void startRadioBroadcast(final Context mContext) {
        Log.d(TAG, "startRadioBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.START_PLAYING_RADIO.getValue());
    }

    public static void stopRadio(final Context mContext) {
        Log.d(TAG, "stopRadio");
        // Sends no broadcast itself; in this class the RADIO_STOPPED broadcast comes only from
        // stoppedRadio.
        MediaActionHelper.stopStreaming(mContext, true);
    }

    public static void stoppedRadio(Context mContext) {
        Log.d(TAG, "stoppedRadio");
        MusicEventsManager.stoppedRadioEvent(mContext);
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RADIO_STOPPED.getValue());
    }

    public static void votedRadio(Context mContext, String track_id, int vote) {
        Log.d(TAG, "votedRadio");
        // The vote travels as decimal text beside the track id, so a vote of -1 on track "42"
        // arrives as {"42", "-1"} under "extra_strings".
        sendInnerBroadcast(mContext, Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(), new String[]{track_id, String.valueOf(vote)});
    }

    public static void artSearchUIBroadcast(Context mContext, String url) {
        Log.d(TAG, "artSearchUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue(), url);
    }

    public static void artistArtSearchUIBroadcast(Context mContext, boolean start) {
        Log.d(TAG, "artistArtSearchUIBroadcast");
        // The flag lands under "inner_async_callback_boolean"; finisSongsExtrasUIBroadcast and
        // updateSongListPitchUIBroadcast use the same key.
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue(), start);
    }

    public static void combinedPlaylistAlbumsUIBroadcast(Context mContext, byte[] array) {
        Log.d(TAG, "combinedPlaylistAlbumsUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue(), array);
    }

    public static void filesSongScanUIBroadcast(Context mContext, LinkedList<String> files, LinkedList<MediaFolder> folders) {
        Log.d(TAG, "filesSongScanUIBroadcast");
        // Null lists become empty ones, so receivers always find both array extras and the
        // ArrayList copies cannot fail on null.
        if (files == null)
            files = new LinkedList<>();
        if (folders == null)
            folders = new LinkedList<>();
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.FILES_SCAN.getValue(), files, folders);
    }

    public static void finisSongsExtrasUIBroadcast(Context mContext, boolean start) {
        Log.d(TAG, "finisSongsExtrasUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue(), start);
    }

    public static void lyricsSearchUIBroadcast(Context mContext, String url) {
        Log.d(TAG, "lyricsSearchUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.LYRICS_SEARCH.getValue(), url);
    }

    public static void lyricsUpdateUIBroadcast(Context mContext, String url) {
        Log.d(TAG, "lyricsUpdateUIBroadcast");
        // Only the LYRICS_UPDATE type is sent, through the payload-free overload.
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.LYRICS_UPDATE.getValue());
    }

    public static void updateSongListPitchUIBroadcast(Context mContext, boolean start) {
        Log.d(TAG, "updateSongListPitchUIBroadcast");
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue(), start);
    }

    public static void selectSongUIBroadcast(Context mContext, int position) {
        Log.d(TAG, "selectSongUIBroadcast");
        // The position is read back under "inner_async_callback_int".
        sendAsyncInnerBroadcast(mContext, Constants.ASYNC_TYPE.SONG_SELECT.getValue(), position);
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            // LocalBroadcastManager delivers only within this process, to receivers registered for
            // this action. sendBroadcast queues delivery on the main thread, so receivers run
            // after this call returns.
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType, int pos) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            broadcastIntent.putExtra("inner_async_callback_int", pos);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType, String content) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            // A null content is still sent, leaving the string extra null.
            broadcastIntent.putExtra("inner_async_callback_string", content);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType, List<String> files, LinkedList<MediaFolder> folders) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            // The extras need ArrayLists, so both lists are copied; the folder list fits a
            // parcelable extra because MediaFolder must be Parcelable for this call to compile.
            broadcastIntent.putStringArrayListExtra("inner_async_callback_array", new ArrayList<>(files));
            broadcastIntent.putParcelableArrayListExtra("inner_async_callback_second_array", new ArrayList<>(folders));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType, boolean start) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            broadcastIntent.putExtra("inner_async_callback_boolean", start);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context mContext, int asType, byte[] data) {
        try {
            Log.d(TAG, "sendAsyncInnerBroadcast - " + asType);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("callback_async_callback_action", asType);
            // The byte array is stored whole; a null array still produces the intent, with a null
            // extra.
            broadcastIntent.putExtra("inner_async_callback_bytes", data);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInnerBroadcast(final Context mContext, int type) {
        try {
            Log.d(TAG, "sendInnerBroadcast - " + type);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            // This key, not the async one, marks a plain TYPE_CALLBACK event, so a receiver
            // reading both keys can tell the two routes apart.
            broadcastIntent.putExtra("inner_callback_action", type);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInnerBroadcast(Context mContext, int type, int[] extra) {
        try {
            Log.d(TAG, "sendInnerBroadcast (with ints) - " + type);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("inner_callback_action", type);
            // Same as the plain form, plus an int array under "extra_ints".
            broadcastIntent.putExtra("extra_ints", extra);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInnerBroadcast(final Context mContext, int type, String[] extra) {
        try {
            Log.d(TAG, "sendInnerBroadcast (with str) - " + type);
            Intent broadcastIntent = new Intent(Constants.BROADCAST_INTENT_ACTION);
            broadcastIntent.putExtra("inner_callback_action", type);
            // votedRadio uses this form; the array keeps the caller's order.
            broadcastIntent.putExtra("extra_strings", extra);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
