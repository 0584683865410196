package managers.pulse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stable device key, stored emails and install time, plus the Parse user the pulse is written as:
 * the current user, or an anonymous user logged in on demand. Never throws.
 */
public final class PulseIdentity {
    private static final String TAG = "PulseIdentity";
    static final String KEY_DEVICE = "pulse_device_key";
    static final String KEY_EMAIL = "pulse_linked_email";
    static final String KEY_INSTALL = "pulse_first_install";
    /**
     * Install times below this floor are treated as invalid, both when stored and when read back.
     */
    static final long MIN_INSTALL_MS = 1230768000000L;

    private PulseIdentity() {}

    /** True only for a non-anonymous account; an anonymous or absent user is not signed in. */
    public static boolean isSignedIn(ParseUser u) {
        try {
            return u != null && !ParseAnonymousUtils.isLinked(u);
        } catch (Exception e) {
            // If the anonymous-link check throws, any non-null user counts as signed in.
            return u != null;
        }
    }

    public static boolean isSignedIn() {
        try {
            return isSignedIn(ParseUser.getCurrentUser());
        } catch (Exception e) {
            return false;
        }
    }

    /** Client platform sent with every write. */
    public static String platform() {
        return "android_radio";
    }

    /** Stable per-install random key (lazy-generated). Null if storage is missing or throws. */
    public static synchronized String deviceKey() {
        try {
            if (MusicService.localDataBase == null) return null;
            String k = MusicService.localDataBase.getString(KEY_DEVICE);
            // An empty stored value is treated as missing and replaced with a new random key.
            if (k == null || k.isEmpty()) {
                k = UUID.randomUUID().toString();
                MusicService.localDataBase.putString(KEY_DEVICE, k);
            }
            return k;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores PackageManager's firstInstallTime once. An existing valid value is never overwritten,
     * and values before MIN_INSTALL_MS are not stored.
     */
    public static void rememberInstallTime(Context context) {
        try {
            if (context == null || MusicService.localDataBase == null) return;
            // A stored value that fails to parse or is below the floor does not block a fresh read
            // from PackageManager.
            if (parseInstallTime(MusicService.localDataBase.getString(KEY_INSTALL)) != null) return;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.firstInstallTime >= MIN_INSTALL_MS) {
                MusicService.localDataBase.putString(KEY_INSTALL, String.valueOf(info.firstInstallTime));
            }
        } catch (Exception e) {
            Log.d(TAG, "install time not read: " + e);
        }
    }

    /** First PackageManager-reported install time, or null while unavailable/corrupted. */
    public static Long firstInstallTime() {
        try {
            return MusicService.localDataBase == null
                    ? null
                    : parseInstallTime(MusicService.localDataBase.getString(KEY_INSTALL));
        } catch (Exception e) {
            return null;
        }
    }

    static Long parseInstallTime(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            long value = Long.parseLong(raw.trim());
            // Values below the floor come back as null, so callers cannot tell them from an absent
            // value.
            return value >= MIN_INSTALL_MS ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The stored linked email, or null if unknown. */
    public static String linkedEmail() {
        try {
            return MusicService.localDataBase == null ? null : MusicService.localDataBase.getString(KEY_EMAIL);
        } catch (Exception e) {
            return null;
        }
    }

    // The linked email, else the newsletter email, trimmed and lower-cased; null if neither is set.
    // Best-effort, never throws.
    public static String knownEmail() {
        String linked = linkedEmail();
        // A linked email that is blank after trimming falls through to the newsletter email.
        if (linked != null && !linked.trim().isEmpty()) return linked.trim().toLowerCase();
        try {
            String newsletterEmail = MusicService.localDataBase == null
                    ? null
                    : MusicService.localDataBase.getString("newsletter_email");
            if (newsletterEmail == null || newsletterEmail.trim().isEmpty()) return null;
            return newsletterEmail.trim().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /** Persist the given email, trimmed and lower-cased. No-op for null. */
    public static void rememberEmail(String email) {
        try {
            if (email != null && MusicService.localDataBase != null) {
                // Stored without a blank check, so an empty string can be stored; knownEmail then
                // skips it.
                MusicService.localDataBase.putString(KEY_EMAIL, email.trim().toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolve the Parse user for the pulse, blocking so it is meant for a worker thread. The current
     * user if there is one; else logs in an anonymous user, waiting up to 20 seconds. Null when that
     * login fails or times out.
     */
    static ParseUser ensureOwner() {
        try {
            ParseUser u = ParseUser.getCurrentUser();
            // Any current user is returned, anonymous or not.
            if (u != null) return u;

            final ParseUser[] out = new ParseUser[1];
            final Exception[] err = new Exception[1];
            final CountDownLatch done = new CountDownLatch(1);
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    out[0] = user;
                    err[0] = e;
                    done.countDown();
                }
            });
            // A timeout and a failed login both return null; err is null when the wait timed out.
            if (done.await(20, TimeUnit.SECONDS) && out[0] != null) {
                Log.d(TAG, "anonymous pulse identity " + out[0].getObjectId());
                return out[0];
            }
            Log.d(TAG, "anonymous login failed: " + err[0]);
            return null;
        } catch (Exception e) {
            Log.d(TAG, "no identity: " + e.getMessage());
            return null;
        }
    }
}
