/*
 * Turns a raw playlist type string into one of four screen contexts and answers stateless yes/no
 * questions about what the detail screen shows and allows in each. Callers resolve the context
 * once with fromTypeValue and pass the result to the other predicates. Recents is the most
 * restricted context, Queue is the only reorderable one, and only regular playlists can be
 * deleted.
 */
package managers.data;

/**
 * Pure, Android-free policy for the playlist-detail screen. Drives per-context
 * differences (regular playlist vs Favorites vs Queue vs Recents).
 */
public final class PlaylistContextLogic {

    public enum PlaylistType { REGULAR, FAVORITES, QUEUE, RECENTS }

    public enum AddAction { NONE, ADD_INTO_THIS }

    private PlaylistContextLogic() {
    }

    /**
     * Matching ignores case. The queue context is chosen by "PLAY_NEXT", not "QUEUE", so "queue"
     * falls through to REGULAR. Null and any unrecognized text also give REGULAR.
     */
    public static PlaylistType fromTypeValue(String type) {
        if (type == null) {
            return PlaylistType.REGULAR;
        }
        if (type.equalsIgnoreCase("PLAY_NEXT")) {
            return PlaylistType.QUEUE;
        }
        if (type.equalsIgnoreCase("FAVORITES")) {
            return PlaylistType.FAVORITES;
        }
        if (type.equalsIgnoreCase("RECENTS")) {
            return PlaylistType.RECENTS;
        }
        return PlaylistType.REGULAR;
    }

    public static boolean showPlaylistActionButton(PlaylistType t) {
        return t != PlaylistType.RECENTS;
    }

    /**
     * Queue is the only context that hides the arrange container, even though isReorderable
     * returns true only for Queue.
     */
    public static boolean showArrangeContainer(PlaylistType t) {
        return t != PlaylistType.QUEUE;
    }

    public static boolean isSortVisible(PlaylistType t) {
        return true;
    }

    public static boolean showAddToThis(PlaylistType t) {
        return t != PlaylistType.RECENTS;
    }

    public static boolean showRearrange(PlaylistType t) {
        return t != PlaylistType.RECENTS;
    }

    public static boolean showDelete(PlaylistType t) {
        return t == PlaylistType.REGULAR;
    }

    public static boolean showAddAll(PlaylistType t) {
        return true;
    }

    public static boolean isReorderable(PlaylistType t) {
        return t == PlaylistType.QUEUE;
    }

    /**
     * Only Recents gets NONE. addTargetIsCurrentPlaylist is derived from this, so changing the
     * mapping changes both answers.
     */
    public static AddAction addAction(PlaylistType t) {
        return t == PlaylistType.RECENTS ? AddAction.NONE : AddAction.ADD_INTO_THIS;
    }

    public static boolean addTargetIsCurrentPlaylist(PlaylistType t) {
        return addAction(t) == AddAction.ADD_INTO_THIS;
    }
}
