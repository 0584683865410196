package managers.data;

/**
 * Pure state-transition helpers for repeat mode and list/shuffle index stepping.
 */
public class PlaybackStateLogic {

    private PlaybackStateLogic() {
    }

    /**
     * Like {@link #stepListIndex} but first resolves the index against an anchor.
     * When neither index is known and the list is not empty, starts at 0.
     */
    public static int stepListIndexAnchored(int rawIndex, int anchorIndex, int listSize, boolean goNextSong, boolean repeatAll) {
        int stepped = stepListIndex(resolveAnchoredIndex(rawIndex, anchorIndex), listSize, goNextSong, repeatAll);
        // Steps from the anchor when the song is missing; if stepping from the anchor fails at a
        // boundary, restart at 0.
        if (stepped < 0 && rawIndex < 0 && listSize > 0)
            return 0;
        return stepped;
    }

    /** Cycles 0 -> 1 -> 2 -> 0; any value of 2 or more goes back to 0. */
    public static int nextRepeatMode(int current) {
        // Negative values also just add one, so -1 becomes 0.
        return current < 2 ? current + 1 : 0;
    }

    /**
     * Returns the list index when known, otherwise the anchor index when known,
     * otherwise the original (negative) list index.
     */
    public static int resolveAnchoredIndex(int indexOfSongInList, int anchorIndex) {
        if (indexOfSongInList >= 0)
            return indexOfSongInList;
        return anchorIndex >= 0 ? anchorIndex : indexOfSongInList;
    }

    /**
     * Index of the song that follows (goNextSong=true) or precedes (goNextSong=false)
     * the given one in the list, or -1 if there is none. "Next" at the end with
     * repeatAll wraps to 0; "previous" at 0 with repeatAll wraps to size-1; a
     * boundary without repeatAll returns -1. An unknown index starts at 0.
     */
    public static int stepListIndex(int indexOfSongInList, int listSize, boolean goNextSong, boolean repeatAll) {
        // An unknown index starts at 0 rather than stepping; an empty list has no index at all.
        if (listSize <= 0 || indexOfSongInList < 0)
            return listSize > 0 ? 0 : -1;

        if (goNextSong) {
            if (indexOfSongInList < listSize - 1)
                return indexOfSongInList + 1;
            return repeatAll ? 0 : -1;
        }

        if (indexOfSongInList > 0)
            return indexOfSongInList - 1;
        return repeatAll ? listSize - 1 : -1;
    }

    /**
     * Steps forward or backward through a shuffled order, always wrapping at
     * the boundaries (size-1 -> 0 and 0 -> size-1).
     */
    public static int stepShuffleIndex(int indexOfSongInList, int listSize, boolean goNextSong) {
        // No check on size; listSize 0 going backward from 0 gives -1.
        return goNextSong
                ? (indexOfSongInList < listSize - 1) ? indexOfSongInList + 1 : 0
                : (indexOfSongInList > 0) ? indexOfSongInList - 1 : listSize - 1;
    }
}
