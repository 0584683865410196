/*
 * Keeps audio playback running as a foreground media service: it posts and rebuilds the playback
 * notification, owns the media session token for browser clients, receives player callbacks and
 * watches storage for new audio files. onStartCommand reads the int extra music_service_action and
 * routes it to exit handling, to MediaActionHelper, or to doActionOnNotification, which falls
 * through to createNotification. Every rebuild goes through buildNotification, which picks either
 * a MediaStyle notification (album art loaded asynchronously in setNotificationImage) or custom
 * RemoteViews layouts. The builders share notificationBuilder, notification, the two layouts, the
 * play/shuffle/repeat icon ids and the loading flag, and static fields expose the player and song
 * collections to other classes.
 */
package com.pelvinix.music_pitcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.glidebitmappool.GlideBitmapPool;
import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.MediaActionHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnPlayerChangedListener;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.RecursiveFileObserver;
import managers.data.SongsMetaDataHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;
import managers.data.database.LocalDataBase;
import managers.data.database.SongExtrasDatabase;
import managers.other.IntentManager;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;

/**
 * Acts as the player's OnPlayerChangedListener (it is passed to MediaActionHelper.handlePlayer in
 * onStartCommand) and as the file observer's listener, so track events and file events both arrive
 * here as callbacks.
 */
public class MusicService extends MediaBrowserServiceCompat implements OnPlayerChangedListener, RecursiveFileObserver.EventListener {

    /**
     * Used both as the log tag and as the user-visible name of the notification channel created in
     * each build method.
     */
    public static String TAG = "com.pelvinix.music_pitcher.MusicService";

    /**
     * Set true in onCreate and false in onDestroy or when an exit intent arrives. onStartCommand
     * only dispatches actions while it is true, and onTrackEnd only advances to the next track
     * while it is true.
     */
    public static boolean isServiceActive;
    public static PowerManager.WakeLock mWakeLock;

    /**
     * Created at most once per service instance in onCreate, and only when the watch_media_files
     * setting is on; stopped in onDestroy.
     */
    private RecursiveFileObserver recursiveFileObserver;

    /**
     * Set by the LOAD update callback while a radio stream starts. While true, addActionPlayPause
     * shows pause and the shuffle and repeat actions are left out; choosing a pause icon clears
     * it, so it normally lasts for a single notification build.
     */
    private boolean loading;

    /**
     * Defaults until initStrings replaces them from resources. appName is also the notification
     * channel id and the browser root id, so changing it moves the notification to a different
     * channel.
     */
    private String appName = "432 Player";
    private String radioLoading = "Loading..";
    private String bypassText = "No Tuning";
    private String noBypassText = "Tuning to 432hz";

    /**
     * Drawable ids chosen by decideOldStyleNotificationButtons or the addAction helpers and read
     * by decideOldStyleNotificationViews, so buttons must be decided before views are applied.
     */
    private int play, shuffle, repeat;

    /**
     * Static so other classes reach the current player; here it is only read to decide whether the
     * old-style play button shows pause.
     */
    public static AudioPlayer432 player;
    public static LinkedList<String> currentSongsList, songsShuffle, recentSongsList, playingSongsList, queueList;
    public static LinkedList<PlayList> playLists;
    /**
     * Settings store read for lockscreen_alt, watch_media_files and widget_primary_color. It is
     * never assigned here, so it has to be initialised before onCreate runs; otherwise those reads
     * throw and the surrounding catch blocks swallow the error.
     */
    public static LocalDataBase localDataBase;
    public static LinkedList<Song> songsList;
    public static LinkedHashMap<String, Song> songsMap;
    public static LinkedHashMap<String, String[]> songsExtrasMap;

    /**
     * Custom big and small layouts for the old-style notification; recreated on every old-style
     * build and updated later with the cover bitmap by setNotificationImage.
     */
    private RemoteViews notificationLayout;
    private RemoteViews notificationSmallLayout;

    /**
     * The last built notification. setNotificationImage posts it again after changing the layouts,
     * and onStartCommand treats null here, as left by performExitForNoUsage, as the sign that the
     * foreground notification must be rebuilt.
     */
    private Notification notification;
    /**
     * Recreated on every build because addAction appends to the builder; reusing one instance
     * would stack duplicate buttons.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set true once onEvent has sent a new audio file to the media scanner; this class never
     * resets it.
     */
    public static boolean refreshMediaSuggest;

    /**
     * Each addAction helper returns true only when it added a button, and
     * decideNotificationActions counts those results to size the compact view. Exceptions are
     * printed and reported as false.
     */
    private boolean addActionExit() {
        try {
            PendingIntent exitPendingIntent = IntentManager.getExitPendingIntent(MusicService.this);
            notificationBuilder.addAction(R.drawable.ic_close_small, "exit", exitPendingIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the NEXT_ACTION callback value, the same value createNotification answers by calling
     * MediaActionHelper.nextCommand.
     */
    private boolean addActionNext() {
        try {
            PendingIntent nextAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                    Constants.TYPE_CALLBACK.NEXT_ACTION.getValue());
            notificationBuilder.addAction(R.mipmap.ic_next_small, "next", nextAction);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Play is shown only when nothing is loading, nothing is playing, and either no radio is
     * active or the radio is paused; every other combination shows pause. Example: loading true
     * with nothing playing still shows pause, then loading is cleared so the next build can show
     * play.
     */
    private boolean addActionPlayPause(boolean isSomethingPlaying, boolean isRadioActive, boolean isRadioPaused) {
        try {
            if (!loading && !isSomethingPlaying) {
                if (!isRadioActive || isRadioPaused) {
                    PendingIntent playAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                            Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
                    notificationBuilder.addAction(R.mipmap.ic_play_small, "play", playAction);
                    return true;
                }
            }
            loading = false;
            PendingIntent pauseAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                    Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
            notificationBuilder.addAction(R.mipmap.ic_pause_small, "pause", pauseAction);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same shape as addActionNext, with the PREV_ACTION value that createNotification maps to
     * MediaActionHelper.previousCommand.
     */
    private boolean addActionPrev() {
        try {
            PendingIntent prevAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                    Constants.TYPE_CALLBACK.PREV_ACTION.getValue());
            notificationBuilder.addAction(R.mipmap.ic_prev_small, "prev", prevAction);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Skipped (returns false) when no song is selected or while loading. isRepeat 1 picks the
     * repeat-once icon, 2 the repeat icon, any other value the disabled icon; the id is stored in
     * the shared repeat field.
     */
    private boolean addActionRepeat() {
        try {
            if (Constants.selectedSongToPlay != null) {
                if (!loading) {
                    if (Constants.isRepeat == 1) {
                        repeat = R.mipmap.ic_repeat_once_small;
                    } else if (Constants.isRepeat == 2) {
                        repeat = R.mipmap.ic_repeat_small;
                    } else {
                        repeat = R.mipmap.ic_repeat_small_disabled;
                    }
                    PendingIntent repeatAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                            Constants.TYPE_CALLBACK.REPEAT.getValue());
                    notificationBuilder.addAction(repeat, "repeat", repeatAction);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Like addActionRepeat: omitted without a selected song or while loading, otherwise the icon
     * follows Constants.isShuffle.
     */
    private boolean addActionShuffle() {
        try {
            if (Constants.selectedSongToPlay != null) {
                if (!loading) {
                    if (Constants.isShuffle) {
                        Log.d(TAG, "Shuffle in foreground is - Enabled");
                        shuffle = R.mipmap.ic_shuffle_small;
                    } else {
                        Log.d(TAG, "Shuffle in foreground is - Disabled");
                        shuffle = R.mipmap.ic_shuffle_small_disabled;
                    }
                    PendingIntent shuffleAction = IntentManager.getNotificationPendingIntent(new WeakReference<>(MusicService.this),
                            Constants.TYPE_CALLBACK.SHUFFLE.getValue());
                    notificationBuilder.addAction(shuffle, "shuffle", shuffleAction);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts a minimal notification without custom views or action buttons, so the service can
     * enter the foreground when no song is selected or the regular build threw. It creates the
     * silent channel on Android O and later, starts foreground, then posts the same notification
     * again through NotificationManager.
     */
    private void buildDummyNotification() {
        Log.d(TAG, "buildDummyNotification");
        try {
            notificationBuilder = new NotificationCompat.Builder(this, appName);
            // Creating a channel whose id already exists only updates its name and description, so
            // repeating this on every build does not add channels; the importance given here
            // applies only the first time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(appName, TAG, NotificationManager.IMPORTANCE_DEFAULT);
                // A null sound keeps updates silent on channel-based versions, where
                // per-notification sound settings are ignored.
                mChannel.setSound(null, null);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }

            // Any non-zero int counts as a chosen color. Zero means no color is set and falls
            // back to black.
            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small)
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK)
                    .setContentTitle(appName)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setNotificationSilent()
                    .setOngoing(true);

            PendingIntent contentIntent = IntentManager.getActivityPendingIntent(MusicService.this);
            // Tapping the notification body fires the activity intent from IntentManager.
            notificationBuilder.setContentIntent(contentIntent);

            // Falls back to the literal product name rather than appName when no song is selected.
            notificationBuilder.setContentText(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : "432 Player");

            notification = notificationBuilder.build();

            // From Android Q the media-playback foreground type is passed explicitly; older
            // versions use the two-argument overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(Constants.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Constants.NOTIFICATION_ID, notification);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(Constants.NOTIFICATION_ID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single entry point for refreshing the notification. Without a selected song or without
     * MediaStyle support it builds the custom-layout version synchronously; with support it defers
     * to setNotificationImage, which builds the MediaStyle version once the album art is loaded.
     * Any exception falls back to the custom-layout version.
     */
    private void buildNotification() {
        Log.d(TAG, "buildNotification");

        try {

            // With no song the custom layouts keep their designed default texts, because
            // decideOldStyleNotificationViews only writes title and album for a selected song.
            if (Constants.selectedSongToPlay == null) {
                buildOldStyleNotification();
                return;
            }

            if (checkIfMediaStyleSupportAndRegularLockscreen()) {
                //either update bitmap or create base
                setNotificationImage();
            } else {
                buildOldStyleNotification();
            }

        } catch (Exception e) {
            e.printStackTrace();
            buildOldStyleNotification();
        }
    }

    /**
     * Order matters: the base creates fresh layouts and the builder, the button step picks icon
     * ids and visibilities, and the view step writes them into the layouts before the notification
     * is posted. Click listeners are then attached to the layouts and, when a song is selected,
     * setNotificationImage adds the cover art and posts again.
     */
    private void buildOldStyleNotification() {

        try {
            buildOldStyleNotificationBase();
            decideOldStyleNotificationButtons();
            decideOldStyleNotificationViews();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(Constants.NOTIFICATION_ID, notification);
            // The layouts get their listeners after the first notify; the cover-art post from
            // setNotificationImage is the next time they are sent to the system.
            IntentManager.setNotificationListeners(MusicService.this, notificationLayout, notificationSmallLayout);

            // Both layouts must exist for the cover step; they are null only if the base step
            // threw before creating them.
            if (Constants.selectedSongToPlay != null && notificationSmallLayout != null && notificationLayout != null) {
                setNotificationImage();//update bitmap if needed
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the builder, channel, empty layouts and base settings for the custom-layout
     * notification and calls startForeground with it. The playing, radio and paused flags are only
     * logged here; button choices happen in decideOldStyleNotificationButtons.
     */
    private void buildOldStyleNotificationBase() {

        try {

            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "createNotificationBase - " + Constants.selectedSongToPlay.getTitle());
            }

            boolean isSomethingPlaying = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);

            Log.d(TAG, "playerActive - " + isSomethingPlaying);
            Log.d(TAG, "radioActive - " + isRadioActive);
            Log.d(TAG, "radioPaused - " + isRadioPaused);
            Log.d(TAG, "loading - " + loading);

            try {
                notificationBuilder = new NotificationCompat.Builder(this, appName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(appName, TAG, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setSound(null, null);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }

            // Using RemoteViews to bind custom layouts into Notification -> big and small
            notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);
            notificationSmallLayout = new RemoteViews(getPackageName(), R.layout.notification_layout_small);

            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small) // notification icon
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK)
                    .setContentTitle(appName) // title for notification
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setOngoing(true);

            PendingIntent contentIntent = IntentManager.getActivityPendingIntent(MusicService.this);
            notificationBuilder.setContentIntent(contentIntent);

            try {
                // If reading the title throws, the content text falls back to appName.
                notificationBuilder.setContentText(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : appName);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    notificationBuilder.setContentText(appName);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            // Big view for the expanded notification, small view for the collapsed one.
            notificationBuilder.setCustomBigContentView(notificationLayout);
            notificationBuilder.setCustomContentView(notificationSmallLayout);

            notification = notificationBuilder.build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(Constants.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Constants.NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides between the MediaStyle notification (true) and the custom layouts (false). Two
     * manufacturer strings always get the custom layouts; otherwise MediaStyle needs a media
     * session with a token and the lockscreen_alt setting off. Any exception, including an
     * uninitialised settings store, also yields false.
     */
    private boolean checkIfMediaStyleSupportAndRegularLockscreen() {
        try {
            // The manufacturer name is lower-cased with the default locale before the exact
            // comparison.
            if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).equals("huawei")) {
                return false;
            }
            if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).equals("symphony teleca")) {
                return false;
            }
            if (Constants.mediaSessionCompat != null && Constants.mediaSessionCompat.getSessionToken() != null) {
                return !localDataBase.getBoolean("lockscreen_alt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles a callback value doActionOnNotification did not recognise. It returns at once when
     * no song or title is selected, so every branch below can assume Constants.selectedSongToPlay
     * is set. The chain is first-match across two enums: TYPE_CALLBACK values, used by the
     * notification buttons, perform the action and then rebuild, while
     * TYPE_NOTIFICATION_UPDATE_CALLBACK values only rebuild (play also refreshes radio session
     * metadata). Next and previous only call MediaActionHelper and do not rebuild here.
     */
    private void createNotification(int handlePlayerCallBack) {
        try {
            Log.d(TAG, "createNotification - " + handlePlayerCallBack);
            // Frees pooled bitmaps before any notification work, on every callback including the
            // ones that return early.
            GlideBitmapPool.clearMemory();

            if (Constants.selectedSongToPlay == null || Constants.selectedSongToPlay.getTitle() == null) {
                return;
            }

            //if for both
            if (handlePlayerCallBack == Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue() ||
                    handlePlayerCallBack == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()) {
                Log.i(TAG, "Received Start Foreground");
                buildNotification();
            } else {

                if (handlePlayerCallBack == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Play, From Notification");
                    // For a radio the play button restarts the stream through a broadcast; for
                    // local files playEvent resumes the player.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        MediaBroadcastManager.startRadio(this);
                    } else {// resume player, start new if needed
                        MusicEventsManager.playEvent(MusicService.this, false);
                    }
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Play");
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        MediaActionHelper.initMediaSessionMetadata(MusicService.this, null);
                    }
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Pause, From Notification");
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        MusicEventsManager.pauseRadioEvent(MusicService.this);
                    } else {//pause player if we need
                        MusicEventsManager.pauseEvent(MusicService.this, false, false);
                    }
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PAUSE_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Pause");
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Next, From Notification");
                    MediaActionHelper.nextCommand(MusicService.this, false, false);
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.PREV_ACTION.getValue()) {
                    Log.i(TAG, "Clicked Previous");
                    MediaActionHelper.previousCommand(MusicService.this, false);
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                    Log.i(TAG, "Clicked Shuffle, From Notification");
                    MusicEventsManager.shuffleEvent(this, false);
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.SHUFFLE.getValue()) {
                    Log.i(TAG, "Clicked Shuffle");
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                    Log.i(TAG, "Clicked Repeat, From Notification");
                    MusicEventsManager.repeatEvent(this, false);
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.REPEAT.getValue()) {
                    Log.i(TAG, "Clicked Repeat");
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                    Log.i(TAG, "Clicked Bypass, From Notification");
                    MusicEventsManager.bypassEvent(this, false);
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.BYPASS.getValue()) {
                    Log.i(TAG, "Clicked Bypass");
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.LOAD.getValue()) {
                    Log.i(TAG, "Radio Loading");
                    // Set before rebuilding so this build shows a pause button and omits shuffle
                    // and repeat; see addActionPlayPause.
                    loading = true;
                    buildNotification();
                } else if (handlePlayerCallBack == Constants.TYPE_CALLBACK.START_FOREGROUND.getValue()) {
                    Log.i(TAG, "Received Start Foreground");
                    buildNotification();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts the MediaStyle notification on the main thread with the given album art,
     * which may be null. The title comes from the song, falling back to radioLoading; artist goes
     * to content text, album to content info and the tuning state to sub text. It calls
     * startForeground and then notify with the same id, so the existing notification is replaced
     * in place.
     */
    private void createNotificationStyleBase(Bitmap thisSongArt, boolean shouldUpdateNotification) {

        try {

            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "createNotificationStyleBase - " + Constants.selectedSongToPlay.getTitle());
            }

            boolean isSomethingPlaying = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);
            if (player != null) {
                player.isPlayerPaused();
            }
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);

            Log.d(TAG, "playerActive - " + isSomethingPlaying);
            Log.d(TAG, "radioActive - " + isRadioActive);
            Log.d(TAG, "radioPaused - " + isRadioPaused);
            Log.d(TAG, "loading - " + loading);

            Log.d(TAG, "loading - " + loading);

            try {
                // A fresh builder avoids stacking actions from an earlier build; if channel
                // creation throws, the catch makes another builder so the chain below still has
                // one.
                notificationBuilder = new NotificationCompat.Builder(this, appName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(appName, TAG, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setSound(null, null);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    notificationBuilder = new NotificationCompat.Builder(this, appName);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small) // notification icon
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setContentTitle(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : radioLoading);

            // The style object is applied when build runs, so the compact-view indices that
            // decideNotificationActions sets on it after setStyle still take effect.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

            // Without a token the notification still uses MediaStyle but is not linked to the
            // session; the only caller checks for a token just before, so this test normally
            // passes.
            if (Constants.mediaSessionCompat != null && Constants.mediaSessionCompat.getSessionToken() != null) {
                mediaStyle.setMediaSession(Constants.mediaSessionCompat.getSessionToken());
            }

            notificationBuilder.setStyle(mediaStyle);


            PendingIntent contentIntent = IntentManager.getActivityPendingIntent(MusicService.this);
            notificationBuilder.setContentIntent(contentIntent);

            try {
                notificationBuilder.setContentText(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getArtist() : "");
                notificationBuilder.setContentInfo(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getAlbum() : radioLoading);
            } catch (Exception er) {
                er.printStackTrace();
                try {
                    notificationBuilder.setContentText("");
                    notificationBuilder.setContentInfo(radioLoading);
                } catch (Exception er2) {
                    er2.printStackTrace();
                }
            }


            try {
                // Sub text is bypassText when isOverride432 is true and noBypassText when it is
                // false; with no song nothing is set. The null checks keep a missing string from
                // reaching setSubText.
                if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.isOverride432()) {
                    if (bypassText != null) {
                        notificationBuilder.setSubText(bypassText);
                    } else {
                        notificationBuilder.setSubText("");
                    }
                } else if (Constants.selectedSongToPlay != null && !Constants.selectedSongToPlay.isOverride432()) {
                    if (noBypassText != null) {
                        notificationBuilder.setSubText(noBypassText);
                    } else {
                        notificationBuilder.setSubText("");
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }

            // Actions must be added before build; this also chooses which of them appear in the
            // collapsed view.
            decideNotificationActions(mediaStyle, isSomethingPlaying, isRadioActive, isRadioPaused);

            // A null art bitmap leaves the large icon unset rather than clearing it.
            if (thisSongArt != null) {
                notificationBuilder.setLargeIcon(thisSongArt);
            }

            notification = notificationBuilder.build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(Constants.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Constants.NOTIFICATION_ID, notification);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(Constants.NOTIFICATION_ID, notification);

            Log.d(TAG, "notification created");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the notification buttons in a fixed order and sets the compact view. Local playback
     * gets prev, play/pause, next, shuffle, repeat; local idle gets prev, play/pause, next, exit;
     * radio gets play/pause and exit. Java evaluates the array initialiser left to right, so array
     * order is also the order in which actions reach the builder.
     */
    private void decideNotificationActions(androidx.media.app.NotificationCompat.MediaStyle mediaStyle, boolean isSomethingPlaying,
                                           boolean isRadioActive, boolean isRadioPaused) {

        try {

            boolean[] actions;

            if (!isRadioActive) {
                if (isSomethingPlaying) {
                    actions = new boolean[]{
                            addActionPrev(),
                            addActionPlayPause(isSomethingPlaying, isRadioActive, isRadioPaused),
                            addActionNext(),
                            addActionShuffle(),
                            addActionRepeat()
                    };
                } else {
                    actions = new boolean[]{
                            addActionPrev(),
                            addActionPlayPause(isSomethingPlaying, isRadioActive, isRadioPaused),
                            addActionNext(),
                            addActionExit()
                    };
                }
            } else {
                actions = new boolean[]{
                        addActionPlayPause(isSomethingPlaying, isRadioActive, isRadioPaused),
                        addActionExit()
                };
            }

            Log.d(TAG, "decideNotificationActions actions: " + actions.length);

            // Compact-view indices refer to positions among actions actually added. Example: five
            // added gives 0,1,2 = prev, pause, next; if prev had failed, four are added and 0,1,2
            // become pause, next, shuffle. A count of zero sets no compact actions.
            if (actions.length > 0) {
                int addedCount = 0;

                for (boolean action : actions) {
                    if (action) {
                        addedCount++;
                    } else {
                        Log.d(TAG, "Action not added");
                    }
                }

                Log.d(TAG, "decideNotificationActions count: " + addedCount);

                //show up to three added actions in the compact view
                switch (addedCount) {
                    case 1:
                        mediaStyle.setShowActionsInCompactView(0);
                        break;
                    case 2:
                        mediaStyle.setShowActionsInCompactView(0, 1);
                        break;
                    case 3:
                        mediaStyle.setShowActionsInCompactView(0, 1, 2);
                        break;
                    case 4:
                        mediaStyle.setShowActionsInCompactView(0, 1, 2);
                        break;
                    case 5:
                        mediaStyle.setShowActionsInCompactView(0, 1, 2);
                        break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses button visibility and icon ids for the custom layouts; the ids land in the play,
     * shuffle and repeat fields for decideOldStyleNotificationViews. Radio hides previous, next,
     * shuffle and repeat with INVISIBLE, which keeps their space in the layout. A failure anywhere
     * removes all notifications.
     */
    private void decideOldStyleNotificationButtons() {

        // button visibility
        try {
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                try {
                    Log.d(TAG, "decideNotificationButtons - radio");
                    notificationLayout.setViewVisibility(R.id.notification_repeat, View.INVISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_shuffle, View.INVISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_next, View.INVISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_next_small, View.INVISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_previous, View.INVISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_previous_small, View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Log.d(TAG, "decideNotificationButtons");
                    notificationLayout.setViewVisibility(R.id.notification_repeat, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_shuffle, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_next, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_next_small, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_previous, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_previous_small, View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //button decisions
            boolean isOnPause;
            // Unlike the MediaStyle path, which uses MusicPlayingHelper.isSomethingPlaying, this
            // checks the player directly; a null player counts as paused.
            if (player != null) {
                isOnPause = player.isPlayerPaused();
                Log.d(TAG, "player is paused? " + isOnPause);
            } else {
                Log.d(TAG, "player is null");
                isOnPause = true;
            }

            // Radio state is checked first, so a paused radio shows play and a running radio shows
            // pause regardless of the local player. Example: radio active and not paused with a
            // null player gives the pause icon and clears loading.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                Log.d(TAG, "Radio Play in foreground is - Make Play");
                play = R.drawable.btn_play;
            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                Log.d(TAG, "Radio Play in foreground is - Make Pause");
                loading = false;
                play = R.drawable.btn_pause;
            } else if (player != null && !isOnPause) {
                Log.d(TAG, "Play in foreground is - Make Pause");
                loading = false;
                play = R.drawable.btn_pause;
            } else {
                Log.d(TAG, "Play in foreground is - Make Play");
                play = R.drawable.btn_play;
            }

            if (Constants.isShuffle) {
                Log.d(TAG, "Shuffle in foreground is - Enabled");
                shuffle = R.drawable.btn_shuffle_focused;
            } else {
                Log.d(TAG, "Shuffle in foreground is - Disabled");
                shuffle = R.drawable.btn_shuffle;
            }

            // Same mapping as addActionRepeat: 1 is repeat-once, 2 is repeat, anything else the
            // plain icon.
            if (Constants.isRepeat == 1) {
                Log.d(TAG, "Repeat in foreground is - Repeat Once");
                repeat = R.drawable.img_btn_repeat_1;
            } else if (Constants.isRepeat == 2) {
                Log.d(TAG, "Repeat in foreground is - Enabled");
                repeat = R.drawable.btn_repeat_focused;
            } else {
                Log.d(TAG, "Repeat in foreground is - Disabled");
                repeat = R.drawable.btn_repeat;
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            // removeNotification cancels every notification of the app and shuts down the bitmap
            // pool, so a failure here leaves no notification until the next build.
            removeNotification();
        } catch (Exception e) {
            e.printStackTrace();
            removeNotification();
        }

    }

    /**
     * Writes the chosen icons, tuning text, title, album and optional background colour into both
     * layouts. It reads play, shuffle and repeat as left by the last decide step, so running it
     * before that step would apply stale or unset ids.
     */
    private void decideOldStyleNotificationViews() {
        try {

            // change view images
            notificationLayout.setImageViewResource(R.id.notification_play, play);
            notificationSmallLayout.setImageViewResource(R.id.btn_play_small, play);
            notificationLayout.setImageViewResource(R.id.notification_repeat, repeat);
            notificationLayout.setImageViewResource(R.id.notification_shuffle, shuffle);
            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "Bypass = " + Constants.selectedSongToPlay.isOverride432());
            }
            // Without a selected song neither tuning text is written and the layouts keep their
            // defaults; the same holds for title and album below.
            if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.isOverride432()) {
                notificationLayout.setTextViewText(R.id.notification_bypass, bypassText);
                notificationSmallLayout.setTextViewText(R.id.bypass_note_small, bypassText);
            } else if (Constants.selectedSongToPlay != null && !Constants.selectedSongToPlay.isOverride432()) {
                notificationLayout.setTextViewText(R.id.notification_bypass, noBypassText);
                notificationSmallLayout.setTextViewText(R.id.bypass_note_small, noBypassText);
            }

            // change view texts
            if (Constants.selectedSongToPlay != null) {
                notificationLayout.setTextViewText(R.id.notification_title, Constants.selectedSongToPlay.getTitle());
                notificationSmallLayout.setTextViewText(R.id.song_name_small, Constants.selectedSongToPlay.getTitle());
            }
            if (Constants.selectedSongToPlay != null) {
                notificationLayout.setTextViewText(R.id.album_name, Constants.selectedSongToPlay.getAlbum());
                notificationSmallLayout.setTextViewText(R.id.album_name_small, Constants.selectedSongToPlay.getAlbum());
            }


            try {
                // Reloaded from settings on every build and stored in the shared constant; zero
                // means no colour was chosen and the layout background is left as designed.
                Constants.primaryWidgetColor = localDataBase.getInt("widget_primary_color");
                if (Constants.primaryWidgetColor != 0) {
                    Log.d(TAG, "Constants.primaryWidgetColor - " + Constants.primaryWidgetColor);
                    notificationLayout.setInt(R.id.notification_bg, "setBackgroundColor", Constants.primaryWidgetColor);
                    notificationSmallLayout.setInt(R.id.notification_bg, "setBackgroundColor", Constants.primaryWidgetColor);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns a string resource into the text used here: every match of the app_name string is
     * replaced with header_radio, and when the selected pitch is LOVE every 432 becomes 528.
     * replaceAll treats app_name as a regular expression. For R.string.app_name itself the whole
     * text matches, so appName becomes the header_radio text as long as app_name holds no regex
     * metacharacters. Any exception returns the fixed default name.
     */
    private String getStringByVersion(int stringName) {
        try {
            String resultName = getString(stringName).replaceAll(getString(R.string.app_name), getString(R.string.header_radio));
            // NONE skips the pitch substitution, and any other pitch besides LOVE leaves the text
            // unchanged as well.
            if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
                if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                    resultName = resultName.replaceAll("432", "528");
                }
            }
            return resultName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "432 Player";
    }

    /**
     * Runs in onCreate before the first notification so the channel id, titles and tuning texts
     * come from resources. A failing lookup does not stop the others, because getStringByVersion
     * catches its own errors and returns the fixed name for that field.
     */
    private void initStrings() {
        try {
            appName = getStringByVersion(R.string.app_name);
            radioLoading = getStringByVersion(R.string.radio_load);
            bypassText = getStringByVersion(R.string.bypass_440);
            noBypassText = getStringByVersion(R.string.bypass_432);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases what playback set up: session, audio manager registration, earphone and noisy
     * receivers, then broadcasts the exit and tells the widget helper. Clearing notification makes
     * the next action intent in onStartCommand rebuild the foreground notification.
     */
    private void performExitForNoUsage() {
        try {
            MediaActionHelper.finish();
            MusicPlayingHelper.unregisterAudioManager(this);
            MusicPlayingHelper.unregisterEarPhone(this);
            MusicPlayingHelper.unregisterNoisy(this);
            MediaBroadcastManager.exitBroadcast(this);
            IntentManager.startWidgetUiHelper(this, Constants.TYPE_CALLBACK.EXIT.getValue());

            notification = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void removeNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification the app posted, not only NOTIFICATION_ID.
            notificationManager.cancelAll();
            GlideBitmapPool.shutDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the selected song's thumbnail off the main thread through runDelayedTask (delay
     * argument 50), then switches to the main executor to post it. The support check runs again on
     * the main thread, so the path follows the state at that moment: MediaStyle rebuilds the whole
     * notification with the art, otherwise the art goes into the existing layouts and the last
     * notification is posted again. Without a selected song the dummy notification is posted
     * instead.
     */
    private void setNotificationImage() {

        try {
            Log.d(TAG, "setNotificationImage");

            if (Constants.selectedSongToPlay == null) {
                buildDummyNotification();
                return;
            }

            ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                @Override
                public void run() {
                    try {

                        // If the selection was cleared before this runs, the resulting
                        // NullPointerException is caught below and nothing is posted.
                        Bitmap thisSongArt = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(MusicService.this);

                        //back on the main thread to update the notification
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(TAG, "try setAlbumArtBitmap");
                                    if (checkIfMediaStyleSupportAndRegularLockscreen()) {
                                        try {
                                            Log.d(TAG, "update AlbumArtBitmap");
                                            createNotificationStyleBase(thisSongArt, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            buildOldStyleNotification();
                                        }
                                    } else {
                                        // The layouts are null until an old-style build has
                                        // created them, so each is checked separately.
                                        if (notificationLayout != null) {
                                            notificationLayout.setImageViewBitmap(R.id.notification_cover, thisSongArt);
                                        }
                                        if (notificationSmallLayout != null) {
                                            notificationSmallLayout.setImageViewBitmap(R.id.notification_cover_small, thisSongArt);
                                        }

                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(Constants.NOTIFICATION_ID, notification);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the normal notification; the dummy is used only if buildNotification itself throws.
     */
    private void startForeGroundIfNeeded() {
        Log.d(TAG, "startForeGroundIfNeeded");
        try {
            buildNotification();
        } catch (Exception ee) {
            ee.printStackTrace();
            try {
                buildDummyNotification();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Handles actions that need no notification rebuild and passes every other value to
     * createNotification. Main opens the main activity, restart reinitialises the audio manager,
     * lockscreen show and hide refresh or pause the media session, and the cast values are only
     * logged.
     */
    public void doActionOnNotification(final int notificationAction) {

        try {

            Log.i(TAG, "doActionOnNotification in thread - " + notificationAction);

            if (notificationAction == Constants.TYPE_CALLBACK.MAIN_ACTION.getValue()) {
                Log.i(TAG, "Clicked Main");
                IntentManager.startMainActivityFromScratch(this);
            } else if (notificationAction == Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue()) {
                Log.i(TAG, "Received Restart Audio Manager Intent");
                MusicPlayingHelper.initAudioManager(MusicService.this);
            } else if (notificationAction == Constants.TYPE_CALLBACK.LOCKSCREEN_SHOW.getValue()) {
                Log.i(TAG, "Received Lock Screen Show Intent");
                MediaActionHelper.initMediaSessionMetadata(MusicService.this, null);
            } else if (notificationAction == Constants.TYPE_CALLBACK.LOCKSCREEN_HIDE.getValue()) {
                Log.i(TAG, "Received Lock Screen Hide Intent");
                MediaActionHelper.pauseMediaSession();
            } else if (notificationAction == Constants.TYPE_CALLBACK.CAST_DEVICE_SELECTED.getValue()) {
                Log.i(TAG, "Received Cast Device Intent");
            } else if (notificationAction == Constants.TYPE_CALLBACK.CAST_DEVICE_CONNECT.getValue()) {
                Log.i(TAG, "Received Cast Device Connect Intent");
            } else if (notificationAction == Constants.TYPE_CALLBACK.CAST_DEVICE_DISCONNECT.getValue()) {
                Log.i(TAG, "Received Cast Device Disconnect Intent");
            } else if (notificationAction == Constants.TYPE_CALLBACK.EXIT.getValue() ||
                    notificationAction == Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue()) {
                // Exit and close: the BASS channel is stopped and freed first so audio ends at
                // once, then receivers and session are released and the selection is cleared,
                // which makes createNotification ignore later callbacks. Leaving the foreground
                // and stopping the service is scheduled through runDelayedTask with delay argument
                // 1500.
                Log.i(TAG, "Received Stop Foreground Intent");
                BASS.BASS_ChannelStop(AudioPlayer432.channel);
                BASS.BASS_StreamFree(AudioPlayer432.channel);

                performExitForNoUsage();

                Constants.selectedSongToPlay = null;
                ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        stopForeground();
                    }
                }, 1500);
            } else {
                Log.i(TAG, "notificationHandler");
                createNotification(notificationAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Main Overrides
     */

    @Override
    public IBinder onBind(Intent intent) {
        //delegate to the browser service
        return super.onBind(intent);
    }

    /**
     * Order: strings first so the channel uses resource names, then foreground, then media session
     * and receivers. The audio manager, earphone and noisy receivers are unregistered first so the
     * registrations below start from no prior registration; the audio manager itself is only
     * initialised later, on HANDLE_PLAYER or RESTART_AUDIO_MANAGER.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();

            Log.d(TAG, "Service Created");

            isServiceActive = true;

            initStrings();
            startForeGroundIfNeeded();

            MusicPlayingHelper.unregisterAudioManager(this);
            MusicPlayingHelper.unregisterEarPhone(this);
            MusicPlayingHelper.unregisterNoisy(this);

            initMediaSessions();

            MusicPlayingHelper.registerEarphonesReceiver(this);
            MusicPlayingHelper.registerNoisyReceiver(this);

            try {
                // The observer watches Constants.mostParentPath recursively and only starts when
                // the setting is on and no observer exists yet.
                if (localDataBase.getBoolean("watch_media_files") && recursiveFileObserver == null) {
                    recursiveFileObserver = new RecursiveFileObserver(Constants.mostParentPath.getPath(), this);
                    if (!recursiveFileObserver.isWatching()) {
                        recursiveFileObserver.startWatching();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the two shared databases, marks the service inactive, tells the UI the radio stopped
     * when an activity is running with a selected song and a player, stops the session and file
     * observer and deletes the cache. super.onDestroy runs outside the try so it is reached even
     * if cleanup throws.
     */
    @Override
    public void onDestroy() {

        try {
            Log.d(TAG, "Destroy");

            try {
                if (SongExtrasDatabase.instance != null) {
                    SongExtrasDatabase.instance.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (ArtistArtFetcher.artistsSqLiteDatabase != null) {
                    ArtistArtFetcher.artistsSqLiteDatabase.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            isServiceActive = false;

            if (Constants.selectedSongToPlay != null && Constants.isActivityRunning) {
                if (player != null) {
                    MediaBroadcastManager.stoppedRadio(this);
                }
            }
            MediaActionHelper.stopMediaSession();

            if (recursiveFileObserver != null) {
                recursiveFileObserver.stopWatching();
            }
            StorageHelper.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        super.onDestroy();
    }

    /**
     * Called to get the root information for allowing a client to browse the content hierarchy.
     * Only this app's own package is allowed to browse.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        // The root id is appName; returning null makes MediaBrowserServiceCompat refuse the
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            // Allow browsing by this client
            try {
                return new BrowserRoot(appName, null /* optional extras */);
            } catch (Exception e) {
                e.printStackTrace();
                return new BrowserRoot(appName, null /* optional extras */);
            }
        }

        // Any other package is not allowed to browse.
        return null;
    }

    /**
     * Called to get information about the children of the node specified by parentId.
     * No children are provided.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A Result must be answered or detached before this method returns, so null is sent at
        // once rather than leaving the request open.
        try {
            //ignore
            result.sendResult(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every start intent first goes to MediaButtonReceiver, which forwards media-button key events
     * to the session. A restart after the service was killed delivers a null intent because of
     * START_STICKY, and such an intent passes through both branches below without action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            MediaButtonReceiver.handleIntent(Constants.mediaSessionCompat, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (Constants.selectedSongToPlay != null)
                Log.d(TAG, "Service Started - selectedSongToPlay not null");

            // Actions are only read while the service is active and the intent carries
            // music_service_action; -1 is the default getIntExtra returns when the extra is
            // missing or not an int, and it is ignored.
            if (isServiceActive && intent != null && intent.hasExtra("music_service_action")) {
                int notificationAction = intent.getIntExtra("music_service_action", -1);
                Log.d(TAG, "Service Started extra: " + notificationAction);
                if (notificationAction != -1) {
                    // Exit and close mark the service inactive first, so later action intents fail
                    // the check above and reach the branch that exits again unless an activity is
                    // running. START_NOT_STICKY keeps the system from recreating the service.
                    if (notificationAction == Constants.TYPE_CALLBACK.EXIT.getValue() ||
                            notificationAction == Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue()) {
                        isServiceActive = false;
                        doActionOnNotification(Constants.TYPE_CALLBACK.EXIT.getValue());
                        Log.d(TAG, "Service Started but needs to stop by user...");
                        return START_NOT_STICKY;
                    }
                    // On the first action, or after an exit cleared notification, the foreground
                    // notification is rebuilt before the action runs.
                    if (notification == null || notificationBuilder == null) {
                        //Start Foreground Service
                        startForeGroundIfNeeded();
                    }
                    // HANDLE_PLAYER is tested before the play-state range, so it wins even if its
                    // value lies inside that range. The service is passed both as context and as
                    // the listener that receives track callbacks.
                    if (notificationAction == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()) {
                        // initiate audio manager if needed
                        MusicPlayingHelper.initAudioManager(MusicService.this);

                        //clear memory
                        GlideBitmapPool.clearMemory();

                        MediaActionHelper.handlePlayer(MusicService.this, MusicService.this);

                        Log.d(TAG, "Service Started - handlePlayer()");
                    } else if (notificationAction >= Constants.PLAY_STATE.PLAY.getValue() &&
                            notificationAction <= Constants.PLAY_STATE.STOPPED.getValue()) {
                        //Handle play state
                        Log.d(TAG, "Service Started - handlePlayState()");
                        MediaActionHelper.handlePlayState(notificationAction);
                    } else {
                        Log.d(TAG, "Service Started - doActionOnNotification()");
                        doActionOnNotification(notificationAction);
                    }
                }
            } else if (intent != null) {
                Log.d(TAG, "Service Started - other()");
                if (!Constants.isActivityRunning) {
                    doActionOnNotification(Constants.TYPE_CALLBACK.EXIT.getValue());
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * The event code is not examined, so every event reported for a path goes through the same
     * check: paths already known to the media store are skipped, and unknown paths that look like
     * audio are sent to the media scanner and set refreshMediaSuggest. A scan failure leaves the
     * flag unchanged.
     */
    @Override
    public void onEvent(int event, File file) {
        try {
            String filePath = file.getPath();
            if (!SongsQueryManager.checkIfSongPathExistsInDevice(MusicService.this, filePath)) {
                Log.d(TAG, "onFileCreated audio file? (not in media)");
                if (StreamingPlaylistsManager.checkIfAudio(filePath)) {
                    Log.d(TAG, "onFileCreated audio file - " + filePath);
                    try {
                        SongsMetaDataHelper.notifyMediaScanner(MusicService.this, filePath, true);
                        Log.d(TAG, "onFileCreated audio file scanned - " + filePath);
                        refreshMediaSuggest = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves on to the next track when playback ends, but only while the service is active, so no
     * next command is issued after an exit. why is only logged.
     */
    @Override
    public void onTrackEnd(int why) {
        try {
            Log.d(TAG, "onTrackEnd: " + why);
            if (isServiceActive) {
                MediaActionHelper.nextCommand(MusicService.this, true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors a pause from the player to widgets, UI broadcasts and the media session's PAUSE
     * state.
     */
    @Override
    public void onTrackPaused() {
        try {
            Log.d(TAG, "onTrackPaused");
            MediaBroadcastManager.pauseWidgets(this, true, false);
            MediaBroadcastManager.pauseTrack(this);
            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Widgets are told about the start with permitNotifications passed through; the player UI is
     * resumed only for play events, and session metadata is refreshed before the start broadcast
     * goes out.
     */
    @Override
    public void onTrackStarted(boolean isPlayEvent, boolean permitNotifications) {
        try {
            Log.d(TAG, "onTrackStarted");
            MediaBroadcastManager.playWidgets(this, permitNotifications);
            if (isPlayEvent) {
                MediaBroadcastManager.continuePlayerUI(this);
            }
            MediaActionHelper.initMediaSessionMetadata(this, null);
            MediaBroadcastManager.startTrack(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates widgets and broadcasts the pitch change; enable is only logged.
     */
    @Override
    public void onTrackPitchOverride(boolean enable, boolean permitNotifications) {
        try {
            Log.d(TAG, "onTrackPitchOverride: " + enable);
            MediaBroadcastManager.bypassWidgets(this, permitNotifications);
            MediaBroadcastManager.pitchTrack(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The session lives in the static Constants.mediaSessionCompat, so an existing one is reused
     * and this returns early. setSessionToken may be called only once per browser service, and the
     * early return stops repeated calls on a service from reaching it. A null result from
     * initMediaSession leaves the service without a token.
     */
    public void initMediaSessions() {
        try {
            if (Constants.mediaSessionCompat != null) {
                return;
            }

            Constants.mediaSessionCompat = MediaActionHelper.initMediaSession(new WeakReference<>(MusicService.this));
            if (Constants.mediaSessionCompat == null) {
                return;
            }
            setSessionToken(Constants.mediaSessionCompat.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopForeground(true) removes the notification, and stopSelf ends the service, which leads to
     * onDestroy.
     */
    public void stopForeground() {
        try {

            stopForeground(true);
            stopSelf();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
