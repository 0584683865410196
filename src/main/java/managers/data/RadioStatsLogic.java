/*
 * Keeps radio play statistics as a list of strings, each an encoded station name and a play count
 * joined by a tab. bumpStationPlay rewrites or appends entries in place. distinctStationCount and
 * topStation read the list back through parseEntry, which silently skips malformed entries and
 * entries whose count is not positive. Separate helpers format accumulated listening time and cap
 * each listening-time increment.
 */
package managers.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RadioStatsLogic {

    /**
     * Names are URL-encoded before the tab is added, which turns any tab in a name into %09, so
     * splitting at the first tab always separates name from count.
     */
    private static final String ENTRY_SEPARATOR = "\t";

    private RadioStatsLogic() {
    }

    /**
     * A non-null list is mutated and returned; a null list is replaced by a new one. The name is
     * trimmed first, so " Jazz " and "Jazz" share one entry. Example: ["Jazz\t3"] bumped with
     * "Jazz" becomes ["Jazz\t4"]; bumped with "Rock" it becomes ["Jazz\t3", "Rock\t1"].
     */
    public static ArrayList<String> bumpStationPlay(ArrayList<String> mostPlayed, String stationName) {
        ArrayList<String> updated = mostPlayed != null ? mostPlayed : new ArrayList<String>();
        if (stationName == null || stationName.trim().length() == 0) {
            return updated;
        }
        String station = stationName.trim();
        for (int i = 0; i < updated.size(); i++) {
            String[] existing = parseEntry(updated.get(i));
            // existing[0] is the decoded name, so it is compared with the plain trimmed name, not
            // the encoded form.
            if (existing != null && station.equals(existing[0])) {
                long count = parseCount(existing[1]);
                updated.set(i, buildEntry(station, count + 1));
                return updated;
            }
        }
        updated.add(buildEntry(station, 1));
        return updated;
    }

    /**
     * Counts valid entries only; duplicate names would each be counted.
     */
    public static int distinctStationCount(List<String> mostPlayed) {
        if (mostPlayed == null || mostPlayed.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (String entry : mostPlayed) {
            if (parseEntry(entry) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only a strictly greater count replaces the leader, so ties keep the earlier entry: ["A\t2",
     * "B\t2"] gives "A". The result is null when no entry is valid.
     */
    public static String topStation(List<String> mostPlayed) {
        if (mostPlayed == null || mostPlayed.isEmpty()) {
            return null;
        }
        String top = null;
        long topCount = 0;
        for (String entry : mostPlayed) {
            String[] parsed = parseEntry(entry);
            if (parsed == null) {
                continue;
            }
            long count = parseCount(parsed[1]);
            if (count > topCount) {
                topCount = count;
                top = parsed[0];
            }
        }
        return top;
    }

    /**
     * Seconds are truncated and negative input becomes "0s". Example: 3,725,000 ms is 3725 s,
     * which is 62 min, giving "1h 2m"; 7,200,000 ms gives "2h".
     */
    public static String formatListenTime(long millis) {
        long totalSeconds = Math.max(0, millis / 1000L);
        if (totalSeconds < 60L) {
            return totalSeconds + "s";
        }
        long totalMinutes = totalSeconds / 60L;
        if (totalMinutes < 60L) {
            return totalMinutes + "m";
        }
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
    }

    /**
     * A non-positive delta or cap yields 0; otherwise the delta is capped, so (5000, 3000) gives
     * 3000.
     */
    public static long clampListenDelta(long deltaMs, long maxDeltaMs) {
        if (deltaMs <= 0 || maxDeltaMs <= 0) {
            return 0;
        }
        return Math.min(deltaMs, maxDeltaMs);
    }

    static String buildEntry(String stationName, long count) {
        return encode(stationName) + ENTRY_SEPARATOR + count;
    }

    /**
     * Returns {decodedName, rawCountText}, or null when the separator is missing, the decoded name
     * is empty, or the count is non-numeric or not positive.
     */
    static String[] parseEntry(String entry) {
        try {
            if (entry == null || entry.isEmpty()) {
                return null;
            }
            String[] parts = entry.split(ENTRY_SEPARATOR, 2);
            if (parts.length != 2) {
                return null;
            }
            String name = decode(parts[0]);
            if (name == null || name.isEmpty()) {
                return null;
            }
            return parseCount(parts[1]) > 0 ? new String[]{name, parts[1]} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null or non-numeric value returns 0, which parseEntry treats as invalid.
     */
    private static long parseCount(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Java guarantees UTF-8 support, so the fallback branch is not reached in practice.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
