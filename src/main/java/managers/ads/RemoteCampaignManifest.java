/*
 * Turns manifest JSON into an immutable tree of weighted allocations, campaigns, creatives and
 * optional animated files, plus analytics settings. parse throws JSONException for the whole
 * document on a wrong version, placement or revision, or on an enabled manifest without an HTTPS
 * status URL. Below that level, each parse helper returns null for an entry that fails its checks,
 * and the caller skips that entry. One bad creative can therefore empty and drop its campaign, and
 * in turn an affiliate allocation. isHttps is the URL gate shared by every level and by
 * Analytics.allowsSending.
 */
package managers.ads;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed contract for Android player-top campaign manifest v1.
 * <p>
 * Remote JSON is treated as data only; invalid allocations, campaigns and
 * creatives are dropped. Creatives are fixed-size HTTPS rasters, and optional
 * AVIF/WebP animations are pinned by SHA-256.
 */
public final class RemoteCampaignManifest {
    public static final int VERSION = 1;
    public static final String PLACEMENT = "android_player_top";
    public static final int CREATIVE_WIDTH = 1200;
    public static final int CREATIVE_HEIGHT = 240;
    public static final int MAX_CREATIVE_BYTES = 200 * 1024;
    public static final String ANIMATED_AVIF = "avif";
    public static final String ANIMATED_WEBP = "webp";
    /**
     * Missing, negative, non-integer, or greater-than-100 play counts are
     * treated as {@link #PLAYS_UNKNOWN}.
     */
    public static final int PLAYS_UNKNOWN = -1;
    public static final int MAX_PLAYS = 100;
    /**
     * Matches exactly 64 hex digits in either case; only animated file hashes are checked against
     * it, while parseCreative requires just a non-blank creative hash.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-fA-F]{64}$");

    public final boolean enabled;
    public final String placement;
    public final String revision;
    public final String statusUrl;
    /**
     * Holds only allocations that passed parseAllocation, in manifest order; the list may be
     * empty, even for an enabled manifest.
     */
    public final List<Allocation> allocations;
    /**
     * Never null: a missing analytics object yields Analytics.disabled().
     */
    public final Analytics analytics;

    private RemoteCampaignManifest(boolean enabled, String placement, String revision,
            String statusUrl, List<Allocation> allocations, Analytics analytics) {
        this.enabled = enabled;
        this.placement = placement;
        this.revision = revision;
        this.statusUrl = statusUrl;
        // Wrapped read-only so callers cannot add or remove allocations after parsing.
        this.allocations = Collections.unmodifiableList(allocations);
        this.analytics = analytics;
    }

    /**
     * Throws JSONException for malformed JSON or a failed top-level check; invalid nested entries
     * are dropped instead of failing the parse.
     */
    public static RemoteCampaignManifest parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // A missing version reads as -1 and is rejected like any other number that is not VERSION.
        if (root.optInt("version", -1) != VERSION) {
            throw new JSONException("Unsupported campaign manifest version");
        }
        String placement = root.optString("placement", "");
        // The placement must equal the string AdApp.strip() returns; a missing placement reads as
        // empty and is compared the same way.
        if (!AdApp.strip().equals(placement)) {
            throw new JSONException("Wrong campaign placement");
        }
        // A missing enabled flag counts as false, which also waives the statusUrl check below.
        boolean enabled = root.optBoolean("enabled", false);
        // A revision is required.
        String revision = root.optString("revision", "").trim();
        if (revision.isEmpty()) {
            throw new JSONException("Campaign manifest requires revision");
        }
        String statusUrl = root.optString("statusUrl", "").trim();
        // statusUrl is checked only when enabled; a disabled manifest keeps whatever trimmed value
        // was given, possibly empty.
        if (enabled && !isHttps(statusUrl)) {
            throw new JSONException("Enabled manifest requires HTTPS statusUrl");
        }
        List<Allocation> allocations = new ArrayList<>();
        // A missing or non-array allocations value leaves the list empty; optJSONObject gives null
        // for non-object elements, and parseAllocation drops those.
        JSONArray array = root.optJSONArray("allocations");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Allocation allocation = parseAllocation(array.optJSONObject(i));
                if (allocation != null) {
                    allocations.add(allocation);
                }
            }
        }
        return new RemoteCampaignManifest(enabled, placement, revision, statusUrl,
                allocations, Analytics.parse(root.optJSONObject("analytics")));
    }

    /**
     * Returns null for a null entry, a weight of zero or below, or a type outside house,
     * affiliate, admob and none; type is trimmed and lower-cased first, so " HOUSE " is accepted
     * as house.
     */
    private static Allocation parseAllocation(JSONObject json) {
        if (json == null) {
            return null;
        }
        String type = json.optString("type", "").trim().toLowerCase(Locale.ROOT);
        int weight = json.optInt("weight", 0);
        if (weight <= 0 || (!"house".equals(type) && !"affiliate".equals(type)
                && !"admob".equals(type) && !"none".equals(type))) {
            return null;
        }
        List<Campaign> campaigns = new ArrayList<>();
        // Only house and affiliate read campaigns; admob and none always carry an empty list, even
        // when the JSON lists campaigns.
        boolean paid = "affiliate".equals(type) || "house".equals(type);
        if (paid) {
            JSONArray array = json.optJSONArray("campaigns");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Campaign campaign = parseCampaign(array.optJSONObject(i));
                    if (campaign != null) {
                        campaigns.add(campaign);
                    }
                }
            }
            // A house allocation may exist with zero campaigns; an affiliate
            // allocation without a complete campaign is dropped.
            if (campaigns.isEmpty() && "affiliate".equals(type)) {
                return null;
            }
        }
        return new Allocation(type, weight, campaigns);
    }

    /**
     * Requires a non-blank id, a positive weight and at least one valid creative; otherwise
     * returns null so the allocation skips it.
     */
    private static Campaign parseCampaign(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "").trim();
        int weight = json.optInt("weight", 0);
        if (id.isEmpty() || weight <= 0) {
            return null;
        }
        List<Creative> creatives = new ArrayList<>();
        JSONArray array = json.optJSONArray("creatives");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Creative creative = parseCreative(array.optJSONObject(i));
                if (creative != null) {
                    creatives.add(creative);
                }
            }
        }
        return creatives.isEmpty() ? null : new Campaign(id, weight, creatives);
    }

    private static Creative parseCreative(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "").trim();
        String imageUrl = json.optString("imageUrl", "").trim();
        String clickUrl = json.optString("clickUrl", "").trim();
        String contentHash = json.optString("contentHash", "").trim();
        String altText = json.optString("altText", "").trim();
        int weight = json.optInt("weight", 0);
        int width = json.optInt("width", 0);
        int height = json.optInt("height", 0);
        int bytes = json.optInt("bytes", 0);
        // Kept only with a non-blank id and hash, a positive weight, exactly CREATIVE_WIDTH by
        // CREATIVE_HEIGHT pixels, a size from 1 to MAX_CREATIVE_BYTES, and HTTPS image and click
        // URLs; e.g. bytes 204800 passes, 204801 fails. altText may be empty.
        if (id.isEmpty() || contentHash.isEmpty() || weight <= 0
                || width != CREATIVE_WIDTH || height != CREATIVE_HEIGHT
                || bytes <= 0 || bytes > MAX_CREATIVE_BYTES
                || !isHttps(imageUrl) || !isHttps(clickUrl)) {
            return null;
        }
        // Both formats are read from the same animated object; either, both or neither may be
        // null, and a bad animation never rejects the creative itself.
        JSONObject animated = json.optJSONObject("animated");
        return new Creative(id, weight, imageUrl, clickUrl, contentHash, altText,
                width, height, bytes, parseAnimatedFile(animated, ANIMATED_AVIF),
                parseAnimatedFile(animated, ANIMATED_WEBP));
    }

    /**
     * Optional compressed animation in the given format.
     */
    static AnimatedFile parseAnimatedFile(JSONObject animated, String format) {
        // Returns null when the animated object or its format key is missing, or when the URL is
        // not HTTPS, the hash is not 64 hex digits, or bytes is not positive.
        if (animated == null) return null;
        JSONObject file = animated.optJSONObject(format);
        if (file == null) return null;
        String url = file.optString("url", "").trim();
        String contentHash = file.optString("contentHash", "").trim();
        int bytes = file.optInt("bytes", 0);
        if (!isHttps(url) || !SHA256_HEX.matcher(contentHash).matches() || bytes <= 0) {
            return null;
        }
        // plays is read raw with opt so parsePlays can tell whether it was a JSON number at all.
        return new AnimatedFile(format, url, contentHash, bytes, parsePlays(file.opt("plays")));
    }

    /**
     * Omitted, negative, non-integer, or excessive play counts map to
     * {@link #PLAYS_UNKNOWN}. Zero is a valid count, and valid counts are
     * never clamped.
     */
    static int parsePlays(Object value) {
        // Anything that is not a Number is PLAYS_UNKNOWN, including a numeric string or JSON null.
        if (!(value instanceof Number)) return PLAYS_UNKNOWN;
        double number = ((Number) value).doubleValue();
        // Worked cases: 3 or 3.0 gives 3. 2.5 fails the rint test, and so does NaN because NaN
        // never equals itself. -1 and 101 fail the range, while 0 and 100 pass.
        if (number != Math.rint(number) || number < 0.0 || number > MAX_PLAYS) {
            return PLAYS_UNKNOWN;
        }
        // The cast is exact here because the value is a whole number from 0 to 100.
        return (int) number;
    }

    /**
     * Accepts only a URI whose scheme is https in any letter case and which has a host, so an
     * opaque form like https:path fails.
     */
    public static boolean isHttps(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One weighted slot of a given type; campaigns is empty for admob and none, and may be empty
     * for house.
     */
    public static final class Allocation {
        public final String type;
        public final int weight;
        public final List<Campaign> campaigns;

        private Allocation(String type, int weight, List<Campaign> campaigns) {
            this.type = type;
            this.weight = weight;
            this.campaigns = Collections.unmodifiableList(campaigns);
        }
    }

    /**
     * Built only by parseCampaign, so it always has a non-blank id, a positive weight and at least
     * one creative.
     */
    public static final class Campaign {
        public final String id;
        public final int weight;
        public final List<Creative> creatives;

        private Campaign(String id, int weight, List<Creative> creatives) {
            this.id = id;
            this.weight = weight;
            this.creatives = Collections.unmodifiableList(creatives);
        }
    }

    /**
     * Built only by parseCreative, so width and height always equal the fixed creative size and
     * bytes lies from 1 to MAX_CREATIVE_BYTES.
     */
    public static final class Creative {
        public final String id;
        public final int weight;
        public final String imageUrl;
        public final String clickUrl;
        public final String contentHash;
        public final String altText;
        public final int width;
        public final int height;
        public final int bytes;
        public final AnimatedFile animatedAvif;
        public final AnimatedFile animatedWebp;

        private Creative(String id, int weight, String imageUrl, String clickUrl,
                String contentHash, String altText, int width, int height, int bytes,
                AnimatedFile animatedAvif, AnimatedFile animatedWebp) {
            this.id = id;
            this.weight = weight;
            this.imageUrl = imageUrl;
            this.clickUrl = clickUrl;
            this.contentHash = contentHash;
            this.altText = altText;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
            this.animatedAvif = animatedAvif;
            this.animatedWebp = animatedWebp;
        }
    }

    /**
     * Built only by parseAnimatedFile, so url is HTTPS, contentHash is 64 hex digits and bytes is
     * positive.
     */
    public static final class AnimatedFile {
        /** {@link #ANIMATED_AVIF} or {@link #ANIMATED_WEBP}. */
        public final String format;
        public final String url;
        public final String contentHash;
        public final int bytes;
        /** {@link #PLAYS_UNKNOWN}, or a play count from 0 to {@link #MAX_PLAYS}. */
        public final int plays;

        private AnimatedFile(String format, String url, String contentHash, int bytes, int plays) {
            this.format = format;
            this.url = url;
            this.contentHash = contentHash;
            this.bytes = bytes;
            this.plays = plays;
        }
    }

    /**
     * A missing analytics object gives disabled(); a present one is read field by field, each with
     * its own default.
     */
    public static final class Analytics {
        public static final int CONTRACT_VERSION = 1;
        public final boolean enabled;
        public final String endpoint;
        public final String environment;
        public final int contractVersion;
        public final double sampleRate;
        public final int maxEventsPerBatch;
        public final int flushAfterEvents;
        public final long flushAfterMs;

        Analytics(boolean enabled, String endpoint, String environment, int contractVersion,
                double sampleRate, int maxEventsPerBatch, int flushAfterEvents,
                long flushAfterMs) {
            this.enabled = enabled;
            this.endpoint = endpoint;
            this.environment = environment;
            this.contractVersion = contractVersion;
            this.sampleRate = sampleRate;
            this.maxEventsPerBatch = maxEventsPerBatch;
            this.flushAfterEvents = flushAfterEvents;
            this.flushAfterMs = flushAfterMs;
        }

        /**
         * Used when the manifest has no analytics object; enabled is false and the endpoint is
         * empty, so allowsSending returns false.
         */
        public static Analytics disabled() {
            return new Analytics(false, "", "development", CONTRACT_VERSION, 1.0,
                    50, 20, 30_000L);
        }

        public static Analytics parse(JSONObject json) {
            if (json == null) return disabled();
            // Any environment other than exactly production, including other letter cases, becomes
            // development.
            String env = json.optString("environment", "development").trim();
            if (!"production".equals(env)) env = "development";
            double sampleRate = json.optDouble("sampleRate", 1.0);
            // NaN becomes 1.0 here, then the clamp below keeps the rate within 0 to 1; e.g. 1.5
            // becomes 1.0 and -0.2 becomes 0.0.
            if (Double.isNaN(sampleRate)) sampleRate = 1.0;
            // A missing contractVersion reads as -1, which allowsSending rejects, so sending needs
            // the field set explicitly.
            return new Analytics(json.optBoolean("enabled", false),
                    json.optString("endpoint", "").trim(), env,
                    json.optInt("contractVersion", -1),
                    Math.max(0.0, Math.min(1.0, sampleRate)),
                    json.optInt("maxEventsPerBatch", 50),
                    json.optInt("flushAfterEvents", 20),
                    json.optLong("flushAfterMs", 30_000L));
        }

        /**
         * Sending needs all three: enabled, the supported contract version, and an HTTPS endpoint
         * with a host.
         */
        public boolean allowsSending() {
            return enabled && contractVersion == CONTRACT_VERSION && isHttps(endpoint);
        }
    }
}
