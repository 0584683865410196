package managers.audioFx;

public final class AudioEngineConfig {

    /**
     * Bandwidth entries line up by index with the band centers; both arrays must keep the same
     * length.
     */
    public static final int[] EQ_BAND_CENTERS = { 32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
    public static final float[] EQ_BANDWIDTHS = { 3, 4, 5, 6, 8, 10, 12, 12, 8, 36 };

    public static final float DEFAULT_BASE_HZ = 440.0f;

    /**
     * Realtime buffer, in milliseconds, used when no positive value is requested.
     * This is a request, not a measured latency.
     */
    public static final int MIN_REALTIME_BUFFER_MS = 10;

    private AudioEngineConfig() {}

    /**
     * 528 Hz is routed down to the 444 Hz equivalent.
     */
    public static float toA4Pitch(float hz) {
        // Any value within 1 Hz of 528 is mapped, so 527.5 also becomes 444.
        return (Math.abs(hz - 528f) < 1f) ? 444f : hz;
    }

    /**
     * Translate a source/base frequency and a target frequency into a
     * pitch shift in semitones.
     */
    public static float calculatePitchSemitones(float baseHz,
                                                float targetHz,
                                                float fallbackSemitones) {
        // Non-positive frequencies would make the logarithm undefined, so the caller's fallback is
        // used instead.
        if (baseHz <= 0f || targetHz <= 0f) {
            return fallbackSemitones;
        }

        // Semitones are 12·log2(target/base); base 440 and target 432 give about -0.32, and a 528
        // target is measured as 444, about +0.16 from 440.
        return (float) (12.0 * Math.log(toA4Pitch(targetHz) / toA4Pitch(baseHz)) / Math.log(2.0));
    }

    /**
     * Resolves the pitch shift in semitones from plain settings values;
     * zero when the pitch is bypassed.
     */
    public static float resolvePitchSemitones(boolean pitchBypass,
                                              boolean useCustomPitch,
                                              boolean songHasBasePitch,
                                              float songBaseFrequency,
                                              float customTargetFrequency,
                                              int targetFrequencyMode,
                                              boolean separateLovePitch,
                                              int noPitchMode,
                                              int pureFrequencyMode,
                                              int loveFrequencyMode,
                                              float pure432Change,
                                              float customPitchChange) {
        if (pitchBypass) {
            return 0f;
        }
        float targetHz = resolveTargetFrequency(useCustomPitch,
                customTargetFrequency,
                targetFrequencyMode,
                separateLovePitch,
                noPitchMode,
                loveFrequencyMode);
        // The 432 change value is the fallback when the song's base frequency is not positive.
        return calculatePitchSemitones(songBaseFrequency, targetHz, pure432Change);
    }

    /** Resolve a requested device buffer into period and buffer sizes. */
    public static EngineBufferConfig resolveRealtimeBufferConfig(int requestedBufferMs) {
        int bufferMs = sanitizeRealtimeBufferMs(requestedBufferMs);
        // The device buffer is always two periods, e.g. a 10 ms request gives a 20 ms buffer.
        return new EngineBufferConfig(bufferMs, bufferMs * 2);
    }

    /** Derive the bass-boost values from the device flag and preference. */
    public static BassBoostConfig resolveBassBoostConfig(boolean bassEQSupported,
                                                         int bassBoostProgress,
                                                         boolean enableBassMax) {
        boolean lowFrequencyChain = bassEQSupported;
        // Devices with bass EQ support use a 250 Hz band of width 6; others use 80 Hz with width
        // 12.
        return new BassBoostConfig(lowFrequencyChain ? 250f : 80f,
                lowFrequencyChain ? 6f : 12f,
                enableBassMax ? bassBoostProgress * 3f : (float) bassBoostProgress);
    }

    /** Target frequency: the custom one, 528 Hz for the love modes, otherwise 432 Hz. */
    public static float resolveTargetFrequency(boolean useCustomPitch,
                                               float customTargetFrequency,
                                               int targetFrequencyMode,
                                               boolean separateLovePitch,
                                               int noPitchMode,
                                               int loveFrequencyMode) {
        if (useCustomPitch) {
            return customTargetFrequency;
        }
        // The no-pitch mode only maps to 528 Hz when the separate love pitch flag is set.
        if (targetFrequencyMode == loveFrequencyMode
                || (targetFrequencyMode == noPitchMode && separateLovePitch)) {
            return 528f;
        }
        return 432f;
    }

    /** Non-positive values fall back to MIN_REALTIME_BUFFER_MS. */
    public static int sanitizeRealtimeBufferMs(int requestedBufferMs) {
        return requestedBufferMs > 0 ? requestedBufferMs : MIN_REALTIME_BUFFER_MS;
    }

    /** Device period and buffer sizes derived from a requested realtime buffer. */
    public static final class EngineBufferConfig {
        public final int devicePeriodMs;
        public final int deviceBufferMs;

        EngineBufferConfig(int devicePeriodMs, int deviceBufferMs) {
            this.devicePeriodMs = devicePeriodMs;
            this.deviceBufferMs = deviceBufferMs;
        }
    }

    /** Center frequency, bandwidth and gain of the bass boost. */
    public static final class BassBoostConfig {
        public final float centerHz;
        public final float bandwidth;
        public final float gain;

        BassBoostConfig(float centerHz, float bandwidth, float gain) {
            this.centerHz = centerHz;
            this.bandwidth = bandwidth;
            this.gain = gain;
        }
    }
}
