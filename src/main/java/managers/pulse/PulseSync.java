package managers.pulse;

import android.os.Build;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transport adapter: turns one accumulated delta into a read-merge-write pushed to Parse.
 */
final class PulseSync {

    private static final String TAG = "PulseSync";

    static final String CLASS = "Usage";

    /**
     * Fields read from the remote row and merged with the delta on every push.
     */
    static final String[] MERGED_FIELDS = {
            "sessionCount", "totalSongsPlayed", "songPlays", "totalRadioStationsPlayed",
            "totalListeningTime", "totalRadioTime",
            "songSeconds", "radioSeconds", "playCounts", "radioPlayCounts", "listeningHours",
            "equalizerUsage", "pitchShiftUsage", "weeklyStats", "monthlyStats",
            "lastPlayedSong", "lastPlayedRadio", "lastSession",
            "topTracks", "favoriteArtists", "favoriteGenres",
            "topRadioStations", "favoriteRadioStations", "pitchHistory"
    };

    /** Set once the language request has gone out; cleared again if it fails. */
    private static volatile boolean languageSent = false;

    private PulseSync() {
    }

    /** Best-effort language sync, sent at most once per process unless it fails. */
    static void rememberLanguage(ParseUser owner) {
        if (languageSent) return;
        try {
            if (!PulseIdentity.isSignedIn(owner)) return; // set only against a logged-in user
            String language = Locale.getDefault().getLanguage();
            // Codes shorter than two characters are not sent.
            if (language == null || language.length() < 2) return;
            // Set before the request so a second caller in the same burst returns at the check
            // above; the callback clears it only on error.
            languageSent = true; // claim before the request so a burst can't fire two

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("language", language);
            ParseCloud.callFunctionInBackground("setUserLanguage", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException error) {
                    // Allow a later retry after a failure.
                    if (error != null) languageSent = false;
                }
            });
        } catch (Exception ignored) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * Merges and saves one delta. Returns true only when the object was saved.
     */
    static boolean push(Map<String, Object> delta) {
        // A null delta still pushes, which refreshes the stamp fields with nothing to count.
        if (delta == null) delta = new LinkedHashMap<>();
        ParseUser owner = PulseIdentity.ensureOwner();
        if (owner == null) return false;

        // Runs before the row lookup and never blocks it; its outcome does not affect the return
        // value.
        rememberLanguage(owner);
        try {
            ParseObject row = find(owner);
            // A lookup failure throws out of find and ends in the catch, so a new row is created
            // only when the query really returned nothing.
            boolean create = row == null;
            if (create) {
                row = new ParseObject(CLASS);
                row.put("user", owner);
                // The row is readable and writable only by its owner; public access is switched
                // off in both directions.
                ParseACL acl = new ParseACL(owner);
                acl.setPublicReadAccess(false);
                acl.setPublicWriteAccess(false);
                row.setACL(acl);
            }

            // Only fields already present on the row are read; on a freshly created row this map
            // stays empty and the merge sees the delta alone.
            Map<String, Object> remote = new LinkedHashMap<>();
            for (String field : MERGED_FIELDS) {
                Object value = row.get(field);
                if (value != null) remote.put(field, plain(value));
            }
            Map<String, Object> merged = PulseMerge.merge(remote, delta);

            Set<String> counters = new HashSet<>(Arrays.asList(PulseMerge.COUNTERS));
            for (String field : MERGED_FIELDS) {
                // Counter fields go out as server-side increments of the delta's own value, so two
                // devices pushing at once both land their counts; the merged value is never
                // written for these fields.
                if (counters.contains(field)) {
                    int add = PulseUsage.num(delta.get(field));
                    if (add != 0) row.increment(field, add);
                } else if (merged.containsKey(field)) {
                    row.put(field, merged.get(field));
                }
            }

            stamp(row, owner);
            row.save();
            Log.d(TAG, (create ? "created" : "updated") + " " + CLASS + " " + row.getObjectId());
            return true;
        } catch (Exception e) {
            // One line, no stack.
            Log.d(TAG, "push failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the opt-out flag onto this device's existing row and touches nothing else.
     *
     * Returns false only when the lookup or the save failed.
     */
    static boolean stampOptOut() {
        try {
            ParseUser owner = ParseUser.getCurrentUser();
            // Returning true tells the caller the opt-out needs no further stamping, not that
            // anything was saved.
            if (owner == null) return true; // nothing of the user's exists to stamp

            ParseObject row = find(owner);
            if (row == null) return true; // nothing server-side to opt out of

            // An already-true flag returns without a save, so repeated opt-outs cost one query
            // each and no write.
            if (Boolean.TRUE.equals(row.get("communityOptOut"))) return true; // already written

            row.put("communityOptOut", true);
            row.put("lastPulseSync", new Date());
            row.save();
            Log.d(TAG, "opt-out stamped on " + row.getObjectId());
            return true;
        } catch (Exception e) {
            Log.d(TAG, "opt-out stamp failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Finds this device's object by the device key recorded on the object itself.
     *
     * A failure propagates instead of reading as "no row", so {@link #push} does not create a
     * second object beside the first.
     */
    private static ParseObject find(ParseUser owner) throws ParseException {
        String key = PulseIdentity.deviceKey();
        // With no device key there is nothing to match, so push will create a new row each time.
        if (key == null) return null;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS);
        query.whereEqualTo("deviceKeys", key);
        // Oldest first, so if two rows ever share a key every push keeps updating the same,
        // earliest one.
        query.orderByAscending("createdAt");
        List<ParseObject> rows = query.find();
        return !rows.isEmpty() ? rows.get(0) : null;
    }

    private static void stamp(ParseObject row, ParseUser owner) {
        String key = PulseIdentity.deviceKey();
        if (key != null) {
            row.put("deviceKey", key);
            row.addUnique("deviceKeys", key);
        }
        row.put("platform", PulseIdentity.platform());
        // The anonymous flag is only refreshed while the row has no linkedAt.
        if (!row.has("linkedAt")) row.put("anonymous", !PulseIdentity.isSignedIn(owner));

        // Mirrors the local opt-out preference.
        row.put("communityOptOut", PulseTracker.communityOptOut());

        String email = PulseIdentity.linkedEmail();
        // An empty or null email never clears a previously stored one.
        if (email != null && !email.isEmpty()) row.put("linkedEmail", email);

        Map<String, Object> deviceInfo = new LinkedHashMap<>();
        deviceInfo.put("platform", PulseIdentity.platform());
        deviceInfo.put("appVersion", "1.46");
        deviceInfo.put("versionCode", 146);
        deviceInfo.put("android", Build.VERSION.RELEASE);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("timezone", TimeZone.getDefault().getID());
        Long installedAt = PulseIdentity.firstInstallTime();
        if (installedAt != null) deviceInfo.put("firstInstallTime", installedAt);
        deviceInfo.put("timestamp", new Date());

        row.put("deviceInfo", deviceInfo);
        row.put("lastPulseSync", new Date());
    }

    /**
     * Converts org.json containers and nested maps/lists to plain maps and lists, recursively, so
     * the merge sees plain values. Anything else passes through unchanged.
     */
    static Object plain(Object value) {
        if (value instanceof JSONObject) return PulseStore.toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> out = new ArrayList<>();
            // opt keeps JSON nulls as they are rather than throwing on a null slot.
            for (int i = 0; i < array.length(); i++) out.add(plain(array.opt(i)));
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are cast to String; a map with non-string keys makes this throw.
                out.put((String) entry.getKey(), plain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object element : (List<?>) value) out.add(plain(element));
            return out;
        }
        return value;
    }
}
