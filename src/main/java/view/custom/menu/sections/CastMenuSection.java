/*
 * Builds a section with two rows. The cast activation row comes from the image-item layout with
 * its image hidden, and the casting devices row comes from the clickable-item layout. updateState
 * sets the visibility of the pro label. The activation row's click handler uses that visibility as
 * its gate: only when the label is shown and an ExtraViewContainer is set does a tap close the
 * menu and open the subscription view.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class CastMenuSection extends BaseMenuSection {
    
    // Cast-specific UI components
    private LinearLayout castActivateContainer;
    private TextView castActivateText;
    private ProLabelView castProLabel;
    private LinearLayout castDevicesContainer;
    private TextView castingTipText;
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Create cast activation option with image
        createCastActivationOption(inflater, container);

        // Create casting devices option
        createCastDevicesOption(inflater, container);
    }
    
    /**
     * The inflated root is cast to LinearLayout, so menu_item_with_image must have a LinearLayout
     * root. The tip TextView is set once here and is not kept in a field.
     */
    private void createCastActivationOption(LayoutInflater inflater, LinearLayout container) {
        View imageView = inflater.inflate(R.layout.menu_item_with_image, container, false);
        castActivateContainer = (LinearLayout) imageView;
        castActivateText = imageView.findViewById(R.id.menu_text);
        TextView tipText = imageView.findViewById(R.id.menu_tip);
        castProLabel = imageView.findViewById(R.id.menu_pro_label);
        imageView.findViewById(R.id.menu_image).setVisibility(View.GONE);
        
        castActivateText.setText(getStringByVersion(R.string.cast_activate_title));
        
        tipText.setText(getStringByVersion(R.string.cast_activate_tip));
        
        // When the label is GONE a tap does nothing. closeMenu runs before initSubscriptionView,
        // so the sliding menu is already closing when the subscription view is set up.
        castActivateContainer.setOnClickListener(v -> {
            if (castProLabel.getVisibility() == View.VISIBLE && extraViewContainer != null) {
                closeMenu();
                extraViewContainer.initSubscriptionView();
            }
        });
        
        container.addView(imageView);
    }
    
    /**
     * menu_item_clickable must also have a LinearLayout root, because of the cast below.
     */
    private void createCastDevicesOption(LayoutInflater inflater, LinearLayout container) {
        View clickableView = inflater.inflate(R.layout.menu_item_clickable, container, false);
        castDevicesContainer = (LinearLayout) clickableView;
        TextView textView = clickableView.findViewById(R.id.menu_text);
        TextView tipText = clickableView.findViewById(R.id.menu_tip);
        
        textView.setText(getStringByVersion(R.string.cast_devices_title));
        tipText.setText(getStringByVersion(R.string.cast_devices_tip));
        
        castDevicesContainer.setOnClickListener(v -> {});
        
        container.addView(clickableView);
    }
    
    @Override
    public void updateState() {
        // Update cast activation state
        updateCastState();
        
        // Show/hide pro label
        updateProLabelVisibility();
    }
    
    private void updateCastState() {}
    
    /**
     * The label is shown only when both flags are false; any other combination hides it. The null
     * check covers updateState calls made before createView has built the row.
     */
    private void updateProLabelVisibility() {
        if (castProLabel != null) {
            boolean isSubscribed = true;
            boolean isCastActivated = true;
            
            if (!isSubscribed && !isCastActivated) {
                castProLabel.setVisibility(View.VISIBLE);
            } else {
                castProLabel.setVisibility(View.GONE);
            }
        }
    }
    
    public void initCast() {}
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.CAST;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.cast_menu_header;
    }
}
