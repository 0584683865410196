package managers.cast.engine;

import java.util.List;

import managers.cast.stream.FlowPcmSource;

/**
 * The engine's view of the phone's own player: what is playing, pausing it while a cast runs and
 * resuming it where the remote left off, and the queue for Flow mode.
 */
public interface LocalPlaybackGate {

    boolean isPlaying();

    long positionMs();

    void pausePlayback();

    void resumePlayback(long positionHintMs);

    /** Asks the player for the next track; true when the engine switched media because of it. */
    boolean advanceToNextTrack();

    /** The selected song or station, null when nothing is selected. */
    MediaInfo432 currentMedia();

    float currentPitchSemitones();

    double currentTargetHz();

    String castDisplayTitle(String rawTitle, String songId);

    boolean isFlowModeEnabled();

    /** Flow items from the current song on; null when there is no usable queue. */
    List<FlowPcmSource.Item> upcomingQueue();

    /** Flow items from the start of the active list (repeat-all restart). */
    List<FlowPcmSource.Item> upcomingQueueFromStart();

    /** Constants.isRepeat: 0 off, 1 one song, 2 all. */
    int repeatMode();

    void onFlowTrackChanged(int trackIndex);
}
