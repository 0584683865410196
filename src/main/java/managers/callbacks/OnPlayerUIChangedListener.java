package managers.callbacks;

/**
 * Progress ticks from AudioPlayer432 for the player UI: times in ms, fraction = position / duration.
 */
public interface OnPlayerUIChangedListener {
    void onTrackProgressChanged(long duration, long position, double fraction);
}
