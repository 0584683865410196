/*
 * Runs a ten-band parametric equalizer plus bass boost, reverb and a compressor slot on a BASS
 * audio channel, and stores per-preset values in MusicService.localDataBase. resetEqualizer drops
 * old effect handles and builds fresh bands with fixed centers and bandwidths. initEqualizer then
 * feeds the saved gains from getSavedBounds into updateFX, and applies the four extra effect
 * values. All state is static: the effect handles and the current preset name. loadPresetIfNeeded
 * recomputes that name from "enable_equalizer" and "equalizer_preset" before each read or save,
 * and the name prefixes every storage key.
 */
package managers.audioFx;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;

public class CustomEqualizer {

    /**
     * Indexes into the four-element array returned by getSavedEffects and getPresetDefaultEffects,
     * and the position argument of saveEffect.
     */
    public static final int LOW_FREQ = 0;
    public static final int HIGHT_FREQ = 1;
    public static final int REVERB = 2;
    public static final int BASS_BOOST  = 3;
    private static final String TAG = CustomEqualizer.class.getName();
    /**
     * BASS effect handles for the ten bands, ordered from lowest to highest center frequency.
     * setLowFreq treats indexes 0 to 5 as the low group and setHighFreq treats 6 to 9 as the high
     * group.
     */
    private static int[] fxBands = new int[10];
    /**
     * Key prefix for stored values. Every public read or save reassigns it through
     * loadPresetIfNeeded, so the "Default" initial value is replaced before it is used in a key.
     */
    private static String preset = "Default";
    /**
     * Handles for the extra effects. They start at zero and are replaced on each reset or set
     * call, so the next removal targets the latest handle.
     */
    private static int fxReverb, fxBass, fxCompressor;


    /**
     * Linear map from a 0..100 slider to a bandwidth multiplier: 0 gives 1, 50 gives 2.5, 100
     * gives 4.
     */
    public static float convertProgressToFreq(int progress){
        return (3f*progress/100)+1;
    }

    /**
     * Maps a 0..100 slider to a gain centered on zero: 0 gives -15, 50 gives 0, 100 gives 15.
     */
    public static double convertProgressToGain(double progress){
        return ((progress*3)/10)-15;
    }

    /**
     * The four values are, in order, low width, high width, reverb mix and bass boost. Preset
     * indexes 0 to 6 share one set and 10 has its own. Every other index, including 7 to 9, keeps
     * the initial array.
     */
    private static float[] getPresetDefaultEffects(int presetNumber) {
        float[] value = new float[]{25, 25, -96, 25};
        switch (presetNumber) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                value = new float[]{40, 50, -90, 50};
                break;
            case 10:
                value = new float[]{100, 100, -90, 100};
                break;
        }
        return value;
    }

    /**
     * Ten band gains per preset, aligned with fxBands and with the list order from getPresets. An
     * index with no case returns all zeros.
     */
    private static float[] getPresetDefaultSettings(int presetNumber) {
        float[] value = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
        switch (presetNumber) {
            case 0:
                value = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                break;
            case 1:
                value = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -3.0f, -3.0f, -3.0f, -4.5f};
                break;
            case 2:
                value = new float[]{5.8f, 3.2f, 2.1f, 0.0f, 0.0f, -2.7f, -2f, -2.2f, -0.6f, 0.1f};
                break;
            case 3:
                value = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                break;
            case 4:
                value = new float[]{5.5f, 2.5f, 0.9f, -2.6f, -5.0f, -10.6f, -12.4f, -13.3f, -10.6f, -6.7f};
                break;
            case 5:
                value = new float[]{5.8f, 5.8f, 3.0f, 0.0f, -1.5f, -1.5f, 0.0f, 1.5f, 5.8f, 5.8f};
                break;
            case 6:
                value = new float[]{3.0f, 3.0f, 3.0f, 0.0f, -3.0f, -3.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                break;
            case 7:
                value = new float[]{-4.5f, -3.8f, 2.2f, 2.2f, 2.2f, 2.2f, 2.1f, 1.5f, 1.5f, 1.5f};
                break;
            case 8:
                value = new float[]{1.5f, 4.5f, 5.8f, 3f, 1.5f, 0f, 0f, 0f, 1.5f, 3.0f};
                break;
            case 9:
                value = new float[]{5.8f, 3.2f, 1.3f, -3.0f, -2.3f, 2.2f, 3.6f, 5.8f, 5.8f, 5.8f};
                break;
            case 10:
                value = new float[]{3.0f, 3.0f, 3.0f, 0.0f, -3.0f, -3.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                break;
        }
        return value;
    }

    /**
     * List positions are the numbers stored under "equalizer_preset" and used by the two default
     * tables. A new list is built on each call, and position 0 is the name used while the
     * equalizer is disabled.
     */
    public static List<String> getPresets(){
        List<String> presets = new ArrayList<String>();
        presets.add("Normal");
        presets.add("Classic");
        presets.add("Dance");
        presets.add("Flat");
        presets.add("Folk");
        presets.add("Heavy Metal");
        presets.add("Hip Hop");
        presets.add("Jazz");
        presets.add("Pop");
        presets.add("Rock");
        presets.add("Super Bass");
        return presets;
    }

    /**
     * Returns one gain per band. When the equalizer is disabled, every band takes preset 0's
     * defaults. When it is enabled, each band uses its stored int if the key exists and falls back
     * to the preset default otherwise. A failure on one band only resets that band to its default.
     */
    public static double[] getSavedBounds(){
        loadPresetIfNeeded();
        Log.d(TAG, "getSavedBounds: "+preset);
        float[] effectValues = new float[10];
        try {
            // If this lookup throws, effectValues stays the zero-filled array of length 10, so the
            // loop still yields ten zero gains.
            int presetPosition = MusicService.localDataBase.getBoolean("enable_equalizer") ? MusicService.localDataBase.getInt("equalizer_preset") : 0;
            effectValues = getPresetDefaultSettings(presetPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        double[] values = new double[effectValues.length];
        try{
            for (int i = 0; i < values.length; i++) {
                try {
                    Log.d(TAG, "try load " + preset + "_eq: " + preset + "_eq" + String.valueOf(i));
                    if (!MusicService.localDataBase.getBoolean("enable_equalizer")) {
                        values[i] = effectValues[i];
                    } else    //retrieving data
                    if (MusicService.localDataBase.hasIntKey(preset + "_eq" + String.valueOf(i))) {
                        Log.d(TAG, "load " + preset + "_eq: " + preset + "_eq" + String.valueOf(i));
                        // Values come back as ints, so saved gains are whole numbers, matching the
                        // truncation in saveBound.
                        values[i] = MusicService.localDataBase.getInt(preset + "_eq" + String.valueOf(i));
                    }
                    else
                        values[i] = effectValues[i];
                } catch (Exception e) {
                    e.printStackTrace();
                    values[i] = effectValues[i];
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Same lookup order as getSavedBounds, but for the four extra effects under "_eff_eq" keys.
     * There is no per-element catch here, so a storage failure inside the loop propagates to the
     * caller. Float defaults are truncated by the int cast.
     */
    public static int[] getSavedEffects(){
        loadPresetIfNeeded();
        float[] effectValues = new float[4];
        try {
            int presetPosition = MusicService.localDataBase.getBoolean("enable_equalizer") ? MusicService.localDataBase.getInt("equalizer_preset") : 0;
            effectValues = getPresetDefaultEffects(presetPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int[] values = new int[4];
        for (int i = 0; i < values.length; i++) {
            if (!MusicService.localDataBase.getBoolean("enable_equalizer")) {
                values[i] = (int)effectValues[i];
            } else    //retrieving data
                if (MusicService.localDataBase.hasIntKey(preset + "_eff_eq" + String.valueOf(i)))
                    values[i] = MusicService.localDataBase.getInt(preset + "_eff_eq" + String.valueOf(i));
                else
                    values[i] = (int)effectValues[i];
        }

        return values;
    }

    /**
     * The order of steps matters. resetEqualizer must create the band handles first, because
     * updateFX, setLowFreq and setHighFreq read each band's current parameters before changing
     * them.
     */
    public static void initEqualizer(Context context, int channel){
        Log.d(TAG, "initEqualizer");
        try {
            /*Default*/
            resetEqualizer(channel);

            boolean use_auto_volume = false;
            boolean isPlaying = false;
            // Both inputs are false, so init is false and only the log message depends on
            // "enable_equalizer". The saved settings below are applied either way.
            boolean init = use_auto_volume || isPlaying;
            if (!init && !MusicService.localDataBase.getBoolean("enable_equalizer"))
                Log.d(TAG, "initEqualizer - not allowed");
            else
                Log.d(TAG, "initEqualizer - " + MusicService.localDataBase.getBoolean("enable_equalizer"));

            /* Custom EQ Settings*/

            double[] eqBounds = CustomEqualizer.getSavedBounds();

            // Band i gets eqBounds[i] as its gain, for example a stored 3 for band 0 raises the 32
            // Hz band by 3.
            for (int i = 0; i < eqBounds.length; i++) {
                updateFX(eqBounds[i], i);
            }

            // The four values widen the low and high groups, set the reverb mix and set the bass
            // boost gain, in that order.
            int[] effectValues = CustomEqualizer.getSavedEffects();
            /* Custom EQ end */

            setLowFreq(effectValues[LOW_FREQ]);
            setHighFreq(effectValues[HIGHT_FREQ]);
            setReverb(effectValues[REVERB]);
            setBassBoost(effectValues[BASS_BOOST]);
            // Storing the handle lets the next resetEqualizer remove this effect before a new one
            // is attached.
            fxCompressor = BASS.BASS_ChannelSetFX(channel,1,0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An "equalizer_preset" value outside 0..10 makes get throw. getSavedBounds, getSavedEffects,
     * saveBound and saveEffect all call this outside their try blocks, so that failure reaches
     * their callers.
     */
    private static void loadPresetIfNeeded() {
        if(!MusicService.localDataBase.getBoolean("enable_equalizer")){
            Log.d(TAG, "Default Preset");
            preset = getPresets().get(0);
        }else{
            preset = getPresets().get(MusicService.localDataBase.getInt("equalizer_preset"));
        }
        Log.d(TAG, "Preset: "+preset);
    }

    /**
     * Removes all thirteen stored handles from AudioPlayer432.channel, then attaches ten new bands
     * and a bass effect to the channel argument. The compressor and reverb are only removed here
     * and are re-added later by initEqualizer and setReverb.
     */
    public static void resetEqualizer(int channel){
        Log.d(TAG, "resetEqualizer");
        try {
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[0]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[1]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[2]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[3]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[4]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[5]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[6]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[7]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[8]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBands[9]);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxReverb);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBass);
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxCompressor);
            // A fresh array keeps no stale handles once the bands are recreated.
            fxBands = new int[10];
            fxBands[0] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[1] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[2] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[3] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[4] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[5] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[6] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[7] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[8] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fxBands[9] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            // Centers double from 32 Hz up to 16 kHz. New parameter objects leave fGain at Java's
            // default of 0, so every band starts flat.
            BASS.BASS_DX8_PARAMEQ pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fGain = 0;
            pFXEQ.fCenter = 32;
            pFXEQ.fBandwidth = 3;
            BASS.BASS_FXSetParameters(fxBands[0], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 64;
            pFXEQ.fBandwidth = 4;
            BASS.BASS_FXSetParameters(fxBands[1], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 125;
            pFXEQ.fBandwidth = 5;
            BASS.BASS_FXSetParameters(fxBands[2], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 250;
            pFXEQ.fBandwidth = 6;
            BASS.BASS_FXSetParameters(fxBands[3], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 500;
            pFXEQ.fBandwidth = 8;
            BASS.BASS_FXSetParameters(fxBands[4], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 1000;
            pFXEQ.fBandwidth = 10;
            BASS.BASS_FXSetParameters(fxBands[5], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 2000;
            pFXEQ.fBandwidth = 12;
            BASS.BASS_FXSetParameters(fxBands[6], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 4000;
            pFXEQ.fBandwidth = 12;
            BASS.BASS_FXSetParameters(fxBands[7], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 8000;
            pFXEQ.fBandwidth = 8;
            BASS.BASS_FXSetParameters(fxBands[8], pFXEQ);
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 16000;
            pFXEQ.fBandwidth = 36;
            BASS.BASS_FXSetParameters(fxBands[9], pFXEQ);
            // Starting bass boost: 100 Hz center, width 12, +6 gain. initEqualizer replaces it
            // through setBassBoost.
            pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 100;
            pFXEQ.fBandwidth = 12;
            pFXEQ.fGain = 6;
            // fxBass is recreated here on the given channel. setBassBoost creates a new handle when called.
            fxBass = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            BASS.BASS_FXSetParameters(fxBass, pFXEQ);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the current preset's stored band gains and effect values with that preset's
     * defaults. If the lookup throws, the arrays stay zero-filled and zeros are written instead.
     */
    public static void resetEqualizerPreset(){
        try{
            loadPresetIfNeeded();
            float[] effectValues = new float[4];
            float[] eqValues = new float[10];
            try {
                int presetPosition = MusicService.localDataBase.getBoolean("enable_equalizer") ? MusicService.localDataBase.getInt("equalizer_preset") : 0;
                effectValues = getPresetDefaultEffects(presetPosition);
                // Uses the same index rule as presetPosition: 0 when the equalizer is disabled.
                eqValues = getPresetDefaultSettings(MusicService.localDataBase.getBoolean("enable_equalizer") ? MusicService.localDataBase.getInt("equalizer_preset") : 0);
            } catch (Exception e) {
                e.printStackTrace();

            }
            for (int i = 0; i < effectValues.length; i++) {
                MusicService.localDataBase.putDouble(preset + "_eff_eq" + String.valueOf(i), effectValues[i]);
            }
            for (int i = 0; i < eqValues.length; i++) {
                MusicService.localDataBase.putDouble(preset + "_eq" + String.valueOf(i), eqValues[i]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The cast truncates toward zero, so 4.7 is stored as 4 and -2.7 as -2.
     */
    public static void saveBound(double bound, int position){
        loadPresetIfNeeded();
        try {
            Log.d(TAG, "save " + preset + "_eq: " + preset + "_eq" + String.valueOf(position));
            Log.d(TAG, ((int) bound) + "");
            MusicService.localDataBase.putInt(preset + "_eq" + String.valueOf(position), ((int) bound));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position should be one of LOW_FREQ, HIGHT_FREQ, REVERB or BASS_BOOST, matching the indexes
     * getSavedEffects reads back.
     */
    public static void saveEffect(int effect, int position){
        loadPresetIfNeeded();
        try {
            MusicService.localDataBase.putInt(preset + "_eff_eq" + String.valueOf(position), effect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the old handle before creating a new one keeps boosts from stacking across calls.
     * When the enabled preset is index 10, the gain is tripled, so amp 4 becomes 12.
     */
    public static void setBassBoost(int amp){
        try {
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxBass);
            fxBass = BASS.BASS_ChannelSetFX(AudioPlayer432.channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            BASS.BASS_DX8_PARAMEQ pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            pFXEQ.fCenter = 100;
            pFXEQ.fBandwidth = 12;
            if(MusicService.localDataBase.getBoolean("enable_equalizer") && MusicService.localDataBase.getInt("equalizer_preset") == 10)
                pFXEQ.fGain = 3*amp;
            else
                pFXEQ.fGain = amp;
            BASS.BASS_FXSetParameters(fxBass, pFXEQ);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read-modify-write that keeps each band's center and gain and changes only the bandwidth.
     * Bands 6 and 7 get 4x the multiplier and 8 and 9 get 8x, so freq 50 (multiplier 2.5) gives
     * widths 10 and 20.
     */
    public static void setHighFreq(int freq) {
        for(int i = 6; i<10;i++) {
            try {
                BASS.BASS_DX8_PARAMEQ pFXEQ = new BASS.BASS_DX8_PARAMEQ();
                BASS.BASS_FXGetParameters(fxBands[i], pFXEQ);
                if(i<8)
                    pFXEQ.fBandwidth = 4*convertProgressToFreq(freq);
                else
                    pFXEQ.fBandwidth = 8*convertProgressToFreq(freq);
                BASS.BASS_FXSetParameters(fxBands[i], pFXEQ);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Bands 0 to 2 get 0.5x the multiplier and 3 to 5 get 2x. freq 0 gives widths 0.5 and 2, and
     * freq 100 gives 2 and 8.
     */
    public static void setLowFreq(int freq){
        for(int i = 0; i<6;i++) {
            try {
                BASS.BASS_DX8_PARAMEQ pFXEQ = new BASS.BASS_DX8_PARAMEQ();
                // Loading the current parameters first keeps the center and gain that
                // resetEqualizer and updateFX set.
                BASS.BASS_FXGetParameters(fxBands[i], pFXEQ);
                if(i<3)
                    pFXEQ.fBandwidth = 0.5f*convertProgressToFreq(freq);
                else
                    pFXEQ.fBandwidth = 2*convertProgressToFreq(freq);
                BASS.BASS_FXSetParameters(fxBands[i], pFXEQ);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The reverb is recreated on each call. The new effect's own defaults are read first, so only
     * the mix changes from them.
     */
    public static void setReverb(int reverb) {
        try {
            BASS.BASS_ChannelRemoveFX(AudioPlayer432.channel, fxReverb);
            fxReverb = BASS.BASS_ChannelSetFX(AudioPlayer432.channel, BASS.BASS_FX_DX8_REVERB, 0);
            BASS.BASS_DX8_REVERB pFXReverb = new BASS.BASS_DX8_REVERB();
            BASS.BASS_FXGetParameters(fxReverb, pFXReverb);
            pFXReverb.fReverbMix = reverb;
            BASS.BASS_FXSetParameters(fxReverb, pFXReverb);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Position must be 0..9. Any other value throws inside the try, and the exception is only
     * printed. Only the gain changes, so the center and width from reset and the width helpers
     * stay in place.
     */
    public static void updateFX(double amp, int position) {
        try {
            BASS.BASS_DX8_PARAMEQ pFXEQ = new BASS.BASS_DX8_PARAMEQ();
            BASS.BASS_FXGetParameters(fxBands[position], pFXEQ);
            pFXEQ.fGain = (float)amp;
            BASS.BASS_FXSetParameters(fxBands[position], pFXEQ);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
