/*
 * Reacts to headset plug and unplug broadcasts when the stored listen_earphones setting is on: it
 * pauses playback on unplug and resumes it on plug. Constants.isEarphonesPlugged is the shared
 * state that makes each reaction fire once per transition. It is read before acting and then set
 * to the new state, whatever the setting is.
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

public class EarPhonesReceiver extends BroadcastReceiver {
    public static String TAG = EarPhonesReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 0 for unplugged and 1 for plugged. The default of -1 when the
                // extra is absent falls to the default branch, which only logs.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        try {
                            // Acting only while the flag still says plugged skips repeated unplug
                            // broadcasts. The radio gets pauseRadioEvent, while the local player
                            // gets pauseEvent only if it is actually playing.
                            if(MusicService.localDataBase.getBoolean("listen_earphones") && Constants.isEarphonesPlugged) {
                                if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                                    Log.d(TAG, "Headset is unplugged");
                                    MusicEventsManager.pauseRadioEvent(context);
                                }
                                else if(MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                                    Log.d(TAG, "Headset is unplugged");
                                    MusicEventsManager.pauseEvent(context, true, false);
                                }
                            }
                            // This is set outside the check, so the flag follows the hardware even
                            // when the setting is off or no pause was needed.
                            Constants.isEarphonesPlugged = false;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            // The mirror of the unplug case: acting only while the flag says
                            // unplugged stops a repeated plug broadcast from starting playback
                            // twice. Live radio resumes through playRadioEvent and anything else
                            // through playEvent.
                            if(MusicService.localDataBase.getBoolean("listen_earphones") && !Constants.isEarphonesPlugged) {
                                Log.d(TAG, "Headset is plugged");
                                if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay))
                                    MusicEventsManager.playRadioEvent(context);
                                else
                                    MusicEventsManager.playEvent(context, true);
                            }
                            Constants.isEarphonesPlugged = true;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
