/*
 * Formats the now-playing text: a trimmed station headline, a track line that can prefix the
 * artist, and a detail line built from location or tags.
 */
package managers.tv;

import objects.RadioDisplayRules;

public final class TvNowPlayingText {

    private TvNowPlayingText() {}

    public static String headline(String stationName) {
        return stationName == null ? "" : stationName.trim();
    }

    /**
     * Null or blank titles give an empty line. The artist from RadioDisplayRules is added only
     * when non-empty and not already in the title: artist X with title Song gives "X - Song",
     * while title "X - Song" stays as it is.
     */
    public static String trackLine(String stationName, String streamTitle, String streamArtist) {
        if (streamTitle == null) return "";
        String title = streamTitle.trim();
        if (title.isEmpty()) return "";
        // A title that just repeats the station name is not shown
        if (stationName != null && title.equals(stationName.trim())) return "";
        String artist = RadioDisplayRules.displayRadioArtist(streamArtist);
        if (!artist.isEmpty() && !title.contains(artist)) {
            return artist + " - " + title;
        }
        return title;
    }

    /**
     * A non-blank location wins; otherwise the tags are shown with each comma turned into a
     * middle-dot separator, so "jazz,blues" becomes "jazz · blues".
     */
    public static String detailLine(String locationLine, String rawTags) {
        if (locationLine != null && !locationLine.trim().isEmpty()) {
            return locationLine.trim();
        }
        if (rawTags == null) return "";
        return rawTags.trim().replace(",", " \u00b7 ");
    }
}
