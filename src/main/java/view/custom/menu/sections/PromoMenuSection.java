/*
 * Builds the promotional block of a menu as three clickable rows: web player, guide and "more".
 * Each row opens an AlertHelper dialog and then closes the menu. Building the web-player row also
 * starts a background Parse query whose first result goes into the static
 * Constants.webPlayerCoupon. The click handler reads that field at click time, so a click made
 * before the query returns passes whatever value the field held. updateState only recolours the
 * web-player label.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import managers.UI.AlertHelper;

import objects.Constants;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Menu section containing promotional buttons
 * Handles guide, more, and web player promotions
 */
public class PromoMenuSection extends BaseMenuSection {
    
    private LinearLayout guideContainer, moreContainer, webPlayerContainer;
    private TextView guideText, moreText, webPlayerText;
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Order here is the on-screen order, with the web-player row first.
        createWebPlayerButton(inflater, container);
        createGuideButton(inflater, container);
        createMoreButton(inflater, container);
    }
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.PROMO;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.promo_menu_header;
    }
    
    @Override
    public void updateState() {
        updateWebPlayerButtonColor();
    }
    
    // Promo Button Creation Methods
    
    private void createGuideButton(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        guideContainer = (LinearLayout) item;
        guideText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);

        guideText.setText(getStringByVersion(R.string.promo_432_guide));
        tip.setText(getStringByVersion(R.string.promo_432_guide_tip));
        
        guideContainer.setOnClickListener(v -> {
            try {
                // The dialog is shown before the menu is closed; if showing it throws, closeMenu
                // is skipped and the error is printed.
                AlertHelper.show432GuideDialog(context);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(item);
    }
    
    private void createMoreButton(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        moreContainer = (LinearLayout) item;
        moreText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);

        moreText.setText(getStringByVersion(R.string.header_pelvinix_long));
        tip.setText(getStringByVersion(R.string.header_pelvinix_description));
        
        moreContainer.setOnClickListener(v -> {
            try {
                // Same pattern as the guide row: show the dialog, then close the menu, with any
                // failure printed and the menu left open.
                AlertHelper.showMoreDialog(context);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(item);
    }
    
    private void createWebPlayerButton(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        webPlayerContainer = (LinearLayout) item;
        webPlayerText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);
        
        webPlayerText.setText(getStringByVersion(R.string.promo_432_web));
        tip.setText(getStringByVersion(R.string.promo_432_web_tip));
        
        webPlayerContainer.setOnClickListener(view -> {
            try {
                // The coupon is read when the row is clicked, not when it is built, so a result
                // that arrives later is still picked up.
                AlertHelper.showWebPlayerPromoDialog(context, Constants.webPlayerCoupon);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(item);
        
        // Query for coupon data
        try {
            // Asks for coupons that are active, not flagged for the website and have "Android" in
            // their title, sorted by start_date ascending, so the first result is the one with the
            // earliest start.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Coupon");
            query.whereEqualTo("active", true);
            query.whereNotEqualTo("show_on_website", true);
            query.addAscendingOrder("start_date");
            query.whereContains("title", "Android");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    try {
                        // On an error or an empty result, the previously stored coupon is kept;
                        // the ParseException is not inspected, only the list.
                        if (objects != null && !objects.isEmpty()) {
                            Constants.webPlayerCoupon = objects.get(0);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // State Update Methods
    
    private void updateWebPlayerButtonColor() {
        // The label is null until createWebPlayerButton has run, so calling this early does
        // nothing.
        if (webPlayerText == null) return;

        boolean brandingOff = true;  // Always true, so the orange color is used
        
        if (brandingOff) {
            // The label is set to the system light orange colour, read through the context's
            // resources.
            webPlayerText.setTextColor(context.getResources().getColor(android.R.color.holo_orange_light));
        } else {
            webPlayerText.setTextColor(context.getResources().getColor(android.R.color.background_light));
        }
    }
}
