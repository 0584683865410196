/*
 * Listens for connectivity-change broadcasts and forwards each one to a registered MusicCallback
 * as a NETWORK_CHANGED continueLoad call with no data. setEventCallback must be called before a
 * broadcast arrives; until then broadcasts are only logged. NetworkUtil maps the active network to
 * wifi, mobile or not-connected codes.
 */
package managers.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import managers.callbacks.MusicCallback;

import objects.Constants;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private final static String TAG = NetworkChangeReceiver.class.getName();
    private MusicCallback eventCallback;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Log.d(TAG, "onReceive");
            new NetworkUtil().getConnectivityStatusString(context);
            String action = intent.getAction();
            // Broadcasts with any other action are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (eventCallback == null) {
                    Log.d(TAG, "eventCallback null");
                }
                if (context != null && eventCallback != null) {
                    Log.d(TAG, "NETWORK_CHANGED");
                    eventCallback.continueLoad(Constants.TYPE_CALLBACK.NETWORK_CHANGED.getValue(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEventCallback(MusicCallback callback) {
        Log.d(TAG, "setEventCallback");
        this.eventCallback = callback;
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing receiver, which onReceive
     * supplies.
     */
    public class NetworkUtil {
        public int TYPE_WIFI = 1;
        public int TYPE_MOBILE = 2;
        public int TYPE_NOT_CONNECTED = 0;

        public final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public final int NETWORK_STATUS_WIFI = 1;
        public final int NETWORK_STATUS_MOBILE = 2;

        public NetworkUtil() {

        }

        public int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo gives null when no network is active. Any type other than Wi-Fi
            // or mobile, such as ethernet, also gives TYPE_NOT_CONNECTED.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * The two code sets share the values 0, 1 and 2, so for every value getConnectivityStatus
         * returns, the result equals its input.
         */
        public int getConnectivityStatusString(Context context) {
            int conn = getConnectivityStatus(context);
            if (conn == TYPE_WIFI) {
                return NETWORK_STATUS_WIFI;
            } else if (conn == TYPE_MOBILE) {
                return NETWORK_STATUS_MOBILE;
            } else if (conn == TYPE_NOT_CONNECTED) {
                return NETWORK_STATUS_NOT_CONNECTED;
            }
            return NETWORK_STATUS_NOT_CONNECTED;
        }
    }
}
