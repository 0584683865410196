package managers.cast.engine;

/**
 * What is being cast: the track's metadata and where it comes from, plus the stream the engine
 * serves for it ({@link #streamUrl}, filled in before a backend connects).
 */
public class MediaInfo432 {

    public final String title;
    public final String artist;
    public final String album;
    /** http(s) art URL a renderer can fetch, or null. */
    public String artUrl;
    public final boolean isLive;
    /** Local file path or radio URL the PCM tap decodes. */
    public final String sourcePathOrUrl;

    /** URL of the app's own WAV stream for this media. */
    public String streamUrl;
    /** Track length in ms; -1 = unknown (live, or not resolvable). */
    public long durationMs = -1;
    /** Track position the stream starts at, in ms. */
    public long startOffsetMs;
    public int sampleRate;
    public int channels;

    public MediaInfo432(String title, String artist, String album, String artUrl, boolean isLive,
                        String sourcePathOrUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artUrl = artUrl;
        this.isLive = isLive;
        this.sourcePathOrUrl = sourcePathOrUrl;
    }
}
