package objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What Google Play reported as owned: the purchased subscription and one-time product ids, and
 * whether each of the two queries has answered yet. An owned id outside this build's products
 * has a type the app cannot name.
 */
public final class MobilePlanSnapshot {

    private final boolean subsKnown;
    private final boolean inAppKnown;
    private final List<String> subs;
    private final List<String> inApp;
    private final boolean unknownType;

    public MobilePlanSnapshot(boolean subsKnown, List<String> subs, boolean inAppKnown, List<String> inApp,
                              Collection<String> productIds) {
        this.subsKnown = subsKnown;
        this.inAppKnown = inAppKnown;
        this.subs = sorted(subs);
        this.inApp = sorted(inApp);
        boolean unknown = false;
        for (String id : this.subs) unknown |= !productIds.contains(id);
        for (String id : this.inApp) unknown |= !productIds.contains(id);
        this.unknownType = unknown;
    }

    /** Nothing known yet. */
    public static MobilePlanSnapshot empty() {
        return new MobilePlanSnapshot(false, null, false, null, Collections.<String>emptyList());
    }

    /** Both purchase queries answered. */
    public boolean isComplete() {
        return subsKnown && inAppKnown;
    }

    public boolean hasPurchase() {
        return !subs.isEmpty() || !inApp.isEmpty();
    }

    public boolean hasUnknownType() {
        return unknownType;
    }

    /** Equal for equal owned sets, whatever order Play listed them in. */
    public String fingerprint() {
        return "subs:" + String.join(",", subs) + "|inapp:" + String.join(",", inApp);
    }

    /** The plan as the syncMobilePlan cloud function takes it. */
    public Map<String, Object> planParams() {
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("store", "google_play");
        plan.put("type", !subs.isEmpty() ? "subscription" : !inApp.isEmpty() ? "lifetime" : "free");
        plan.put("subscriptions", new ArrayList<>(subs));
        plan.put("inApp", new ArrayList<>(inApp));
        return plan;
    }

    private static List<String> sorted(List<String> ids) {
        List<String> out = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        Collections.sort(out);
        return out;
    }
}
