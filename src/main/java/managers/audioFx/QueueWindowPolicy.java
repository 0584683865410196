/*
 * Cuts a long list of song ids down to a window of at most 100, placed around the active song, or
 * around a fallback song when the active one is not in the list. Queue ids are indexes into the
 * full list, not into the window, and songIdForQueueId maps them back using that same full list.
 */
package managers.audioFx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class QueueWindowPolicy {

    public static final int MAX_QUEUE_ITEMS = 100;

    /**
     * startIndex is the full-list index of the first entry in songIds, so window position i is
     * full index startIndex + i.
     */
    public static class Window {
        public final int startIndex;
        @NonNull public final List<String> songIds;
        public final long activeQueueId;

        Window(int startIndex, @NonNull List<String> songIds, long activeQueueId) {
            this.startIndex = startIndex;
            this.songIds = songIds;
            this.activeQueueId = activeQueueId;
        }
    }

    private QueueWindowPolicy() {}

    @Nullable
    public static Window computeWindow(@Nullable List<String> allSongIds, @Nullable String activeSongId) {
        return computeWindow(allSongIds, activeSongId, null);
    }

    @Nullable
    public static Window computeWindow(@Nullable List<String> allSongIds,
                                       @Nullable String activeSongId,
                                       @Nullable String fallbackSongId) {
        try {
            if (allSongIds == null || allSongIds.isEmpty()) return null;
            int count = allSongIds.size();
            // indexOf returns the first match, so with duplicate ids the earliest copy becomes the
            // active one.
            int activeIndex = activeSongId == null ? -1 : allSongIds.indexOf(activeSongId);
            // The fallback song only positions the window; it never becomes the active id.
            int anchorIndex = activeIndex;
            if (activeIndex < 0 && fallbackSongId != null) {
                anchorIndex = allSongIds.indexOf(fallbackSongId);
            }
            int start = 0;
            int end = count;
            // Example with 250 ids: anchor 120 gives 70 to 170; anchor 10 clamps start to 0 and
            // ends at 100; anchor 240 gives 190 to 290, which is pulled back to 150 to 250. A list
            // of 100 or fewer ids is returned whole.
            if (count > MAX_QUEUE_ITEMS) {
                int anchor = anchorIndex >= 0 ? anchorIndex : 0;
                start = anchor - (MAX_QUEUE_ITEMS / 2);
                if (start < 0) start = 0;
                end = start + MAX_QUEUE_ITEMS;
                if (end > count) {
                    end = count;
                    start = end - MAX_QUEUE_ITEMS;
                }
            }
            // Copies the sublist so later edits to the caller's list do not show through the
            // window.
            List<String> window = new ArrayList<>(allSongIds.subList(start, end));
            // The queue id is the active song's full-list index, or -1 when that song is not in
            // the list.
            return new Window(start, window, activeIndex >= 0 ? activeIndex : -1L);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static String songIdForQueueId(@Nullable List<String> allSongIds, long queueId) {
        try {
            // Any id at or past the list size, including values beyond int range, is rejected
            // before the int cast.
            if (allSongIds == null || queueId < 0L || queueId >= allSongIds.size()) return null;
            return allSongIds.get((int) queueId);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
