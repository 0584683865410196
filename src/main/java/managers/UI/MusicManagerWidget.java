/*
 * Handles the home-screen player widget's broadcasts. It first rebinds the button listeners and
 * makes sure the shared database exists. It then dispatches on the integer "music_service_action"
 * extra to play or pause, next, previous, shuffle, repeat, bypass, or opening the main screen. All
 * of this works on static state owned by MusicService and Constants, so the receiver acts on the
 * same queue, player and selected song as the service. Each playback branch catches and prints its
 * own exceptions, so a failure never leaves onReceive.
 */
package managers.UI;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.database.LocalDataBase;
import managers.other.IntentManager;

import objects.Constants;

public class MusicManagerWidget extends AppWidgetProvider {
    private static String TAG = MusicManagerWidget.class.getName();

    /**
     * NEW_TASK is needed because a receiver context has no task of its own to start an activity
     * in. CLEAR_TOP brings an existing Main forward and drops the activities above it.
     */
    private void startMainActivity(Context context) {
        Intent intent = new Intent(context, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // This runs for every broadcast, before any branch, so the buttons' click intents are
        // re-attached even when the action is unknown.
        IntentManager.setWidgetListeners(context);

        // The database is created lazily with the application context so it outlives this
        // receiver. The play branch reads the shuffle and repeat settings from it.
        if (MusicService.localDataBase == null) {
            MusicService.localDataBase = new LocalDataBase(context.getApplicationContext());
        }

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            Log.d(TAG, "Widget DELETED");
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // An id of INVALID_APPWIDGET_ID means the extra was absent, and onDeleted is then
            // skipped.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else if (intent != null && intent.hasExtra("music_service_action")) {

            int intentAction = intent.getIntExtra("music_service_action", -1);
            Log.d(TAG, "intentAction - " + intentAction);

            if (intentAction == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                try {
                    // A null songsList means the service's state is gone. The service is started
                    // with a play extra only when it is not already active, so repeated taps
                    // during startup do not start it twice.
                    if (MusicService.songsList == null) {
                        Log.d(TAG, "Widget Play - Service was completely closed");
                        if (!MusicService.isServiceActive) {
                            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue());
                        }
                    } else {

                        if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                            Log.d(TAG, "Widget Play - currentSongsList was empty");
                            // An empty or null queue is rebuilt from the ids of the full library,
                            // so a play tap after the queue was cleared still has songs.
                            MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                        }

                        int currentSongsCount = MusicService.currentSongsList.size();

                        if (currentSongsCount > 0) {
                            Log.d(TAG, "Widget Play - Normal Play");
                            // The stored preferences are reloaded before playing so that the
                            // shuffle handling and playEvent below use the saved shuffle and
                            // repeat modes.
                            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
                            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");

                            // The order of checks matters. Active radio is toggled first, then a
                            // playing player is paused, and only otherwise does playback start.
                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                                MusicEventsManager.pauseRadioEvent(context);
                            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                                MusicEventsManager.playRadioEvent(context);
                            } else if ((MusicService.player != null) && MusicService.player.isPlayerPlaying()) {
                                Log.d(TAG, "Widget Play - Pause");
                                MusicEventsManager.pauseEvent(context, true, false);
                            } else {
                                // With no selected song, the queue becomes the playing list and
                                // the shuffle setting is applied before playEvent, so playback
                                // starts from a prepared order. Otherwise the selected song
                                // resumes.
                                if (Constants.selectedSongToPlay == null) {
                                    MusicService.playingSongsList = MusicService.currentSongsList;
                                    ArrayHelper.handleShuffleArray(context);
                                    MusicEventsManager.playEvent(context, true);
                                } else {
                                    MusicEventsManager.playEvent(context, true);
                                }
                            }
                        } else if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicService.currentSongsList.isEmpty()) {
                            Log.d(TAG, "Widget Play - currentSongsList still empty");
                            startMainActivity(context);
                        } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                            MusicEventsManager.pauseRadioEvent(context);
                        } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                            MediaBroadcastManager.startedRadio(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()) {
                try {
                    // Track controls are ignored while radio is active or the queue is empty. A
                    // null queue throws here, and the catch below absorbs it.
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Next");
                            MusicEventsManager.nextEvent(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.PREV_ACTION.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Previous");
                            MusicEventsManager.previousEvent(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Shuffle");
                            MusicEventsManager.shuffleEvent(context, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Repeat");
                            MusicEventsManager.repeatEvent(context, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Bypass");
                            MusicEventsManager.bypassEvent(context, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.MAIN_ACTION.getValue()) {
                startMainActivity(context);
            }
            // Only broadcasts carrying the action extra reach the base class's dispatch. Others,
            // such as system update broadcasts, stop after the listener setup above.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Nothing is redrawn here. The widget's contents are drawn by WidgetUiHelper.updateWidget.
        if ( MusicService.player != null){
            Log.d(TAG, "Is Playing - " + MusicService.player.isPlayerPlaying());
        }
        IntentManager.setWidgetListeners(context);
    }
}
