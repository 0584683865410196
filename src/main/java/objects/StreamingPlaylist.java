/*
 * Holds a streaming playlist's name, its items and a parameter string, with a lookup for one key
 * inside that string.
 */
package objects;

import java.util.ArrayList;
import java.util.List;

public class StreamingPlaylist {
    private String playlistName = "", playlistParams = "";
    private List<StreamingPlaylistItem> playlistItems;

    public List<StreamingPlaylistItem> getPlaylistItems() {
        // Creates the list on first access, including after setPlaylistItems(null), so this getter
        // never returns null.
        if (playlistItems == null)
            playlistItems = new ArrayList<>();
        return playlistItems;
    }

    public void setPlaylistItems(List<StreamingPlaylistItem> playlistItems) {
        this.playlistItems = playlistItems;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public String getPlaylistParams() {
        return playlistParams;
    }

    public void setPlaylistParams(String playlistParams) {
        this.playlistParams = playlistParams;
    }

    // params are space separated, each as key=value
    public String getSingleParameter(String key) {
        // Splitting on a single space leaves empty tokens where spaces are doubled. For example,
        // "rate=2 loop" gives "2" for rate, "" for loop, and "" for a missing key.
        String[] lines = playlistParams.split(" ");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int eq = line.indexOf('=');
            String name = eq < 0 ? line : line.substring(0, eq);
            if (name.equals(key)) {
                // Everything after the first '=' is the value, so "a=x=y" gives "x=y" for key a.
                return eq < 0 ? "" : line.substring(eq + 1);
            }
        }
        return "";
    }
}
