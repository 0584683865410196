package managers.ads;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import managers.UI.HouseAdRotation;

/** Decides whether a house creative's click URL opens an in-app Pro screen, by its last path segment. */
public final class HouseCreativeLink {

    private HouseCreativeLink() {}

    /** A house creative shows only when one exists and the rotation promotes in this session. */
    public static boolean showsCreative(boolean active, long session) {
        return active && HouseAdRotation.promotesIn(session);
    }

    /**
     * A house creative opens the in-app Pro screen only when its click URL is https and
     * its last path segment is one of the Pro screen names.
     */
    public static boolean opensProScreen(String kind, String clickUrl) {
        if (!"house".equals(kind) || clickUrl == null) return false;
        try {
            // URI.create throws on a malformed URL; the catch turns that into false.
            URI uri = URI.create(clickUrl.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            return PRO_SCREEN_WORDS.contains(lastSegment(uri.getPath()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Query value of {@code screen} that opens the lifetime offer. */
    static final String LIFETIME_SCREEN = "lifetime";
    /** Trigger name for opening the Pro screen from a remote banner. */
    public static final String PRO_SCREEN_TRIGGER = "banner_remote";

    /** True for a Pro-screen link whose query has {@code screen=lifetime}. */
    public static boolean opensLifetimeScreen(String kind, String clickUrl) {
        if (!opensProScreen(kind, clickUrl)) return false;
        try {
            String query = URI.create(clickUrl.trim()).getRawQuery();
            if (query == null) return false;
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                // Pairs with no '=' or with an empty key are skipped.
                if (equals <= 0) continue;
                // Keys and values are decoded and trimmed, and compared ignoring case, so
                // "Screen=LIFETIME" also matches.
                String key = URLDecoder.decode(pair.substring(0, equals), "UTF-8").trim();
                String value = URLDecoder
                        .decode(pair.substring(equals + 1), "UTF-8").trim();
                if ("screen".equalsIgnoreCase(key) && LIFETIME_SCREEN.equalsIgnoreCase(value))
                    return true;
            }
        } catch (Exception e) {
            // A malformed query is not a lifetime link.
        }
        return false;
    }

    /** Last path segments that open the Pro screen. */
    static final Set<String> PRO_SCREEN_WORDS = new HashSet<>(
            Arrays.asList("plans", "pro", "tunings", "eq", "radio",
                    "no-ads", "skins"));

    static String lastSegment(String path) {
        if (path == null) return "";
        String[] parts = path.split("/");
        // Trailing and doubled slashes are skipped. Example: "/x/Pro/" gives "pro".
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty())
                return parts[i].toLowerCase(Locale.ROOT);
        }
        return "";
    }
}
