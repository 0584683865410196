/*
 * Builds radio station items through their setters and checks how they behave in collections.
 * Deduplication goes through a LinkedHashSet, and ordering through the comparators that
 * getComparator returns for a SortParameter.
 */
package objects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class StreamingPlaylistItemTest {

    private static StreamingPlaylistItem station(String name, String url, String votes) {
        StreamingPlaylistItem item = new StreamingPlaylistItem();
        item.setItemName(name);
        item.setItemUrl(url);
        item.setItemVotes(votes);
        return item;
    }

    @Test
    public void deduplicationKeepsFirstEntryPerStreamUrl() {
        // Playlist-file entries carry no id, so the stream URL identifies a station.
        StreamingPlaylistItem first = station("Jazz", "http://a/stream", "3");
        List<StreamingPlaylistItem> items = Arrays.asList(first, station("Jazz FM", "http://a/stream", "9"),
                station("Rock", "http://b/stream", "1"));
        // A LinkedHashSet keeps the first of equal items in insertion order. Two results with
        // "Jazz" first therefore need items with the same URL to be equal and to share a hash
        // code.
        List<StreamingPlaylistItem> unique = new ArrayList<>(new LinkedHashSet<>(items));
        assertEquals(2, unique.size());
        assertEquals("Jazz", unique.get(0).getItemName());
    }

    @Test
    public void comparatorSortsVotesAsNumbersAndTitlesIgnoringCase() {
        List<StreamingPlaylistItem> items = new ArrayList<>(Arrays.asList(
                station("b", "1", "10"), station("C", "2", "9"), station("a", "3", "n/a")));
        Collections.sort(items, StreamingPlaylistItem.getComparator(StreamingPlaylistItem.SortParameter.VOTES_ASCENDING));
        assertEquals(Arrays.asList("a", "C", "b"), names(items));
        // Title order ignores case, so "b" comes before "C".
        Collections.sort(items, StreamingPlaylistItem.getComparator(StreamingPlaylistItem.SortParameter.TITLE_ASCENDING));
        assertEquals(Arrays.asList("a", "b", "C"), names(items));
    }

    private static List<String> names(List<StreamingPlaylistItem> items) {
        List<String> names = new ArrayList<>();
        for (StreamingPlaylistItem item : items)
            names.add(item.getItemName());
        return names;
    }
}
