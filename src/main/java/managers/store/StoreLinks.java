package managers.store;

import java.net.URI;
import java.util.Locale;

/**
 * Helpers for store click-target URLs.
 */
public final class StoreLinks {

    private StoreLinks() { }

    /**
     * True when the URL's host is the Play Store (exact host match, case-insensitive).
     * An unparseable URL returns false.
     */
    public static boolean opensPlayStore(String url) {
        if (url == null) return false;
        try {
            // A URL without an authority, such as a "market:" scheme link, has a null host and
            // gives false.
            String host = new URI(url).getHost();
            if (host == null) return false;
            String h = host.toLowerCase(Locale.ROOT);
            // Subdomains do not match, and neither does any host other than these two.
            return h.equals("play.google.com") || h.equals("market.android.com");
        } catch (Exception unparseable) {
            return false;
        }
    }
}
