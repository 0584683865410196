package managers.data;

/**
 * Pure, Android-free decisions for play/pause/toggle commands.
 */
public final class TransportCommandPolicy {

    public enum Action { NONE, PLAY, PAUSE }

    private TransportCommandPolicy() {
    }

    /** Explicit play: only acts when not already playing. */
    public static Action forPlay(boolean isPlaying) {
        // A play request while already playing is a no-op rather than a restart.
        return isPlaying ? Action.NONE : Action.PLAY;
    }

    /**
     * Toggle resolved from the playing state: pause when playing, otherwise play.
     */
    public static Action forToggle(boolean isPlaying) {
        // Unlike forPlay, a toggle always produces an action.
        return isPlaying ? Action.PAUSE : Action.PLAY;
    }
}
