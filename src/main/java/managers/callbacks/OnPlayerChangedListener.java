package managers.callbacks;

/**
 * Playback events from AudioPlayer432 to the service.
 */
public interface OnPlayerChangedListener {
    /** The track reached its end; why is the player's session id. */
    void onTrackEnd(int why);

    void onTrackPaused();

    void onTrackStarted(boolean isPlayEvent, boolean permitNotifications);

    /** The per-song 432 bypass was switched. */
    void onTrackPitchOverride(boolean enable, boolean permitNotifications);
}
