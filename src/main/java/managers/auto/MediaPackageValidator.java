/*
 * Decides whether a package and UID calling a media browser service may connect, and remembers
 * each firm verdict per pair. isCallerAllowed looks up a cache keyed on package and UID, and on a
 * miss calls validate. validate first allows the own package, own UID, system UID and Bluetooth
 * packages at the Bluetooth UID, then compares the caller's SHA-256 signing digests with its
 * allowlist entry or with the platform package's digests. Digests come from a DigestResolver, by
 * default backed by PackageManager, and both sides of each comparison pass through
 * normalizeDigest. A failed digest lookup yields a denial that is not cached, so a later call
 * tries again; the cache, platform digest set and counter are read and written only under the
 * instance lock.
 */
package managers.auto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Validates media browser-service callers.
 *
 * This app, its own UID, the system UID and Bluetooth are allowed directly. Allowlisted packages
 * are validated by certificate; any other caller must be signed with the platform key.
 * Decisions are cached; transient resolver misses are not.
 */
public class MediaPackageValidator {

    /**
     * Fixed UID of the system server; a caller with this UID is allowed without any package or
     * certificate check.
     */
    private static final int SYSTEM_UID = 1000;
    // Bluetooth process UID
    private static final int BLUETOOTH_UID = 1002;

    /**
     * Results of validate: only VERDICT_ALLOW maps to true, VERDICT_DENY is cached as false, and
     * VERDICT_DENY_TRANSIENT is returned as false without being cached, so a failed certificate
     * lookup can succeed on a later call.
     */
    private static final int VERDICT_ALLOW = 0;
    private static final int VERDICT_DENY = 1;
    private static final int VERDICT_DENY_TRANSIENT = 2;
    /**
     * Package whose signing digests stand for the platform key; a caller that is not allowlisted
     * is accepted only if one of its digests is in this package's set.
     */
    public static final String PACKAGE_ANDROID_PLATFORM = "android";

    /**
     * Either Bluetooth package name is allowed directly only together with BLUETOOTH_UID; with any
     * other UID it falls through to the certificate checks.
     */
    public static final String PACKAGE_BLUETOOTH = "com.android.bluetooth";
    public static final String PACKAGE_BLUETOOTH_GMS = "com.google.android.bluetooth";
    /**
     * Package names used as keys of the map built by buildDefaultAllowlist.
     */
    public static final String PACKAGE_GEARHEAD = "com.google.android.projection.gearhead";
    public static final String PACKAGE_ASSISTANT = "com.google.android.googlequicksearchbox";
    public static final String PACKAGE_CAR_ASSISTANT = "com.google.android.carassistant";
    public static final String PACKAGE_AUTO_SIMULATOR = "com.google.android.autosimulator";
    public static final String PACKAGE_WEAR = "com.google.android.wearable.app";

    /**
     * Log tag holding the fully qualified class name; it is not final, so it can be reassigned.
     */
    public static String TAG = MediaPackageValidator.class.getName();

    /**
     * package -> acceptable SHA-256 signing cert fingerprints
     */
    private final Map<String, Set<String>> allowlist;
    /**
     * May be null, in which case every certificate lookup counts as unresolved and ends in a
     * transient, uncached denial.
     */
    private final DigestResolver digestResolver;
    /**
     * Maps "package|uid" to a firm verdict; nothing in this class removes entries, so a pair's
     * first firm verdict stands for the life of the instance.
     */
    private final Map<String, Boolean> cache = new HashMap<>();
    private final String ownPackageName;
    private final int ownUid;
    /**
     * Filled on the first successful platform lookup and reused afterwards; stays null while
     * lookups fail.
     */
    private Set<String> cachedPlatformDigests;
    /**
     * Counts calls to validate, that is cache misses including transient denials; read through
     * getValidationCount.
     */
    private int validationCount = 0;

    /**
     * Uses this app's package name and process UID, a fresh default allowlist and a
     * PackageManager-backed resolver.
     */
    public MediaPackageValidator(Context context) {
        this(context.getPackageName(),
                android.os.Process.myUid(),
                buildDefaultAllowlist(),
                new PackageManagerDigestResolver(context));
    }

    /**
     * Takes the identity, allowlist and resolver directly so a fake DigestResolver can be
     * injected. The allowlist is read on every uncached call; if it is null, validate throws for
     * any caller not passed by the identity checks, and isCallerAllowed turns that into an
     * uncached false.
     */
    public MediaPackageValidator(String ownPackageName, int ownUid,
                                 Map<String, Set<String>> allowlist, DigestResolver digestResolver) {
        this.ownPackageName = ownPackageName;
        this.ownUid = ownUid;
        this.allowlist = allowlist;
        this.digestResolver = digestResolver;
    }

    /**
     * Formats a digest as lowercase colon-separated hex (e.g. "19:75:b2:....:00").
     */
    public static String formatDigest(byte[] digestBytes) {
        // Null input gives an empty string instead of throwing.
        if (digestBytes == null) {
            return "";
        }
        try {
            // Three characters per byte is one more than the exact output size of 3n-1, so the
            // builder never grows.
            StringBuilder builder = new StringBuilder(digestBytes.length * 3);
            for (int i = 0; i < digestBytes.length; i++) {
                if (i > 0) {
                    builder.append(':');
                }
                // %02x on a byte prints its unsigned two-digit form, e.g. (byte) 0xFA gives "fa"
                // and 0 gives "00", so every entry is exactly two characters.
                builder.append(String.format(Locale.US, "%02x", digestBytes[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Normalize a fingerprint to lowercase and strip whitespace for comparison.
     */
    public static String normalizeDigest(String digest) {
        if (digest == null) {
            return "";
        }
        // All whitespace is removed and letters lowercased, so " AB:cd " becomes "ab:cd"; colons
        // are kept, so a fingerprint written without separators never matches a colon-separated
        // one.
        return digest.replaceAll("\\s+", "").toLowerCase(Locale.US);
    }

    /**
     * True when at least one of the actual signing digests matches an allowlist entry.
     */
    public static boolean matchesAllowlist(Set<String> allowed, List<String> actualDigests) {
        // Null on either side counts as no match; an empty allowed set or empty digest list also
        // ends false through the loops below.
        if (allowed == null || actualDigests == null) {
            return false;
        }
        try {
            // The allowed entries are normalized into a new set on each call so entries in any
            // case or spacing compare equal to resolver output.
            Set<String> normalizedAllowed = new HashSet<>();
            for (String entry : allowed) {
                normalizedAllowed.add(normalizeDigest(entry));
            }
            // One matching digest is enough: for a package signed by [x, y] checked against {y},
            // the loop returns true at y.
            for (String digest : actualDigests) {
                if (normalizedAllowed.contains(normalizeDigest(digest))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only for VERDICT_ALLOW. The key joins package and UID with '|', so the same
     * package calling from another UID is validated separately. A null or empty package and any
     * exception give false without a cache entry.
     */
    public synchronized boolean isCallerAllowed(String callingPackage, int callingUid) {
        try {
            if (callingPackage == null || callingPackage.length() == 0) {
                return false;
            }
            String cacheKey = callingPackage + "|" + callingUid;
            Boolean cached = cache.get(cacheKey);
            // A cached verdict skips validate and all certificate lookups.
            if (cached != null) {
                return cached;
            }

            int verdict = validate(callingPackage, callingUid);
            boolean allowed = verdict == VERDICT_ALLOW;
            // Transient denials are not stored, so a resolver miss is retried on the next call
            // instead of being remembered as false.
            if (verdict != VERDICT_DENY_TRANSIENT) {
                cache.put(cacheKey, allowed);
            }
            return allowed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Identity shortcuts run first and need no PackageManager access; certificates are resolved
     * only after them. Because of this order, a caller with the system UID is allowed even when it
     * names an allowlisted package whose certificates would not match.
     */
    private int validate(String callingPackage, int callingUid) {
        validationCount++;

        // A caller naming this app's package is allowed on the name alone, before any UID or
        // certificate check.
        if (ownPackageName != null && ownPackageName.equals(callingPackage)) {
            return VERDICT_ALLOW;
        }
        if (callingUid == ownUid) {
            return VERDICT_ALLOW;
        }
        if (callingUid == SYSTEM_UID) {
            return VERDICT_ALLOW;
        }
        // A Bluetooth package calling with another UID does not return here; it continues to the
        // allowlist or platform-key checks.
        if (isBluetoothPackage(callingPackage)) {
            if (callingUid == BLUETOOTH_UID) {
                return VERDICT_ALLOW;
            }
        }

        // An allowlist entry with an empty set counts as absent, so that package falls to the
        // platform-key rule.
        Set<String> expected = allowlist.get(callingPackage);
        if (expected != null && expected.size() > 0) {
            List<String> actualDigests = digestResolver != null ? digestResolver.resolveDigests(callingPackage) : null;
            // Null means the lookup failed; an empty list instead reaches matchesAllowlist and
            // becomes a firm, cached denial.
            if (actualDigests == null) {
                Log.w(TAG, "Could not resolve signing certs for browse caller: " + callingPackage + " - rejecting without caching");
                return VERDICT_DENY_TRANSIENT;
            }
            boolean matches = matchesAllowlist(expected, actualDigests);
            if (!matches) {
                Log.w(TAG, "Certificate mismatch for browse caller: " + callingPackage);
            }
            return matches ? VERDICT_ALLOW : VERDICT_DENY;
        }

        // Not allowlisted: accept only callers signed with the platform key.
        List<String> actualDigests = digestResolver != null ? digestResolver.resolveDigests(callingPackage) : null;
        // The caller's own digests are resolved before the platform set, so a caller whose package
        // cannot be read fails before any platform lookup.
        if (actualDigests == null) {
            Log.w(TAG, "Could not resolve signing certs for unknown browse caller: " + callingPackage + " - rejecting without caching");
            return VERDICT_DENY_TRANSIENT;
        }
        // Resolved once and then kept; a failed lookup returns null and is tried again on the next
        // uncached call.
        Set<String> platform = resolvePlatformDigests();
        if (platform == null) {
            Log.w(TAG, "Could not resolve platform signing cert - rejecting " + callingPackage + " without caching");
            return VERDICT_DENY_TRANSIENT;
        }
        // matchesAllowlist is reused with the platform digests as the allowed set, so they are
        // normalized the same way as allowlist entries.
        if (matchesAllowlist(platform, actualDigests)) {
            Log.i(TAG, "Allowing platform-signed browse caller: " + callingPackage);
            return VERDICT_ALLOW;
        }
        Log.w(TAG, "Rejecting unknown browse caller: " + callingPackage + " uid=" + callingUid);
        return VERDICT_DENY;
    }

    /**
     * Synchronized so the read sees the increments made inside isCallerAllowed.
     */
    public synchronized int getValidationCount() {
        return validationCount;
    }

    /**
     * Returns null when the resolver is missing, throws or returns an empty list; such results are
     * not stored, so the lookup repeats on the next uncached call.
     */
    private Set<String> resolvePlatformDigests() {
        if (cachedPlatformDigests != null) {
            return cachedPlatformDigests;
        }
        try {
            List<String> platformDigests = digestResolver == null
                    ? null
                    : digestResolver.resolveDigests(PACKAGE_ANDROID_PLATFORM);
            if (platformDigests == null || platformDigests.isEmpty()) {
                return null;
            }
            // Copied into a HashSet so the stored set is independent of the list the resolver
            // returned.
            cachedPlatformDigests = new HashSet<>(platformDigests);
            return cachedPlatformDigests;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new mutable map on each call, so changing the result affects no other validator.
     * Entries are written lowercase and colon-separated like formatDigest output, though
     * matchesAllowlist normalizes either way; a package may list several fingerprints and the same
     * fingerprint may appear under several packages.
     */
    public static Map<String, Set<String>> buildDefaultAllowlist() {
        Map<String, Set<String>> map = new HashMap<>();
        try {
            Set<String> gearhead = new HashSet<>();
            gearhead.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            gearhead.add("70:81:1a:3e:ac:fd:2e:83:e1:8d:a9:bf:ed:e5:2d:f1:6c:e9:1f:2e:69:a4:4d:21:f1:8a:b6:69:91:13:07:71");
            gearhead.add("fd:b0:0c:43:db:de:8b:51:cb:31:2a:a8:1d:3b:5f:a1:77:13:ad:b9:4b:28:f5:98:d7:7f:8e:b8:9d:ac:ee:df");
            gearhead.add("1c:a8:dc:c0:be:d3:cb:d8:72:d2:cb:79:12:00:c0:29:2c:a9:97:57:68:a8:2d:67:6b:8b:42:4f:b6:5b:52:95");
            map.put(PACKAGE_GEARHEAD, gearhead);

            Set<String> simulator = new HashSet<>();
            simulator.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            map.put(PACKAGE_AUTO_SIMULATOR, simulator);

            Set<String> assistant = new HashSet<>();
            assistant.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            assistant.add("f0:fd:6c:5b:41:0f:25:cb:25:c3:b5:33:46:c8:97:2f:ae:30:f8:ee:74:11:df:91:04:80:ad:6b:2d:60:db:83");
            map.put(PACKAGE_ASSISTANT, assistant);

            Set<String> carAssistant = new HashSet<>();
            carAssistant.add("17:e2:81:11:06:2f:97:a8:60:79:7a:83:70:5b:f8:2c:7c:c0:29:35:56:6d:46:22:bc:4e:cf:ee:1b:eb:f8:15");
            carAssistant.add("74:b6:fb:f7:10:e8:d9:0d:44:d3:40:12:58:89:b4:23:06:a6:2c:43:79:d0:e5:a6:62:20:e3:a6:8a:bf:90:e2");
            map.put(PACKAGE_CAR_ASSISTANT, carAssistant);

            Set<String> wear = new HashSet<>();
            wear.add("69:d0:72:16:9a:2c:6b:2f:5a:cc:59:0c:e4:33:a1:1a:c3:df:55:1a:df:ee:5d:5f:63:c0:83:b7:22:76:2e:19");
            wear.add("85:cd:59:73:54:1b:e6:f4:77:d8:47:a0:bc:c6:aa:25:27:68:4b:81:9c:d5:96:85:29:66:4c:b0:71:57:b6:fe");
            map.put(PACKAGE_WEAR, wear);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private boolean isBluetoothPackage(String packageName) {
        return PACKAGE_BLUETOOTH.equals(packageName) ||
                PACKAGE_BLUETOOTH_GMS.equals(packageName);
    }

    /**
     * Implementations return a package's signing digests, or null when they cannot be read;
     * validate treats null as a transient failure and an empty list as a firm mismatch.
     */
    public interface DigestResolver {
        List<String> resolveDigests(String packageName);
    }

    /**
     * Reads signer certificates from PackageManager and hashes each one with SHA-256 into
     * formatDigest form.
     */
    private static class PackageManagerDigestResolver implements DigestResolver {
        private final Context context;

        PackageManagerDigestResolver(Context context) {
            // The application context is kept when present, so the resolver does not hold a
            // shorter-lived context such as an Activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        public List<String> resolveDigests(String packageName) {
            List<String> digests = new ArrayList<>();
            try {
                PackageManager pm = context.getPackageManager();
                Signature[] signatures;
                // From API 28 the signers come from GET_SIGNING_CERTIFICATES and
                // getApkContentsSigners; older releases read the signatures field requested with
                // GET_SIGNATURES.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                    signatures = packageInfo.signingInfo == null
                            ? null
                            : packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    signatures = packageInfo.signatures;
                }
                // Missing signer data, including a null signingInfo above, is reported as
                // unresolved rather than as an empty list.
                if (signatures == null) {
                    return null;
                }
                // One MessageDigest serves all signers; reset before each keeps the hashes
                // independent, giving one fingerprint per signer in signer order.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (Signature signature : signatures) {
                    md.reset();
                    digests.add(formatDigest(md.digest(signature.toByteArray())));
                }
                return digests;
            } catch (Exception e) {
                // An unknown package or an unavailable SHA-256 algorithm ends here with null,
                // which validate treats as transient.
                e.printStackTrace();
                return null;
            }
        }
    }
}
