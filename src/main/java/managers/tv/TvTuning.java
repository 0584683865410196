package managers.tv;

import java.util.Locale;

import managers.audioFx.AudioEngineConfig;

/**
 * Android TV tuning logic: maps targets to pitch commands, resolves the
 * selected pill, steps the custom-frequency bar and formats chip labels.
 */
public final class TvTuning {

    /** Hz presets shown as pressable chips, lowest to highest. */
    public static final float[] PRESET_HZ = {432f, 528f, 639f, 963f};

    /** Pill index values. PILL_ORIGINAL is the leftmost pill (baseline
     *  440 Hz); each preset sits at its own index + 1; the custom bar pill
     *  is always the rightmost slot. */
    public static final int PILL_ORIGINAL = 0;
    /** Derived from PRESET_HZ.length so the bar pill follows the presets. */
    public static final int PILL_CUSTOM = PRESET_HZ.length + 1;
    /** One ORIGINAL slot + one slot per preset + one CUSTOM bar. */
    public static final int PILL_COUNT = PRESET_HZ.length + 2;

    /** Base step for the custom-frequency bar. */
    public static final float STEP_HZ = 1f;
    /** Repeat counts after which a held D-pad steps faster. */
    public static final int HELD_FAST_REPEATS = 6;
    /**
     * Twenty or more repeats selects the 10 Hz step, six to nineteen selects 5 Hz, fewer stays at
     * STEP_HZ.
     */
    public static final int HELD_FASTER_REPEATS = 20;

    /**
     * Inclusive bounds for stepCustom; a step that would leave this range returns the bound
     * itself.
     */
    public static final float MIN_CUSTOM_HZ = 380f;
    public static final float MAX_CUSTOM_HZ = 1000f;

    /** Tolerance when matching a resolved Hz value against a preset. */
    public static final float MATCH_TOLERANCE_HZ = 0.5f;

    private TvTuning() {
        // Utility class; no instances.
    }

    /** Frequency command for an arbitrary target Hz.
     *
     *  - 432 Hz routes to the supplied pure pitch value.
     *  - 528 Hz routes to the supplied love pitch value.
     *  - Every other target is emitted as a custom frequency. */
    public static Command forTarget(float targetHz, int pureIndex, int loveIndex) {
        // Strict less-than with a 0.5 Hz tolerance, so 431.6 maps to the pure preset but 431.5
        // does not.
        if (Math.abs(targetHz - 432f) < MATCH_TOLERANCE_HZ) {
            return new Command(pureIndex, false, targetHz, false);
        }
        if (Math.abs(targetHz - 528f) < MATCH_TOLERANCE_HZ) {
            return new Command(loveIndex, false, targetHz, false);
        }
        // Any target that misses both presets, including 639 and 963, becomes a custom command
        // with whichPitch -1.
        return new Command(-1, true, targetHz, false);
    }

    /** ORIGINAL bypass command, keeping the current pitch state alongside it. */
    public static Command original(int currentWhichPitch, boolean currentUseCustom, float currentCustomTargetHz) {
        // The current pitch state is carried through unchanged so leaving ORIGINAL can restore it;
        // only bypass differs.
        return new Command(currentWhichPitch, currentUseCustom, currentCustomTargetHz, true);
    }

    /** Resolved target Hz for the given pitch state. */
    public static float currentTargetHz(boolean useCustomTarget,
                                        float customTargetHz,
                                        int whichPitch,
                                        int loveFrequency) {
        // Passes false and Integer.MIN_VALUE for the fourth and fifth arguments, so those inputs
        // never vary from this call.
        return AudioEngineConfig.resolveTargetFrequency(
                useCustomTarget,
                customTargetHz,
                whichPitch,
                false,
                Integer.MIN_VALUE,
                loveFrequency);
    }

    /** Semitone shift from the 440 Hz baseline to a resolved target. */
    public static float semitonesFor(float targetHz) {
        // Always measured against the fixed 440 Hz baseline that the ORIGINAL pill stands for.
        return AudioEngineConfig.calculatePitchSemitones(440f, targetHz, 0f);
    }

    /** Which pill a resolved state belongs to: ORIGINAL when bypassed,
     *  the matching preset when the target lands within tolerance,
     *  otherwise the dedicated CUSTOM bar pill. */
    public static int selectedPill(boolean originalBypass, float currentTargetHz) {
        // Bypass wins over the target value, so a bypassed 432 Hz state still selects ORIGINAL.
        if (originalBypass) return PILL_ORIGINAL;
        for (int i = 0; i < PRESET_HZ.length; i++) {
            if (Math.abs(PRESET_HZ[i] - currentTargetHz) < MATCH_TOLERANCE_HZ) {
                // Preset i sits at pill i + 1 because slot 0 is ORIGINAL; 528 Hz at index 1
                // selects pill 2.
                return i + 1;
            }
        }
        // Any target not within tolerance of a preset, such as 440 or 700, lands on the custom bar
        // pill.
        return PILL_CUSTOM;
    }

    /** D-pad step for the custom bar: ±STEP_HZ, clamped to the supported
     *  custom range. */
    public static float stepCustom(float currentHz, int direction) {
        // Repeat count 0 keeps the plain 1 Hz step with no snapping.
        return stepCustom(currentHz, direction, 0);
    }

    /** D-pad step with Android TV hold acceleration: 1 Hz, then 5 Hz, then
     *  10 Hz, clamped to the supported custom range. Larger steps snap to
     *  multiples of the step size. */
    public static float stepCustom(float currentHz, int direction, int repeatCount) {
        float step = heldStepHz(repeatCount);
        // Snapping only applies once the held step exceeds STEP_HZ, that is at 5 and 10 Hz.
        float snapBase = step > STEP_HZ ? step : STEP_HZ;
        float next;
        if (snapBase > STEP_HZ) {
            if (direction < 0) {
                // Moves to the next lower multiple of the step even from an unaligned value: 437
                // with step 5 gives ceil(87.4) - 1 = 87, so 435; 435 itself gives 430.
                next = (float) (Math.ceil(currentHz / snapBase) - 1.0d) * snapBase;
            } else {
                // Moves to the next higher multiple: 437 with step 5 gives floor(87.4) + 1 = 88,
                // so 440; 440 itself gives 445.
                next = (float) (Math.floor(currentHz / snapBase) + 1.0d) * snapBase;
            }
        } else if (direction < 0) {
            // At 1 Hz the value is not snapped, so a fractional custom value keeps its fraction.
            next = currentHz - step;
        } else {
            next = currentHz + step;
        }
        // Clamp runs after snapping, so stepping 10 Hz up from 995 yields 1000, not 1000 +
        // overshoot.
        if (next < MIN_CUSTOM_HZ) return MIN_CUSTOM_HZ;
        if (next > MAX_CUSTOM_HZ) return MAX_CUSTOM_HZ;
        return next;
    }

    /** 432 / 528 / 639 for whole-number Hz; one decimal for sub-Hz
     *  custom values. */
    public static String formatHz(float hz) {
        // Values within 0.05 Hz of a whole number print as an integer: 432.04 shows as "432",
        // 432.06 as "432.1".
        if (Math.abs(hz - Math.round(hz)) < 0.05f) {
            return String.valueOf(Math.round(hz));
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f", hz);
    }

    public static float heldStepHz(int repeatCount) {
        if (repeatCount >= HELD_FASTER_REPEATS) return 10f;
        if (repeatCount >= HELD_FAST_REPEATS) return 5f;
        return 1f;
    }

    /** Short chip label for an Android TV pill.
     *
     *  - originalBypass=true: the supplied localized "Original" label
     *    followed by the baseline 440 Hz.
     *  - originalBypass=false: the formatted target Hz followed by " Hz".
     */
    public static String chipLabel(boolean originalBypass, float targetHz, String originalLabel) {
        // Bypass ignores targetHz and always labels the 440 Hz baseline.
        if (originalBypass) return originalLabel + " · 440 Hz";
        return formatHz(targetHz) + " Hz";
    }

    /** A tuning press reduced to its pitch command. */
    public static final class Command {
        /** Preset pitch value to apply. Only meaningful when
         *  {@link #useCustomPitch} is false; -1 for custom targets. */
        public final int whichPitch;
        /** True when the command is a custom-frequency target; false
         *  to apply a preset pitch. */
        public final boolean useCustomPitch;
        /** Target Hz of the command. */
        public final float customTargetHz;
        /** True when this command represents the ORIGINAL bypass state. */
        public final boolean bypass;

        /**
         * Package-private so commands come only from forTarget and original.
         */
        Command(int whichPitch, boolean useCustomPitch, float customTargetHz, boolean bypass) {
            this.whichPitch = whichPitch;
            this.useCustomPitch = useCustomPitch;
            this.customTargetHz = customTargetHz;
            this.bypass = bypass;
        }
    }
}
