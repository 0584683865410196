package managers.UI;

/**
 * Pure decision logic for confirming "create playlist".
 *
 * The branching — empty name, duplicate name, create, cover attach, and "created but
 * cover lost" — is kept free of Android. The result tells the caller what feedback to
 * show; the ports perform the side effects.
 */
public class PlaylistCreateLogic {

    /** Side effects the caller supplies (database writes + cover file handling). */
    public interface Ports {
        boolean playlistExists(String name);
        /** Creates the empty playlist. Returns true on success. */
        boolean createPlaylist(String name);
        /** Persists the picked cover for the playlist. Returns true on success. */
        boolean attachCover(String name, String pendingCoverPath);
        /** Deletes an orphan pending cover file (cover write failed). */
        void discardPendingCover(String pendingCoverPath);
    }

    public enum Result {
        EMPTY_NAME,
        DUPLICATE,
        CREATE_FAILED,
        /** Created; no cover was picked. */
        CREATED,
        /** Created, and the picked cover was attached. */
        CREATED_WITH_COVER,
        /** Created, but the picked cover could not be persisted. */
        CREATED_COVER_LOST
    }

    /**
     * Runs the create-playlist branches and reports the outcome. Rejects empty/duplicate
     * names before touching storage; when creation succeeds and a cover is pending it
     * attaches the cover, or deletes and reports a lost cover if the write fails.
     */
    public static Result confirm(String rawName, String pendingCoverPath, Ports ports) {
        // The name is trimmed before the checks and the storage calls, so "  Mix " is stored as
        // "Mix" and a name of only spaces counts as empty.
        String name = rawName == null ? "" : rawName.trim();
        if (name.length() == 0) {
            return Result.EMPTY_NAME;
        }
        // Order matters here: the duplicate check runs before creation, and a failed creation
        // returns before any cover work, so a cover is never attached to a playlist that does not
        // exist.
        if (ports.playlistExists(name)) {
            return Result.DUPLICATE;
        }
        if (!ports.createPlaylist(name)) {
            return Result.CREATE_FAILED;
        }
        // An empty cover path is treated the same as no cover at all.
        if (pendingCoverPath != null && pendingCoverPath.length() != 0) {
            if (ports.attachCover(name, pendingCoverPath)) {
                return Result.CREATED_WITH_COVER;
            }
            // The playlist stays created; only the pending cover file is removed, so no orphan
            // file remains.
            ports.discardPendingCover(pendingCoverPath);
            return Result.CREATED_COVER_LOST;
        }
        return Result.CREATED;
    }
}
