package managers.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managers.ads.AdAnalyticsQueue;

/**
 * Counts each store item's view once: a key counts after it has been visible in every poll for
 * {@link AdAnalyticsQueue#VIEWABLE_MIN_CONTINUOUS_MS}. A key missing from a poll starts over.
 */
public final class StoreViewability {

    private final Set<String> counted = new LinkedHashSet<>();
    private final Map<String, Long> visibleSince = new HashMap<>();

    /** Keys counted before the activity was recreated; null restores nothing. */
    public void restoreCounted(List<String> keys) {
        if (keys != null) counted.addAll(keys);
    }

    public Collection<String> countedKeys() {
        return counted;
    }

    /** The keys that became viewable with this poll, each only once. */
    public Iterable<String> poll(List<String> visible, long nowMs) {
        List<String> reached = new ArrayList<>();
        visibleSince.keySet().retainAll(visible);
        for (String key : visible) {
            if (counted.contains(key)) continue;
            Long since = visibleSince.get(key);
            if (since == null) {
                visibleSince.put(key, nowMs);
            } else if (nowMs - since >= AdAnalyticsQueue.VIEWABLE_MIN_CONTINUOUS_MS) {
                counted.add(key);
                visibleSince.remove(key);
                reached.add(key);
            }
        }
        return reached;
    }
}
