/*
 * Builds a collapsible menu section from a shared layout that has a header row and an inner
 * container, and lets subclasses fill and refresh that container. createView must run first,
 * because it sets context and every view field. It calls createSectionContent, then updateState,
 * then forces the collapsed state. A header tap goes through toggleSection, which either asks an
 * optional SectionToggleCallback to decide or flips the section directly. setExpanded fades the
 * inner container in or out. Text passes through getStringByVersion, which adjusts it according to
 * Constants.whichPitch.
 */
package view.custom.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import objects.Constants;

import view.containers.ExtraViewContainer;

public abstract class BaseMenuSection implements MenuSection {
    
    protected Context context;
    protected View rootView;
    protected LinearLayout headerContainer;
    protected TextView headerLabel;
    protected LinearLayout innerContainer;
    /**
     * This is the logical state, and it is stored even while the views are still null.
     */
    protected boolean isExpanded = false;
    protected ExtraViewContainer extraViewContainer;
    protected SectionToggleCallback toggleCallback;
    
    /**
     * Receives the requested new state, which is the inverse of the current one. When a callback
     * is set, toggleSection changes nothing itself, so the receiver must call setExpanded for the
     * section to change.
     */
    public interface SectionToggleCallback {
        void onSectionToggled(MenuSectionType sectionType, boolean shouldExpand);
    }
    
    private void toggleSection() {
        if (toggleCallback != null) {
            // Let the callback handle the toggle
            toggleCallback.onSectionToggled(getSectionType(), !isExpanded);
        } else {
            // Fallback to simple toggle
            setExpanded(!isExpanded);
        }
    }
    
    @Override
    public View createView(Context context, ViewGroup parent) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        
        rootView = inflater.inflate(R.layout.menu_section_base, parent, false);
        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        headerContainer = rootView.findViewById(R.id.section_header_container);
        innerContainer = rootView.findViewById(R.id.section_inner_container);
        headerLabel = rootView.findViewById(R.id.section_header_label);
        
        // Set section title
        headerLabel.setText(getStringByVersion(getTitleResId()));
        
        // Set click listener for header
        headerContainer.setOnClickListener(v -> toggleSection());
        
        // Create section-specific content
        createSectionContent(inflater, innerContainer);
        
        // This runs after createSectionContent so that subclass view fields already exist when
        // updateState reads them.
        updateState();
        
        // Start collapsed
        setExpanded(false);
        
        return rootView;
    }
    
    protected abstract void createSectionContent(LayoutInflater inflater, LinearLayout container);
    
    /**
     * Returns an empty string until createView has stored a context. replaceAll treats the
     * player_name text as a regular expression, and replaces every match with the header_radio
     * text.
     */
    protected String getStringByVersion(int stringId) {
        if (context == null) return "";
        
        String string = context.getString(stringId).replaceAll(context.getString(R.string.player_name), context.getString(R.string.header_radio));
        // Apply version-specific replacements
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            // Only the LOVE pitch mode changes the digits. Any other mode that is not NONE leaves
            // the string unchanged.
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                string = string.replaceAll("432", "528");
            }
        }
        return string;
    }
    
    @Override
    public boolean isExpanded() {
        return isExpanded;
    }
    
    @Override
    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
        
        if (innerContainer != null) {
            // Collapsing an already GONE container does nothing. Collapsing keeps the container
            // visible until the 100 ms fade ends. Because of that, an expand during the fade
            // reaches the third branch rather than the first.
            if (expanded && innerContainer.getVisibility() != View.VISIBLE) {
                // Animate in
                innerContainer.setVisibility(View.VISIBLE);
                // Alpha is reset to 0 so the fade always starts from fully transparent, whatever
                // alpha was left from before.
                innerContainer.setAlpha(0f);
                innerContainer.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            } else if (!expanded && innerContainer.getVisibility() != View.GONE) {
                // Animate out
                innerContainer.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .withEndAction(() -> innerContainer.setVisibility(View.GONE))
                    .start();
            } else if (expanded) {
                // A collapse fade may still be running; replace it so its end action does not
                // hide the container, and fade back in from the current alpha.
                innerContainer.animate().cancel();
                innerContainer.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            }
        }
    }
    
    @Override
    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        this.extraViewContainer = extraViewContainer;
    }
    
    /**
     * Passing null restores the direct toggle in toggleSection.
     */
    public void setToggleCallback(SectionToggleCallback callback) {
        this.toggleCallback = callback;
    }
    
    /**
     * This has an effect only when the context is Main; any other context leaves the menu open.
     */
    protected void closeMenu() {
        if (context instanceof Main) {
            ((Main) context).slidingMenuLayer.closeLayer(true);
        }
    }

    /**
     * The default is a no-op that subclasses may override; MenuViewHolder and MenuAdapter call it.
     */
    @Override
    public void cleanup() {}
}
