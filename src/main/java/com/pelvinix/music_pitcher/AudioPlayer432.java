/*
 * Plays local audio files and live radio URLs through the BASS library, using one shared singleton
 * and one static channel handle that every method reads and replaces. getInstance reaches init,
 * which re-initialises the BASS output and builds a tempo channel from a file or network stream.
 * It then applies the pitch shift and fade-in, and either starts playback, only seeks, or only
 * prepares. Playback state is reported to the registered listeners or sent straight to widgets and
 * the media session, and a main-thread loop reports progress once per second. Pause, resume, seek
 * and stop act on the current channel, and a BASS end sync runs the stop notification when a track
 * finishes.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.CustomEqualizer;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnPlayerChangedListener;
import managers.callbacks.OnPlayerUIChangedListener;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;

/**
 * Manages playback of a media player
 */

public class AudioPlayer432 {
    private static String TAG =com.pelvinix.music_pitcher.AudioPlayer432.class.getName();
    public static Context context;

    /* handle of the current BASS channel */
    public static int channel;
    /**
     * Source stream that the tempo channel wraps for the last radio opened; only
     * getBASSChannelFromStream sets it.
     */
    private static int netSourceChannel;
    /**
     * Fade length in milliseconds. Fade-in slides volume over the full 3000 ms, and pause fades
     * out over 2000 ms (fadeLength-1000).
     */
    public static int fadeLength =3000;
    private static AudioPlayer432 instance =null;
    /**
     * Cached length in milliseconds for the selected song. Zero or below makes getDuration compute
     * it again. It is -1 for live radio and Long.MIN_VALUE when every lookup fails.
     */
    private static long duration;
    public static boolean isLoading;
    /**
     * True while a faded pause is in progress. The player counts as paused during that time, and
     * the delayed pause task checks this flag so a resume can cancel it.
     */
    private static boolean pausedFadeOn =false;


    // -----------------------


    private Handler playerHandler;
    /**
     * The progress task being run now. It reposts itself through playerHandler every second while
     * the track plays.
     */
    private Runnable runnable;


    // -----------------------

    private static OnPlayerChangedListener playerChangedListener;
    private static OnPlayerUIChangedListener playerUIChangedListener;



    // -----------------------

    private BASSCallback bassCallback;

    /**
     * A failure inside init is only printed, so the singleton still exists with whatever channel
     * state was reached.
     */
    private AudioPlayer432(final Context context, final String path) {
        try {
            init(context, path);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createPlayer(final Context context, final String sourcePath) {
        Log.d(TAG, "createPlayer " + sourcePath);
        try{
            // Stored in the static field, so the end callback and getDuration use the latest
            // context.
            this.context =context;
            /* initialize the player from a file */
            bassCallback = new BASSCallback();
            // Assigns the static channel inside the helper and again here. A failed open leaves 0
            // or -1, and later BASS calls on that handle then fail.
            channel = getBASSChannelFromFile(sourcePath,0);

            /* initialize the equalizer for the new channel */
            CustomEqualizer.initEqualizer(context, channel);

            // The per-song override flag decides whether the pitch shift is cleared or applied.
            initPlayerParams(Constants.selectedSongToPlay.isOverride432());

            // play must come after the equalizer and pitch setup, because it may start audio at
            // once.
            play(context);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the media duration from MediaMetadataRetriever. With withSeconds false it is the raw
     * millisecond count as text, for example "65000". Otherwise it is a clock string: 3725000 ms
     * gives "01:02:05" and 65000 ms gives "01:05". Any exception returns whatever was built so
     * far, usually an empty string.
     */
    public static String getAudioFileLength(Context context, String filePath, boolean withSeconds) {
        Log.d(TAG, "getAudioFileLength: " + filePath);
        StringBuilder finalTimerString = new StringBuilder();

        try{
            final Uri uri = Uri.parse(filePath);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String durationStr;
            try{
                mmr.setDataSource(context,uri);
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }finally{
                // The retriever is released even when setDataSource throws; the exception then
                // reaches the outer catch.
                mmr.release();
            }
            int millSecond = Integer.parseInt(durationStr);
            // A negative metadata value is reported as "0" in both formats.
            if(millSecond < 0){
                return String.valueOf(0);
            }

            if(!withSeconds){
                return String.valueOf(millSecond);
            }

            // Convert total duration into time
            int hours = millSecond/(1000*60*60);
            // The remainder after whole hours, in minutes. For 3725000 ms this is 125000 / 60000 =
            // 2.
            int minutes = millSecond % (1000*60*60)/(1000*60);
            // The remainder after whole minutes, in seconds. For 3725000 ms this is 5000 / 1000 =
            // 5.
            int seconds =  (millSecond % (1000*60*60)) % (1000*60) / 1000;
            // Add hours if there
            if(hours > 0 && hours < 10){
                finalTimerString.append("0").append(hours).append(":");
            } else if(hours > 0){
                finalTimerString.append(hours).append(":");
            }

            // Prepending 0 to minutes if it is one digit
            if(minutes < 10){
                finalTimerString.append("0").append(minutes).append(":");
            } else {
                finalTimerString.append(minutes).append(":");
            }

            // Prepending 0 to seconds if it is one digit
            if(seconds < 10){
                finalTimerString.append("0").append(seconds);
            } else {
                finalTimerString.append(seconds);
            }
        }catch (Exception ex){
        }

        return finalTimerString.toString();
    }

    /**
     * Opens the file as a decode-only float stream and wraps it in a BASS_FX tempo stream, so
     * pitch and tempo attributes can be set on the result. FREESOURCE makes freeing the tempo
     * stream also free the decoder. len is passed as the file offset.
     */
    private int getBASSChannelFromFile(final String sourcePath ,long len) {
        try{
            channel = BASS_FX.BASS_FX_TempoCreate(
                    BASS.BASS_StreamCreateFile(sourcePath,len,0,
                            BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT),
                    BASS_FX.BASS_FX_FREESOURCE);
            Log.d(TAG, "channel: " + channel);
            return channel;
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(TAG, "channel: " + -1);
            return -1;
        }
    }

    /**
     * Opens a network stream and wraps it in a tempo stream. The first attempt uses the
     * URL-decoded path. If that yields handle 0, the raw path is tried with the same arguments.
     * netSourceChannel keeps the source handle for tag reading.
     */
    private int getBASSChannelFromStream(final String sourcePath) {
        try{
            Log.d(TAG, "getBASSChannelFromStream: " + sourcePath);
            netSourceChannel = BASS.BASS_StreamCreateURL( URLDecoder.decode(sourcePath),0,10 * 1024 * 1024,null,0);
            channel = BASS_FX.BASS_FX_TempoCreate(netSourceChannel,
                    BASS_FX.BASS_FX_FREESOURCE);
            Log.d(TAG, "channel: " + channel);
            if(channel == 0){
                netSourceChannel = BASS.BASS_StreamCreateURL(sourcePath,0,10 * 1024 * 1024,null,0);
                channel = BASS_FX.BASS_FX_TempoCreate(netSourceChannel,
                        BASS_FX.BASS_FX_FREESOURCE);
                Log.d(TAG, "channel: " + channel);
            }
            return channel;
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(TAG, "channel: " + -1);
            return -1;
        }
    }

    public static int getChannel(){
        return channel;
    }

    /**
     * The network stream under the tempo channel of the last radio opened; its tags carry the
     * ICY/OGG now-playing data.
     */
    public static int getNetSourceChannel(){
        return netSourceChannel;
    }

    /**
     * Synchronized lazy lookup of the selected song's length in milliseconds. A positive cache is
     * returned as is. Live radio gets -1. Otherwise MediaExtractor's track 0 KEY_DURATION
     * (microseconds / 1000) is used, then MediaMetadataRetriever, and if both fail,
     * Long.MIN_VALUE.
     */
    public static synchronized long getDuration(){
        if(duration > 0){
            return duration;
        }

        if(MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())){
            duration = -1;
            return duration;
        }
        String durationString = getAudioFileLength(context,Constants.selectedSongToPlay.getPath(),true);
        Log.d(TAG, "durationString " + durationString);
        try{
            // getAudioFileLength is asked for clock text here. Any parse failure is ignored, and
            // the extractor result below replaces this value when it succeeds.
            duration = Long.parseLong(durationString);
            Log.d(TAG, "duration " + duration);
        }catch (Exception ignored){}

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(Constants.selectedSongToPlay.getPath());
            MediaFormat format = extractor.getTrackFormat(0);
            // KEY_DURATION is in microseconds; 180000000 becomes 180000 ms.
            duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
            Log.d(TAG, "duration " + duration);
            return duration;
        } catch (Exception ex) {
            try{
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try{
                    retriever.setDataSource(Constants.selectedSongToPlay.getPath());
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    Log.d(TAG, "duration try " + duration);
                    return duration;
                }finally{
                    retriever.release();
                }
            } catch (Exception ignored) {
            }
            duration = Long.MIN_VALUE;
            Log.d(TAG, "duration try try " + duration);
        } finally {
            // Runs on every path, including the early return above, so the extractor is always
            // released.
            extractor.release();
        }
        return duration;
    }

    /**
     * Synchronized singleton access. The first call constructs the player; later calls re-run init
     * on the same object with the new path. A null path only re-initialises BASS without opening
     * anything.
     */
    public static synchronized AudioPlayer432 getInstance(final Context context,final String sourcePath){
        try{
            if(instance == null){
                instance = new AudioPlayer432(context,sourcePath);
            }else{
                instance.init(context,sourcePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * Rounds newValue to the nearest multiple, but never rounds a positive value down to 0. With
     * multiple 8: 1003 gives 125.375, which rounds to 125 and returns 1000. A value of 3 gives
     * 0.375, which rounds to 0, is bumped to 1, and returns 8.
     */
    private static long getNearestWholeMultiple(long newValue,double multiple) {
        long newValueResult =0;
        double n;
        n = newValue/multiple;
        n = Math.round(n);
        if(n == 0){
            if(newValue > 0){
                n = n + 1;
            }
        }
        newValueResult = (long)(multiple*n);
        return newValueResult;
    }

    /**
     * When BASS reports session 0, a new id comes from the AudioManager. That id is returned but
     * not written back to BASS here. If any call throws, the absolute channel handle is used
     * instead.
     */
    public static synchronized int getSessionId(){
        try{
            // audio session id config of the BASS device
            int sessionId = BASS.BASS_GetConfig(62);
            if(sessionId == 0){
                sessionId = MusicPlayingHelper.mAudioManager.generateAudioSessionId();
            }
            Log.d(TAG, "sessionId " + sessionId);
            return sessionId;
        }catch (Exception ex){
            ex.printStackTrace();
            return Math.abs(channel);
        }
    }

    /**
     * Always resets BASS first, so the previous channel is stopped and the output re-created
     * before a new source opens. isLoading is true only for radio paths. The wake lock is renewed
     * after the source is created, so its timeout can use the new duration.
     */
    private void init(final Context context, final String sourcePath){
        try{
            Log.d(TAG, "init "+ sourcePath);
            initBASS(context);

            if(sourcePath == null){
                Log.d(TAG, "onlyInit, no play "+ sourcePath);
                return;
            }

            if(MusicPlayingHelper.isLiveRadioPath(sourcePath)){
                isLoading = true;
                createNetPlayer(context,sourcePath);
            }else{
                isLoading = false;
                createPlayer(context,sourcePath);
            }

            setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Synchronized full BASS restart. It stops and frees the current channel, releases the output,
     * applies buffer and DSP settings from local storage, and assigns a new audio session id. It
     * then tries three BASS_Init setups in turn: configured rate, 41000 Hz, then a plain 44100 Hz
     * init. Finally it loads every file in the app's native library folder as a BASS plugin.
     */
    public static synchronized void initBASS(Context context){
        try{
            // The teardown runs in its own try block, so a failure there does not stop the new
            // setup below.
            System.gc();
            BASS.BASS_ChannelStop(channel);
            BASS.BASS_MusicFree(channel);
            BASS.BASS_Free();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP,32);
            BASS.BASS_SetConfig(53,MusicService.localDataBase.getInt("realtime_buffer_ms"));
            BASS.BASS_SetConfig(27,MusicService.localDataBase.getInt("realtime_buffer_ms") * 2);
            BASS.BASS_SetConfig(67,!MusicService.localDataBase.getBoolean("supported_device") ? 1 : 2);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            int sessionId = MusicPlayingHelper.mAudioManager.generateAudioSessionId();
            BASS.BASS_SetConfig(62,sessionId);
            Log.d(TAG, "sessionId " + sessionId);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // If the configured init fails, hq_sample_rate is cleared, so later restarts try 44100
        // instead of 48000 first.
        boolean result = tryBASSWithConfig();
        if(!result){
            Log.d(TAG, "Cancel Sample Rate because not initiated");
            MusicService.localDataBase.putBoolean("hq_sample_rate",false);
            result = tryBASSWithSemiConfig();
            if (!result) {
                try{
                    result = BASS.BASS_Init(1, 44100, 0);
                }catch (Exception ex){ex.printStackTrace();}
            }
        }

        try{
            // specify the first device for output
            BASS.BASS_SetDevice(1);
            BASS.BASS_INFO info = new BASS.BASS_INFO();
            if(BASS.BASS_GetInfo(info)) {
                printDeviceInfo(info);
            }

            Log.d(TAG, "initiated " + result);

            final ApplicationInfo app = context.getApplicationInfo();
            if( null != app ) {
                try {
                    final File libs = new File(app.nativeLibraryDir);
                    for (final String lib : libs.list()) {
                        // Every file in nativeLibraryDir is offered to BASS_PluginLoad, including
                        // libraries that are not plugins.
                        BASS.BASS_PluginLoad(app.nativeLibraryDir+"/"+lib,0);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets the tempo pitch on the current channel. byPass sets 0, meaning no shift. Otherwise the
     * shift depends on whichPitch: NONE and PURE both use pitch432Change, and LOVE uses
     * pitch528Change. Any other whichPitch value leaves the channel's pitch unchanged. The boolean
     * results are only logged.
     */
    private void initPlayerParams(boolean byPass){
        boolean fxChannel1 = false;
        boolean fxVolume = false;

        if(byPass){
            fxChannel1 = BASS.BASS_ChannelSetAttribute(channel,
                    BASS_FX.BASS_ATTRIB_TEMPO_PITCH,
                    0);

            Log.d(TAG, "bypass");
        }else{
            Log.d(TAG, "dont bypass");

            if(Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()){
                fxChannel1 =  BASS.BASS_ChannelSetAttribute(channel,
                        BASS_FX.BASS_ATTRIB_TEMPO_PITCH,
                                    Constants.pitch432Change
                );
            }else if(Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()){
                fxChannel1 =  BASS.BASS_ChannelSetAttribute(channel,
                        BASS_FX.BASS_ATTRIB_TEMPO_PITCH,
                        Constants.pitch528Change
                );
            }else if(Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()){
                fxChannel1 =  BASS.BASS_ChannelSetAttribute(channel,
                        BASS_FX.BASS_ATTRIB_TEMPO_PITCH,
                        Constants.pitch432Change
                );
            }
        }

        float floatVolume = 1.0f;

        // Attribute 65554 is set to 1.0 on devices flagged supported_device and to 0 otherwise.
        boolean fxChannel2 =BASS.BASS_ChannelSetAttribute(channel, 65554,
                MusicService.localDataBase.getBoolean("supported_device") ?
                        floatVolume : 0);

        boolean fxChannel3 = false;
        boolean fxChannel4 = false;

        Log.d(TAG, "fxChannel1: " + fxChannel1);
        Log.d(TAG, "fxChannel2: " + fxChannel2);
        Log.d(TAG, "fxChannel3: " + fxChannel3);
        Log.d(TAG, "fxChannel4: " + fxChannel4);
        Log.d(TAG, "fxVolume: " + fxVolume);
    }

    private boolean isPlaying(){
        boolean result =false;
        try{
            // Only BASS_ACTIVE_PLAYING counts. Stalled, paused and stopped states all give false.
            result =(BASS.BASS_ChannelIsActive(channel) == BASS.BASS_ACTIVE_PLAYING);
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Radio sessions skip the listener callback, but the progress loop is stopped in every case.
     */
    private void notifyPause(){
        Log.i(TAG, "notifyPause");
        if(!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG) &&  playerChangedListener != null){
            playerChangedListener.onTrackPaused();
        }
        stopProgressUpdate();
    }

    /**
     * For non-radio tracks, tells the listener that playback started. With no listener, it updates
     * widgets and the media session directly. It then starts the progress loop from the last saved
     * position, with negative values clamped to 0.
     */
    private void notifyPlay(Context context){
        Log.i(TAG, "notifyPlay");
        if(!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG)){
            if(playerChangedListener != null){
                Log.i(TAG, "onTrackStarted");
                playerChangedListener.onTrackStarted(true,true);
            }else{
                MediaBroadcastManager.playWidgets(context,true);
                MediaActionHelper.initMediaSessionMetadata(context,null);
                MediaBroadcastManager.startTrack(context);
            }

            long duration = MusicService.localDataBase.getLong("song_played_duration");
            if(duration < 0){
                duration = 0;
            }
            sendProgressUpdate(duration);
        }

    }

    private void notifyStop(){
        Log.i(TAG, "notifyStop");
        if(!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG) &&  playerChangedListener != null){
            // getSessionId is called here, so a stop may also create a new AudioManager session id
            // if BASS reports 0.
            playerChangedListener.onTrackEnd(getSessionId());
        }
        stopProgressUpdate();
    }

    /**
     * Registers the end-of-track sync, applies the volume fade, and then takes one of three paths.
     * onlyPrepareRadio (cleared here) leaves the channel idle. onlyPreparePlayer seeks to the
     * saved position without starting. Otherwise playback starts from the beginning (restart
     * true). notifyPlay then runs in all three cases.
     */
    private void play(Context context){
        Log.i(TAG, "play");
        Log.i(TAG, "onlyPreparePlayer " + Constants.onlyPreparePlayer);
        Log.i(TAG, "onlyPrepareRadio " + Constants.onlyPrepareRadio);

        // The sync handle is kept in the callback object. Each new channel gets a new BASSCallback
        // from createPlayer or createNetPlayer before this runs.
        bassCallback.endCallbackHandler = BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, bassCallback.endCallback, 0);
        Log.d(TAG, "bassCallback");
        Log.d(TAG, "endCallbackHandler " + bassCallback.endCallbackHandler);

        try{
            if(MusicService.localDataBase.getBoolean("fade_on")){
                // The global output is set to full first, and the channel volume is then forced to
                // 0 and slid up to 1 over fadeLength ms. The fade is heard only once the channel
                // is playing.
                setVolume(1);
                BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0);
                BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1,
                        fadeLength);
                int err = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "fade_on " + err);
            }else{
                setVolume(1);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            setVolume(1);
        }

        if(Constants.onlyPrepareRadio) {
            Constants.onlyPrepareRadio = false;
            Log.d(TAG, "play radio, only prepare: ");
            // Do nothing
        }else if(Constants.onlyPreparePlayer) {
            long seekToVal = MusicService.localDataBase.getLong("song_played_duration");
            Log.d(TAG, "play position: " + seekToVal);
            // Seeks without sending a progress update; notifyPlay below starts the progress loop.
            seekTo(seekToVal,false);
        }else{
            BASS.BASS_ChannelPlay(channel, true);
        }

        notifyPlay(context);
    }

    /**
     * Logs every BASS_INFO field; it logs nothing when info is null.
     */
    private static void printDeviceInfo( BASS.BASS_INFO info ) {
        int flags = 0;
        int hwsize = 0;
        int hwfree = 0;
        int free_sam = 0;
        int free_3d = 0;
        int minrate = 0;
        int maxrate = 0;
        int eax = 0;
        int minbuf = 0;
        int dsver = 0;
        int latency = 0;
        int initFlags = 0;
        int speakers = 0;
        int freq = 0;
        if(info != null){
            flags = info.flags;
            hwsize = info.hwsize;
            hwfree = info.hwfree;
            free_sam = info.freesam;
            free_3d = info.free3d;
            minrate = info.minrate;
            maxrate = info.maxrate;
            eax = info.eax;
            minbuf = info.minbuf;
            dsver = info.dsver;
            latency = info.latency;
            initFlags = info.initflags;
            speakers = info.speakers;
            freq = info.freq;
            Log.i(TAG,
                    "Device Info :\n" +
                            "Device Capabilities Flags - "+flags+
                            "\nTotal Hardware Memory - "+hwsize+
                            "\nFree Hardware Memory - "+hwfree+
                            "\nFree Sample Slots - "+free_sam+
                            "\nFree 3D Sample Slots - "+free_3d+
                            "\nMin Sample Rate - "+minrate+
                            "\nMax Sample Rate - "+maxrate+
                            "\nSupport EAX - "+eax+
                            "\nRecommended Minimum Buffer(ms) - "+minbuf+
                            "\nDirectSound Version - "+dsver+
                            "\nLatency - "+latency+
                            "\nBASS Init Flag - "+initFlags+
                            "\nNumber Of Speakers - "+speakers+
                            "\nFreq - "+freq+"\n");
        }
    }

    /**
     * Synchronized rebuild of the audio output for the current song. It re-initialises BASS,
     * resets channel and the cached duration so getDuration computes again, and reopens the
     * selected path through getInstance. When no song is selected, the path stays an empty string.
     */
    public static synchronized void restartBASS(Context context){
        try{
            Log.d(TAG,"restartBASS");
            String sourcePath = "";
            try{
                if(Constants.selectedSongToPlay != null){
                    sourcePath = Constants.selectedSongToPlay.getPath();
                    instance.getPlayedDuration();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            initBASS(context);
            channel = 0;
            AudioPlayer432.duration = 0;

            getInstance(context, sourcePath);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts the progress loop on the main looper; radio sessions do nothing. While the track
     * plays and no prepare-only mode is set, each run saves the position and reposts itself after
     * 1000 ms. In prepare-only mode, it reports setPosition once and does not repost. In any other
     * state, the loop stops.
     */
    private void sendProgressUpdate(final long setPosition) {
        Log.d(TAG, "sendProgressUpdate");
        Log.d(TAG, "sendProgressUpdate position: " + setPosition);

        if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG))
            return;

        if (playerHandler == null) {
            playerHandler = new Handler(Looper.getMainLooper());
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                try{
                    if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG)) {
                        // Both prepare flags are cleared on every path that reaches the listener,
                        // so a prepared position is reported only once.
                        Constants.onlyPreparePlayer = false;
                        Constants.onlyPrepareRadio = false;
                        stopProgressUpdate();
                        return;
                    }

                    long duration = AudioPlayer432.getDuration();
                    long position =0;

                    if (isPlayerPlaying() && !Constants.onlyPreparePlayer) {
                        position = getPlayedDuration();
                        MusicService.localDataBase.putLong("song_played_duration",position);
                        playerHandler.postDelayed(runnable, 1000);

                    } else if (Constants.onlyPreparePlayer) {
                        position = setPosition;
                    } else {
                        stopProgressUpdate();
                        return;
                    }

                    Constants.onlyPreparePlayer = false;
                    Constants.onlyPrepareRadio = false;

                    double postBufferPrc;
                    if (position == 0) {
                        postBufferPrc = 0.0d;
                    } else {
                        // The progress fraction, for example 30000 / 120000 gives 0.25. A zero
                        // position is reported as 0.0 without dividing.
                        postBufferPrc = ((double) position / (double) duration);
                    }

                    if (playerUIChangedListener != null) {
                        playerUIChangedListener.onTrackProgressChanged(duration, position, postBufferPrc);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
        stopProgressUpdate();
        // Posted with delay 0, so the first report runs on the main thread right after the current
        // message.
        playerHandler.postDelayed(runnable, 0);
    }

    /**
     * A null listener is ignored, so the previous listener stays registered.
     */
    public static void setOnPlayerChangedListener( OnPlayerChangedListener listener) {
        if (listener == null) {
            return;
        }

        playerChangedListener = listener;
    }

    /**
     * As with the other listener, null is ignored rather than clearing the current one.
     */
    public static void setOnPlayerUIChangedListener( OnPlayerUIChangedListener onPlayerUIChangedListener) {
        if (onPlayerUIChangedListener == null) {
            return;
        }

        playerUIChangedListener = onPlayerUIChangedListener;
    }

    /**
     * Sets both the global BASS output volume and the current channel's own volume attribute.
     */
    public static void setVolume(float volume){
        try{
            BASS.BASS_SetVolume(volume);
            BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, volume);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the service wake lock with a new non-reference-counted lock that has a timeout. The
     * timeout is 10 minutes, or twice the duration when the track is longer: a 15-minute track
     * (900000 ms) gives 1800000 ms. ON_AFTER_RELEASE is always added to mode.
     */
    public static void setWakeMode(final Context context, final int mode) {
        try{
            long duration = AudioPlayer432.getDuration();
            long waitLong = 10* 60 * 1000;//10 minutes
            if(waitLong < AudioPlayer432.getDuration()){
                waitLong = AudioPlayer432.getDuration()*2;
            }
            if (MusicService.mWakeLock != null) {
                if (MusicService.mWakeLock.isHeld())
                    MusicService.mWakeLock.release();
                MusicService.mWakeLock = null;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            MusicService.mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode , MusicService.class.getName());
            // Without reference counting, a single release frees the lock however many times it
            // was acquired.
            MusicService.mWakeLock.setReferenceCounted(false);
            MusicService.mWakeLock.acquire(waitLong);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Re-acquires the existing lock when awake is true and the lock is not held, using the longer
     * of 10 minutes and the track duration (not doubled here). When awake is false, it releases
     * the lock. Nothing happens if no lock exists.
     */
    protected static void stayAwake(boolean awake) {
        try{
            if (MusicService.mWakeLock != null) {
                if (awake && !MusicService.mWakeLock.isHeld()) {
                    long waitLong = 10 * 60 * 1000;//10 minutes
                    if (waitLong < AudioPlayer432.getDuration()) {
                        waitLong = AudioPlayer432.getDuration();
                    }
                    MusicService.mWakeLock.acquire(waitLong);
                } else if (!awake && MusicService.mWakeLock.isHeld()) {
                    MusicService.mWakeLock.release();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Full shutdown: stops and frees the channel, releases the BASS output, drops the wake lock,
     * sends the stop notification, clears the singleton and the selected song. The next
     * getInstance then constructs a new player.
     */
    public static void stopPlayingCompletely(){
        Log.d(TAG,"stopPlayingCompletely");
        try{
            BASS.BASS_ChannelStop(channel);
            BASS.BASS_MusicFree(channel);
            BASS.BASS_Free();
            isLoading = false;
            if( instance != null){
                AudioPlayer432.duration = 0;
            }
            AudioPlayer432.channel = 0;
            stayAwake(false);
            if(instance != null){
                // notifyStop runs before selectedSongToPlay is cleared, because it reads that song
                // to check for radio.
                instance.notifyStop();
            }
            instance = null;

            Constants.selectedSongToPlay = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void stopProgressUpdate() {
        try{
            Log.d(TAG,"stopProgressUpdate");
            if(playerHandler != null && runnable != null){
                playerHandler.removeCallbacks(runnable);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the device reports low-latency audio and runs Android 9 (API 28) or later.
     */
    public static boolean supportsAAudio(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * Initialises output device 1 at 48000 Hz when hq_sample_rate is set, otherwise at 44100 Hz,
     * with flags that depend on supported_device. An exception also clears hq_sample_rate for
     * later attempts.
     */
    public static boolean tryBASSWithConfig(){
        boolean result = false;

        try{
            int sampleRate =MusicService.localDataBase.getBoolean("hq_sample_rate") ? 48000 : 44100;
            Log.d(TAG, "Try Sample Rate " +sampleRate);
            if(MusicService.localDataBase.getBoolean("supported_device")){
                //init default, with flags and accurate sample rate
                result = BASS.BASS_Init(1, sampleRate, 147456);
                Log.d(TAG, "tryBASSWithConfig supported " +result);
            }else{
                //init default
                result = BASS.BASS_Init(1, sampleRate, 16384);
                Log.d(TAG, "tryBASSWithConfig " +result);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(TAG, "Cancel Sample Rate because error");
            MusicService.localDataBase.putBoolean("hq_sample_rate",false);
        }

        return result;
    }

    /**
     * Fallback init at 41000 Hz on device 1, with flags only on supported devices. It returns
     * false on failure or exception.
     */
    public static boolean tryBASSWithSemiConfig(){
        boolean result = false;
        try{
            if(MusicService.localDataBase.getBoolean("supported_device")){
                //init default, with flags
                result = BASS.BASS_Init(1, 41000, 131072);
                Log.d(TAG, "tryBASSWithSemiConfig supported " +result);
            }else{
                //init default
                result = BASS.BASS_Init(1, 41000, 0);
                Log.d(TAG, "tryBASSWithSemiConfig " +result);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Opens a radio URL, attaches the equalizer, applies pitch, and plays. Handle 0 ends
     * preparation: isLoading is cleared, the BASS error code is logged, and the IOException thrown
     * is caught by the outer catch, so play is never reached.
     */
    public void createNetPlayer(final Context context, final String netUrl){
        Log.d(TAG, "createNetPlayer "+ netUrl);
        try{
            /* initialize the player from a network stream */
            bassCallback = new BASSCallback();
            try{
                channel = getBASSChannelFromStream(netUrl);
                CustomEqualizer.initEqualizer(context, channel);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            if(channel == 0){
                isLoading =false;
                int err = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "createNetPlayer " + err);
                String errStr = "prepare exception";
                throw new IOException(errStr);
            }

            initPlayerParams(Constants.selectedSongToPlay.isOverride432());

            /* all systems go, we are ready to play!*/
            play(context);

            // log the initial frequency
            BASS.FloatValue floatValue = new BASS.FloatValue();

            // The attribute is read after play, only for logging.
            if(BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_FREQ, floatValue)) {
                float f_freq = floatValue.value;
                Log.d(TAG, "float_freq " + f_freq);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Converts the byte position to seconds and truncates to whole seconds before scaling to
     * milliseconds. A position of 12.7 s returns 12000.
     */
    public long getPlayedDuration(){
        return  (int) BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE))*1000;
    }

    /**
     * With a selected song, returns its override flag. Otherwise it returns the success flag of
     * BASS_ChannelGetAttribute, which overwrites floatValue with the channel's current pitch, so
     * the values assigned before it are replaced.
     */
    public boolean isBypassedPitch(){
        if(Constants.selectedSongToPlay != null){
            return Constants.selectedSongToPlay.isOverride432();
        }

        BASS.FloatValue floatValue = new BASS.FloatValue();
        floatValue.value = Constants.pitch432Change;

        if(Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()){
            floatValue.value = Constants.pitch432Change;
        }else if(Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()){
            floatValue.value = Constants.pitch528Change;
        }else if(Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()){
            floatValue.value = Constants.pitch432Change;
        }

        boolean isBypassed = BASS.BASS_ChannelGetAttribute(channel,
                BASS_FX.BASS_ATTRIB_TEMPO_PITCH, floatValue);
        Log.d(TAG, "isBypassedPitch " + isBypassed);

        return isBypassed;
    }

    /**
     * A faded pause counts as paused at once, even though the channel is still audible while it
     * fades.
     */
    public boolean isPlayerPaused(){
        if(pausedFadeOn){
            return true;
        }
        return !isPlaying();
    }

    public boolean isPlayerPlaying(){
        if(pausedFadeOn){
            return false;
        }
        return isPlaying();
    }

    /**
     * With fade_on, widgets and the track state switch to paused at once, the volume slides to 0
     * over 2000 ms, and a delayed task pauses the channel after the same delay. The task does
     * nothing if resumePlaying cleared pausedFadeOn first. Without fade, or if scheduling throws,
     * the channel pauses at once.
     */
    public void pause(final Context context){
        Log.d(TAG,"pause");
        if(MusicService.localDataBase.getBoolean("fade_on")){
            Log.d(TAG,"pause fade_on");
            try{
                pausedFadeOn =true;

                MediaBroadcastManager.pauseWidgets(context,true,false);
                MediaBroadcastManager.pauseTrack(context);

                BASS.BASS_ChannelSlideAttribute(channel,BASS.BASS_ATTRIB_VOL, 0,     fadeLength-1000);
                if (playerHandler == null) {
                    playerHandler = new Handler(Looper.getMainLooper());
                }
                ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        if(!pausedFadeOn){
                            return;
                        }
                        pausedFadeOn =false;
                        BASS.BASS_ChannelPause(channel);
                        notifyPause();
                    }
                },fadeLength-1000);
            } catch (Exception ex) {
                ex.printStackTrace();
                BASS.BASS_ChannelPause(channel);
                notifyPause();
            }
        }else{
            BASS.BASS_ChannelPause(channel);
            notifyPause();
        }
    }

    /**
     * Re-attaches the equalizer, cancels any pending faded pause, and continues from the current
     * position (restart false). It then applies the same fade-in as play and notifies listeners.
     */
    public void resumePlaying(Context context){
        Log.i(TAG,"resumePlaying");

        /* initialize the equalizer for the current channel */
        CustomEqualizer.initEqualizer(context, channel);

        pausedFadeOn =false;
        BASS.BASS_ChannelPlay(channel,false);

        try{
            if(MusicService.localDataBase.getBoolean("fade_on")){
                setVolume(1);
                BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0);
                BASS.BASS_ChannelSlideAttribute(channel,BASS.BASS_ATTRIB_VOL, 1,     fadeLength);
                // verify successful slide initiation
                int err = BASS.BASS_ErrorGetCode();
                Log.d(TAG,"fade_on " + err);
            }else{
                setVolume(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setVolume(1);
        }

        notifyPlay(context);
    }

    /**
     * Negative times and radio sessions are ignored. Other times are rounded to a multiple of 8 ms
     * and converted to whole seconds for the byte offset. 12345 ms becomes 12344 and then 12 s. A
     * zero time seeks to byte 0. A positive time whose byte offset comes out 0 or less leaves the
     * position unchanged.
     */
    public void seekTo(long timeInMs, boolean updateSeek){
        if(timeInMs < 0){
            return;
        }
        if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,TAG)){
            return;
        }

        Log.i(TAG,"seekTo timeInMs " + timeInMs);
        long position =0;
        if(timeInMs > 0){
            timeInMs = getNearestWholeMultiple(timeInMs, 8);
        }
        if(timeInMs > 0){
            position = BASS.BASS_ChannelSeconds2Bytes(channel, timeInMs/1000);
            if(position <= 0){
                return;
            }
        }

        Log.d(TAG, "seekTo position " +position);
        // byte position, inexact seeking allowed
        BASS.BASS_ChannelSetPosition(channel,position,134217728);

        // Only callers that ask for it trigger an immediate progress report from the new time.
        if(updateSeek){
            sendProgressUpdate(timeInMs);
        }
    }

    /**
     * Applies the pitch choice to the current channel right away, then forwards the choice and the
     * notification flag to the listener.
     */
    public void setOverridePitch(final boolean value,boolean updateNotification){
        Log.d(TAG,"setOverridePitch " + value);
        initPlayerParams(value);

        if(playerChangedListener != null) {
            playerChangedListener.onTrackPitchOverride(value,updateNotification);
        }
    }

    /**
     * Frees the current stream and resets the playback state without notifying anyone. channel
     * becomes -1, which later BASS calls treat as an invalid handle.
     */
    public void stopImmediate(){
        Log.d(TAG,"stopImmediate");
        try{
            BASS.BASS_ChannelStop(channel);
            BASS.BASS_StreamFree(channel);
            Log.d(TAG,"stopped immediate");
            isLoading = false;
            pausedFadeOn =false;
            duration = 0;
            channel = -1;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same teardown as stopImmediate, followed by the stop notification, which also stops the
     * progress loop.
     */
    public void stopPlaying(){
        Log.d(TAG,"stopPlaying");
        try{
            BASS.BASS_ChannelStop(channel);
            BASS.BASS_StreamFree(channel);
            isLoading = false;
            pausedFadeOn =false;
            duration = 0;
            channel = -1;
            notifyStop();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Holds the BASS callback objects for one channel. Each instance is referenced from the
     * player, so the callback is not collected while BASS can still call it.
     */
    private class BASSCallback {
        /**
         * endCallbackHandler receives the sync handle from BASS_ChannelSetSync in play.
         */
        int startCallbackHandler, endCallbackHandler, statusCallbackHandler, pauseCallbackHandler;
        /**
         * Runs when the channel reaches its end. It sends the stop notification and pauses radio
         * events using the static context.
         */
        BASS.SYNCPROC endCallback = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                // Playback has ended, a new track/file can be started from here
                try{
                    Log.i(TAG,"endCallback");
                    notifyStop();
                    MusicEventsManager.pauseRadioEvent(context);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
        BASS.DOWNLOADPROC statusCallback = new BASS.DOWNLOADPROC() {
            @Override
            public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {

            }
        };
    }
}
