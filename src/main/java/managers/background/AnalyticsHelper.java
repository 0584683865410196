/*
 * Sends app usage events to Firebase Analytics. Every method logs an event named "Player" whose
 * Bundle holds a category, action, label and a value of 1. The methods differ only in which page
 * or choice they put into action and label. The three UX events share one category, while song
 * plays use their own category and carry the artist and title.
 */
package managers.background;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import objects.Constants;

public class AnalyticsHelper {

    private static String TAG = AnalyticsHelper.class.getCanonicalName();

    private static String specificAppumNameCategory = "UX";

    /**
     * The label is the given name plus "_Pressed", so "Settings" is logged as "Settings_Pressed";
     * a null name becomes "null_Pressed" through string concatenation.
     */
    public static void visitsEvent(Context context, String specificAppumName)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", specificAppumNameCategory);
        params.putString("action", "PelvinixPage");
        params.putString("label", specificAppumName + "_Pressed");
        params.putLong("value", 1);
        firebaseAnalytics.logEvent("Player", params);
        Log.i(TAG, "Visits Event");
    }

    /**
     * Logs a fixed label for the main player page; its log line reuses the "Visits Event" text, so
     * logcat output does not distinguish it from visitsEvent.
     */
    public static void bypassEvent(Context context)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", specificAppumNameCategory);
        params.putString("action", "MainPlayerPage");
        params.putString("label", "BypassPressed");
        params.putLong("value", 1);
        firebaseAnalytics.logEvent("Player", params);
        Log.i(TAG, "Visits Event");
    }

    /**
     * selectedPossibility indexes the five-entry sendVia array, so only 0 through 4 are valid: 4
     * logs "Rated", and any other value throws ArrayIndexOutOfBoundsException before any event is
     * sent.
     */
    public static void ShareRateEvent(Context context, int selectedPossibility)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        String[] sendVia = new String[]{"Facebook", "WhatsApp", "Message", "Email", "Rated"};
        Bundle params = new Bundle();
        params.putString("category", specificAppumNameCategory);
        params.putString("action", "ShareRatePage");
        params.putString("label", sendVia[selectedPossibility]);
        params.putLong("value", 1);
        firebaseAnalytics.logEvent("Player", params);
        Log.i(TAG, "ShareRateEvent - " + sendVia[selectedPossibility]);
    }

    public static void SongPlayedEvent(Context context, String song, String artist)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Skips songs whose title or artist is the default placeholder; a null artist or song
        // throws here.
        if (!song.equalsIgnoreCase(Constants.songTitleDefaultValue) && !artist.equalsIgnoreCase(Constants.songArtistDefaultValue)) {
            Bundle params = new Bundle();
            params.putString("category", "SongPlayed");
            // Artist and title are lower-cased, so spellings that differ only in capitalisation
            // are logged with the same action and label.
            params.putString("action", artist.toLowerCase());
            params.putString("label", song.toLowerCase());
            params.putLong("value", 1);
            firebaseAnalytics.logEvent("Player", params);
            Log.i(TAG, "SongPlayedEvent - " + song);
        }
    }
}
