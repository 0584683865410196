/*
 * Builds the "more" section of a menu as five rows appended to the container in a fixed order:
 * subscription, feedback, community pulse switch, privacy policy and exit. Several row views are
 * kept in fields so that updateState can refresh the subscription label and the switch after the
 * rows exist. Each row's click either opens an alert, starts a view intent for a web page, flips
 * the pulse opt-out flag, or asks the music service to exit.
 */
package view.custom.menu.sections;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.other.IntentManager;
import managers.pulse.PulseTracker;

import objects.Constants;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class MoreMenuSection extends BaseMenuSection {
    /**
     * These fields stay null until createSectionContent runs, which is why updateState and
     * updateSubscriptionState check them before use.
     */
    private LinearLayout removeAdContainer;
    private TextView adRemovalText;
    private LinearLayout privacyContainer;
    private LinearLayout exitContainer;
    private SwitchCompat pulseSwitch;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.MORE;
    }

    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        createSubscriptionOption(inflater, container);
        createFeedbackOption(inflater, container);
        createCommunityPulseToggle(inflater, container);
        createPrivacyPolicy(inflater, container);
        createExitOption(inflater, container);
    }

    private void createFeedbackOption(LayoutInflater inflater, LinearLayout container) {
        // Inflating with attachToRoot false returns the row itself rather than the container, so
        // it can be cast to LinearLayout and added explicitly below; the cast assumes the layout's
        // root is a LinearLayout.
        View feedbackView = inflater.inflate(R.layout.menu_item_clickable, container, false);
        LinearLayout feedbackContainer = (LinearLayout) feedbackView;
        TextView feedbackText = feedbackView.findViewById(R.id.menu_text);
        TextView feedbackTip = feedbackView.findViewById(R.id.menu_tip);

        feedbackText.setText(getStringByVersion(R.string.send_feedback));
        feedbackTip.setText(getStringByVersion(R.string.send_feedback_tip));

        feedbackContainer.setOnClickListener(v -> AlertHelper.showFeedbackPopup(context));

        container.addView(feedbackView);
    }

    private void createSubscriptionOption(LayoutInflater inflater, LinearLayout container) {
        View buyFullVersion = inflater.inflate(R.layout.menu_item_clickable, container, false);
        removeAdContainer = (LinearLayout) buyFullVersion;
        adRemovalText = buyFullVersion.findViewById(R.id.menu_text);
        TextView adRemovalTip = buyFullVersion.findViewById(R.id.menu_tip);

        adRemovalTip.setText(getStringByVersion(R.string.subscription_benefits));

        // Runs only after both fields above are assigned, because updateSubscriptionState does
        // nothing while either is null.
        updateSubscriptionState();

        removeAdContainer.setOnClickListener(v -> {
            // The purchase path is switched off; the option opens Google Play's subscription help.
            if (false) {
                if (extraViewContainer != null) {
                    extraViewContainer.initSubscriptionView("menu");
                }

            } else {
                try {
                    Uri uri = Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid");

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        container.addView(buyFullVersion);
    }

    private void createCommunityPulseToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        pulseSwitch = toggleView.findViewById(R.id.menu_switch);
        pulseSwitch.setText(context.getString(R.string.community_pulse_title));
        TextView pulseTip = toggleView.findViewById(R.id.menu_tip);
        pulseTip.setText(context.getString(R.string.community_pulse_tip));
        // The switch shows the inverse of the opt-out flag, so checked means the user takes part.
        pulseSwitch.setChecked(!PulseTracker.communityOptOut());
        // A click listener rather than a checked-change listener, so the programmatic setChecked
        // in updateState never writes the flag back; by the time it runs the switch has already
        // toggled, and its new state is stored inverted as the opt-out.
        pulseSwitch.setOnClickListener((v) -> PulseTracker.setCommunityOptOut(!pulseSwitch.isChecked()));
        container.addView(toggleView);
    }

    private void createPrivacyPolicy(LayoutInflater inflater, LinearLayout container) {
        View privacyView = inflater.inflate(R.layout.menu_item_clickable, container, false);
        privacyContainer = (LinearLayout) privacyView;
        TextView privacyText = privacyView.findViewById(R.id.menu_text);
        TextView privacyTip = privacyView.findViewById(R.id.menu_tip);

        privacyText.setText(getStringByVersion(R.string.privacy_policy));
        privacyTip.setText(getStringByVersion(R.string.privacy_policy_tip));

        privacyContainer.setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("https://www.musicapp.example/privacy-policy");

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        container.addView(privacyView);
    }

    private void createExitOption(LayoutInflater inflater, LinearLayout container) {
        View exitView = inflater.inflate(R.layout.menu_item_clickable, container, false);
        exitContainer = (LinearLayout) exitView;
        TextView exitText = exitView.findViewById(R.id.menu_text);
        TextView exitTip = exitView.findViewById(R.id.menu_tip);

        exitText.setText(getStringByVersion(R.string.exit_app));
        exitTip.setText(getStringByVersion(R.string.exit_app_tip));

        exitContainer.setOnClickListener(v -> {
            // Exiting is not done here; the music service receives the EXIT callback type as an
            // intent extra and acts on it.
            IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_CALLBACK.EXIT.getValue());
        });
        container.addView(exitView);
    }

    @Override
    public int getTitleResId() {
        return R.string.more_menu_header;
    }

    @Override
    public void updateState() {
        updateSubscriptionState();
        boolean pulseEnabled = !PulseTracker.communityOptOut();
        // pulseSwitch is null before the content is built; setChecked is only called when the
        // shown state differs from the stored flag.
        if (pulseSwitch != null && pulseSwitch.isChecked() != pulseEnabled) {
            pulseSwitch.setChecked(pulseEnabled);
        }
    }

    private void updateSubscriptionState() {
        if (adRemovalText != null && removeAdContainer != null) {
            // With the branches as written, the row always shows the cancel-subscription text and
            // stays visible.
            if (false) {
                adRemovalText.setText(AlertHelper.subscribeCtaWithPrice(context, getStringByVersion(R.string.buy_full_app)));
                removeAdContainer.setVisibility(View.VISIBLE);
            } else if (true) {
                adRemovalText.setText(getStringByVersion(R.string.cancel_subscribtion));
                removeAdContainer.setVisibility(View.VISIBLE);
            } else {
                removeAdContainer.setVisibility(View.GONE);
            }
        }
    }
}
