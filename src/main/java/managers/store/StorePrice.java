package managers.store;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Price texts of a partner item in the user's locale. {@link #format} is the item's list price;
 * on a sale {@link #formatSale} is the reduced price and {@link #percentOff} the badge, so the
 * tile strikes the list price and shows the sale price beside it.
 */
public final class StorePrice {

    private StorePrice() {
    }

    /** The list price, or null when the item has none. */
    public static String format(StoreManifest.PartnerItem item, Locale locale) {
        return item.hasPrice() ? money(item.price, item.currency, locale) : null;
    }

    /** The reduced price, or null when the item is not on sale. */
    public static String formatSale(StoreManifest.PartnerItem item, Locale locale) {
        return item.hasSale() ? money(item.price * (100 - item.discountPercent) / 100.0, item.currency, locale) : null;
    }

    /** The discount as a negative percent ("-20%"), or null when the item is not on sale. */
    public static String percentOff(StoreManifest.PartnerItem item, Locale locale) {
        return item.hasSale() ? "-" + NumberFormat.getPercentInstance(locale).format(item.discountPercent / 100.0) : null;
    }

    private static String money(double amount, String currency, Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(amount);
    }
}
