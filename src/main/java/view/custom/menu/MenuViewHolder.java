/*
 * Holds one section's item view and remembers which MenuSection was last bound to it. bind gives
 * the section the ExtraViewContainer and refreshes its state. cleanup forwards to the section and
 * clears the reference, so updateSection does nothing until the next bind.
 */
package view.custom.menu;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import view.containers.ExtraViewContainer;

public class MenuViewHolder extends RecyclerView.ViewHolder {
    
    private MenuSection menuSection;

    public MenuViewHolder(View itemView) {
        super(itemView);
    }
    
    public void bind(MenuSection menuSection, ExtraViewContainer extraViewContainer) {
        this.menuSection = menuSection;
        if (menuSection != null) {
            menuSection.setExtraViewContainer(extraViewContainer);
            menuSection.updateState();
        }
    }
    
    public MenuSection getMenuSection() {
        return menuSection;
    }

    public void cleanup() {
        if (menuSection != null) {
            menuSection.cleanup();
            menuSection = null;
        }
    }
    
    public void updateSection() {
        if (menuSection != null) {
            menuSection.updateState();
        }
    }
}
