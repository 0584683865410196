package managers.audioFx;

import androidx.annotation.Nullable;

import managers.data.database.LocalDataBase;

import objects.Constants;

/**
 * Loads the pitch settings from the local database into Constants.
 */
public final class PitchPreferences {

    private PitchPreferences() {}

    /** Pitch settings resolved from the stored preferences. */
    public static final class Resolved {
        public final int whichPitch;
        public final boolean useCustomPitch;
        public final float customTargetHz;
        public final float customPitchChange;

        Resolved(int whichPitch, boolean useCustomPitch, float customTargetHz,
                 float customPitchChange) {
            this.whichPitch = whichPitch;
            this.useCustomPitch = useCustomPitch;
            this.customTargetHz = customTargetHz;
            this.customPitchChange = customPitchChange;
        }
    }

    /**
     * Parses the custom target and computes its pitch shift from customBaseHz.
     * An invalid target keeps fallbackTargetHz and a zero shift.
     */
    public static Resolved resolve(int whichPitch,
                                   boolean useCustomPitch,
                                   String customTargetHz,
                                   float customBaseHz,
                                   float fallbackTargetHz) {
        float targetHz = fallbackTargetHz;
        float change = 0f;
        if (useCustomPitch) {
            float parsed = parseHz(customTargetHz);
            // Only targets strictly between 0 and 20000 Hz are accepted; -1 from parseHz fails
            // this check.
            if (parsed > 0f && parsed < 20000f) {
                targetHz = parsed;
                // Constants.pitch432Change is the fallback when customBaseHz is not positive.
                change = AudioEngineConfig.calculatePitchSemitones(
                        customBaseHz, parsed, Constants.pitch432Change);
            }
        }
        return new Resolved(whichPitch, useCustomPitch, targetHz, change);
    }

    /** trim + Float.parseFloat; null, blank or invalid values report as -1. */
    public static float parseHz(String value) {
        if (value == null) return -1f;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return -1f;
        try {
            return Float.parseFloat(trimmed);
        } catch (NumberFormatException exception) {
            return -1f;
        }
    }

    /**
     * Resolves the stored preferences and applies the result to Constants.
     * customPitchChange is only updated while custom pitch is on.
     */
    public static void load(@Nullable LocalDataBase dao) {
        // Without a database the current Constants are left untouched.
        if (dao == null) return;
        try {
            Resolved result = resolve(
                    dao.getInt("which_pitch"),
                    dao.getBoolean("use_custom_pitch"),
                    dao.getString("custom_target_hz"),
                    Constants.customBaseHz,
                    Constants.customTargetHz);
            Constants.whichPitch = result.whichPitch;
            Constants.useCustomPitch = result.useCustomPitch;
            Constants.customTargetHz = result.customTargetHz;
            // While custom pitch is off, the previous customPitchChange is kept so turning it back
            // on restores it.
            if (result.useCustomPitch) {
                Constants.customPitchChange = result.customPitchChange;
            }
        } catch (Exception exception) {
            // Any failure leaves Constants partly or wholly unchanged; fields assigned before the
            // failure keep their new values.
            exception.printStackTrace();
        }
    }
}
