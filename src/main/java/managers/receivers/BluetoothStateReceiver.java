/*
 * Pauses playback when a Bluetooth link drops. On an ACL disconnect broadcast it checks whether
 * the radio is active or the local player is playing, and in either case calls
 * MusicEventsManager.pauseEvent. Any exception is printed and swallowed, so the receiver never
 * throws.
 */
package managers.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private static String TAG = BluetoothStateReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            // Only the disconnect action leads to a pause. The radio is checked first, and the
            // local player is consulted only when the radio is not active; its null check covers
            // MusicService.player being unset.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "onReceive - PAUSE");
                //Pause if either local or radio are playing
                if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                    MusicEventsManager.pauseEvent(context, false, false);
                }
                else if(MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                    MusicEventsManager.pauseEvent(context, false, false);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
