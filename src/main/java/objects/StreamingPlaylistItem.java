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

    private String Id;
    private String ItemName;
    private String ItemUrl;
    private String ItemIcon;
    private String ItemTags;
    private String ItemVotes;
    private int ItemBitRate;
    private String ItemExtension;
    private String ItemDuration;
    private JSONObject ItemJson;
    private boolean selected;

    public String getId() { return Id; }
    public void setId(String id) { Id = id; }

    public String getItemName() { return ItemName; }
    public void setItemName(String itemName) { ItemName = itemName; }

    public String getItemUrl() { return ItemUrl; }
    public void setItemUrl(String itemUrl) { ItemUrl = itemUrl; }

    public String getItemIcon() { return ItemIcon; }
    public void setItemIcon(String itemIcon) { ItemIcon = itemIcon; }

    public String getItemTags() { return ItemTags; }
    public void setItemTags(String itemTags) { ItemTags = itemTags; }

    public String getItemVotes() { return ItemVotes; }
    public void setItemVotes(String itemVotes) { ItemVotes = itemVotes; }

    public int getItemBitRate() { return ItemBitRate; }
    public void setItemBitRate(int itemBitRate) { ItemBitRate = itemBitRate; }

    public void setItemExtension(String itemExtension) { ItemExtension = itemExtension; }

    public void setItemDuration(String itemDuration) { ItemDuration = itemDuration; }

    public JSONObject getItemJson() { return ItemJson; }
    public void setItemJson(JSONObject itemJson) { ItemJson = itemJson; }

    public boolean isSelected() { return selected; }

    @Override
    public boolean equals(Object object) {
        return object instanceof StreamingPlaylistItem && Objects.equals(ItemUrl, ((StreamingPlaylistItem) object).ItemUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ItemUrl);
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
            return Integer.parseInt(item.ItemVotes.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nameOf(StreamingPlaylistItem item) {
        return item.ItemName != null ? item.ItemName : "";
    }
}
