package view.custom;

/**
 * Transport arbitration for the single play/pause control, free of
 * Context/Activity/View so it can be exercised on a plain JVM.
 */
public final class CastTransportDecision {

    private CastTransportDecision() {
    }

    public enum PlayIcon {
        SHOW_PAUSE,
        SHOW_PLAY
    }

    public enum TapAction {
        RADIO_START,    // radio active and paused  -> start radio
        RADIO_STOP,     // radio active (and not paused) -> stop radio
        PLAY_PLAYBACK,
        PAUSE_PLAYBACK,
        NONE            // local player exists but is neither paused nor playing — tap no-ops
    }

    /**
     * While casting remotely, the remote playing state decides; otherwise the
     * local audible state does.
     */
    public static boolean decideSomethingAudible(boolean remoteCasting, boolean remotePlaying, boolean locallyAudible) {
        return remoteCasting ? remotePlaying : locallyAudible;
    }

    public static PlayIcon decidePlayIcon(boolean remoteCasting, boolean remotePlaying, boolean locallyAudible) {
        return decideSomethingAudible(remoteCasting, remotePlaying, locallyAudible)
                ? PlayIcon.SHOW_PAUSE : PlayIcon.SHOW_PLAY;
    }

    /**
     * Full tap arbitration. An active cast session owns taps and is checked
     * first; then the radio; then the local player.
     */
    public static TapAction decideTapAction(boolean radioActive, boolean radioPlaybackPaused,
                                            boolean castSessionActive, boolean remotePlaying,
                                            boolean remotePaused, boolean diskMediaPlayerExists,
                                            boolean localPaused, boolean localPlaying) {
        // A cast session takes every tap first, so local and radio state are ignored while one is
        // active.
        if (castSessionActive) {
            if (remotePlaying) return TapAction.PAUSE_PLAYBACK;
            // A session that is neither playing nor paused still yields PLAY_PLAYBACK, so taps are
            // never dropped while casting.
            if (remotePaused) return TapAction.PLAY_PLAYBACK;
            // Neither playing nor paused → treat as play intent.
            return TapAction.PLAY_PLAYBACK;
        }
        // A radio that is paused starts; any other active radio stops, whatever its playing state.
        if (radioActive && radioPlaybackPaused) return TapAction.RADIO_START;
        if (radioActive) return TapAction.RADIO_STOP;
        // The paused check comes before the playing check, so a player reporting both is resumed
        // rather than paused.
        if (diskMediaPlayerExists && localPaused) return TapAction.PLAY_PLAYBACK;
        if (diskMediaPlayerExists && localPlaying) return TapAction.PAUSE_PLAYBACK;
        // No local player yet → play.
        if (!diskMediaPlayerExists) return TapAction.PLAY_PLAYBACK;
        return TapAction.NONE;
    }
}
