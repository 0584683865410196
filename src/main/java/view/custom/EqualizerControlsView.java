/*
 * Wires the equalizer panel's switch, preset spinner, band curve and four effect seek bars to
 * CustomEqualizer and the localDataBase settings. The constructor only finds the views;
 * initEqualizer must be called afterwards to colour the curve, fill and select the presets, show
 * the saved values and attach the listeners. Switch, preset and reset changes rebuild the channel
 * through applySaved and redraw the controls. Band drags and effect bars push a single value to
 * the channel and save it.
 */
package view.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.ExtraViewThemeHandler;
import managers.audioFx.CustomEqualizer;

import objects.Constants;

import view.containers.ExtraViewContainer;

/**
 * Equalizer panel over CustomEqualizer: on/off ("enable_equalizer"), the preset
 * ("equalizer_preset"), the ten band gains drawn and dragged on an EqCurveView, and the four
 * effects in CustomEqualizer's LOW_FREQ, HIGHT_FREQ, REVERB, BASS_BOOST order. Every change is
 * applied to the playing channel and saved under the current preset.
 */
public class EqualizerControlsView extends PanelView {
    // Effect value = progress + offset; reverb is a mix level of -96..0 dB, the others 0..100.
    private static final int[] EFFECT_MAX = {100, 100, 96, 100};
    /**
     * For example, reverb progress 60 gives 60 - 96 = -36 dB, and a saved -20 dB shows as progress
     * 76.
     */
    private static final int[] EFFECT_OFFSET = {0, 0, -96, 0};
    private SwitchCompat enable;
    private Spinner presets;
    private EqCurveView curve;
    private SeekBar[] effects;

    public EqualizerControlsView(Context context, ExtraViewContainer extraViewContainer) {
        super(context, extraViewContainer, R.layout.view_equalizer_controls, R.string.panel_eq_header);
        enable = findViewById(R.id.eq_enable);
        presets = findViewById(R.id.eq_preset);
        curve = findViewById(R.id.eq_curve);
        // The order must match CustomEqualizer's effect indexes, since setEffect and showSaved use
        // the array position as the effect id.
        effects = new SeekBar[]{findViewById(R.id.eq_low), findViewById(R.id.eq_high), findViewById(R.id.eq_reverb), findViewById(R.id.eq_bass)};
    }

    public void initEqualizer() {
        // A main_theme_color of 0 picks the dark pair of curve colours; any other value picks the
        // light pair.
        boolean dark = MusicService.localDataBase.getInt("main_theme_color") == 0;
        curve.setColors(Constants.primaryColor, dark ? 0xFFFFFFFF : 0xFF000000, dark ? 0xFF15111C : 0xFFF5F5F5);
        enable.setChecked(MusicService.localDataBase.getBoolean("enable_equalizer"));
        // Each spinner row is re-themed as the adapter builds it, so the preset text follows the
        // panel's theme.
        presets.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, CustomEqualizer.getPresets()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ExtraViewThemeHandler.applyTextTheming(view);
                return view;
            }
        });
        presets.setSelection(MusicService.localDataBase.getInt("equalizer_preset"));
        // This call does not animate, so the curve opens at the saved gains instead of gliding to
        // them.
        showSaved(false);

        enable.setOnCheckedChangeListener((button, checked) -> {
            MusicService.localDataBase.putBoolean("enable_equalizer", checked);
            applySaved();
        });
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its existing selection after layout; comparing with the
                // saved index stops that report from rebuilding the same preset.
                if (position != MusicService.localDataBase.getInt("equalizer_preset")) {
                    MusicService.localDataBase.putInt("equalizer_preset", position);
                    applySaved();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A drag changes only that one band on the channel and in the saved preset; other bands
        // and effects are untouched.
        curve.setOnBandDragListener((band, gainDb) -> {
            CustomEqualizer.updateFX(gainDb, band);
            CustomEqualizer.saveBound(gainDb, band);
        });
        for (int i = 0; i < effects.length; i++) {
            final int effect = i;
            effects[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from showSaved also reach this listener, so only user
                    // drags are applied and saved.
                    if (fromUser)
                        setEffect(effect, progress + EFFECT_OFFSET[effect]);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        findViewById(R.id.eq_reset).setOnClickListener(v -> {
            // The reset goes through the same rebuild as a switch or preset change, so the channel
            // and controls pick up whatever the reset saved.
            CustomEqualizer.resetEqualizerPreset();
            applySaved();
        });
    }

    /**
     * Saves the value, then applies it through the matching setter; any index past the first three
     * is treated as bass boost.
     */
    private void setEffect(int effect, int value) {
        CustomEqualizer.saveEffect(value, effect);
        if (effect == CustomEqualizer.LOW_FREQ)
            CustomEqualizer.setLowFreq(value);
        else if (effect == CustomEqualizer.HIGHT_FREQ)
            CustomEqualizer.setHighFreq(value);
        else if (effect == CustomEqualizer.REVERB)
            CustomEqualizer.setReverb(value);
        else
            CustomEqualizer.setBassBoost(value);
    }

    /**
     * Rebuilds the channel's effects from what is saved for the current preset, as playback does.
     */
    private void applySaved() {
        CustomEqualizer.initEqualizer(getContext(), AudioPlayer432.getChannel());
        // Animated here, so the curve glides to the gains of the newly chosen or reset preset.
        showSaved(true);
    }

    /**
     * Saved values are only edited while the equalizer is on; off, the controls show the flat
     * defaults that are applied.
     */
    private void showSaved(boolean animate) {
        boolean enabled = MusicService.localDataBase.getBoolean("enable_equalizer");
        curve.setGains(CustomEqualizer.getSavedBounds(), animate);
        curve.setEnabled(enabled);
        presets.setEnabled(enabled);
        int[] values = CustomEqualizer.getSavedEffects();
        for (int i = 0; i < effects.length; i++) {
            // The max is set before the progress, because a progress above the bar's previous max
            // would be clamped.
            effects[i].setMax(EFFECT_MAX[i]);
            effects[i].setProgress(values[i] - EFFECT_OFFSET[i]);
            effects[i].setEnabled(enabled);
        }
    }
}
