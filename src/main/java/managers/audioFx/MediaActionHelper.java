/*
 * Controls what plays and keeps the shared media session in step with it. Static fields hold the
 * shared state: Constants.selectedSongToPlay is the current song, MusicService.player is the
 * active player, and Constants.mediaSessionCompat is the session. nextCommand and previousCommand
 * pick a song id from the queue, shuffle or one of the song lists and pass the song to playSong.
 * playSong either toggles pause and resume for the same song, or records the new song and sends it
 * to a cast device or to the music service; handlePlayer then starts a radio stream or local
 * playback for the selected song. Session state goes through handlePlayState and
 * setMediaPlaybackState, which do nothing until initMediaSession has stored a session, and
 * metadata is rebuilt on a delayed task. Most methods catch and print exceptions instead of
 * throwing, so callers get no error signal; an instance only adds repeating long-press seek to two
 * views.
 */
package managers.audioFx;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MediaSessionCallback;
import managers.callbacks.OnPlayerChangedListener;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import managers.stream.RadioApiHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Song;

public class MediaActionHelper {

    private static final String TAG = MediaActionHelper.class.getName();
    /**
     * Milliseconds per step while the next view is held; a step is taken only if the new position
     * is no later than AudioPlayer432.getDuration().
     */
    private final int seekForwardTime = 10000; // 10 seconds
    /**
     * Milliseconds per step while the previous view is held; a step is taken only if the new
     * position is not below 0.
     */
    private final int seekBackwardTime = 10000; // 10 seconds
    /**
     * Created on the first long press and reused afterwards, so removeCallbacks in the touch
     * listener can find the same instance that was posted.
     */
    private Runnable seekForwardRunnable;
    private Runnable seekBackwardRunnable;

    /**
     * Both views share one try block, so if wiring the next view throws, the previous view is left
     * without listeners.
     */
    public MediaActionHelper(final View buttonForward, final View buttonBack) {
        try {
            initNextButton(buttonForward);
            initPrevButton(buttonBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing MusicService.player makes every later null check treat the app as having no player,
     * and startPlaying then skips stopImmediate.
     */
    public static void finish() {
        try {
            Log.d(TAG, "stopPlayingCompletely");
            AudioPlayer432.stopPlayingCompletely();
            MusicService.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the app's PLAY_STATE codes to PlaybackStateCompat constants; for example PAUSE becomes
     * STATE_PAUSED. A code that matches none keeps the STATE_PLAYING default. The method is
     * synchronized on the class together with initStreaming and startActualStreamPlaying, but
     * setMediaPlaybackState is not.
     */
    public static synchronized void handlePlayState(int state) {
        Log.d(TAG, "mediaSessionCompat handlePlayState: " + state);
        try {
            int playBackState = PlaybackStateCompat.STATE_PLAYING;
            if (state == Constants.PLAY_STATE.PLAY.getValue()) {
                playBackState = PlaybackStateCompat.STATE_PLAYING;
            } else if (state == Constants.PLAY_STATE.PAUSE.getValue()) {
                playBackState = PlaybackStateCompat.STATE_PAUSED;
            } else if (state == Constants.PLAY_STATE.NEXT.getValue()) {
                playBackState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
            } else if (state == Constants.PLAY_STATE.PREVIOUS.getValue()) {
                playBackState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
            } else if (state == Constants.PLAY_STATE.STOPPED.getValue()) {
                playBackState = PlaybackStateCompat.STATE_STOPPED;
            }
            setMediaPlaybackState(playBackState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when a song is selected and its path is not empty. The listener is registered
     * before playback starts, so it is in place for the player created next. Live radio objects go
     * through StreamingHelper; every other song goes straight to startPlaying.
     */
    public static void handlePlayer(final Context context, OnPlayerChangedListener onPlayerChangedListener) {
        try {
            Log.d(TAG, "handlePlayer");

            if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath().length() > 0) {
                Log.d(TAG, "Play from: " + Constants.selectedSongToPlay.getPath());
                AudioPlayer432.setOnPlayerChangedListener(onPlayerChangedListener);
                if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                    initStreaming(context, Constants.selectedSongToPlay.getPath());
                } else {
                    startPlaying(context, Constants.selectedSongToPlay.getPath());
                }
            } else {
                Log.d(TAG, "handlePlayer - no song");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if any step throws. Because the session is stored just before the first state
     * update, a failure after that line can leave Constants.mediaSessionCompat set even though
     * null is returned.
     */
    public static MediaSessionCompat initMediaSession(final WeakReference<MusicService> musicServiceRef) {
        try {
            Log.d(TAG, "initMediaSession");

            MusicPlayingHelper.initAudioManager(musicServiceRef.get());
            MediaSessionCompat mediaSessionCompat = new MediaSessionCompat(musicServiceRef.get(), TAG);
            // Asks for both transport controls and media buttons; setMediaPlaybackState drops the
            // media-buttons flag only if activating the session throws.
            mediaSessionCompat.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                            | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            // The callback gets the weak reference itself, not the service, so the session does
            // not keep the service from being collected.
            mediaSessionCompat.setCallback(new MediaSessionCallback(musicServiceRef));
            mediaSessionCompat.setSessionActivity(IntentManager.getActivityPendingIntent(musicServiceRef.get()));
            // Stored first, as setMediaPlaybackState returns early without it: the session
            // offers its actions (a headset key) from the start.
            Constants.mediaSessionCompat = mediaSessionCompat;
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            Log.d(TAG, "initMediaSession - " + mediaSessionCompat.getSessionToken().toString());
            return mediaSessionCompat;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The rebuild runs 300 ms later on the thread pool, and the song is read when the task runs,
     * not when it is scheduled. A song selected within that window is the one shown. If no song is
     * selected by then, the NullPointerException is caught inside the task and the session keeps
     * its old metadata.
     */
    public static void initMediaSessionMetadata(final Context context, Bitmap dummyBitmap) {
        try {
            Log.d(TAG, "initMediaSessionMetadata");

            ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The small icon is always the empty notification drawable; only the large
                        // art comes from the song.
                        Bitmap smallArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon_empty);
                        Bitmap bigArt = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(context);
                        try {
                            Log.d(TAG, "initMediaSessionMetadata onResourceReady");
                            setSongMetadataAfterBitmapLoading(context, bigArt, smallArt);
                            // Sent only after the metadata is set, so listeners and the session
                            // report the same track.
                            onBluetoothTrackChanged(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * StreamingHelper resolves the stream; the resolved path is expected to reach
     * startActualStreamPlaying or startPlaying later.
     */
    public static synchronized void initStreaming(final Context context, String path) {
        try {
            Log.d(TAG, "Start Streaming");
            StreamingHelper.startStreaming(context, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the next song in this order: repeat-one when the song ended by itself, then queue,
     * shuffle, selected list, current list, and finally the whole library. Repeat-one does not
     * apply when songEnded is false, such as a user pressing next. forceUpdateUI is not read.
     */
    public static void nextCommand(Context context, boolean songEnded, boolean forceUpdateUI) {
        Log.d(TAG, "nextCommand");
        try {
            if (Constants.isRepeat == 1 && songEnded) {// Single song loop
                Song songInLoop = Constants.selectedSongToPlay;
                // Clearing the selection first makes playSong take the new-song branch. Otherwise
                // the same id would only toggle pause or resume. Example: song A ends with
                // isRepeat 1, the selection is set to null, and playSong(A) starts A again from
                // the beginning.
                Constants.selectedSongToPlay = null;
                playSong(context, songInLoop, false);
                return;
            }

            if (MusicService.songsList != null && MusicService.songsList.size() > 0) {
                if (ArrayHelper.checkIfQueue()) {
                    Log.d(TAG, "nextCommand queue");
                    // Takes the head of the queue; playSong removes the song from the queue, so
                    // the next call gets the following entry.
                    playSong(context, ArrayHelper.getSongFromId(MusicService.queueList.get(0)), false);
                } else if (ArrayHelper.checkIfShuffle() && MusicService.songsShuffle != null) {
                    Log.d(TAG, "nextCommand shuffle");
                    // Unlike the list branches below, the returned index is used without a
                    // negative check; an exception would end in the fallback after the catch.
                    int index = ArrayHelper.checkShuffleContains(true);
                    playSong(context, ArrayHelper.getSongFromId(MusicService.songsShuffle.get(index)), false);
                } else if (ArrayHelper.checkIfSelectedList()) {
                    Log.d(TAG, "nextCommand selected");
                    Log.d(TAG, "nextCommand which fragment - " + Constants.whichFragment);
                    int newPos = ArrayHelper.checkSelectedContains(true);
                    // A negative position means the list has no next song, so the session is set
                    // to paused and a pause event is sent instead of wrapping around.
                    if (newPos >= 0) {
                        playSong(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(newPos)), false);
                    } else {
                        handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                        MusicEventsManager.pauseEvent(context, true, false);
                    }
                } else if (ArrayHelper.checkIfCurrentList()) {
                    Log.d(TAG, "nextCommand current");
                    int newPos = ArrayHelper.checkCurrentContains(true);
                    if (newPos >= 0) {
                        playSong(context, ArrayHelper.getSongFromId(MusicService.currentSongsList.get(newPos)), false);
                    } else {
                        handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                        MusicEventsManager.pauseEvent(context, true, false);
                    }
                } else {
                    Log.d(TAG, "nextCommand all");
                    // Builds the id list from the full library when it is missing or empty, so
                    // currentSongsList is never empty on this path; newPos then indexes songsList
                    // directly.
                    if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                        Log.d(TAG, "nextCommand currentSongsList null");
                        MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                    }
                    int newPos = ArrayHelper.checkAllContains(true);
                    if (newPos >= 0) {
                        playSong(context, MusicService.songsList.get(newPos), false);
                    } else {
                        handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                        MusicEventsManager.pauseEvent(context, true, false);
                    }
                }
                // Each branch returns here even when it paused, so the radio fallback below runs
                // only for an empty library or an exception.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A live radio station has no next track, so the session keeps reporting playing;
            // otherwise playback is paused.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                handlePlayState(Constants.PLAY_STATE.PLAY.getValue());
            } else {
                handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                MusicEventsManager.pauseEvent(context, true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the widely used com.android.music.metachanged action with title, artist, album and
     * album id extras for receivers that listen for it. It throws and logs if no song is selected.
     */
    private static void onBluetoothTrackChanged(Context context) {
        try {
            Intent start = new Intent("com.android.music.metachanged");
            start.putExtra("title", Constants.selectedSongToPlay.getTitle());
            start.putExtra("artist", Constants.selectedSongToPlay.getArtist());
            start.putExtra("album", Constants.selectedSongToPlay.getAlbum());
            start.putExtra("album_id", Constants.selectedSongToPlay.getAlbumId());
            context.sendBroadcast(start);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pauseMediaSession() {
        try {
            // Reports STOPPED, not PAUSED; setMediaPlaybackState would return early anyway without
            // a session.
            if (Constants.mediaSessionCompat != null) {
                handlePlayState(Constants.PLAY_STATE.STOPPED.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or toggles the given song, and on every path the returned value is false. A null song
     * throws at the first log line and is caught by the outer try.
     */
    public static boolean playSong(Context context, Song song, boolean forceQuickUpdateUI) {
        try {
            Log.d(TAG, "playSong: " + song.getPath());

            // Radio is paused before anything else, so switching from a station to a file or
            // another station never leaves the old stream running.
            MusicEventsManager.pauseRadioEvent(context);

            // Remembers the station id for live radio objects and stores an empty string for any
            // other song, so no stale station is kept after a local track is chosen.
            if (MusicPlayingHelper.isLiveRadioObject(song)) {
                MusicService.localDataBase.putString("last_radio_station_id", song.getId());
            } else {
                MusicService.localDataBase.putString("last_radio_station_id", "");
            }

            try {
                if (Constants.selectedSongToPlay != null) {
                    Log.d(TAG, "playSong Constants.selectedSongToPlay - " + Constants.selectedSongToPlay.getTitle());
                }
                Log.d(TAG, "playSong selectedSong - " + song.getTitle());
                Log.d(TAG, "playSong selectedSong - " + song.getId());
                // Removing the song from the queue before the branch below means picking a queued
                // song by any route also drops it from the queue.
                ArrayHelper.removeSongFromQueue(song);

                if (Constants.selectedSongToPlay != null
                        && Constants.selectedSongToPlay.getId().equals(song.getId())) {//paused or played same song
                    // The same id toggles: if it is playing it pauses, otherwise it resumes. The
                    // player is not rebuilt in either case.
                    if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {//pause
                        Log.d(TAG, "pause - " + Constants.selectedSongToPlay.getTitle());
                        MusicEventsManager.pauseEvent(context, true, false);
                    } else {//play
                        Log.d(TAG, "resume - " + Constants.selectedSongToPlay.getTitle());
                        MusicEventsManager.playEvent(context, true);
                    }
                } else {
                    Constants.selectedSongToPlay = song;
                    Constants.onlyPreparePlayer = false;
                    Log.d(TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getTitle());
                    Log.d(TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getId());
                    // While casting, the cast device plays it and the players show it as started;
                    // the phone's player keeps the old song, paused.
                    CastEngine engine = CastEngine.peekInstance();
                    if (engine != null && engine.isSessionActive()) {
                        engine.castCurrentSong();
                        MediaBroadcastManager.startTrack(context);
                    } else IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());

                    // The old saved state is cleared before the new one is saved, after the
                    // recent-track and play-count updates.
                    StorageHelper.putRecentMusicTrack(context, Constants.selectedSongToPlay);
                    StorageHelper.addSongPlays();
                    StorageHelper.clearLastSongState();
                    StorageHelper.saveLastSongState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Covers fewer cases than nextCommand, with no queue, repeat or current-list branch: shuffle,
     * then selected list, then the whole library. When there is no previous song it sends a pause
     * event without calling handlePlayState.
     */
    public static void previousCommand(Context context, boolean forceQuickUpdateUI) {
        Log.d(TAG, "previousCommand");
        try {
            if (MusicService.songsList != null && MusicService.songsList.size() > 0) {
                if (ArrayHelper.checkIfShuffle() && MusicService.songsShuffle != null) {
                    Log.d(TAG, "previousCommand shuffle");
                    int index = ArrayHelper.checkShuffleContains(false);
                    // checkShuffleContains(false) steps backwards through songsShuffle; as in
                    // nextCommand, the index is used without a negative check.
                    playSong(context, ArrayHelper.getSongFromId(MusicService.songsShuffle.get(index)), false);
                } else if (ArrayHelper.checkIfSelectedList()) {
                    Log.d(TAG, "previousCommand selected");
                    Log.d(TAG, "previousCommand which fragment - " + Constants.whichFragment);
                    int newPos = ArrayHelper.checkSelectedContains(false);
                    if (newPos >= 0) {
                        playSong(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(newPos)), false);
                    } else {
                        MusicEventsManager.pauseEvent(context, true, false);
                    }
                } else {
                    Log.d(TAG, "previousCommand all");
                    int newPos = ArrayHelper.checkAllContains(false);
                    if (newPos >= 0) {
                        playSong(context, MusicService.songsList.get(newPos), false);
                    } else {
                        MusicEventsManager.pauseEvent(context, true, false);
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Reached when the library is empty or the branch above threw; playback is paused
            // instead of staying on a song that has no neighbour.
            MusicEventsManager.pauseEvent(context, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a new PlaybackStateCompat each time, with the position read at the moment of the
     * call. It does nothing until a session exists, so calls made before initMediaSession or after
     * stopMediaSession are dropped.
     */
    public static void setMediaPlaybackState(int state) {
        if (Constants.mediaSessionCompat == null) {
            return;
        }
        try {
            Log.d(TAG, "mediaSessionCompat setMediaPlaybackState: " + state);
            PlaybackStateCompat.Builder playbackStateBuilder;
            playbackStateBuilder = new PlaybackStateCompat.Builder();
            // Radio offers only play and pause, so lock screens and headsets get no skip or seek
            // controls for a stream.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                playbackStateBuilder.setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                );
            } else {
                playbackStateBuilder.setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SEEK_TO
                );
            }
            long speed = 0;
            try {
                // With no player the reported position is unknown; a position thrown by
                // getPlayedDuration leaves it at 0. Radio reports the RadioAPI track's elapsed time (-1, unknown, when
                // there is none). The value is passed as the position, not a speed.
                speed = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) ? RadioApiHelper.getEstimatedElapsedMs()
                        : MusicService.player != null ? MusicService.player.getPlayedDuration() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Playback speed is always 1. For example, a local player 42000 ms into a track gives
            // setState(state, 42000, 1F).
            playbackStateBuilder.setState(state, speed, 1F);
            PlaybackStateCompat playbackState = playbackStateBuilder.build();
            Constants.mediaSessionCompat.setPlaybackState(playbackState);
            try {
                // If activation throws, the session is deactivated, the media-buttons flag is
                // dropped so only transport controls remain, and activation is retried once; an
                // exception from that retry reaches the outer catch.
                Constants.mediaSessionCompat.setActive(true);
            } catch (Exception e) {
                e.printStackTrace();
                Constants.mediaSessionCompat.setActive(false);
                Constants.mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                Constants.mediaSessionCompat.setActive(true);
            }
            Log.d(TAG, "mediaSessionCompat is Active: " + Constants.mediaSessionCompat.isActive());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds full metadata for the current song and then publishes the play state. It reads the
     * selected song directly, so it throws and logs when none is set.
     */
    private static void setSongMetadataAfterBitmapLoading(Context context, Bitmap largeArt, Bitmap smallArt) {
        try {
            Log.d(TAG, "setSongMetadataAfterBitmapLoading");
            if(largeArt == null) {
                Log.d(TAG, "lock Screen bitmap is null");
            } else {
                Log.d(TAG, "lock Screen bitmap: " + largeArt.getByteCount());
            }
            try {
                MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
                metaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Constants.selectedSongToPlay.getTitle());
                metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Constants.selectedSongToPlay.getTitle());
                metaData.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Constants.selectedSongToPlay.getArtist());
                metaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Constants.selectedSongToPlay.getArtist());
                metaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, Constants.selectedSongToPlay.getAlbum());
                metaData.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, Constants.selectedSongToPlay.getNumber());

                try {
                    // With no player, duration is -1; radio reports the RadioAPI track duration, -1
                    // while it is unknown.
                    long duration = MusicService.player != null ? AudioPlayer432.getDuration() : -1;
                    // Radio takes its duration from RadioApiHelper even if a player exists; a
                    // local song uses the player duration.
                    metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) ? RadioApiHelper.getKnownDurationMs() : duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The track count is the size of playingSongsList, or 1 when the list is null; an
                // empty list gives 0.
                long playListCount = 1;
                if (MusicService.playingSongsList != null) {
                    playListCount = MusicService.playingSongsList.size();
                }
                metaData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playListCount);
                metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, smallArt);
                metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeArt);
                metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, largeArt);
                try {
                    // The art URI is added only when StorageHelper reports art for the album id;
                    // it is Constants.albumArtInAndroid with the album id appended as the last
                    // path segment. Any failure here is ignored and the metadata is published
                    // without the URI.
                    if (StorageHelper.albumArtExistsForId(context, Constants.selectedSongToPlay.getAlbumId())) {
                        Log.d(TAG, "Load Song art uri");
                        Uri sArtworkUri = Uri.parse(Constants.albumArtInAndroid);
                        Uri uriAlbumArt = ContentUris.withAppendedId(sArtworkUri, Constants.selectedSongToPlay.getAlbumId());
                        metaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, uriAlbumArt.toString());
                    }
                } catch (Exception e) {
                }

                MediaMetadataCompat mediaMetaData = metaData.build();
                Constants.mediaSessionCompat.setMetadata(mediaMetaData);
                // PLAYING is published first and replaced by PAUSED when nothing is playing, so
                // the final state matches the player. Each call reads the position again.
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                if (!MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                }
                Log.d(TAG, "setMetadata mediaSessionCompat");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a resolved stream path through startPlaying; if an exception reaches this catch, it
     * goes back to initStreaming for the same path.
     */
    public static synchronized void startActualStreamPlaying(final Context context, final String path) {
        try {
            Log.d(TAG, "startActualStreamPlaying");
            Log.d(TAG, "" + path);
            startPlaying(context, path);
        } catch (Exception e) {
            e.printStackTrace();
            initStreaming(context, path);
        }
    }

    /**
     * Starts the path fresh and then seeks to positionMs; 0 or less plays from the start.
     */
    public static void startPlayingAt(final Context context, final String path, long positionMs) {
        startPlaying(context, path);
        // The seek is skipped when startPlaying left no player, or when the position is 0 or less.
        if (MusicService.player != null && positionMs > 0) {
            MusicService.player.seekTo(positionMs, false);
        }
    }

    /**
     * Rebuilds the session metadata and state after new RadioAPI track data, so the lock screen
     * shows the track and, when its duration is known, how far it has played.
     */
    public static void refreshRadioSessionProgress(final Context context) {
        // Uses the same 300 ms delayed rebuild as a song change. When radio is active, the
        // metadata duration and session position come from RadioApiHelper.
        initMediaSessionMetadata(context, null);
    }

    public static void startPlaying(final Context context, final String path) {
        try {
            Log.d(TAG, "startPlaying");
            Log.d(TAG, "path " + path);
            if (MusicService.player != null) {
                // The old player is stopped before a new one is created, so two players never
                // overlap; if getInstance throws, the stopped old player stays in
                // MusicService.player.
                MusicService.player.stopImmediate();
            }
            MusicService.player = AudioPlayer432.getInstance(context, path);
            // Radio and local playback send different broadcasts, chosen by whether the selected
            // song is active radio.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                MediaBroadcastManager.newPlayerBroadcast(context);
            } else {
                MediaBroadcastManager.startedRadio(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is cleared first, so transport events stop reaching MediaSessionCallback during
     * teardown. Setting the field to null makes later state updates return early until
     * initMediaSession runs again.
     */
    public static void stopMediaSession() {
        try {
            if (Constants.mediaSessionCompat != null) {
                Constants.mediaSessionCompat.setCallback(null);
                Constants.mediaSessionCompat.setActive(false);
                Constants.mediaSessionCompat.release();
                Constants.mediaSessionCompat = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The TAG parameter hides the class field, so both log lines use the caller's tag. The player
     * is stopped but kept, unlike finish, which also clears it.
     */
    public static void stopPlaying(final String TAG) {
        try {
            Log.d(TAG, "Stop Playing - " + TAG);
            if (MusicService.player != null) {
                MusicService.player.stopPlaying();
                Log.d(TAG, "Stopped Playing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopStreaming(Context context, boolean stopUi) {
        try {
            Log.d(TAG, "Stop Streaming");
            // The player is stopped only when radio is active, so a local song keeps playing; the
            // UI broadcast depends only on stopUi.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                Log.d(TAG, "Stop Streaming - also stop playing..");
                if (MusicService.player != null) {
                    MusicService.player.stopImmediate();
                    handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                    Log.d(TAG, "Stopped Playing");
                }
            }
            if (stopUi) {
                MediaBroadcastManager.stoppedRadio(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The touch listener returns false, so normal clicks and long clicks still fire; ACTION_UP or
     * ACTION_CANCEL cancels the repeating seek. Example: 50 s into a 180 s song, each second seeks
     * to 60, 70 and so on up to 180. At 180, adding 10 s goes past the end, so the player seeks to
     * the end and the repeating stops.
     */
    public void initNextButton(final View view) {
        try {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            Log.d(TAG, "Remove callback");
                            view.removeCallbacks(seekForwardRunnable);
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (MusicService.player != null) {
                            // Removing the runnable before posting keeps a second long press from
                            // starting a second chain of seeks.
                            view.removeCallbacks(seekForwardRunnable);
                            if (seekForwardRunnable == null) {
                                seekForwardRunnable = new Runnable() {
                                    public void run() {
                                        try {
                                            if (MusicService.player != null) {
                                                long currentPosition = MusicService.player.getPlayedDuration();
                                                // check if seekForward time is lesser than song duration
                                                if (currentPosition + seekForwardTime <= AudioPlayer432.getDuration()) {
                                                    // forward song
                                                    MusicService.player.seekTo(currentPosition + seekForwardTime, true);
                                                    PlayerUiHelper.showSpecialToast(view.getContext(), "+10s", 500);
                                                    // Posting itself again after 1000 ms repeats the
                                                    // jump once a second until the finger lifts or the
                                                    // end is reached.
                                                    view.postDelayed(seekForwardRunnable, 1000);
                                                } else {
                                                    view.removeCallbacks(seekForwardRunnable);
                                                    // forward to end position
                                                    MusicService.player.seekTo(AudioPlayer432.getDuration(), true);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                            }
                            view.post(seekForwardRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Returning true consumes the long click, so no ordinary click follows when
                    // the finger lifts.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors initNextButton but seeks backwards. Example: at 25 s, held steps go to 15 and then
     * 5. At 5, subtracting 10 s would go below 0, so the player seeks to 0 and the repeating
     * stops.
     */
    public void initPrevButton(final View view) {
        try {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            Log.d(TAG, "Remove callback");
                            view.removeCallbacks(seekBackwardRunnable);
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (MusicService.player != null) {
                            // Removing the runnable before posting keeps a second long press from
                            // starting a second backward chain.
                            view.removeCallbacks(seekBackwardRunnable);
                            if (seekBackwardRunnable == null) {
                                seekBackwardRunnable = new Runnable() {
                                    public void run() {
                                        try {
                                            if (MusicService.player != null) {
                                                long currentPosition = MusicService.player.getPlayedDuration();
                                                // check if the rewound position is still within the song
                                                if (currentPosition - seekBackwardTime >= 0) {
                                                    // rewind song
                                                    MusicService.player.seekTo(currentPosition - seekBackwardTime, true);
                                                    PlayerUiHelper.showSpecialToast(view.getContext(), "-10s", 200);
                                                    // Posting itself again each second keeps rewinding
                                                    // while the view is held.
                                                    view.postDelayed(seekBackwardRunnable, 1000);
                                                } else {
                                                    view.removeCallbacks(seekBackwardRunnable);
                                                    // rewind to start position
                                                    MusicService.player.seekTo(0, true);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                            }
                            view.post(seekBackwardRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Returning true consumes the long click, so releasing the view does not also
                    // count as a click.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
