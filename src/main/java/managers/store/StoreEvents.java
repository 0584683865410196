/*
 * Builds the JSON payloads for store open, view and click events. Every payload starts from base,
 * which sets event, placement (from AdApp.store()) and revision. open then adds kind "none", while
 * each view and click overload passes its item's id to item, which checks the event name, kind and
 * id and returns null if any is off.
 */
package managers.store;

import managers.ads.AdApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store open / view / click event payloads (event, placement, revision, kind, id).
 */
public final class StoreEvents {

    /**
     * These two values also pick the id key in item: partner ids go under "productId" and house
     * ids under "campaignId".
     */
    public static final String KIND_PARTNER = "affiliate";
    public static final String KIND_HOUSE = "house";

    public static final String OPEN = "store_open";
    public static final String VIEW = "store_view";
    public static final String CLICK = "store_click";
    public static final String PLACEMENT = "android_store";

    private StoreEvents() { }

    /** The store was opened; no item is attached, so {@code kind} is "none". */
    public static JSONObject open(String revision) {
        JSONObject event = base(OPEN, revision);
        put(event, "kind", "none");
        return event;
    }

    /**
     * A null item gives a null id, so item returns null instead of a payload.
     */
    public static JSONObject view(String revision, StoreManifest.PartnerItem item) {
        return item(VIEW, revision, KIND_PARTNER, item == null ? null : item.id);
    }

    public static JSONObject view(String revision, StoreManifest.HouseItem item) {
        return item(VIEW, revision, KIND_HOUSE, item == null ? null : item.id);
    }

    public static JSONObject click(String revision, StoreManifest.PartnerItem item) {
        return item(CLICK, revision, KIND_PARTNER, item == null ? null : item.id);
    }

    public static JSONObject click(String revision, StoreManifest.HouseItem item) {
        return item(CLICK, revision, KIND_HOUSE, item == null ? null : item.id);
    }

    /** An item event must name the row. No id, unknown kind or unknown event: no payload. */
    public static JSONObject item(String name, String revision, String kind, String id) {
        if (id == null || id.isEmpty()) return null;
        if (!KIND_PARTNER.equals(kind) && !KIND_HOUSE.equals(kind)) return null;
        // For example, item(OPEN, "r1", KIND_HOUSE, "c7") returns null, because OPEN is neither
        // VIEW nor CLICK.
        if (!VIEW.equals(name) && !CLICK.equals(name)) return null;

        JSONObject event = base(name, revision);
        put(event, "kind", kind);
        put(event, KIND_PARTNER.equals(kind) ? "productId" : "campaignId", id);
        return event;
    }

    /** Key combining kind and id. */
    public static String key(String kind, String id) {
        // For example, key("house", "c7") gives "house:c7"; a null id becomes the text "null".
        return kind + ":" + id;
    }

    private static JSONObject base(String name, String revision) {
        JSONObject event = new JSONObject();
        put(event, "event", name);
        put(event, "placement", AdApp.store());
        // A null revision becomes "", so every payload carries the field.
        put(event, "revision", revision == null ? "" : revision);
        return event;
    }

    private static void put(JSONObject event, String key, Object value) {
        // A JSONException is dropped, so that key stays unset and callers never handle the checked
        // exception.
        try {
            event.put(key, value);
        } catch (JSONException ignored) { }
    }
}
