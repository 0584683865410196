package managers.other;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Pure, Android-free selection + eligibility logic for subscription offers.
 *
 * When a preferred product ID is given, offers with that ID are chosen first, then any
 * offer matching the plan.
 *
 * Entitlement: {@link #shouldEntitle} is the single source of the "what unlocks Pro"
 * rule, so it can be unit-tested without Play Billing.
 */
public final class BillingOfferLogic {

    private BillingOfferLogic() {}

    public enum PlanType { MONTHLY, YEARLY }

    /** Map an ISO-8601 billing period ("P1M" / "P1Y" / ...) to a plan bucket. */
    public static PlanType planTypeForPeriod(String isoPeriod) {
        if (isoPeriod == null) return PlanType.MONTHLY;
        String p = isoPeriod.toUpperCase(Locale.US);
        // Any "Y" counts as yearly, so "P1Y" and "P2Y" both land in YEARLY; null, "P1M", "P3M" and
        // "P1W" fall to MONTHLY.
        return p.contains("Y") ? PlanType.YEARLY : PlanType.MONTHLY;
    }

    public static boolean hasPlan(List<SubOffer> offers, PlanType plan) {
        return firstForPlan(offers, plan, false) != null;
    }

    public static boolean trialExistsFor(List<SubOffer> offers, PlanType plan) {
        return firstForPlan(offers, plan, true) != null;
    }

    /** Offer used when the user purchases: the plan's trial offer first, else any offer of the plan. */
    public static SubOffer selectOffer(List<SubOffer> offers, PlanType plan) {
        return selectOffer(offers, plan, null);
    }

    /** Same as {@link #selectOffer(List, PlanType)} but prefers the given product ID. */
    public static SubOffer selectOffer(List<SubOffer> offers, PlanType plan, String preferredProductId) {
        SubOffer trial = firstForPlan(offers, plan, true, preferredProductId);
        if (trial != null) return trial;
        return firstForPlan(offers, plan, false, preferredProductId);
    }

    /** Offer used for DISPLAY: the non-trial (base) offer, falling back to any offer of the plan. */
    public static SubOffer displayOffer(List<SubOffer> offers, PlanType plan) {
        return displayOffer(offers, plan, null);
    }

    /** Same as {@link #displayOffer(List, PlanType)} but prefers the given product ID. */
    public static SubOffer displayOffer(List<SubOffer> offers, PlanType plan, String preferredProductId) {
        SubOffer base = firstForPlanNonTrial(offers, plan, preferredProductId);
        if (base != null) return base;
        return firstForPlan(offers, plan, false, preferredProductId);
    }

    /** Number of days in an ISO period like "P3D", "P7D", "P1W" or "P2W".
     *  Returns -1 when the period is null or not in days or weeks. */
    public static int trialDays(String isoPeriod) {
        if (isoPeriod == null) return -1;
        String p = isoPeriod.trim().toUpperCase();
        try {
            // The regex admits only digits between "P" and the unit, so the substring is numeric;
            // a too-large digit run overflows int and is caught below.
            if (p.matches("P\\d+D")) return Integer.parseInt(p.substring(1, p.length() - 1));
            // Weeks become days, so "P2W" gives 14.
            if (p.matches("P\\d+W")) return Integer.parseInt(p.substring(1, p.length() - 1)) * 7;
        } catch (NumberFormatException e) { return -1; }
        return -1;
    }

    /** Whole months per year saved by yearly vs monthly, computed as
     *  {@code round(12 - yearlyPrice/monthlyPrice)} and capped at 11. Returns 0
     *  when either price is not positive or the rounded saving is below 1. */
    public static int yearlySavedMonths(long yearlyMicros, long monthlyMicros) {
        if (yearlyMicros <= 0 || monthlyMicros <= 0) return 0;
        // Example: yearly 59.99 and monthly 9.99 give 12 - 6.005, which rounds to 6 months saved.
        long diff = Math.round(12.0 - (double) yearlyMicros / (double) monthlyMicros);
        if (diff < 1) return 0;
        // A yearly price below half a month's price would round to 12; the cap keeps the figure at
        // 11 or less.
        if (diff > 11) return 11;     // show ≤ 11, never the full 12-month value
        return (int) diff;
    }

    /** Trial period of the {@code plan}'s trial offer, or null when there is none. */
    public static String trialPeriodFor(List<SubOffer> offers, PlanType plan) {
        SubOffer trial = firstForPlan(offers, plan, true);
        return trial == null ? null : trial.trialPeriod;
    }

    /** Default plan: yearly preferred, monthly fallback, null when neither is offered. */
    public static PlanType defaultPlan(List<SubOffer> offers) {
        if (hasPlan(offers, PlanType.YEARLY)) return PlanType.YEARLY;
        if (hasPlan(offers, PlanType.MONTHLY)) return PlanType.MONTHLY;
        return null;
    }

    private static SubOffer firstForPlan(List<SubOffer> offers, PlanType plan, boolean trialOnly) {
        return firstForPlan(offers, plan, trialOnly, null);
    }

    private static SubOffer firstForPlan(List<SubOffer> offers, PlanType plan,
            boolean trialOnly, String preferredProductId) {
        if (offers == null || plan == null) return null;
        // An offer with the preferred product ID wins over the first matching one.
        if (preferredProductId != null) {
            for (SubOffer o : offers) {
                // Null entries and offers of other plans are skipped rather than failing the whole
                // lookup.
                if (o == null || o.planType != plan) continue;
                if (trialOnly && !o.hasFreeTrial) continue;
                if (preferredProductId.equals(o.productId)) return o;
            }
        }
        // List order decides the fallback, so callers control which offer wins when no preferred
        // ID matches.
        for (SubOffer o : offers) {
            if (o == null || o.planType != plan) continue;
            if (trialOnly && !o.hasFreeTrial) continue;
            return o;
        }
        return null;
    }

    private static SubOffer firstForPlanNonTrial(List<SubOffer> offers, PlanType plan) {
        return firstForPlanNonTrial(offers, plan, null);
    }

    private static SubOffer firstForPlanNonTrial(List<SubOffer> offers, PlanType plan,
            String preferredProductId) {
        if (offers == null || plan == null) return null;
        if (preferredProductId != null) {
            for (SubOffer o : offers) {
                // Trial offers are excluded even when they carry the preferred ID, so display
                // never picks a trial price through the preference.
                if (o == null || o.planType != plan || o.hasFreeTrial) continue;
                if (preferredProductId.equals(o.productId)) return o;
            }
        }
        for (SubOffer o : offers) {
            if (o == null || o.planType != plan) continue;
            if (o.hasFreeTrial) continue;
            return o;
        }
        return null;
    }

    /**
     * Entitlement rule: true when the user OWNS any of our subscription products, so
     * Pro should be unlocked.
     */
    public static boolean shouldEntitle(Collection<String> ownedPurchasedProductIds,
            Collection<String> flavorSubProductIds) {
        if (ownedPurchasedProductIds == null || flavorSubProductIds == null) return false;
        for (String owned : ownedPurchasedProductIds) {
            // Null IDs in the owned list are skipped; matching is exact string equality via the
            // target collection's contains.
            if (owned != null && flavorSubProductIds.contains(owned)) return true;
        }
        return false;
    }

    /**
     * Pro ownership either from a subscription or from an owned in-app Pro product.
     */
    public static boolean ownsProProduct(Collection<String> ownedPurchasedProductIds,
            Collection<String> flavorSubProductIds,
            Collection<String> flavorInAppProductIds) {
        // The same owned list is checked against both ID sets; owning either kind unlocks Pro.
        return shouldEntitle(ownedPurchasedProductIds, flavorSubProductIds)
                || shouldEntitle(ownedPurchasedProductIds, flavorInAppProductIds);
    }

    /** Yearly price divided by 12, rounded to whole micros. */
    public static long perMonthMicrosFromYearly(long yearlyMicros) {
        // Example: 59,990,000 micros / 12 = 4,999,166.67, which rounds to 4,999,167.
        return Math.round(yearlyMicros / 12.0);
    }

    /** Money string for a micros amount, formatted with a US-locale currency format in the
     *  given currency. If formatting fails, falls back to the amount with two decimals
     *  followed by the currency code. */
    public static String formatMicros(long micros, String currencyCode) {
        // Micros are millionths of the currency unit: 4,999,167 becomes 4.999167 before
        // formatting.
        double val = micros / 1_000_000.0;
        try {
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
            if (currencyCode != null && currencyCode.trim().length() > 0) {
                // An unknown or malformed code makes Currency.getInstance throw, which lands in
                // the fallback below.
                nf.setCurrency(Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US)));
            }
            return nf.format(val);
        } catch (Exception unknown) {
            // Fallback: amount + currency CODE rather than a wrong '$'.
            return String.format(Locale.US, "%.2f", val)
                    + (currencyCode != null && currencyCode.trim().length() > 0
                    ? " " + currencyCode.trim() : "");
        }
    }

    /** Extract the leading currency-symbol chunk from a full Play price string
     *  (e.g. "$23.72" → "$", "€24,90" → "€", "US$ 23,72" → "US$ "). Returns ""
     *  when the string starts with a digit or is empty. */
    public static String currencySymbolOf(String formattedPrice) {
        if (formattedPrice == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formattedPrice.length(); i++) {
            char c = formattedPrice.charAt(i);
            // Stops at the first digit, so trailing text after the amount is never included; a
            // price with no digits returns whole.
            if (Character.isDigit(c)) break;
            sb.append(c);
        }
        return sb.toString();
    }

    /** Compose the PER-MONTH display string for a yearly plan: the yearly price divided
     *  by 12, formatted with the yearly offer's own currency code, or prefixed with the
     *  symbol from its formatted price when there is no code. Returns {@code null} when
     *  the yearly offer is missing or not priced. */
    public static String yearlyPerMonthDisplay(SubOffer yearly) {
        // A null or non-positive price gives null, so callers must handle a missing per-month
        // string.
        if (yearly == null || yearly.recurringPriceMicros <= 0) return null;
        long micros = perMonthMicrosFromYearly(yearly.recurringPriceMicros);
        String code = yearly.priceCurrencyCode;
        // A blank code counts the same as a missing one.
        if (code == null || code.trim().length() == 0) {
            // No currency code: use the non-digit prefix of the yearly's price string.
            String prefix = currencySymbolOf(yearly.recurringFormattedPrice);
            String amount = String.format(Locale.US, "%.2f", micros / 1_000_000.0);
            // Example: "€24,90" with no code gives prefix "€" and yields "€2.08" using a dot
            // decimal whatever the source style.
            return prefix.length() > 0 ? (prefix + amount) : amount;
        }
        return formatMicros(micros, code);
    }

    /** Every offer (base AND trial) in {@code plan}. */
    public static List<SubOffer> allForPlan(List<SubOffer> offers, PlanType plan) {
        List<SubOffer> out = new ArrayList<>();
        // Always returns a fresh, possibly empty list, never null.
        if (offers == null || plan == null) return out;
        for (SubOffer o : offers) {
            if (o != null && o.planType == plan) out.add(o);
        }
        return out;
    }

    /**
     * Immutable value holder; every field may be null except the primitives, and lookups compare
     * planType by identity.
     */
    public static final class SubOffer {
        public final String productId;
        public final String offerToken;
        public final PlanType planType;
        public final String billingPeriod;
        public final long recurringPriceMicros;
        public final String recurringFormattedPrice;
        /** ISO 4217 currency code of the price. Nullable. */
        public final String priceCurrencyCode;
        public final boolean hasFreeTrial;
        /** ISO-8601 free-trial period (e.g. "P1W", "P3D"), or null. */
        public final String trialPeriod;

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice, boolean hasFreeTrial) {
            this(productId, offerToken, planType, billingPeriod, recurringPriceMicros,
                    recurringFormattedPrice, null, hasFreeTrial, null);
        }

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice,
                        String priceCurrencyCode, boolean hasFreeTrial) {
            this(productId, offerToken, planType, billingPeriod, recurringPriceMicros,
                    recurringFormattedPrice, priceCurrencyCode, hasFreeTrial, null);
        }

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice,
                        String priceCurrencyCode, boolean hasFreeTrial, String trialPeriod) {
            this.productId = productId;
            this.offerToken = offerToken;
            this.planType = planType;
            this.billingPeriod = billingPeriod;
            this.recurringPriceMicros = recurringPriceMicros;
            this.recurringFormattedPrice = recurringFormattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.hasFreeTrial = hasFreeTrial;
            this.trialPeriod = trialPeriod;
        }
    }

}
