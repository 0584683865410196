/*
 * Pauses whatever is playing each time this receiver fires, as long as the stored listen_earphones
 * setting is on. The radio is checked before the local player, both paths call
 * MusicEventsManager.pauseEvent with the same flags, and exceptions are printed rather than
 * thrown.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;

/**
 * Handles becoming noisy event (Headset disconnected, bluetooth disconnected, etc)
 */
public class NoisyReceiver extends BroadcastReceiver {

    private static String TAG = NoisyReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // The action is only logged; every broadcast delivered here is treated alike.
            Log.d(TAG, "onReceive:" + action);

            if(MusicService.localDataBase.getBoolean("listen_earphones")) {
                //Pause if either local or radio are playing
                if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                    MusicEventsManager.pauseEvent(context, false, false);
                } else if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                    MusicEventsManager.pauseEvent(context, false, false);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
