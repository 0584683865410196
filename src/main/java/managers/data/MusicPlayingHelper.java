/*
 * Static playback helpers used by the player and its service. They request and release audio
 * focus, register and unregister the headphone-plug and becoming-noisy receivers, classify a song
 * as live radio by substrings of its path, and derive paused or playing state from
 * MusicService.player. They also fill the bitrate, sample-rate and format labels on a background
 * thread and load stored defaults at startup. State shared across calls lives in static fields:
 * the audio manager, focus request, listener, both receivers and the pause-by-focus flag.
 * initBasicConfigurations creates MusicService.localDataBase when it is missing; initAudioManager,
 * registerNoisyReceiver and getExtraMediaInfo read the "sticky_on" and "hq_sample_rate" settings
 * from it.
 */
package managers.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import managers.UI.ImageCompression;
import managers.background.ThreadPoolManager;
import managers.data.database.LocalDataBase;
import managers.receivers.EarPhonesReceiver;
import managers.receivers.NoisyReceiver;

import objects.Constants;
import objects.Song;

public class MusicPlayingHelper {
    /**
     * Used as the log tag, and passed as the tag argument when this class calls isRadioActive.
     */
    private static String TAG = "managers.data.MusicPlayingHelper";
    /**
     * Receivers are kept here so a later call can unregister the same instance; null means this
     * class holds no registration for it.
     */
    private static EarPhonesReceiver earReceiver;
    private static NoisyReceiver noisyReceiver;

    /**
     * Set by initAudioManager and cleared by unregisterAudioManager when abandoning focus
     * succeeds.
     */
    public static AudioManager mAudioManager;
    /**
     * Built only when "sticky_on" is off at initAudioManager time, so it stays null while sticky
     * mode is on.
     */
    private static AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    public static AudioFocusRequest audioFocusRequest;
    /**
     * Set only by pauseByAudioFocus and cleared only by playByAudioFocus, so a focus gain resumes
     * playback only after focus loss paused it.
     */
    private static boolean pauseByFocusChanged = false;
    /**
     * Returns true if the shared activity flag is set, or failing that if isRunning finds a task
     * of this package.
     */
    public static boolean checkIfAppOpened(Context context) {
        if(Constants.isActivityRunning) {
            return true;
        }

        if(MusicPlayingHelper.isRunning(context)) {
            return true;
        }
        return false;
    }
    /**
     * Orientation comes from the default display's pixel size rather than the configuration. For
     * example 1080x1920 gives portrait, 1920x1080 landscape, and equal sides square. A null
     * reference gives portrait. If the referent has been collected, get() yields null, the
     * exception is caught, and portrait is returned as well.
     */
    public static int getScreenOrientation(WeakReference<Main> mainWeakReference) {
        try {
            if(mainWeakReference==null){
                return Configuration.ORIENTATION_PORTRAIT;
            }
            Display getOrient = mainWeakReference.get().getWindowManager().getDefaultDisplay();
            int orientation = Configuration.ORIENTATION_PORTRAIT;
            if (getOrient.getWidth() == getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_SQUARE;
            } else {
                if (getOrient.getWidth() < getOrient.getHeight()) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
            return orientation;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Reads the current song's bitrate, sample rate and format on a ThreadPoolManager thread, then
     * posts the label updates to the main looper, where the views may be touched. The call returns
     * at once when no song is selected. Each piece of text that ends up empty hides its label on
     * the big player view.
     */
    public static void getExtraMediaInfo(final WeakReference<Main> mainWeakReference) {
        try {
            if (Constants.selectedSongToPlay == null) {
                return;
            }
            // The handler is created on the calling thread but bound to the main looper, so the
            // posted runnables run on the UI thread wherever getExtraMediaInfo is called from.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        String kbps = "";
                        String format = "";
                        String rate = "";
                        // A bitrate already stored on the song wins; for example 320 becomes "320
                        // Kbps". Zero or negative leaves kbps empty so the file can be probed
                        // below.
                        if (Constants.selectedSongToPlay.getBitrate() > 0) {
                            kbps = Constants.selectedSongToPlay.getBitrate() + " Kbps";
                        }
                        if (Constants.selectedSongToPlay.getFormat() != null) {
                            format = Constants.selectedSongToPlay.getFormat();
                        }
                        rate = "";
                        boolean useSampleRateFlag = MusicService.localDataBase.getBoolean("hq_sample_rate");
                        // For live radio the rate label is "48kHz" when the "hq_sample_rate"
                        // setting is on and empty otherwise. Streams are never probed for a sample
                        // rate.
                        final String finalRate1 = useSampleRateFlag ? "48kHz" : "";
                        // Stream paths are not opened with MediaExtractor; only values already on
                        // the song object are shown.
                        if (MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())) {
                            final String finalRate = finalRate1;
                            final String finalKbps = kbps;
                            final String finalFormat = format;
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A label is shown only when its text is non-empty;
                                        // otherwise it is set GONE so it takes no layout space.
                                        if (finalRate != null && finalRate.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carRate.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carRate.setVisibility(View.GONE);
                                        }
                                        if (finalKbps != null && finalKbps.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carKbps.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carKbps.setVisibility(View.GONE);
                                        }
                                        if (finalFormat != null && finalFormat.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carExtension.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carExtension.setVisibility(View.GONE);
                                        }
                                        mainWeakReference.get().bigPlayerView.carRate.setText("" + finalRate != null ? finalRate : finalFormat);
                                        mainWeakReference.get().playerView.rate.setText("" + finalRate != null ? finalRate : finalFormat);
                                        mainWeakReference.get().bigPlayerView.carKbps.setText("" + finalKbps);
                                        mainWeakReference.get().playerView.kbps.setText("" + finalKbps);
                                        // The format text goes only to the big player view; the
                                        // small player view gets rate and kbps only.
                                        mainWeakReference.get().bigPlayerView.carExtension.setText("" + finalFormat);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 10);
                        } else {

                            // Local files are probed with MediaExtractor, and the extractor is
                            // released in the finally block whether or not the probe succeeded.
                            MediaExtractor mex = new MediaExtractor();
                            try {
                                mex.setDataSource(Constants.selectedSongToPlay.getPath());
                                // Only the first track's format is read, and its bitrate and
                                // sample rate are assumed to describe the whole file.
                                MediaFormat mf = mex.getTrackFormat(0);
                                // The probed bitrate is used only when the song carried none. A
                                // missing bitrate key throws and is turned into an empty label
                                // here instead of reaching the outer catch.
                                if (kbps.length() == 0) {
                                    try {
                                        // KEY_BIT_RATE is in bits per second; for example 256000 /
                                        // 1000 gives "256 Kbps".
                                        int bitrate = mf.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
                                        kbps = bitrate + " Kbps";
                                    } catch (Exception e) {
                                        kbps = "";
                                    }
                                }
                                // Integer division is avoided by dividing by 1000.0. For example
                                // 44100 gives "44.1 kHz" and 48000 gives "48.0 kHz". If the
                                // sample-rate key is missing, control jumps to the catch below and
                                // the rate stays empty.
                                rate = String.valueOf((float) (mf.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1000.0)) + " kHz";
                            } catch (Exception e) {
                                // fall back to the metadata retriever for the bitrate
                                MediaMetadataRetriever metadataRetriever = null;
                                try {
                                    HashMap<String, String> headers = new HashMap<>();
                                    metadataRetriever = new MediaMetadataRetriever();
                                    if (MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())) {
                                        metadataRetriever.setDataSource(Constants.selectedSongToPlay.getSubItemPath(), headers);
                                    } else {
                                        metadataRetriever.setDataSource(Constants.selectedSongToPlay.getPath());
                                    }
                                    // The retriever reports bitrate as a decimal string in bits
                                    // per second. A null or non-numeric value makes parseInt
                                    // throw; that is ignored, and kbps keeps whatever it held
                                    // before.
                                    String bitrate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                                    kbps = Integer.parseInt(bitrate) / 1000 + " Kbps";
                                } catch (Exception en) {
                                    //ignored
                                } finally {
                                    if (metadataRetriever != null) {
                                        try {
                                            metadataRetriever.release();
                                        } catch (Exception er) {
                                            //ignored
                                        }
                                    }
                                }
                            } finally {
                                mex.release();
                            }
                            // "hq_sample_rate" is read again here. When it is on, "48kHz" replaces
                            // the measured rate.
                            final String finalRate = MusicService.localDataBase.getBoolean("hq_sample_rate") ?"48kHz":rate;
                            final String finalKbpsStr=kbps;
                            // This holds the song's format, or an empty string when it has none,
                            // and drives the extension label below.
                            final String finalRateStr=format!=null?format:"";
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (finalRate != null && finalRate.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carRate.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carRate.setVisibility(View.GONE);
                                        }
                                        if (finalKbpsStr != null && finalKbpsStr.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carKbps.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carKbps.setVisibility(View.GONE);
                                        }
                                        if (finalRateStr != null && finalRateStr.length() != 0) {
                                            mainWeakReference.get().bigPlayerView.carExtension.setVisibility(View.VISIBLE);
                                        } else {
                                            mainWeakReference.get().bigPlayerView.carExtension.setVisibility(View.GONE);
                                        }
                                        mainWeakReference.get().bigPlayerView.carRate.setText("" + finalRate != null ? finalRate : finalRateStr);
                                        mainWeakReference.get().playerView.rate.setText("" + finalRate != null ? finalRate : finalRateStr);
                                        mainWeakReference.get().bigPlayerView.carKbps.setText("" + finalKbpsStr);
                                        mainWeakReference.get().playerView.kbps.setText("" + finalKbpsStr);
                                        mainWeakReference.get().bigPlayerView.carExtension.setText("" + finalRateStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 10);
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
    /**
     * Lists the running tasks and reports whether any task's base activity belongs to this
     * package. The package comparison runs only on API 29 and above, so earlier versions always
     * return false. Any exception, including a task without a base activity, ends the search with
     * false.
     */
    public static boolean isRunning(Context context) {
        try {
            ActivityManager mngr = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo task : taskList) {
                if(Build.VERSION.SDK_INT>=29){
                    if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Drops any earlier focus request, then builds a fresh listener and request. It returns the
     * code from requestAudioFocus: granted, failed or delayed. It returns 0 if the setup itself
     * throws.
     */
    public static int initAudioManager(final Context context) {
        Log.d(TAG,"initAudioManager");
        int audioFocusRequestStage = 0;
        try {
            // Abandoning first keeps only one focus request outstanding per call and leaves the
            // static fields ready to be replaced.
            unregisterAudioManager(context);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean sticky_on = MusicService.localDataBase.getBoolean("sticky_on");
            // In sticky mode the becoming-noisy receiver is removed, matching
            // registerNoisyReceiver, which registers none while sticky mode is on.
            if (sticky_on) {
                try {
                    if (noisyReceiver != null) {
                        unregisterNoisy(context);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (!MusicService.localDataBase.getBoolean("sticky_on")) {
                // The sticky checks inside each branch reread the setting on every callback.
                // Turning sticky mode on after registration therefore stops ducking and pausing
                // without building a new listener.
                mOnAudioFocusChangeListener = (focusChange) -> {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        Log.d(TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        // Lower the volume
                        if (!MusicService.localDataBase.getBoolean("sticky_on")) {
                            // Ducking halves the volume instead of pausing; AUDIOFOCUS_GAIN
                            // restores 1.0.
                            AudioPlayer432.setVolume(0.5f);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Log.d(TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
                        //  Lost focus for a short time,
                        if (!MusicService.localDataBase.getBoolean("sticky_on")) {
                            pauseByAudioFocus(context);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Log.d(TAG,"AUDIOFOCUS_GAIN");
                        // Return the volume to normal and resume if paused, we have our focus back now
                        AudioPlayer432.setVolume(1f);
                        // playByAudioFocus resumes playback only if pauseByAudioFocus paused it,
                        // so a gain after a user pause keeps playback paused.
                        playByAudioFocus(context);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.d(TAG,"AUDIOFOCUS_REQUEST_FAILED");
                        // focus request failed
                        if (MusicService.localDataBase.getBoolean("sticky_on")) {
                            AudioPlayer432.setVolume(1f);
                            playByAudioFocus(context);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        Log.d(TAG,"AUDIOFOCUS_LOSS");
                        // We lost focus for an unknown amount of time, this is the long term pause here
                        if (!MusicService.localDataBase.getBoolean("sticky_on")) {
                            pauseByAudioFocus(context);
                        }
                    }
                };
            }
            try {
                // A non-null listener means sticky mode was off, so the AudioFocusRequest path is
                // used. Otherwise the legacy call below is made with the listener field, which is
                // null here.
                if (mOnAudioFocusChangeListener != null) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(!MusicService.localDataBase.getBoolean("sticky_on"))
                            .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                            .build();

                    audioFocusRequestStage = mAudioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    audioFocusRequestStage = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If building or sending the AudioFocusRequest throws, focus is requested again
                // through the legacy API on STREAM_MUSIC.
                audioFocusRequestStage = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Only granted and failed are named; a delayed result or any other code is logged as a
            // raw number.
            if (audioFocusRequestStage == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d(TAG,"Audio Focus Request Fail");
            } else if (audioFocusRequestStage == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG,"Audio Focus Request Granted");
            } else {
                Log.d(TAG,"Audio Focus Request Result:" + audioFocusRequestStage);
            }
            return audioFocusRequestStage;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Prepares storage and settings before playback. It compresses the default art when it exceeds
     * 1048576 bytes (1 MiB), creates the song list, song map and database only if they are
     * missing, and resets invalid stored sort choices. It then copies the shuffle, repeat and
     * keep-screen settings into Constants. Any exception is swallowed and skips the remaining
     * steps; for example, a failed compression leaves the database uncreated.
     */
    public static void initBasicConfigurations(Context appContext) {
        Log.d(TAG,"initMusicServiceEssentials");
        StorageHelper.initStorageParams(appContext);
        try {
            File defaultArtFile = StorageHelper.loadArtFromStorage("432_default_image.jpg");
            if(defaultArtFile==null){
                Log.d(TAG,"defaultArtFile is null");
            }
            else if(defaultArtFile.length()>1048576){
                Log.d(TAG,"defaultArtFile needs to be compressed: "+defaultArtFile.length());
                ImageCompression.compressFile(defaultArtFile);
            }
            else{
                Log.d(TAG,"defaultArtFile is already compressed: "+defaultArtFile.length());
            }
            // The null checks keep a second call from replacing collections or a database that
            // other code already holds.
            if (MusicService.songsList == null) {
                MusicService.songsList = new LinkedList<>();
            }
            if (MusicService.songsMap == null) {
                MusicService.songsMap = new LinkedHashMap<>();
            }
            if (MusicService.localDataBase == null) {
                MusicService.localDataBase = new LocalDataBase(appContext);
            }
            StorageHelper.createFoldersIfNeeded(appContext);
            // Each sort setting is matched case-insensitively against its own allowed values.
            // Anything else is rewritten to "name"; for example, a stored "title" becomes "name",
            // while "DATE" is kept as is.
            if (!MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.artistTag) && !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_by", "name");
            }
            // Radio lists accept only "name" or "vote".
            if (!MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                MusicService.localDataBase.putString("radio_sort_by", "name");
            }
            if (!MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("number") && !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_artist_by", "name");
            }
            if (!MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("number")) {
                MusicService.localDataBase.putString("sort_inner_artist_album_by", "name");
            }
            if (!MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("number")) {
                MusicService.localDataBase.putString("sort_inner_album_by", "name");
            }
            if (!MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.artistTag)
                    && !MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_playlist_by", "name");
            }
            if (!MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("name") && !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.artistTag) && !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_genre_by", "name");
            }
            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
            // Repeat is stored as an int, unlike shuffle and keep-screen, which are booleans.
            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");
            Constants.isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
        } catch (Exception e) {
        }
    }

    public static boolean isLiveRadioObject(Song item) {
        boolean liveRadio = false;
        try {
            if (item != null) {
                if (item.getPath() != null) {
                    if (item.getPath().contains("http") || item.getPath().contains(".m3u") || item.getPath().contains(".pls")
                            || item.getPath().contains(Constants.liveQueryPrefix)) {
                        liveRadio = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liveRadio;
    }

    /**
     * Applies the same substring test as isLiveRadioObject to a bare path; null gives false.
     */
    public static boolean isLiveRadioPath(String path) {
        boolean liveRadio = false;
        try {
            if (path != null) {
                if (path.contains("http") || path.contains(".m3u") || path.contains(".pls")
                        || path.contains(Constants.liveQueryPrefix)) {
                    liveRadio = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liveRadio;
    }

    /**
     * The result depends only on the song's path; the tag argument does not affect it.
     */
    public static boolean isRadioActive(Song item, String tag) {
        boolean radioActive = false;
        try {
            radioActive = MusicPlayingHelper.isLiveRadioObject(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radioActive;
    }
    /**
     * Counts the player as paused when it is null, not playing, or reports paused. That state is
     * returned only for live radio items, so a non-radio item always gives false.
     */
    public static boolean isRadioPaused(Song item) {
        boolean isRadioPaused = false;
        try {
            boolean isMediaPlayerPaused = MusicService.player == null || !MusicService.player.isPlayerPlaying() || MusicService.player.isPlayerPaused();
            if (MusicPlayingHelper.isRadioActive(item, TAG) && MusicPlayingHelper.isLiveRadioObject(item)) {
                isRadioPaused = isMediaPlayerPaused;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRadioPaused;
    }
    /**
     * Like isRadioPaused, but a station still loading counts as playing: only a stopped or paused
     * transport is paused.
     */
    public static boolean isRadioTransportPaused(Song item) {
        return isRadioPaused(item) && !AudioPlayer432.isLoading;
    }

    /**
     * Traced through with the player state unchanged between reads, a live radio item counts as
     * paused whenever the player check is true. The result therefore comes down to whether the
     * player exists, reports playing and is not paused. For example, a local song with the player
     * paused gives false.
     */
    public static boolean isSomethingPlaying(Song item, String tag) {
        boolean isPlaying = false;
        try {
            // This is false only when the player is missing, not playing or paused, and also no
            // radio is active or the radio is paused.
            isPlaying = (MusicService.player == null || !MusicService.player.isPlayerPlaying() || MusicService.player.isPlayerPaused()) && (!MusicPlayingHelper.isRadioActive(item, tag) || MusicPlayingHelper.isRadioPaused(item)) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlaying;
    }

    /**
     * Radio is paused whenever the selected song is live radio. A local song is paused only if the
     * player is playing and a song is selected. The flag is set in either case so the next focus
     * gain can resume.
     */
    public static void pauseByAudioFocus(Context appContext) {
        try {
            Log.d(TAG,"pauseByAudioFocus");
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                pauseByFocusChanged = true;
                MusicEventsManager.pauseRadioEvent(appContext);
            } else {
                // Without this check, a focus loss while already paused would set the flag, and
                // the next gain would start playback the user had stopped.
                if (MusicService.player != null && MusicService.player.isPlayerPlaying() && Constants.selectedSongToPlay != null) {
                    pauseByFocusChanged = true;
                    MusicEventsManager.pauseEvent(appContext, true,false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playByAudioFocus(Context appContext) {
        try {
            // Radio resumes only if it was paused by focus loss.
            if (MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay) && MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay) && pauseByFocusChanged) {
                // The flag is cleared before resuming so a repeated AUDIOFOCUS_GAIN does not start
                // playback twice.
                pauseByFocusChanged = false;
                // Volume is restored first in case an earlier duck left it at 0.5.
                AudioPlayer432.setVolume(1f);
                MusicEventsManager.playRadioEvent(appContext);
            } else {
                // Local playback resumes only from a paused player, so a stopped or missing player
                // is left alone even when the flag is set.
                if (MusicService.player != null && MusicService.player.isPlayerPaused() && pauseByFocusChanged && Constants.selectedSongToPlay != null) {
                    pauseByFocusChanged = false;
                    AudioPlayer432.setVolume(1f);
                    MusicEventsManager.playEvent(appContext, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any receiver this class registered earlier is unregistered first, so repeated calls leave
     * only one headset-plug receiver. An unregister failure, such as for a receiver that is no
     * longer registered, is ignored. The application context is used so the registration is not
     * tied to an activity's lifetime.
     */
    public static void registerEarphonesReceiver(Context appContext) {
        try {
            if (earReceiver != null) {
                appContext.getApplicationContext().unregisterReceiver(earReceiver);
            }
        } catch (Exception e) {
 //ignore
        }
        try {
            IntentFilter earbuds = new IntentFilter();
            earbuds.addAction(Intent.ACTION_HEADSET_PLUG);
            earReceiver = new EarPhonesReceiver();
            appContext.getApplicationContext().registerReceiver(earReceiver, earbuds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any existing becoming-noisy receiver is removed first. While "sticky_on" is set, the method
     * returns without registering a new one, so none is left registered.
     */
    public static void registerNoisyReceiver(Context appContext) {
        try {
            if (noisyReceiver != null) {
                MusicPlayingHelper.unregisterNoisy(appContext);
            }
            boolean stickyOn = MusicService.localDataBase.getBoolean("sticky_on");
            if (stickyOn) {
                return;
            }
            IntentFilter becomingNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            noisyReceiver = new NoisyReceiver();
            appContext.getApplicationContext().registerReceiver(noisyReceiver, becomingNoisy);
            Log.d(TAG,"registerNoisyReceiver");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Abandons focus through the same API used to gain it: the AudioFocusRequest when one exists,
     * otherwise the legacy listener form. If no manager has been obtained yet, the call throws
     * inside the try and is swallowed, and the fields keep their values.
     */
    public static void unregisterAudioManager(Context context) {
        Log.d(TAG,"unregisterAudioManager");
        try {
            if (audioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
            // Clearing these lets the next initAudioManager start from a fresh request, listener
            // and manager.
            audioFocusRequest = null;
            mOnAudioFocusChangeListener = null;
            mAudioManager = null;
        } catch (Exception es) {
        }
    }

    /**
     * The field is nulled only after a successful unregister, so a second call does nothing.
     */
    public static void unregisterEarPhone(Context appContext) {
        try {
            if (earReceiver != null) {
                appContext.getApplicationContext().unregisterReceiver(earReceiver);
                earReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null context or an absent receiver leaves everything unchanged; the field is nulled only
     * after unregistering succeeds.
     */
    public static void unregisterNoisy(Context appContext) {
        try {
            if (appContext != null) {
                if (noisyReceiver != null) {
                    appContext.getApplicationContext().unregisterReceiver(noisyReceiver);
                    noisyReceiver = null;
                }
            }
        } catch (Exception e) {
        }
    }
}
