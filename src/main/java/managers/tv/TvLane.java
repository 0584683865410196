/*
 * Moves through a lane of items with wrap-around: skipTarget finds the current item by id through
 * indexOf and passes that index to nextIndex to get the index to jump to.
 */
package managers.tv;

import java.util.List;
import java.util.function.Function;

public final class TvLane {

    private TvLane() {}

    /**
     * Returns -1 for an empty lane; an out-of-range current index, including -1 from a failed
     * lookup, starts at 0.
     */
    public static int nextIndex(int currentIndex, int size, boolean forward) {
        if (size <= 0) return -1;
        if (currentIndex < 0 || currentIndex >= size) return 0;
        // Wraps around at both ends of the lane
        int step = forward ? 1 : -1;
        // Adding size keeps the sum non-negative when stepping back from 0: with size 5, (0 - 1 +
        // 5) % 5 = 4.
        return (currentIndex + step + size) % size;
    }

    public static <T> int indexOf(List<T> lane, String id, Function<T, String> idOf) {
        if (lane == null || id == null) return -1;
        for (int i = 0; i < lane.size(); i++) {
            T item = lane.get(i);
            if (item != null && id.equals(idOf.apply(item))) return i;
        }
        return -1;
    }

    /**
     * An id not found in the lane yields 0 whichever the direction.
     */
    public static <T> int skipTarget(List<T> lane, String currentId, boolean forward,
                                     Function<T, String> idOf) {
        if (lane == null || lane.isEmpty()) return -1;
        return nextIndex(indexOf(lane, currentId, idOf), lane.size(), forward);
    }
}
