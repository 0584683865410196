package objects;

import org.json.JSONObject;

import java.util.Comparator;
import java.util.Objects;

/**
 * A radio station or a playlist-file entry. Two items are the same station when their stream URLs
 * match: playlist-file entries have no id, and a station listed twice keeps its URL.
 */
public class StreamingPlaylistItem {

    public enum SortParameter {
        VOTES_ASCENDING,
        TITLE_ASCENDING
    }

    private String id;
    private String itemName;
    private String itemUrl;
    private String itemIcon;
    private String itemTags;
    private String itemVotes;
    private int itemBitRate;
    private String itemExtension;
    private String itemDuration;
    private JSONObject itemJson;
    private boolean selected;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }

    public String getItemUrl() { return itemUrl; }
    public void setItemUrl(String itemUrl) { this.itemUrl = itemUrl; }

    public String getItemIcon() { return itemIcon; }
    public void setItemIcon(String itemIcon) { this.itemIcon = itemIcon; }

    public String getItemTags() { return itemTags; }
    public void setItemTags(String itemTags) { this.itemTags = itemTags; }

    public String getItemVotes() { return itemVotes; }
    public void setItemVotes(String itemVotes) { this.itemVotes = itemVotes; }

    public int getItemBitRate() { return itemBitRate; }
    public void setItemBitRate(int itemBitRate) { this.itemBitRate = itemBitRate; }

    public void setItemExtension(String itemExtension) { this.itemExtension = itemExtension; }

    public void setItemDuration(String itemDuration) { this.itemDuration = itemDuration; }

    public JSONObject getItemJson() { return itemJson; }
    public void setItemJson(JSONObject itemJson) { this.itemJson = itemJson; }

    public boolean isSelected() { return selected; }

    @Override
    public boolean equals(Object object) {
        return object instanceof StreamingPlaylistItem && Objects.equals(itemUrl, ((StreamingPlaylistItem) object).itemUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemUrl);
    }

    /**
     * Parameters apply in the given order, and each later one only breaks ties left by the earlier
     * ones.
     */
    public static Comparator<StreamingPlaylistItem> getComparator(final SortParameter... sortParameters) {
        return (o1, o2) -> {
            for (SortParameter parameter : sortParameters) {
                int comparison = parameter == SortParameter.VOTES_ASCENDING
                        ? Integer.compare(votesOf(o1), votesOf(o2))
                        : nameOf(o1).compareToIgnoreCase(nameOf(o2));
                if (comparison != 0)
                    return comparison;
            }
            return 0;
        };
    }

    // Votes come as text from the station list; anything that is not a number counts as none.
    private static int votesOf(StreamingPlaylistItem item) {
        try {
            return Integer.parseInt(item.itemVotes.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nameOf(StreamingPlaylistItem item) {
        return item.itemName != null ? item.itemName : "";
    }
}
