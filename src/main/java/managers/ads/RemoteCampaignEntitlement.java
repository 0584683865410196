package managers.ads;

import objects.Constants;

/**
 * The paid-user check consulted by the campaign client.
 *
 * <p>The production source is {@code Constants.isProEntitled()}. The source is replaceable
 * so tests can run without Android preferences; any fault of the source counts as paid.</p>
 */
public final class RemoteCampaignEntitlement {

    interface Source {
        boolean paid();
    }

    static final Source CONSTANTS = Constants::isProEntitled;
    /**
     * Package-private and mutable so tests can swap the source; it is not synchronized.
     */
    static Source source = CONSTANTS;

    private RemoteCampaignEntitlement() {}

    /** Any failure of the source counts as paid. */
    public static boolean paid() {
        try {
            return source.paid();
        } catch (Throwable failure) {
            // Errors count as paid too.
            return true;
        }
    }
}
