package managers.pulse;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores the pending usage delta as JSON text in the local database and reads it back as plain
 * maps and lists, the form PulseMerge and PulseUsage work on.
 */
final class PulseStore {

    private PulseStore() {
    }

    /** Empty, missing or unreadable text gives an empty map, never null. */
    static Map<String, Object> fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return new LinkedHashMap<>();
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    static String toJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /** Nested objects and arrays become maps and lists, key order kept. */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, PulseSync.plain(json.opt(key)));
        }
        return out;
    }
}
