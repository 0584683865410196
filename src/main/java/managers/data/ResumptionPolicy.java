package managers.data;

/**
 * Pure, Android-free decisions for what to restore at app start and where
 * playback should begin. Keeps the resumption rules in one place.
 */
public final class ResumptionPolicy {

    public enum Restore { NOTHING, STATION, SONG }

    private ResumptionPolicy() {
    }

    /**
     * What to restore when neither Radio nor Local Audio already has a target
     * selected.
     *
     * @param radioFlavor whether this build/version is the Radio player
     * @param somethingSelected true if a target is already active -> restore nothing
     * @param lastStationId last radio station id (null/blank if unknown)
     * @param persistedSongId last local song id (null/blank if unknown)
     * @param persistedSongPath last local song file path (null/blank if unknown)
     */
    public static Restore decideRestore(boolean radioFlavor,
                                        boolean somethingSelected,
                                        String lastStationId,
                                        String persistedSongId,
                                        String persistedSongPath) {
        if (somethingSelected) {
            return Restore.NOTHING;
        }
        // A saved station wins over a saved song, in any build flavor.
        if (notBlank(lastStationId)) {
            return Restore.STATION;
        }
        // Radio builds never restore a local song, even when one was persisted.
        if (radioFlavor) {
            return Restore.NOTHING;
        }
        // Both id and path are required, since either alone is not enough to restore the song.
        if (notBlank(persistedSongId) && notBlank(persistedSongPath)) {
            return Restore.SONG;
        }
        return Restore.NOTHING;
    }

    /**
     * The position a song should start at. Returns the persisted position only
     * when the persisted song is exactly the selected song, so a different
     * song never inherits a stale position.
     */
    public static long restorePositionMs(String persistedSongId,
                                         String selectedSongId,
                                         long persistedPositionMs) {
        if (persistedSongId != null && selectedSongId != null
                && persistedSongId.equals(selectedSongId)) {
            // Negative stored positions clamp to zero.
            return persistedPositionMs <= 0L ? 0L : persistedPositionMs;
        }
        return 0L;
    }

    private static boolean notBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
