/*
 * Holds a fixed catalog of product entries for a TV "our apps" screen, plus a separate studio
 * entry, with helpers for QR links and email input. The static block builds the list once when the
 * class loads and stores it unmodifiable. all returns that same list and byId scans it. The studio
 * entry lives outside the list. qrUrl adds tracking parameters to a link, packing them into one
 * referrer value for Play Store links. looksLikeEmail is a light shape check on typed text.
 */
package managers.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TvProducts {

    public static final String EMAIL_SOURCE = "android_tv_products";

    public static final String FAMILY_URL = "https://family.example";
    public static final String STUDIO_URL = "https://studio.example";

    /**
     * Picks the artwork for an entry; each product and the studio entry carry one.
     */
    public enum Icon { PLAYER, RADIO, WEB, EXTENSION, GUIDE, APPLE, STUDIO }

    /**
     * Every field is final and the constructor is package-private, so entries come from the static
     * block below.
     */
    public static final class Product {
        public final String id;
        public final String name;
        public final String platform;
        public final String tagline;
        public final String description;
        public final String url;
        public final Icon icon;

        Product(String id, String name, String platform, String tagline,
                String description, String url, Icon icon) {
            this.id = id;
            this.name = name;
            this.platform = platform;
            this.tagline = tagline;
            this.description = description;
            this.url = url;
            this.icon = icon;
        }
    }

    /**
     * ALL keeps insertion order, which all returns unchanged; STUDIO is kept out of ALL, so byId
     * never returns it.
     */
    private static final List<Product> ALL;
    private static final Product STUDIO;

    static {
        // The order of the add calls below is the order of the list that all returns.
        List<Product> list = new ArrayList<>();
        list.add(new Product(
                "player_android",
                "432 Player",
                "Android",
                "Your music, retuned to 432 Hz",
                "The original 432 Hz and 528 Hz music player: real-time pitch shift for every file in your library, 10-band EQ, FLAC and hi-res audio, custom frequencies, Chromecast.",
                "https://play.google.com/store/apps/details?id=com.example.player_app",
                Icon.PLAYER));
        list.add(new Product(
                "player_ios",
                "432 Player",
                "iPhone & iPad",
                "432 Hz and 528 Hz, wherever you are",
                "432 Player for iPhone and iPad: play your library and streams retuned to 432 Hz, 528 Hz or any frequency, with the same living engine as on Android.",
                "https://apps.apple.com/app/example-player/id000000000",
                Icon.APPLE));
        list.add(new Product(
                "web_desktop",
                "432 Player",
                "Web \u00b7 Mac \u00b7 Windows",
                "Advanced 432 Player for desktop and browsers",
                "The flagship player on the big screen: local files, radio, playlists and studio-grade retuning, in the browser at player-web.example or as a Mac and Windows app.",
                "https://player-web.example",
                Icon.WEB));
        list.add(new Product(
                "chrome_extension",
                "Ultimate 432Hz Converter",
                "Chrome \u00b7 Brave \u00b7 Edge",
                "Tune YouTube and Spotify to 432 Hz too",
                "Converts YouTube, Spotify, Tidal, Apple Music and any music service to 432 Hz and the Solfeggio frequencies, live in your browser.",
                "https://chromewebstore.google.com/detail/example-converter/EXTENSION_ID_PLACEHOLDER",
                Icon.EXTENSION));
        list.add(new Product(
                "radio_android",
                "432 Radio",
                "Android \u00b7 Auto \u00b7 Automotive",
                "30,000 stations in 432 Hz, free",
                "The radio you are listening to now, for your phone and your car: 30,000 online stations from 300+ countries, retuned live, with favorites and now-playing metadata.",
                "https://play.google.com/store/apps/details?id=com.example.radio_app",
                Icon.RADIO));
        list.add(new Product(
                "guide",
                "432Hz Guide",
                "Read online",
                "The science and story behind 432 Hz",
                "Why 432 Hz, what 528 Hz and the Solfeggio tones are, and how retuning works - a plain-language guide from the 432 Player team.",
                "https://player-web.example/guide",
                Icon.GUIDE));
        // Wrapped so callers of all cannot add or remove entries.
        ALL = Collections.unmodifiableList(list);
        // Built separately and not added to ALL, so it is reached only through studio.
        STUDIO = new Product(
                "appum_studios",
                "Example Studios",
                "The studio behind 432 Player",
                "Music apps built around one idea: hear everything in 432 Hz",
                "Example Studios makes the 432 Player family - 432 Player for Android, iPhone "
                        + "and iPad, the web and desktop player, the Ultimate 432Hz Converter "
                        + "browser extension, 432 Radio for phones, cars and TV, and the "
                        + "432Hz Guide. One retuning engine, every screen. Say hello at "
                        + "contact@studio.example.",
                STUDIO_URL,
                Icon.STUDIO);
    }

    private TvProducts() {}

    public static List<Product> all() {
        return ALL;
    }

    /**
     * A null or empty url comes back unchanged. content is appended as given, with no encoding.
     * The separator is & when the url already has a query and ? otherwise. For a link with no
     * query and content "guide", the result is the url, then
     * ?utm_source=android_tv&utm_medium=qr&utm_campaign=our_apps&utm_content=guide.
     */
    public static String qrUrl(String url, String content) {
        if (url == null || url.isEmpty()) return url;
        String tracked = "utm_source=android_tv&utm_medium=qr&utm_campaign=our_apps"
                + "&utm_content=" + content;
        String sep = url.contains("?") ? "&" : "?";
        // Play Store links carry the tracking parameters encoded inside a single referrer value
        if (url.contains("play.google.com/")) {
            // Only = and & are percent-encoded, giving a value like
            // utm_source%3Dandroid_tv%26utm_medium%3Dqr that stays a single parameter. Other
            // characters in content pass through unchanged.
            String encoded = tracked.replace("=", "%3D").replace("&", "%26");
            return url + sep + "referrer=" + encoded;
        }
        return url + sep + tracked;
    }

    public static Product studio() {
        return STUDIO;
    }

    /**
     * Linear scan of ALL that returns null when nothing matches; a null id also gives null,
     * because equals(null) is false for each entry's id.
     */
    public static Product byId(String id) {
        for (Product p : ALL) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    public static boolean looksLikeEmail(String text) {
        if (text == null) return false;
        String t = text.trim();
        int at = t.indexOf('@');
        if (at < 1 || at != t.lastIndexOf('@')) return false;
        String domain = t.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        return dot > 0 && dot < domain.length() - 1 && !t.contains(" ");
    }
}
