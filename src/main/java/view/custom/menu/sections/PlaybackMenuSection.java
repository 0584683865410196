/*
 * Builds the playback block of a menu by inflating switch and clickable rows into the given
 * container and binding most of them to values in MusicService.localDataBase. createSectionContent
 * adds the earphones, output-mode, sample-rate, fade, buffer and timer rows in that order.
 * updateState later re-reads the stored values to resync visibility, labels and check states. The
 * "supported_device" flag drives the other rows: when it is set, the fade row is hidden and fade
 * is forced off, the sample-rate row is shown, and toggling it restarts BASS. Switch listeners
 * negate the stored value rather than reading the switch, so the stored value and the check state
 * must start in agreement.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;

import objects.Constants;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Menu section containing playback controls
 */
public class PlaybackMenuSection extends BaseMenuSection {
    
    /**
     * Row roots are kept so that later updates can change their visibility; each stays null until
     * its builder runs.
     */
    private LinearLayout bufferContainer, timerContainer, fadeContainer, pitchContainer, visualiserContainer;
    /**
     * Label views that are rewritten after creation; update methods return early while they are
     * null.
     */
    private TextView pitchText, visualiserText;
    /**
     * Each switch is null until its builder has inflated it, which is why every update path checks
     * for null before using one.
     */
    private SwitchCompat supportedSwitch, scrollSongSwitch, earphonesSwitch, supportedSampleRateSwitch, lockScreenSwitch, fadeInOutSwitch;
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Order here is the on-screen order; createSupportedDeviceToggle also appends the
        // sample-rate row directly after its own row.
        createEarphonesToggle(inflater, container);
        createSupportedDeviceToggle(inflater, container);
        createFadeToggle(inflater, container);
        createBufferSetting(inflater, container);
        createTimerSetting(inflater, container);
    }
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.PLAYBACK;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.playback_menu_header;
    }
    
    @Override
    public void updateState() {
        // A null context means the section has not been attached, so there is nothing to refresh
        // yet.
        if (context == null) return;

        // Update visibility based on supported device
        updateSupportedDeviceState();
        // Visibility changes are applied at once, while the check-state work below is queued to
        // run later on the UI thread.
        updateFadeVisibility();
        updateSampleRateVisibility();

        // Handle switches that need post() for UI updates
        post(() -> {
            // updateFadeState may also write "fade_on" = false when the device flag is set, so the
            // store can change as a side effect of a refresh.
            updateFadeState();
            updateSwitchStates();
        });
    }

    /**
     * Runs the action on the UI thread, via the inner container if present, otherwise via the Main activity
     */
    private void post(Runnable action) {
        // If there is neither an inner container nor a Main context, the action is dropped without
        // running.
        if (innerContainer != null) {
            innerContainer.post(action);
        } else if (context instanceof Main) {
            ((Main) context).runOnUiThread(action);
        }
    }

    /**
     * Updates the UI states of switches to match database values
     */
    private void updateSwitchStates() {
        boolean scrollToSong = MusicService.localDataBase.getBoolean("scroll_to_song");
        boolean earphones = MusicService.localDataBase.getBoolean("listen_earphones");
        boolean sampleRate = MusicService.localDataBase.getBoolean("hq_sample_rate");
        boolean lockscreen = MusicService.localDataBase.getBoolean("lockscreen_off");

        // setChecked is only called when the switch disagrees with the store, so switches that
        // already match are left untouched.
        if (scrollSongSwitch != null && scrollSongSwitch.isChecked() != scrollToSong) {
            scrollSongSwitch.setChecked(scrollToSong);
        }

        if (earphonesSwitch != null && earphonesSwitch.isChecked() != earphones) {
            earphonesSwitch.setChecked(earphones);
        }

        if (supportedSampleRateSwitch != null && supportedSampleRateSwitch.isChecked() != sampleRate) {
            supportedSampleRateSwitch.setChecked(sampleRate);
        }

        // The lock-screen switch shows the inverse of "lockscreen_off": a stored true leaves it
        // unchecked.
        if (lockScreenSwitch != null && lockScreenSwitch.isChecked() != !lockscreen) {
            lockScreenSwitch.setChecked(!lockscreen);
        }
    }
    
    // Toggle Creation Methods
    
    private void createBufferSetting(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        bufferContainer = (LinearLayout) item;
        TextView text = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        text.setText(getStringByVersion(R.string.buffer_setting));
        tip.setText(getStringByVersion(R.string.buffer_setting_tip));
        
        // This row has no stored state of its own; the buffer value is handled entirely by the
        // dialog.
        bufferContainer.setOnClickListener(v -> AlertHelper.showBufferDialog(context));

        container.addView(item);
    }
    
    private void createEarphonesToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        earphonesSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        earphonesSwitch.setText(getStringByVersion(R.string.earphones_listen));
        tip.setText(getStringByVersion(R.string.earphones_listen_tip));
        // The initial check comes from the store, which the click listener below depends on.
        earphonesSwitch.setChecked(MusicService.localDataBase.getBoolean("listen_earphones"));
        
        // The listener negates the stored value instead of reading isChecked: stored false, click,
        // stored true, which matches the switch's new check only if the two started equal.
        earphonesSwitch.setOnClickListener(view ->
            MusicService.localDataBase.putBoolean("listen_earphones",
                !MusicService.localDataBase.getBoolean("listen_earphones")));
        
        container.addView(item);
    }
    
    private void createFadeToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        fadeContainer = (LinearLayout) item;
        fadeInOutSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        fadeInOutSwitch.setText(getStringByVersion(R.string.fade_music));
        tip.setText(getStringByVersion(R.string.fade_music_tip));
        
        // This must come after fadeInOutSwitch is assigned, otherwise it returns early; on a
        // supported device it also writes fade_on = false.
        updateFadeState();  // Set initial state
        
        fadeInOutSwitch.setOnClickListener(v -> {
            try {
                // Failures from the store are printed and swallowed, so the switch can flip on
                // screen without the stored value changing.
                MusicService.localDataBase.putBoolean("fade_on",
                    !MusicService.localDataBase.getBoolean("fade_on"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        container.addView(item);
    }
    
    private void createLockScreenToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        lockScreenSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        lockScreenSwitch.setText(getStringByVersion(R.string.lockscreen_widget));
        tip.setText(getStringByVersion(R.string.lockscreen_widget_tip));
        
        // Initialize setting
        if (MusicService.localDataBase.getBoolean("lockscreen_off")) {
            MusicService.localDataBase.putBoolean("lockscreen_off", false);
        }
        
        lockScreenSwitch.setChecked(!MusicService.localDataBase.getBoolean("lockscreen_off"));
        
        lockScreenSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("lockscreen_off",
                !MusicService.localDataBase.getBoolean("lockscreen_off"));
            
            // By the time the listener runs, the click has already toggled the check: unchecked
            // sends a hide request, and checked sends a show request only when a media session
            // exists.
            if (!lockScreenSwitch.isChecked()) {
                IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_CALLBACK.LOCKSCREEN_HIDE.getValue());
            } else if (Constants.mediaSessionCompat != null) {
                IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_CALLBACK.LOCKSCREEN_SHOW.getValue());
            }
        });

        container.addView(item);
    }
    
    private void createPitchSelection(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        pitchContainer = (LinearLayout) item;
        pitchText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        tip.setText(getStringByVersion(R.string.pitch_music_tip));
        
        // This must follow the pitchText assignment, because updatePitchState returns at once
        // while pitchText is null.
        updatePitchState();  // Set initial state
        
        // Each click flips "tempo_change" and rewrites the label to match.
        pitchContainer.setOnClickListener(v -> togglePitchMode());

        container.addView(item);
    }
    
    private void createVisualizerSelection(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        visualiserContainer = (LinearLayout) item;
        visualiserText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        tip.setText(getStringByVersion(R.string.select_visualiser_tip));
        
        updateVisualizerState();  // Set initial state
        
        visualiserContainer.setOnClickListener(v -> cycleVisualizer());

        container.addView(item);
    }
    
    // Action Methods
    
    private void togglePitchMode() {
        // Reads and negates the stored flag, then refreshes the label so it reflects the new
        // value.
        boolean currentState = MusicService.localDataBase.getBoolean("tempo_change");
        MusicService.localDataBase.putBoolean("tempo_change", !currentState);
        updatePitchState();
    }
    
    private void cycleVisualizer() {
        try {
            int current = MusicService.localDataBase.getInt("visualiser_select");
            
            // Cycles 0 to 1, 1 to 2, and everything else back to 0; for example, a stored 2 or 7
            // becomes 0.
            if (current == 0) {
                MusicService.localDataBase.putInt("visualiser_select", 1);
            } else if (current == 1) {
                MusicService.localDataBase.putInt("visualiser_select", 2);
            } else {
                MusicService.localDataBase.putInt("visualiser_select", 0);
            }
            
            updateVisualizerState();
            
            // The visualiser is reloaded only when a radio stream is active or the player is
            // playing; otherwise the new choice simply waits in the store.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, "PlaybackMenuSection") || 
                    MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                ((Main) context).continueLoad(
                    Constants.TYPE_CALLBACK.CHANGE_VISUALISER.getValue(), null);
            }
        } catch (Exception e) {
            // Any exception, including one from the cast to Main, is printed; the stored value has
            // already been advanced by then.
            e.printStackTrace();
        }
    }
    
    // State Update Methods
    
    private void updatePitchState() {
        if (pitchText == null) return;
        
        if (MusicService.localDataBase.getBoolean("tempo_change")) {
            pitchText.setText(getStringByVersion(R.string.pitch_tempo));
        } else {
            pitchText.setText(getStringByVersion(R.string.pitch_semi));
        }
        
        // Adds a glow to the pitch label with a 15 px radius, no offset and a light colour.
        pitchText.setShadowLayer(15.0f, 0.0f, 0.0f, 
            ContextCompat.getColor(context, android.R.color.background_light));
    }
    
    private void updateVisualizerState() {
        if (visualiserText == null) return;
        
        int visualiser = MusicService.localDataBase.getInt("visualiser_select");
        
        // Stored 0 maps to the small label and 1 to the big one; any other value shows the off
        // label.
        if (visualiser == 0) {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_small));
        } else if (visualiser == 1) {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_big));
        } else {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_off));
        }
        
        if (pitchText != null) {
            // Only a stored 2 removes the glow by setting the radius to 0; every other value
            // restores the 15 px glow.
            if (visualiser == 2) {
                pitchText.setShadowLayer(0.0f, 0.0f, 0.0f,
                    ContextCompat.getColor(context, android.R.color.background_light));
            } else {
                pitchText.setShadowLayer(15.0f, 0.0f, 0.0f,
                    ContextCompat.getColor(context, android.R.color.background_light));
            }
        }
    }
    
    private void updateFadeState() {
        if (fadeInOutSwitch == null) return;

        // On a supported device, fade is forced off both on screen and in the store; otherwise the
        // switch just mirrors "fade_on".
        if (MusicService.localDataBase.getBoolean("supported_device")) {
            fadeInOutSwitch.setChecked(false);
            MusicService.localDataBase.putBoolean("fade_on", false);
        } else {
            fadeInOutSwitch.setChecked(MusicService.localDataBase.getBoolean("fade_on"));
        }
    }

    private void updateFadeVisibility() {
        if (fadeContainer == null) return;

        boolean supportedDevice = MusicService.localDataBase.getBoolean("supported_device");
        // The fade row is visible only when the device flag is off, the reverse of the sample-rate
        // row.
        fadeContainer.setVisibility(supportedDevice ? View.GONE : View.VISIBLE);
    }
    
    private void createSupportedDeviceToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        supportedSwitch = item.findViewById(R.id.menu_switch);
        
        // Sets the initial check and the label; this row has no tip text.
        updateSupportedDeviceState();

        supportedSwitch.setOnClickListener(view -> {
            try {
                boolean currentState = MusicService.localDataBase.getBoolean("supported_device");
                // The steps run in order: flip the flag, refresh this label, update the fade and
                // sample-rate visibility, then restart BASS so it picks up the new mode. "fade_on"
                // itself is only cleared on the next updateFadeState.
                MusicService.localDataBase.putBoolean("supported_device", !currentState);

                updateSupportedDeviceState();
                updateFadeVisibility();
                updateSampleRateVisibility();

                // Restart BASS with new configuration
                AudioPlayer432.restartBASS(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(item);
        
        // The sample-rate row is placed straight after this row and is found again by its tag
        // rather than through a field.
        createSampleRateToggle(inflater, container);
    }
    
    private void createSampleRateToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        supportedSampleRateSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        supportedSampleRateSwitch.setText(getStringByVersion(R.string.sample_rate));
        tip.setText(getStringByVersion(R.string.sample_rate_tip));
        // The listener below negates the stored value and then restarts BASS, so each click
        // rebuilds the audio setup.
        supportedSampleRateSwitch.setChecked(MusicService.localDataBase.getBoolean("hq_sample_rate"));
        
        supportedSampleRateSwitch.setOnClickListener(view -> {
            MusicService.localDataBase.putBoolean("hq_sample_rate",
                !MusicService.localDataBase.getBoolean("hq_sample_rate"));

            // Restart BASS with new configuration
            AudioPlayer432.restartBASS(context);
        });

        // Tag this view for later visibility updates
        item.setTag("sample_rate_container");

        container.addView(item);
    }

    private void updateSupportedDeviceState() {
        // The switch is null until createSupportedDeviceToggle has inflated it.
        if (supportedSwitch == null) return;

        boolean supported = MusicService.localDataBase.getBoolean("supported_device");
        supportedSwitch.setChecked(supported);
        // The label ends in " AudioTrack" when the flag is set and " OpenSL" otherwise.
        supportedSwitch.setText(getStringByVersion(R.string.supported_device) + ": " +
                (supported ? " AudioTrack" : " OpenSL"));
    }

    private void updateSampleRateVisibility() {
        if (innerContainer == null) return;

        // The tagged row is searched for within innerContainer; if it is not found, its visibility
        // is left as it is.
        View sampleRateContainer = innerContainer.findViewWithTag("sample_rate_container");
        if (sampleRateContainer != null) {
            boolean supportedDevice = MusicService.localDataBase.getBoolean("supported_device");
            sampleRateContainer.setVisibility(supportedDevice ? View.VISIBLE : View.GONE);
        }
    }
    
    private void createScrollSongToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        scrollSongSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        scrollSongSwitch.setText(getStringByVersion(R.string.scroll_song_playlist));
        tip.setText(getStringByVersion(R.string.scroll_song_playlist_tip));
        // The initial check comes from the store; the listener negates the stored value, so the
        // two must agree from the start.
        scrollSongSwitch.setChecked(MusicService.localDataBase.getBoolean("scroll_to_song"));
        
        scrollSongSwitch.setOnClickListener(view ->
            MusicService.localDataBase.putBoolean("scroll_to_song",
                !MusicService.localDataBase.getBoolean("scroll_to_song")));
        
        container.addView(item);
    }

    private void createTimerSetting(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        timerContainer = (LinearLayout) item;
        TextView text = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);

        text.setText(getStringByVersion(R.string.timer_setting));
        tip.setText(getStringByVersion(R.string.timer_setting_tip));

        // The menu is closed first, and the countdown view opens only when an extra view container
        // is present.
        timerContainer.setOnClickListener(v -> {
            closeMenu();
            if (extraViewContainer != null) {
                extraViewContainer.initCountDownView(null);
            }
        });

        container.addView(item);
    }

}
