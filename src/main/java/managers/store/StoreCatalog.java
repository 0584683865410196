package managers.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * StoreCatalog — the view-model a store screen draws.
 *
 * Built once from a {@link StoreManifest} for the current user. It applies the visibility rules and
 * exposes the lists the UI loops over.
 */
public final class StoreCatalog {

    /** Synthetic filter id for "discounted"; the leading NUL keeps it apart from category labels. */
    public static final String DISCOUNTED = "\u0000discounted";


    /** Featured partner products, in manifest order. */
    public final List<StoreManifest.PartnerItem> featured;
    /** The full partner list, in manifest order. */
    public final List<StoreManifest.PartnerItem> partner;
    /** House items this user may see. */
    public final List<StoreManifest.HouseItem> house;
    /** Category labels that have at least one partner item, in manifest order. */
    public final List<String> categories;

    private StoreCatalog(List<StoreManifest.PartnerItem> featured, List<StoreManifest.PartnerItem> partner,
                         List<StoreManifest.HouseItem> house, List<String> categories) {
        this.featured = Collections.unmodifiableList(featured);
        this.partner = Collections.unmodifiableList(partner);
        this.house = Collections.unmodifiableList(house);
        this.categories = Collections.unmodifiableList(categories);
    }

    /** Nothing to show. */
    public static StoreCatalog empty() {
        return new StoreCatalog(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Builds the catalog for a user.
     *
     * @param manifest the store manifest, or null (then an empty catalog)
     * @param pro      whether the user has the premium tier; upsell house items are dropped for them
     * @param nowMs    current epoch millis, used to drop out-of-window house items
     */
    public static StoreCatalog forUser(StoreManifest manifest, boolean pro, long nowMs) {
        if (manifest == null) return empty();

        // Partner rows: require https image and click URLs.
        List<StoreManifest.PartnerItem> partner = new ArrayList<>();
        List<StoreManifest.PartnerItem> featured = new ArrayList<>();
        for (StoreManifest.PartnerItem item : manifest.partner) {
            if (!StoreManifest.isHttps(item.image.src) || !StoreManifest.isHttps(item.clickUrl)) continue;
            partner.add(item);

            if (item.featured) featured.add(item);
        }

        // House rows: scheduled window + upsell rule, and again require https on every link.
        List<StoreManifest.HouseItem> house = new ArrayList<>();
        for (StoreManifest.HouseItem item : manifest.house) {
            if (pro && item.upsell) continue;
            if (!item.liveAt(nowMs)) continue;
            if (!StoreManifest.isHttps(item.image.src) || !StoreManifest.isHttps(item.clickUrl)) continue;
            house.add(item);
        }

        // Only keep categories that have items, so no filter leads to an empty grid.
        List<String> categories = new ArrayList<>();
        for (String label : manifest.categories) {
            for (StoreManifest.PartnerItem item : partner) {
                if (label.equals(item.category)) {
                    categories.add(label);
                    break;
                }
            }
        }

        return new StoreCatalog(featured, partner, house, categories);
    }

    /** Total partner + house items. */
    public int itemCount() {
        return partner.size() + house.size();
    }

    /**
     * A value that changes whenever anything rendered changes.
     */
    public String signature(String savedVersion) {
        StringBuilder sb = new StringBuilder(256);
        sb.append('v').append(savedVersion).append('|');

        for (String category : categories) field(sb, category);

        sb.append("|p");
        for (StoreManifest.PartnerItem item : partner) {
            field(sb, item.id);
            field(sb, item.partnerName);
            field(sb, item.name);
            image(sb, item.image);
            field(sb, item.clickUrl);
            field(sb, item.featured ? "f" : "-");
            field(sb, item.text);
            field(sb, item.category);
            field(sb, item.hasPrice() ? Double.toString(item.price) : "");
            field(sb, item.currency);
        }

        sb.append("|h");
        for (StoreManifest.HouseItem item : house) {
            field(sb, item.id);
            field(sb, item.name);
            field(sb, item.alt);
            image(sb, item.image);
            field(sb, item.clickUrl);
            field(sb, item.upsell ? "u" : "-");
        }

        return sb.toString();
    }

    private static void image(StringBuilder sb, StoreManifest.Image image) {
        field(sb, image.src);
        field(sb, image.width + "x" + image.height);
    }

    /** Length-prefixed framing: no field value can make two different catalogs serialise identically. */
    private static void field(StringBuilder sb, String value) {
        if (value == null) value = "";
        sb.append(value.length()).append(':').append(value).append(';');
    }

    public boolean isEmpty() {
        return itemCount() == 0;
    }

    /** True when at least one partner item is on sale. */
    public boolean hasDiscounts() {
        for (StoreManifest.PartnerItem item : partner) {
            if (item.hasSale()) return true;
        }
        return false;
    }

    /**
     * The filters the picker should offer, in order, or an empty list when there is nothing to
     * filter between.
     *
     * {@link #DISCOUNTED} comes first when something is on sale; categories are offered only when
     * there are at least two of them.
     */
    public List<String> filters() {
        List<String> result = new ArrayList<>();
        if (hasDiscounts()) {
            result.add(DISCOUNTED);
        }
        if (categories.size() >= 2) {
            result.addAll(categories);
        }
        return result;
    }

    /** True when the picker has at least one filter to show. */
    public boolean showsCategoryChips() {
        return !filters().isEmpty();
    }

    /** Whether {@code filter} is null ("All") or one of the offered {@link #filters()}. */
    public boolean offers(String filter) {
        return filter == null || filters().contains(filter);
    }

    /** Whether there are featured items to show in their own row. */
    public boolean showsFeaturedRow() {
        return !featured.isEmpty();
    }

    /**
     * The partner grid to draw.
     *
     * Partner order, narrowed by {@code filter}: {@link #DISCOUNTED} keeps only items on sale, a known
     * category keeps its members, and anything else shows every non-featured item.
     */
    public List<StoreManifest.PartnerItem> grid(String filter) {
        List<StoreManifest.PartnerItem> out = new ArrayList<>();

        if (DISCOUNTED.equals(filter) && hasDiscounts()) {
            for (StoreManifest.PartnerItem item : partner) {
                if (item.hasSale()) out.add(item);
            }
            return out;
        }

        // A filter that is not a known category falls back to the unfiltered grid.
        boolean everything = filter == null || !categories.contains(filter);
        for (StoreManifest.PartnerItem item : partner) {
            if (everything ? !item.featured : filter.equals(item.category)) {
                out.add(item);
            }
        }
        return out;
    }
}
