package objects;

/**
 * The one-time lifetime purchase: its price as Play formats it, an optional launch discount
 * against the list price, and the comparison with the yearly plan.
 */
public final class LifetimeOffer {

    private LifetimeOffer() {
    }

    public static final class Pricing {
        /** The price charged now, formatted. */
        public final String price;
        /** The list price while a launch discount runs, formatted; null otherwise. */
        public final String fullPrice;
        public final boolean launch;
        /** When the launch price ends (exclusive), or null when unknown. */
        public final Long endTimeMs;
        public final long priceMicros;
        public final Long fullPriceMicros;

        public Pricing(String price, String fullPrice, boolean launch, Long endTimeMs,
                       long priceMicros, Long fullPriceMicros) {
            this.price = price;
            this.fullPrice = fullPrice;
            this.launch = launch;
            this.endTimeMs = endTimeMs;
            this.priceMicros = priceMicros;
            this.fullPriceMicros = fullPriceMicros;
        }

        /** Whole percent saved against the list price; 0 without a higher list price. */
        public int discountPercent() {
            if (fullPriceMicros == null || fullPriceMicros <= 0 || priceMicros >= fullPriceMicros) return 0;
            return (int) Math.round(100.0 * (fullPriceMicros - priceMicros) / fullPriceMicros);
        }

        /** The offer token reported when the lifetime view is shown. */
        public String analyticsOffer() {
            return launch ? "launch" : "regular";
        }
    }

    /** The offer ends at endTimeMs, so the last day it can be bought is the one just before. */
    public static long lastValidDayMs(long endTimeMs) {
        return endTimeMs - 1L;
    }

    /** How many half years of the yearly plan cost the lifetime price, rounded; 0 without prices. */
    public static int yearlyEquivalentHalfYears(long lifetimeMicros, long yearlyMicros) {
        if (lifetimeMicros <= 0 || yearlyMicros <= 0) return 0;
        return (int) Math.round(2.0 * lifetimeMicros / yearlyMicros);
    }
}
