package managers.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import managers.ads.RemoteCampaignManifest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed store manifest: partner products, the app's own house items and the category labels.
 * <p>
 * Remote JSON is treated as data only. A manifest without a version, or an enabled one without an
 * HTTPS statusUrl, is rejected whole; an item without an id or a name is dropped. Link and image
 * URLs are checked by {@link StoreCatalog}, which leaves out items that are not HTTPS.
 */
public final class StoreManifest {

    /** Compared with the revision the status file declares. */
    public final String version;
    public final boolean enabled;
    public final String statusUrl;
    public final RemoteCampaignManifest.Analytics analytics;
    public final List<PartnerItem> partner;
    public final List<HouseItem> house;
    public final List<String> categories;

    private StoreManifest(String version, boolean enabled, String statusUrl,
            RemoteCampaignManifest.Analytics analytics, List<PartnerItem> partner,
            List<HouseItem> house, List<String> categories) {
        this.version = version;
        this.enabled = enabled;
        this.statusUrl = statusUrl;
        this.analytics = analytics;
        this.partner = Collections.unmodifiableList(partner);
        this.house = Collections.unmodifiableList(house);
        this.categories = Collections.unmodifiableList(categories);
    }

    /** An absolute https URL with a host. */
    public static boolean isHttps(String url) {
        return RemoteCampaignManifest.isHttps(url);
    }

    public static StoreManifest parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        String version = root.optString("version", "").trim();
        if (version.isEmpty()) {
            throw new JSONException("Store manifest requires version");
        }
        boolean enabled = root.optBoolean("enabled", false);
        String statusUrl = root.optString("statusUrl", "").trim();
        if (enabled && !isHttps(statusUrl)) {
            throw new JSONException("Enabled store manifest requires HTTPS statusUrl");
        }
        List<PartnerItem> partner = new ArrayList<>();
        JSONArray array = root.optJSONArray("partner");
        for (int i = 0; array != null && i < array.length(); i++) {
            PartnerItem item = parsePartner(array.optJSONObject(i));
            if (item != null) partner.add(item);
        }
        List<HouseItem> house = new ArrayList<>();
        array = root.optJSONArray("house");
        for (int i = 0; array != null && i < array.length(); i++) {
            HouseItem item = parseHouse(array.optJSONObject(i));
            if (item != null) house.add(item);
        }
        List<String> categories = new ArrayList<>();
        array = root.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            String label = array.optString(i, "").trim();
            if (!label.isEmpty() && !categories.contains(label)) categories.add(label);
        }
        return new StoreManifest(version, enabled, statusUrl,
                RemoteCampaignManifest.Analytics.parse(root.optJSONObject("analytics")),
                partner, house, categories);
    }

    private static PartnerItem parsePartner(JSONObject json) {
        if (json == null) return null;
        String id = json.optString("id", "").trim();
        String name = json.optString("name", "").trim();
        if (id.isEmpty() || name.isEmpty()) return null;
        String currency = json.optString("currency", "").trim().toUpperCase(Locale.ROOT);
        double price = json.optDouble("price", Double.NaN);
        // A price is kept only with a currency the platform knows, so it can always be formatted.
        try {
            Currency.getInstance(currency);
        } catch (Exception unknown) {
            price = Double.NaN;
        }
        return new PartnerItem(id, name, json.optString("partnerName", "").trim(),
                json.optString("text", "").trim(), Image.parse(json.optJSONObject("image")),
                json.optString("clickUrl", "").trim(), json.optBoolean("featured", false),
                json.optString("category", "").trim(), price, currency,
                json.optInt("discountPercent", 0));
    }

    private static HouseItem parseHouse(JSONObject json) {
        if (json == null) return null;
        String id = json.optString("id", "").trim();
        String name = json.optString("name", "").trim();
        if (id.isEmpty() || name.isEmpty()) return null;
        return new HouseItem(id, name, json.optString("alt", "").trim(),
                Image.parse(json.optJSONObject("image")), json.optString("clickUrl", "").trim(),
                json.optBoolean("upsell", false), json.optLong("liveFrom", 0L),
                json.optLong("liveUntil", 0L));
    }

    public static final class Image {
        public final String src;
        public final int width;
        public final int height;

        private Image(String src, int width, int height) {
            this.src = src;
            this.width = width;
            this.height = height;
        }

        /** A missing image has an empty src, which no catalog shows. */
        static Image parse(JSONObject json) {
            if (json == null) return new Image("", 0, 0);
            return new Image(json.optString("src", "").trim(), json.optInt("width", 0), json.optInt("height", 0));
        }

        /** Width over height, or the fallback when either is unknown. */
        public float aspect(float fallback) {
            return width > 0 && height > 0 ? (float) width / height : fallback;
        }
    }

    public static final class PartnerItem {
        public final String id;
        public final String name;
        /** Empty when the manifest names no partner. */
        public final String partnerName;
        /** Empty when there is no description. */
        public final String text;
        public final Image image;
        public final String clickUrl;
        public final boolean featured;
        public final String category;
        /** The list price; NaN when there is none. */
        public final double price;
        public final String currency;
        public final int discountPercent;

        PartnerItem(String id, String name, String partnerName, String text, Image image,
                String clickUrl, boolean featured, String category, double price, String currency,
                int discountPercent) {
            this.id = id;
            this.name = name;
            this.partnerName = partnerName;
            this.text = text;
            this.image = image;
            this.clickUrl = clickUrl;
            this.featured = featured;
            this.category = category;
            this.price = price;
            this.currency = currency;
            this.discountPercent = discountPercent;
        }

        public boolean hasPrice() {
            return !Double.isNaN(price) && price > 0;
        }

        /** A priced item with a discount between 1 and 99 percent. */
        public boolean hasSale() {
            return hasPrice() && discountPercent > 0 && discountPercent < 100;
        }
    }

    public static final class HouseItem {
        public final String id;
        public final String name;
        /** Empty when there is no alt text. */
        public final String alt;
        public final Image image;
        public final String clickUrl;
        /** Sells the app's own upgrade, so Pro users do not see it. */
        public final boolean upsell;
        /** Epoch millis the item shows from and until (exclusive); 0 leaves that side open. */
        public final long liveFrom;
        public final long liveUntil;

        HouseItem(String id, String name, String alt, Image image, String clickUrl, boolean upsell,
                long liveFrom, long liveUntil) {
            this.id = id;
            this.name = name;
            this.alt = alt;
            this.image = image;
            this.clickUrl = clickUrl;
            this.upsell = upsell;
            this.liveFrom = liveFrom;
            this.liveUntil = liveUntil;
        }

        public boolean liveAt(long nowMs) {
            return (liveFrom <= 0 || nowMs >= liveFrom) && (liveUntil <= 0 || nowMs < liveUntil);
        }
    }
}
