package managers.cast;

import managers.cast.engine.CastEngine;
import managers.cast.engine.MediaInfo432;
import managers.cast.stream.BassPcmTap;
import managers.cast.stream.FlowPcmSource;
import managers.cast.stream.PcmSource;

import objects.Constants;

/**
 * Production {@link CastEngine.TapFactory}: builds BASS taps for the single-song lifecycle
 * ({@link #create}), pitched via {@link BassPcmTap#currentPitchSemitones(boolean)}, and for each
 * Flow item ({@link #createForFlowItem}), pitched with the item's own semitones.
 */
public class BassTapFactory implements CastEngine.TapFactory {

    /**
     * Single-song path: the pitch follows the selected song's 432 override, read from global state
     * at tap creation time rather than from the media passed in.
     */
    @Override public PcmSource create(MediaInfo432 media) throws Exception {
        boolean override432 = false;
        // Any failure reading the selected song falls back to no override, so tap creation still
        // proceeds.
        try { if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.isOverride432()) override432 = true; } catch (Exception e) { e.printStackTrace(); }
        float semis = BassPcmTap.currentPitchSemitones(override432);
        return new BassPcmTap(media.sourcePathOrUrl, semis);
    }

    /**
     * Flow items carry semitones computed when the queue was built, so later pitch setting changes
     * do not reach items already queued.
     */
    @Override public PcmSource createForFlowItem(FlowPcmSource.Item item) throws Exception {
        return new BassPcmTap(item.path, item.pitchSemitones);
    }
}
