/*
 * Builds station search and list URLs against a JSON base URL from user criteria. Criteria turns
 * every text field into a trimmed non-null string, so later checks only need isEmpty. shouldSearch
 * decides whether the criteria are worth querying. buildUrl returns null when no field is set, and
 * otherwise chains one parameter per field. countriesUrl and languagesUrl share listUrl for the
 * lookup lists.
 */
package managers.tv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TvSearchQuery {

    private TvSearchQuery() {}

    /**
     * A fixed, unmodifiable list of preset tag strings.
     */
    public static final List<String> POPULAR_TAGS = Collections.unmodifiableList(Arrays.asList(
            "pop", "rock", "jazz", "classical", "electronic", "ambient", "chillout",
            "lounge", "meditation", "news", "talk", "hip hop", "dance", "house",
            "techno", "blues", "reggae", "country", "folk", "latin", "oldies",
            "80s", "90s", "soul", "funk", "metal", "world", "christian", "kids", "sports"));

    public static final int DEFAULT_LIMIT = 100;

    /**
     * After construction, null and whitespace-only inputs both read as "", which means the field
     * is unset.
     */
    public static final class Criteria {
        public final String name;
        public final String tag;
        public final String countryCode;
        public final String language;
        public final boolean byVotes;

        public Criteria(String name, String tag, String countryCode, String language, boolean byVotes) {
            this.name = clean(name);
            this.tag = clean(tag);
            this.countryCode = clean(countryCode);
            this.language = clean(language);
            this.byVotes = byVotes;
        }

        /**
         * byVotes does not count, since it only sets the order.
         */
        public boolean isEmpty() {
            return name.isEmpty() && tag.isEmpty() && countryCode.isEmpty() && language.isEmpty();
        }

        private static String clean(String value) {
            return value == null ? "" : value.trim();
        }
    }

    /**
     * Each set field adds a parameter followed by &, and the fixed hidebroken parameter closes
     * that chain. A limit of 0 or less falls back to DEFAULT_LIMIT. jsonBaseUrl must not be null
     * once criteria are present. Example: name " rock fm" alone gives
     * base/stations/search?name=rock%20fm&hidebroken=true&limit=100&order=name, with or without a
     * trailing slash on the base.
     */
    public static String buildUrl(String jsonBaseUrl, Criteria criteria, int limit) {
        if (criteria == null || criteria.isEmpty()) return null;
        StringBuilder url = new StringBuilder(jsonBaseUrl);
        if (!jsonBaseUrl.endsWith("/")) url.append('/');
        url.append("stations/search?");
        if (!criteria.name.isEmpty()) {
            url.append("name=").append(enc(criteria.name)).append('&');
        }
        if (!criteria.tag.isEmpty()) {
            url.append("tag=").append(enc(criteria.tag)).append('&');
        }
        if (!criteria.countryCode.isEmpty()) {
            url.append("countrycode=").append(enc(criteria.countryCode)).append('&');
        }
        if (!criteria.language.isEmpty()) {
            url.append("language=").append(enc(criteria.language)).append('&');
        }
        url.append("hidebroken=true&limit=").append(limit > 0 ? limit : DEFAULT_LIMIT);
        // Vote order is reversed so stations with the most votes come first.
        url.append(criteria.byVotes ? "&order=votes&reverse=true" : "&order=name");
        return url.toString();
    }

    public static String countriesUrl(String jsonBaseUrl, int limit) {
        return listUrl(jsonBaseUrl, "countries", limit);
    }

    public static String languagesUrl(String jsonBaseUrl, int limit) {
        return listUrl(jsonBaseUrl, "languages", limit);
    }

    /**
     * Unlike buildUrl, the limit is used as given with no default. Results are sorted by station
     * count, highest first.
     */
    private static String listUrl(String jsonBaseUrl, String resource, int limit) {
        return jsonBaseUrl
                + (jsonBaseUrl.endsWith("/") ? "" : "/")
                + resource
                + "?order=stationcount&reverse=true&hidebroken=true&limit=" + limit;
    }

    /**
     * A one-letter name alone returns false, but that same name with a tag, country or language
     * returns true. Names of two or more characters, and criteria without a name, return true once
     * something is set.
     */
    public static boolean shouldSearch(Criteria criteria) {
        if (criteria == null || criteria.isEmpty()) return false;
        // A one-letter name alone is too broad to search for
        if (!criteria.name.isEmpty() && criteria.name.length() < 2) {
            return !criteria.tag.isEmpty()
                    || !criteria.countryCode.isEmpty()
                    || !criteria.language.isEmpty();
        }
        return true;
    }

    /**
     * URLEncoder writes spaces as +, which are then replaced so "hip hop" becomes "hip%20hop". A
     * literal + in the input is already %2B, so the replace leaves it alone. Every Java platform
     * must support UTF-8, so the fallback is not expected to run.
     */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value.replace(" ", "%20");
        }
    }
}
