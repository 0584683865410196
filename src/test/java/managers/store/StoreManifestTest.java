/*
 * Parses store manifests from JSON text and checks StoreManifest.parse together with StorePrice.
 * parse must throw JSONException when version is missing, or when an enabled manifest gives a
 * plain-http statusUrl. Otherwise it keeps the partner items it can show, and StorePrice turns an
 * item's price, currency and discount into display strings.
 */
package managers.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

import java.util.Locale;

public class StoreManifestTest {

    /**
     * Four partner items: a 20% sale, one without an id, one with an unknown currency code and one
     * with a 100% discount.
     */
    private static final String ITEMS = "\"partner\":["
            + "{\"id\":\"a\",\"name\":\"Headphones\",\"price\":10,\"currency\":\"usd\",\"discountPercent\":20},"
            + "{\"name\":\"No id\",\"price\":5,\"currency\":\"USD\"},"
            + "{\"id\":\"b\",\"name\":\"Bad currency\",\"price\":5,\"currency\":\"XX\"},"
            + "{\"id\":\"c\",\"name\":\"Free\",\"price\":5,\"currency\":\"EUR\",\"discountPercent\":100}]";

    @Test
    public void parseRejectsAManifestWithoutVersionAndDropsItemsItCannotShow() throws Exception {
        try {
            StoreManifest.parse("{\"enabled\":false," + ITEMS + "}");
            fail("a manifest without version parsed");
        } catch (JSONException expected) {
        }
        try {
            StoreManifest.parse("{\"version\":\"7\",\"enabled\":true,\"statusUrl\":\"http://x/status.json\"}");
            fail("an enabled manifest with a plain-http status URL parsed");
        } catch (JSONException expected) {
        }
        StoreManifest manifest = StoreManifest.parse("{\"version\":\"7\"," + ITEMS + "}");
        // The item without an id is dropped, leaving a, b and c in order, so index 1 is the
        // bad-currency item and index 2 the full discount.
        assertEquals(3, manifest.partner.size());
        assertEquals("", manifest.partner.get(0).partnerName);
        assertFalse(manifest.partner.get(1).hasPrice());
        assertFalse(manifest.partner.get(2).hasSale());
    }

    @Test
    public void saleShowsTheReducedListPriceAndItsPercent() throws Exception {
        StoreManifest manifest = StoreManifest.parse("{\"version\":\"7\"," + ITEMS + "}");
        StoreManifest.PartnerItem sale = manifest.partner.get(0);
        // 10 less 20% is 8, shown as $8.00; the lowercase "usd" still formats as dollars.
        assertEquals("$10.00", StorePrice.format(sale, Locale.US));
        assertEquals("$8.00", StorePrice.formatSale(sale, Locale.US));
        assertEquals("-20%", StorePrice.percentOff(sale, Locale.US));
        StoreManifest.PartnerItem full = manifest.partner.get(2);
        // A 100% discount does not count as a sale, so item c shows only its list price and both
        // sale strings are null.
        assertEquals("€5.00", StorePrice.format(full, Locale.US));
        assertNull(StorePrice.formatSale(full, Locale.US));
        assertNull(StorePrice.percentOff(full, Locale.US));
    }
}
