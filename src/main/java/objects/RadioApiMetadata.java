package objects;

import java.util.ArrayList;
import java.util.List;

/**
 * What is playing on a station, from the RadioAPI answer or from local ICY enrichment. Times are
 * in seconds; fetchedAt is the local time in ms the data arrived, from which elapsed advances.
 * Strings are never null.
 */
public class RadioApiMetadata {

    public String stationName = "";
    public String format = "";
    public String artist = "";
    public String song = "";
    public String album = "";
    public String genre = "";
    public String artworkUrl = "";
    public String time = "";
    public String streamLink = "";
    public String lyrics = "";
    public String bio = "";

    public int bitrate;
    public int year;
    public int duration;
    public int elapsed;
    public int remaining;

    public boolean explicit;
    public boolean songFound;
    public boolean metadataFound;
    /** Set for locally enriched data, whose elapsed time counts from when the track was noticed. */
    public boolean elapsedIsEstimated;

    public long fetchedAt;

    public List<HistoryEntry> history = new ArrayList<>();

    public boolean hasBio() {
        return bio != null && bio.trim().length() > 0;
    }

    /** A track played earlier on the station; timestampUtc is "yyyy-MM-dd HH:mm:ss" in UTC. */
    public static class HistoryEntry {
        public String artist = "";
        public String song = "";
        public String timestampUtc = "";
        public String relativeTime = "";
        public String artworkUrl = "";
    }
}
