package managers.UI;

import objects.AlbumInfoLogic;

/**
 * Pure decision logic for the album Edit dialog's save. Deliberately free of
 * any Android type: given the typed name, the original name, the previously
 * stored override, and whether a local cover was picked, it works out which
 * side effects the caller must run.
 *
 * The rules themselves live in {@link objects.AlbumInfoLogic}. This class only
 * sequences the store/attach calls and skips the store when the name did not
 * change.
 */
public class AlbumEditLogic {

    /**
     * Side effects the save needs. The attach call takes the album key.
     */
    public interface Ports {
        /** Persist or clear the display-name override for the album. */
        void storeNameOverride(String albumKey, String override);

        /** Attach the picked local cover to the album. Returns success. */
        boolean attachCover(String albumKey, String coverPath);

        /** Release a pending cover file the save will not use. */
        void discardPendingCover(String coverPath);
    }

    /** What the save did, so the caller can report back without re-deriving it. */
    public enum Result {
        /** No album key could be derived. Any pending cover was discarded. */
        NOT_ELIGIBLE,
        /** Had a key but nothing changed. No store, no attach. */
        NO_CHANGES,
        /** Wrote the override and/or attached the cover. */
        SAVED
    }

    /**
     * Compares the new name against the stored override (trimmed) and attaches
     * the pending cover if one was picked.
     */
    public static Result save(String rawNameInput, String originalName,
                              String storedOverride, String pendingCoverPath, Ports ports) {
        // A null key means the album cannot carry overrides or covers, so nothing is stored and a
        // picked cover file is released rather than left behind.
        String key = AlbumInfoLogic.albumKey(originalName);
        if (key == null) {
            if (pendingCoverPath != null && pendingCoverPath.length() > 0) {
                ports.discardPendingCover(pendingCoverPath);
            }
            return Result.NOT_ELIGIBLE;
        }

        boolean saved = false;

        // Only write the override when the intent actually changed; blank
        // clears it. Decide against the stored value so an unchanged name
        // costs nothing.
        String sanitized = AlbumInfoLogic.nameOverrideToStore(rawNameInput, originalName);
        // Blank or whitespace-only stored values count as no override, and a stored value with
        // surrounding spaces compares equal to its trimmed form, so " Live " versus "Live" is not
        // a change.
        String storedNormalized = AlbumInfoLogic.hasValue(storedOverride) ? storedOverride.trim() : null;
        // A null sanitized value means clear: that is only a change when something is stored now.
        // Otherwise any difference from the trimmed stored value triggers a write.
        boolean overrideChanged = (sanitized == null) ? (storedNormalized != null) : !sanitized.equals(storedNormalized);
        if (overrideChanged) {
            ports.storeNameOverride(key, sanitized);
            saved = true;
        }

        if (pendingCoverPath != null && pendingCoverPath.length() > 0) {
            // A failed attach still owns the pending file, so it is discarded here; the result
            // stays NO_CHANGES unless the override was written.
            if (ports.attachCover(key, pendingCoverPath)) {
                saved = true;
            } else {
                ports.discardPendingCover(pendingCoverPath);
            }
        }

        // SAVED when either side effect succeeded; an empty or null cover path is treated as no
        // cover picked.
        return saved ? Result.SAVED : Result.NO_CHANGES;
    }
}
