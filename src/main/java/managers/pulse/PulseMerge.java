/*
 * Combines a stored usage document with an incoming delta and returns a new document. merge
 * deep-copies the stored map, then folds in each known section of the delta in a fixed order. It
 * uses PulseUsage helpers to read numbers, reach nested maps and lists, and rank lists. mergeList
 * and addMap handle the per-id and per-key sums, and maps and lists taken from the delta are
 * deep-copied before they are stored. Keys outside the listed sections are ignored.
 */
package managers.pulse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deep-merges an incoming usage delta into a copy of the stored document: counters and count maps
 * add up, period stats add per field, "latest" fields are replaced, top lists are merged by id and
 * capped, and pitch history records are merged per key.
 */
public final class PulseMerge {
    private PulseMerge() {}

    static final String[] COUNTERS = {"sessionCount", "totalSongsPlayed", "songPlays",
            "totalRadioStationsPlayed", "totalListeningTime", "totalRadioTime", "songSeconds",
            "radioSeconds"};
    static final String[] COUNT_MAPS = {"playCounts", "radioPlayCounts", "listeningHours",
            "equalizerUsage", "pitchShiftUsage"};
    static final String[] LATEST = {"lastPlayedSong", "lastPlayedRadio", "lastSession"};
    static final String[] PERIOD_FIELDS = {"sessions", "playTime", "songsPlayed", "radioTime"};

    @SuppressWarnings("unchecked")
    public static Map<String, Object> merge(Map<String, Object> doc, Map<String, Object> incoming) {
        // A null stored document counts as empty; working on a copy leaves the caller's map
        // untouched.
        Map<String, Object> d = deepCopy(doc != null ? doc : new LinkedHashMap<String, Object>());
        if (incoming == null || incoming.isEmpty()) return d;

        for (String key : COUNTERS) {
            if (incoming.containsKey(key)) PulseUsage.addNumber(d, key, PulseUsage.num(incoming.get(key)));
        }
        for (String key : COUNT_MAPS) {
            if (incoming.get(key) instanceof Map) {
                addMap(PulseUsage.map(d, key), (Map<String, Object>) incoming.get(key));
            }
        }
        for (String bucket : new String[]{"weeklyStats", "monthlyStats"}) {
            if (!(incoming.get(bucket) instanceof Map)) continue;
            Map<String, Object> periods = PulseUsage.map(d, bucket);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) incoming.get(bucket)).entrySet()) {
                if (!(e.getValue() instanceof Map)) continue;
                Map<String, Object> p = PulseUsage.map(periods, e.getKey());
                for (String f : PERIOD_FIELDS) {
                    // Seeding zero makes every touched period record hold all four field keys,
                    // even when the incoming period names only some of them.
                    if (!p.containsKey(f)) p.put(f, 0);
                    PulseUsage.addNumber(p, f, PulseUsage.num(((Map<String, Object>) e.getValue()).get(f)));
                }
            }
        }
        for (String key : LATEST) {
            // Latest fields are replaced whole, and a key that is present with a null value stores
            // null.
            if (incoming.containsKey(key)) d.put(key, deepCopyValue(incoming.get(key)));
        }
        if (incoming.get("topTracks") instanceof List) {
            List<Map<String, Object>> arr = PulseUsage.list(d, "topTracks");
            mergeList(arr, (List<Map<String, Object>>) incoming.get("topTracks"), 50);
            // Favorites are recomputed from the merged, capped list only when topTracks arrives;
            // otherwise the stored favorites stay as they were.
            d.put("favoriteArtists", PulseUsage.favoriteArtists(arr));
            d.put("favoriteGenres", PulseUsage.favoriteGenres(arr));
        }
        if (incoming.get("topRadioStations") instanceof List) {
            List<Map<String, Object>> arr = PulseUsage.list(d, "topRadioStations");
            mergeList(arr, (List<Map<String, Object>>) incoming.get("topRadioStations"), 50);
            d.put("favoriteRadioStations", PulseUsage.favoriteStations(arr));
        }
        // pitchHistory records are merged per key (usageCount adds, an existing createdAt is kept).
        if (incoming.get("pitchHistory") instanceof Map) {
            Map<String, Object> h = PulseUsage.map(d, "pitchHistory");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) incoming.get("pitchHistory")).entrySet()) {
                if (!(e.getValue() instanceof Map)) continue;
                Map<String, Object> rec = (Map<String, Object>) e.getValue();
                Map<String, Object> target = PulseUsage.map(h, e.getKey());
                // The sum and the stored createdAt are taken before the copy loop, which would
                // otherwise overwrite both with the incoming values; a stored usageCount of 3 plus
                // an incoming 2 gives 5, and the stored createdAt wins.
                int count = PulseUsage.num(target.get("usageCount")) + PulseUsage.num(rec.get("usageCount"));
                Object createdAt = target.containsKey("createdAt") ? target.get("createdAt") : rec.get("createdAt");
                for (Map.Entry<String, Object> f : rec.entrySet()) target.put(f.getKey(), deepCopyValue(f.getValue()));
                target.put("usageCount", count);
                if (createdAt != null) target.put("createdAt", createdAt);
            }
        }
        return d;
    }

    /** Merges entries by id: playCounts add, lastPlayed is replaced, missing keys fill; then sorts and caps. */
    static void mergeList(List<Map<String, Object>> base, List<Map<String, Object>> incoming, int max) {
        for (Map<String, Object> entry : incoming) {
            String id = PulseUsage.str(entry.get("id"));
            if (id == null) continue;
            Map<String, Object> existing = PulseUsage.findById(base, id);
            if (existing == null) {
                base.add(deepCopy(entry));
                continue;
            }
            int count = PulseUsage.num(existing.get("playCount")) + PulseUsage.num(entry.get("playCount"));
            for (Map.Entry<String, Object> f : entry.entrySet()) {
                if (f.getKey().equals("playCount") || f.getKey().equals("id")) continue;
                if (f.getKey().equals("lastPlayed") || !existing.containsKey(f.getKey())) {
                    existing.put(f.getKey(), deepCopyValue(f.getValue()));
                }
            }
            existing.put("playCount", count);
        }
        PulseUsage.sortAndCap(base, max);
    }

    /**
     * Adds each incoming value, read through PulseUsage.num, to the same key in base.
     */
    static void addMap(Map<String, Object> base, Map<String, Object> incoming) {
        for (Map.Entry<String, Object> e : incoming.entrySet()) {
            PulseUsage.addNumber(base, e.getKey(), PulseUsage.num(e.getValue()));
        }
    }

    static Map<String, Object> deepCopy(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : in.entrySet()) out.put(e.getKey(), deepCopyValue(e.getValue()));
        return out;
    }

    /**
     * Only maps and lists are copied, recursively; any other value is stored as the same
     * reference.
     */
    @SuppressWarnings("unchecked")
    static Object deepCopyValue(Object v) {
        if (v instanceof Map) return deepCopy((Map<String, Object>) v);
        if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : (List<Object>) v) out.add(deepCopyValue(o));
            return out;
        }
        return v;
    }
}
