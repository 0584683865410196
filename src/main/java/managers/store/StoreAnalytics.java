package managers.store;

import android.content.Context;

import managers.ads.AdAnalyticsReporter;
import managers.ads.RemoteCampaignManifest;

import org.json.JSONObject;

/**
 * Thin routing layer between the shared analytics reporter and the store.
 * Pro users produce no events.
 *
 * Every public method is defensive: failures are caught and do not propagate.
 */
public final class StoreAnalytics {

    private StoreAnalytics() {
    }

    /**
     * The pro flag is read once per call and handed to the reporter with the block.
     */
    public static void configure(final Context context,
                                 final RemoteCampaignManifest.Analytics block) {
        try {
            final Sink shared = sink(context);
            shared.configure(block, StoreAvailability.pro());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean active(final Context context) {
        try {
            // Any failure, including a failure to read the reporter, counts as inactive.
            return active(sink(context), StoreAvailability.pro());
        } catch (final Exception e) {
            return false;
        }
    }

    public static void record(final Context context, final JSONObject event) {
        if (event == null) {
            return;
        }
        try {
            record(sink(context), StoreAvailability.pro(), event);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes anything pending to disk and, for non-pro users, asks the
     * reporter to deliver it.
     */
    public static void flush(final Context context) {
        try {
            flush(sink(context), StoreAvailability.pro());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private static Sink sink(final Context context) {
        // A fresh wrapper is built on each call; the application context is used so no activity is
        // held by the reporter.
        final AdAnalyticsReporter reporter =
                AdAnalyticsReporter.get(context.getApplicationContext(), "1.46");
        return new Sink() {
            @Override
            public void configure(final RemoteCampaignManifest.Analytics block, final boolean pro) {
                reporter.configure(block, pro);
            }

            @Override
            public boolean enabled() {
                return reporter.enabled();
            }

            @Override
            public void record(final JSONObject event) {
                reporter.record(event);
            }

            @Override
            public void persist() {
                reporter.persistNow();
            }

            @Override
            public void flush() {
                // Delivery is always requested with the background reason.
                reporter.flush("background");
            }
        };
    }

    static boolean active(final Sink sink, final boolean pro) {
        return !pro && sink.enabled();
    }

    static boolean record(final Sink sink, final boolean pro, final JSONObject event) {
        // Pro users and null events are dropped before the sink is touched.
        if (pro || event == null) {
            return false;
        }
        sink.record(event);
        return true;
    }

    /**
     * @return true when the sink was asked to deliver.
     */
    static boolean flush(final Sink sink, final boolean pro) {
        if (pro) {
            // Pro users: reconfigure as pro with no analytics block and persist, without delivering.
            sink.configure(null, true);
            // Anything already queued is still written to disk, but never delivered for a pro
            // user.
            sink.persist();
            return false;
        }
        // Persist runs first so pending events are on disk even if delivery fails.
        sink.persist();
        sink.flush();
        return true;
    }

    interface Sink {
        void configure(RemoteCampaignManifest.Analytics block, boolean pro);

        boolean enabled();

        void record(JSONObject event);

        void persist();

        void flush();
    }
}
