package managers.ads;

import android.util.Log;

/**
 * One log tag for the campaign, status and store fetches.
 */
public final class AdsLog {

    private static final String TAG = "Ads";

    private AdsLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message, Throwable error) {
        Log.w(TAG, message, error);
    }
}
