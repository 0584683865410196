/*
 * Holds a media-button receiver and a double-click detector. The detector compares each call's
 * wall-clock time with the previous call's time, which is kept in a static field shared by all
 * instances.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class PhysicalMediaButtonsReceiver extends BroadcastReceiver {

    private static final String TAG = PhysicalMediaButtonsReceiver.class.getName();

    private KeyEvent event;

    private static long lastClickTime;


    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

    /**
     * Returns true when this call comes within 800 ms of the previous one, and either way records
     * the current time as the new reference. For example, calls at 1000 and 1500 give a delta of
     * 500 and true; a third call at 2600 gives 1100 and false.
     */
    private synchronized boolean detectDoubleClickOnMedia(){
        long clickTime = System.currentTimeMillis();
        Log.d(TAG, "clickTime - " + clickTime);
        Log.d(TAG, "lastClickTime - " + lastClickTime);
        long delta = clickTime - lastClickTime;
        Log.d(TAG, "delta - " + delta);

        if (delta <= 800) {
            lastClickTime = clickTime; //Reset clickTime
            return true;
        } else {
            lastClickTime = clickTime; //Reset clickTime
            return false;
        }
    }

}
