package managers.callbacks;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;

import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;

/**
 * Transport controls from the media session (lock screen, headset buttons, Bluetooth) mapped onto
 * the same events the notification buttons use. Nothing happens once the service is gone.
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {

    private static final String TAG = MediaSessionCallback.class.getName();

    private final WeakReference<MusicService> musicServiceRef;

    public MediaSessionCallback(WeakReference<MusicService> musicServiceRef) {
        this.musicServiceRef = musicServiceRef;
    }

    @Override
    public void onPlay() {
        Log.d(TAG, "onPlay");
        MusicService service = musicServiceRef.get();
        // playEvent starts the radio itself when a station is selected.
        if (service != null)
            MusicEventsManager.playEvent(service, true);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        pauseOrStop();
    }

    @Override
    public void onSkipToNext() {
        Log.d(TAG, "onSkipToNext");
        MusicService service = musicServiceRef.get();
        if (service != null)
            MusicEventsManager.nextEvent(service);
    }

    @Override
    public void onSkipToPrevious() {
        Log.d(TAG, "onSkipToPrevious");
        MusicService service = musicServiceRef.get();
        if (service != null)
            MusicEventsManager.previousEvent(service);
    }

    @Override
    public void onSeekTo(long pos) {
        Log.d(TAG, "onSeekTo " + pos);
        if (musicServiceRef.get() != null && MusicService.player != null)
            MusicService.player.seekTo(pos, true);
    }

    /**
     * Stop pauses: MusicEventsManager.stopEvent ends the track, and a track end plays the next one.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        pauseOrStop();
    }

    private void pauseOrStop() {
        MusicService service = musicServiceRef.get();
        if (service == null)
            return;
        // Live radio has no pause: it is stopped, as from the notification.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG))
            MusicEventsManager.pauseRadioEvent(service);
        else
            MusicEventsManager.pauseEvent(service, true, false);
    }
}
