package view.custom.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import view.containers.ExtraViewContainer;

/**
 * Contract for one collapsible entry in the side menu, as shown by MenuAdapter.
 */
public interface MenuSection {

    /**
     * Creates the view for this menu section
     * @param context The context
     * @param parent The parent view group
     * @return The created view
     */
    View createView(Context context, ViewGroup parent);
    
    /**
     * Updates the state of this menu section
     */
    void updateState();
    
    /**
     * Gets the section type
     * @return The section type
     */
    MenuSectionType getSectionType();
    
    /**
     * Gets the string resource ID for the section title
     * @return The string resource ID
     */
    int getTitleResId();
    
    /**
     * Called when the view is being recycled or destroyed
     */
    void cleanup();
    
    /**
     * Checks if this section is currently expanded
     * @return True if this section is expanded
     */
    boolean isExpanded();
    
    /**
     * Sets the expanded state of this section
     * @param expanded The expanded state to set
     */
    void setExpanded(boolean expanded);
    
    /**
     * Sets the extra view container used for navigation
     * @param extraViewContainer The extra view container to use
     */
    void setExtraViewContainer(ExtraViewContainer extraViewContainer);
}
