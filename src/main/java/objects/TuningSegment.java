package objects;

import managers.audioFx.AudioEngineConfig;
import managers.tv.TvTuning;

/**
 * Rules of the four tuning tabs: 0 = 440 Hz (pitch bypassed), 1 = 432 Hz, 2 = 528 Hz (PRO),
 * 3 = any other target, or the picker when there is none.
 */
public final class TuningSegment {

    private static final float TOLERANCE_HZ = 0.5f;

    private TuningSegment() {
    }

    /** What a tab tap asks for. A commitHz of 0 sets no frequency. */
    public static final class Tap {
        public final boolean openPicker;
        public final float commitHz;
        public final boolean bypass;
        public final boolean unbypass;

        Tap(boolean openPicker, float commitHz, boolean bypass, boolean unbypass) {
            this.openPicker = openPicker;
            this.commitHz = commitHz;
            this.bypass = bypass;
            this.unbypass = unbypass;
        }
    }

    /** The selected tab: bypass wins, then the 432 and 528 presets, else the 4th tab. */
    public static int selected(boolean bypassed, float targetHz) {
        if (bypassed) return 0;
        if (near(targetHz, 432f)) return 1;
        if (near(targetHz, 528f)) return 2;
        return 3;
    }

    /** The 4th tab's numeral while a non-preset target plays; null shows the picker glyphs. */
    public static String moreLabel(boolean bypassed, float targetHz) {
        return targetHz > 0f && selected(bypassed, targetHz) == 3 ? TvTuning.formatHz(targetHz) : null;
    }

    public static Tap onTap(int segment, boolean bypassed, float targetHz, boolean pro) {
        switch (segment) {
            case 0:
                // 440 Hz is the original pitch: bypass, unless already bypassed.
                return new Tap(false, 0f, !bypassed, false);
            case 1:
                return preset(432f, bypassed, targetHz);
            case 2:
                // 528 Hz is a PRO tuning: without the entitlement the picker shows the offer.
                return pro ? preset(528f, bypassed, targetHz) : new Tap(true, 0f, false, false);
            default:
                // The 4th tab leaves bypass for its own target; otherwise it opens the picker.
                return bypassed && moreLabel(false, targetHz) != null
                        ? new Tap(false, 0f, false, true)
                        : new Tap(true, 0f, false, false);
        }
    }

    /** The target the player plays, as the audio engine resolves it. */
    public static float targetHz(boolean useCustomPitch, float customTargetHz, int whichPitch, boolean separateLovePitch) {
        return AudioEngineConfig.resolveTargetFrequency(useCustomPitch, customTargetHz, whichPitch,
                separateLovePitch, Constants.SWITCH_PITCH.NONE.getValue(), Constants.SWITCH_PITCH.LOVE.getValue());
    }

    private static Tap preset(float hz, boolean bypassed, float targetHz) {
        return new Tap(false, near(targetHz, hz) ? 0f : hz, false, bypassed);
    }

    private static boolean near(float a, float b) {
        return Math.abs(a - b) < TOLERANCE_HZ;
    }
}
