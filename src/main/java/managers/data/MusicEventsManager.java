/*
 * Turns playback commands (play, pause, stop, next, previous, repeat, shuffle, pitch bypass) and
 * radio start/stop notices into calls on the shared MusicService player, updates to static fields
 * in Constants, and intents and broadcasts that refresh widgets, the notification and the open
 * app. Every method is static, so all state lives in MusicService (player, song lists,
 * localDataBase) and Constants (selectedSongToPlay, isRepeat, isShuffle). playEvent sends control
 * down the radio path when a radio is active. Otherwise it resumes the existing player, or falls
 * back to playCompletelyNewSongAndPlayer, which may play the first song of the current list.
 * Repeat and shuffle changes are saved to localDataBase before the UI is told.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.MediaActionHelper;
import managers.other.IntentManager;

import objects.Constants;

public class MusicEventsManager {
    private static String TAG = "managers.data.MusicEventsManager";

    //Bypass events - override 432hz pitch
    public static void bypassEvent(Context context, boolean updateNotification) {
        Log.d(TAG, "bypassEvent");
        try {
            // Nothing changes when there is no selected song or no player, so the flag is only
            // flipped when the player can apply it.
            if (Constants.selectedSongToPlay != null && MusicService.player != null) {
                // Flips the 432 Hz override flag, e.g. false becomes true, and the new value is
                // then passed to the player.
                if (Constants.selectedSongToPlay.isOverride432())
                    Constants.selectedSongToPlay.setOverride432(false);
                else
                    Constants.selectedSongToPlay.setOverride432(true);
                MusicService.player.setOverridePitch(Constants.selectedSongToPlay.isOverride432(), updateNotification);
                // For a live radio object, the radio side is also told through pitchRadio, in
                // addition to the player update above.
                if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay))
                    MediaBroadcastManager.pitchRadio(context);
            }
        }
        catch (Exception ex) {
            // Exceptions are printed and not rethrown, so callers get no signal that the toggle
            // failed.
            ex.printStackTrace();
        }
    }

    //Bypass only radio - update the widgets
    public static void bypassRadioEvent(Context context) {
        Log.d(TAG, "bypassRadioEvent");
        MediaBroadcastManager.bypassWidgets(context, true);
    }

    //Next command
    public static void nextEvent(Context context) {
        Log.d(TAG, "nextEvent");
        MediaActionHelper.nextCommand(context, false, false);
    }

    //Pause local song
    public static void pauseEvent(Context context, boolean updateNotification, boolean closeNotification) {
        Log.d(TAG, "pauseEvent");
        // Without a player the pause request is ignored.
        if (MusicService.player != null) {
            MusicService.player.pause(context);
            Log.d(TAG, "pause player");
        }
    }

    //Pause / stop radio
    public static void pauseRadioEvent(Context context) {
        Log.d(TAG, "pauseRadioEvent");
        MediaBroadcastManager.stopRadio(context);
    }

    //Play the first available song when nothing is selected
    private static void playCompletelyNewSongAndPlayer(Context context) {
        // Song ids are copied into currentSongsList only when songs are loaded and the service is
        // active; otherwise the service is started in the foreground and the code below carries on
        // with whatever lists already exist.
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty() && MusicService.isServiceActive) {
            //Fill the current list from the loaded songs if needed
            if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty())
                MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
        } else {
            Log.d(TAG, "service is off");
            // With an action, so a service started while no activity runs does not exit at once.
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.START_FOREGROUND.getValue());
        }
          // An empty or null playingSongsList takes the same list reference as currentSongsList,
          // not a copy.
          if (MusicService.playingSongsList == null || MusicService.playingSongsList.isEmpty())
              MusicService.playingSongsList = MusicService.currentSongsList;
          // These two checks stop the method before get(0) below could fail on a null or empty
          // list.
          if (MusicService.currentSongsList == null) {
              Log.d(TAG, "currentSongsList is null");
              return;
          }
          if (MusicService.currentSongsList.isEmpty()) {
              Log.d(TAG, "currentSongsList is empty");
              return;
          }
          // When no song is selected but a non-empty song_id is saved, nothing is played here and
          // only a log line is written. In every other case, including a selected song or no saved
          // id, the first id in currentSongsList is played.
          if (Constants.selectedSongToPlay == null && MusicService.localDataBase.getString("song_id") != null &&
                  MusicService.localDataBase.getString("song_id").length() > 0) {
              //we have from app settings
              Log.d(TAG, "we have song from localDataBase - " + MusicService.localDataBase.getString("song_id"));
          } else {
              //first play
              Log.d(TAG, "we dont have song from localDataBase - play first song possible");
              // Set before playSong, so the widget refresh is forced for this first play.
              Constants.forceUpdateWidget = true;
              MediaActionHelper.playSong(context, ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)), false);
          }
    }

    //Play local song
    public static void playEvent(Context context, boolean updateNotification) {
        Log.d(TAG, "playEvent");
        try {
            // The radio check comes first, so an active radio routes to playRadioEvent even when a
            // local song is selected.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                if (Constants.selectedSongToPlay == null) {
                    //play first song
                    Log.d(TAG, "Play First Song");
                    playCompletelyNewSongAndPlayer(context);
                } else {
                    if (MusicService.player != null) {
                        Log.w(TAG, "play Event (resume): " + Constants.selectedSongToPlay.getPath());
                        MusicService.player.resumePlaying(context);
                    } else {
                        //run new song
                        Log.w(TAG, "play Event and reset song");
                        // Clearing the selection when there is no player sends
                        // playCompletelyNewSongAndPlayer down its first-song path, unless a saved
                        // song_id exists.
                        Constants.selectedSongToPlay = null;
                        playCompletelyNewSongAndPlayer(context);
                    }
                }
            } else
                playRadioEvent(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Start to play / start radio
    public static void playRadioEvent(Context context) {
        Log.d(TAG, "playRadioEvent");
        MediaBroadcastManager.startRadio(context);
    }

    //Previous event command
    public static void previousEvent(Context context) {
        Log.d(TAG, "previousEvent");
        MediaActionHelper.previousCommand(context, false);
    }

    //Repeat event - cycles through three repeat modes
    public static void repeatEvent(Context context, boolean updateNotification) {
        Log.d(TAG, "repeatEvent");
        // Cycles 0 → 1 → 2 → 0. Any value above 2 also resets to 0, while a negative value just
        // increments.
        if (Constants.isRepeat < 2)
            Constants.isRepeat++;
        else
            Constants.isRepeat = 0;

        //save repeat mode
        MusicService.localDataBase.putInt("repeat", Constants.isRepeat);
        // Only the open app gets the broadcast; widgets and the notification are updated either
        // way.
        if (MusicPlayingHelper.checkIfAppOpened(context))
            MediaBroadcastManager.repeatBroadcast(context);
        MediaBroadcastManager.repeatWidgets(context, updateNotification);
    }

    //Shuffle event
    public static void shuffleEvent(Context context, boolean updateNotification) {
        try {
            Log.d(TAG, "shuffleEvent");
            Constants.isShuffle = !Constants.isShuffle;
            //save shuffle state
            MusicService.localDataBase.putBoolean("shuffle", Constants.isShuffle);
            // Runs after the flag is flipped and saved, so the list handling sees the new shuffle
            // state.
            ArrayHelper.handleShuffleArray(context);

            if (MusicPlayingHelper.checkIfAppOpened(context))
                MediaBroadcastManager.shuffleBroadcast(context);
            MediaBroadcastManager.shuffleWidgets(context, updateNotification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //radio started - update widgets, service and player UI
    public static void startedRadioEvent(Context context) {
        Log.d(TAG, "startedRadioEvent");
        // Refreshes the widget helper and the service with the update action, then sets the play
        // and bypass widgets, resumes the player UI and resets the media session metadata with
        // null.
        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
        IntentManager.startMusicServiceWithSpecificUpdate(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(), TAG);
        MediaBroadcastManager.playWidgets(context, true);
        MediaBroadcastManager.bypassWidgets(context, true);
        MediaBroadcastManager.continuePlayerUI(context);
        MediaActionHelper.initMediaSessionMetadata(context, null);
    }

    //Stop local song
    public static void stopEvent(Context context, boolean updateNotification, boolean closeNotification) {
        Log.d(TAG, "stopEvent");
        if (MusicService.player != null) {
            // Pauses first, then stops, both on the same shared player.
            MusicService.player.pause(context);
            MusicService.player.stopPlaying();
        }
    }

    //stopped radio but we dont close it
    public static void stoppedRadioEvent(Context context) {
        Log.d(TAG, "stoppedRadioEvent");
        // Unlike startedRadioEvent, only the widget helper and the service get the update action;
        // the play and bypass widgets, player UI and media session are left as they are.
        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
        IntentManager.startMusicServiceWithSpecificUpdate(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(), TAG);
    }
}
