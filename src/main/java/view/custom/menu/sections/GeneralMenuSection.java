/*
 * Builds the general menu section. createSectionContent adds, in order, switch rows for sticky
 * mode, keeping the screen on and the landscape widget, then clickable rows for the subscription
 * help link, the privacy policy page and exiting. Each switch is checked from a flag in
 * MusicService.localDataBase. Its click handler flips that flag and applies it: by starting the
 * music service with a callback value, by changing window flags, or by re-running Main's config.
 * Link rows start ACTION_VIEW intents, and the exit row starts the service with the EXIT callback
 * value. updateState later re-syncs the subscription row, the switch checks and the pro label.
 */
package view.custom.menu.sections;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.other.IntentManager;

import objects.Constants;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class GeneralMenuSection extends BaseMenuSection {
    
    /**
     * Clickable row containers. removeAdContainer is also shown or hidden by
     * updateSubscriptionState.
     */
    private LinearLayout removeAdContainer;
    private LinearLayout exitContainer;
    private LinearLayout privacyContainer;
    
    /**
     * Switches are re-checked by updateSwitchStates, which touches each one only when its checked
     * state differs from storage.
     */
    private SwitchCompat stickySwitch;
    private SwitchCompat keepScreenSwitch;
    private SwitchCompat landscapeSwitch;
    
    // Pro labels
    private ProLabelView landscapeProLabel;
    
    // Dynamic text views
    private TextView adRemovalText;
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout parentLayout) {
        // Create sticky toggle
        createStickyToggle(inflater, parentLayout);
        
        // Create keep screen on toggle
        createKeepScreenToggle(inflater, parentLayout);
        
        // Create landscape widget toggle
        createLandscapeToggle(inflater, parentLayout);
        
        // Create subscription/purchase option
        createSubscriptionOption(inflater, parentLayout);
        
        // Create privacy policy link
        createPrivacyPolicy(inflater, parentLayout);
        
        // Create exit option
        createExitOption(inflater, parentLayout);
    }
    
    /**
     * Sticky row: the handler flips sticky_on and then starts the music service with the
     * RESTART_AUDIO_MANAGER callback value.
     */
    private void createStickyToggle(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_switch, parentLayout, false);
        
        stickySwitch = itemView.findViewById(R.id.menu_switch);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        stickySwitch.setText(getStringByVersion(R.string.sticky_title));
        tipView.setText(getStringByVersion(R.string.sticky_tip));
        stickySwitch.setChecked(MusicService.localDataBase.getBoolean("sticky_on"));
        
        stickySwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("sticky_on", 
                    !MusicService.localDataBase.getBoolean("sticky_on"));
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue());
        });
        
        parentLayout.addView(itemView);
    }
    
    private void createKeepScreenToggle(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_switch, parentLayout, false);
        
        keepScreenSwitch = itemView.findViewById(R.id.menu_switch);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        keepScreenSwitch.setText(getStringByVersion(R.string.keep_screen_on));
        tipView.setText(getStringByVersion(R.string.keep_screen_on_tip));
        
        // Building the row loads the stored value into the shared Constants.isKeepScreen, which
        // the click handler then flips and writes back. The window flag is added or cleared on
        // Main's window. If that throws, the exception is only printed, after the flag and storage
        // have already changed.
        Constants.isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
        keepScreenSwitch.setChecked(Constants.isKeepScreen);
        
        keepScreenSwitch.setOnClickListener(v -> {
            try {
                Constants.isKeepScreen = !Constants.isKeepScreen;
                MusicService.localDataBase.putBoolean("keep_screen_on", Constants.isKeepScreen);
                if (Constants.isKeepScreen) {
                    ((Main) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ((Main) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        parentLayout.addView(itemView);
    }
    
    private void createLandscapeToggle(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_switch, parentLayout, false);
        
        landscapeSwitch = itemView.findViewById(R.id.menu_switch);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        landscapeSwitch.setText(getStringByVersion(R.string.landscape_widget));
        tipView.setText(getStringByVersion(R.string.landscape_widget_tip));
        
        // Create overlay pro label for landscape widget
        // Create a container for the switch and pro label
        android.widget.RelativeLayout switchContainer = new android.widget.RelativeLayout(context);
        // The inflated row is wrapped in a RelativeLayout that takes over the row's layout params,
        // while the row itself fills the wrapper. The pro label also matches the wrapper's size,
        // so it overlays the whole row. The wrapper, not itemView, is what gets added to the
        // parent.
        switchContainer.setLayoutParams(itemView.getLayoutParams());
        
        // Move the switch view into the container
        itemView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Create and add pro label overlay
        landscapeProLabel = new ProLabelView(context);
        android.widget.RelativeLayout.LayoutParams proParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        landscapeProLabel.setLayoutParams(proParams);
        
        switchContainer.addView(itemView);
        switchContainer.addView(landscapeProLabel);
        
        // The stored key is landscape_off, so the switch shows its inverse: checked means the
        // landscape widget is enabled.
        landscapeSwitch.setChecked(!MusicService.localDataBase.getBoolean("landscape_off"));
        
        landscapeSwitch.setOnClickListener(v -> {
            // The subscription branch is disabled; the toggle always applies
            if (false) {
                if (extraViewContainer != null) {
                    extraViewContainer.initSubscriptionView();
                }
            } else {
                // Flips landscape_off, then asks Main to re-run initConfig with the new value in
                // storage.
                MusicService.localDataBase.putBoolean("landscape_off", 
                        !MusicService.localDataBase.getBoolean("landscape_off"));
                ((Main) context).initConfig();
            }
        });
        
        parentLayout.addView(switchContainer);
    }
    
    private void createSubscriptionOption(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_clickable, parentLayout, false);
        
        removeAdContainer = (LinearLayout) itemView;
        adRemovalText = itemView.findViewById(R.id.menu_text);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        // Set tip text
        tipView.setText(getStringByVersion(R.string.subscription_benefits));
        
        // Set the text based on current state
        updateSubscriptionState();
        
        removeAdContainer.setOnClickListener(v -> {
            // The subscription branch is disabled
            if (false) {
                if (extraViewContainer != null) {
                    extraViewContainer.initSubscriptionView();
                }
            } else {
                // Open the Google Play subscriptions help page
                try {
                    final String GOOGLE_SUBSCRIPTIONS_URL = "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid";
                    final Uri uri = Uri.parse(GOOGLE_SUBSCRIPTIONS_URL);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If the activity cannot be started, for example because no app handles the
                    // view intent, the exception is printed and the click has no other effect.
                    context.startActivity(intent);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        parentLayout.addView(itemView);
    }
    
    private void createPrivacyPolicy(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_clickable, parentLayout, false);
        
        privacyContainer = (LinearLayout) itemView;
        TextView textView = itemView.findViewById(R.id.menu_text);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        textView.setText(getStringByVersion(R.string.privacy_policy));
        tipView.setText(getStringByVersion(R.string.privacy_policy_tip));
        
        privacyContainer.setOnClickListener(v -> {
            try {
                final String PRIVACY_POLICY_URL = "https://www.musicapp.example/privacy-policy";
                final Uri uri = Uri.parse(PRIVACY_POLICY_URL);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // As with the subscription row, a failure to open the page is printed and
                // swallowed, and the menu stays open.
                context.startActivity(intent);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        });
        
        parentLayout.addView(itemView);
    }
    
    private void createExitOption(LayoutInflater inflater, LinearLayout parentLayout) {
        View itemView = inflater.inflate(R.layout.menu_item_clickable, parentLayout, false);
        
        exitContainer = (LinearLayout) itemView;
        TextView textView = itemView.findViewById(R.id.menu_text);
        TextView tipView = itemView.findViewById(R.id.menu_tip);
        
        textView.setText(getStringByVersion(R.string.exit_app));
        tipView.setText(getStringByVersion(R.string.exit_app_tip));
        
        exitContainer.setOnClickListener(v -> {
            // Exiting is handed to the music service through the EXIT callback value; the menu
            // itself is not closed here.
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
        });
        
        parentLayout.addView(itemView);
    }
    
    /**
     * With these constant conditions, the row always shows the cancel subscription text and stays
     * visible; the buy and hidden outcomes are not reached. Nothing happens until both views
     * exist.
     */
    private void updateSubscriptionState() {
        if (adRemovalText != null && removeAdContainer != null) {
            if (false) {
                adRemovalText.setText(getStringByVersion(R.string.buy_full_app));
                removeAdContainer.setVisibility(View.VISIBLE);
            } else if (true) {
                adRemovalText.setText(getStringByVersion(R.string.cancel_subscribtion));
                removeAdContainer.setVisibility(View.VISIBLE);
            } else {
                removeAdContainer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Reads all three flags first and calls setChecked only on a mismatch. The landscape switch is
     * compared against the inverse of landscape_off, so landscape_off = false means the switch
     * should be checked.
     */
    private void updateSwitchStates() {
        boolean stickyOn = MusicService.localDataBase.getBoolean("sticky_on");
        boolean keepScreenOn = MusicService.localDataBase.getBoolean("keep_screen_on");
        boolean landscapeOff = MusicService.localDataBase.getBoolean("landscape_off");
        
        if (stickySwitch != null && stickySwitch.isChecked() != stickyOn) {
            stickySwitch.setChecked(stickyOn);
        }
        if (keepScreenSwitch != null && keepScreenSwitch.isChecked() != keepScreenOn) {
            keepScreenSwitch.setChecked(keepScreenOn);
        }
        if (landscapeSwitch != null && landscapeSwitch.isChecked() != !landscapeOff) {
            landscapeSwitch.setChecked(!landscapeOff);
        }
    }
    
    private void updateProLabels() {
        if (landscapeProLabel != null) {
            // The pro label is always hidden
            boolean shouldHideLabel = true;
            // GONE removes the overlay entirely, so it neither covers the landscape row visually
            // nor takes part in its layout.
            landscapeProLabel.setVisibility(shouldHideLabel ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.GENERAL;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.general_menu_header;
    }
    
    /**
     * Refreshes the subscription row, then the switches, then the pro label. Each step checks for
     * null views, so updateState can run before the rows are built.
     */
    @Override
    public void updateState() {
        updateSubscriptionState();
        updateSwitchStates();
        updateProLabels();
    }
}
