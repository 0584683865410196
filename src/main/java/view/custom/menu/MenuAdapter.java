/*
 * RecyclerView adapter that shows a fixed list of MenuSection objects, one item per section, built
 * once in the constructor. Each section object also acts as its own view factory. The item view
 * type is the section type's integer value, and onCreateViewHolder maps that value back to a
 * section and calls its createView. Binding passes the shared ExtraViewContainer to the section
 * and refreshes its state. The expand, collapse and update methods change section state first.
 * They then notify the matching position with the section as the payload, posting through
 * runOnUiThread when the context is an Activity.
 */
package view.custom.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import view.containers.ExtraViewContainer;
import view.custom.menu.sections.GeneralMenuSection;
import view.custom.menu.sections.PlaybackMenuSection;
import view.custom.menu.sections.RadioMenuSection;
import view.custom.menu.sections.ThemeMenuSection;

public class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
    
    private final Context context;
    /**
     * List order is the display order, and adapter positions index straight into it.
     */
    private final List<MenuSection> menuSections;
    private ExtraViewContainer extraViewContainer;
    
    public MenuAdapter(Context context) {
        this.context = context;
        this.menuSections = new ArrayList<>();
        initializeSections();
    }
    
    /**
     * Linear search that returns the first section with that type, or null. If two sections shared
     * a type, the later one could never be found.
     */
    private MenuSection findSectionByType(MenuSectionType type) {
        for (MenuSection section : menuSections) {
            if (section.getSectionType() == type) {
                return section;
            }
        }
        return null;
    }
    
    /**
     * This order sets the positions: 0 THEME, 1 PLAYBACK, 2 GENERAL, 3 RADIO.
     */
    private void initializeSections() {
        menuSections.clear();
        
        // Add all menu sections
        menuSections.add(new ThemeMenuSection());
        menuSections.add(new PlaybackMenuSection());
        menuSections.add(new GeneralMenuSection());
        menuSections.add(new RadioMenuSection());
    }
    
    /**
     * After this, getItemCount is 0 and findSectionByType always returns null.
     */
    public void cleanup() {
        for (MenuSection section : menuSections) {
            if (section != null) {
                section.cleanup();
            }
        }
        menuSections.clear();
    }
    
    /**
     * Only sections that are currently expanded are changed and notified, so collapsed items are
     * not rebound.
     */
    public void collapseAllSections() {
        for (int i = 0; i < menuSections.size(); i++) {
            MenuSection section = menuSections.get(i);
            if (section != null && section.isExpanded()) {
                section.setExpanded(false);
                notifyItemChanged(i, section);
            }
        }
    }
    
    /**
     * Leaves at most one section expanded, and none if the type is not in the list. If the target
     * was already expanded, it is collapsed and notified, then expanded and notified again. The
     * collapse fade is then cancelled by the expand branch in setExpanded.
     */
    public void expandSection(MenuSectionType sectionType) {
        // First collapse all sections
        collapseAllSections();
        
        MenuSection section = findSectionByType(sectionType);
        if (section != null) {
            section.setExpanded(true);
            int position = menuSections.indexOf(section);
            if (position >= 0) {
                notifyItemChanged(position, section);
            }
        }
    }
    
    @Override
    public int getItemCount() {
        return menuSections.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // A position outside the list falls back to THEME's value, 0.
        if (position >= 0 && position < menuSections.size()) {
            return menuSections.get(position).getSectionType().getValue();
        }
        return MenuSectionType.THEME.getValue();
    }
    
    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        if (position >= 0 && position < menuSections.size()) {
            MenuSection menuSection = menuSections.get(position);
            holder.bind(menuSection, extraViewContainer);
        }
    }
    
    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, viewType 3 gives PLAYBACK, and the PlaybackMenuSection already in the list
        // builds the view. Because the shared section object creates the view, its view fields
        // always point at the most recently created view for that type.
        MenuSectionType sectionType = MenuSectionType.fromValue(viewType);
        MenuSection section = findSectionByType(sectionType);
        
        if (section != null) {
            View sectionView = section.createView(context, parent);
            return new MenuViewHolder(sectionView);
        } else {
            // Fallback to theme section
            MenuSection fallbackSection = new ThemeMenuSection();
            View sectionView = fallbackSection.createView(context, parent);
            return new MenuViewHolder(sectionView);
        }
    }
    
    @Override
    public void onViewRecycled(MenuViewHolder holder) {
        super.onViewRecycled(holder);
        // Only the holder's reference is dropped; the section stays in menuSections and is handed
        // back on the next bind.
        holder.cleanup();
    }
    
    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        this.extraViewContainer = extraViewContainer;
    }
    
    public void updateAllSections() {
        for (int i = 0; i < menuSections.size(); i++) {
            MenuSection section = menuSections.get(i);
            if (section != null) {
                section.updateState();
            }
        }
        // Each updateState above runs on the calling thread, and only the notification is moved to
        // the UI thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                notifyDataSetChanged();
            });
        } else {
            notifyDataSetChanged();
        }
    }
    
    /**
     * Does nothing if no section of this type is in the list.
     */
    public void updateSection(MenuSectionType sectionType) {
        MenuSection section = findSectionByType(sectionType);
        if (section != null) {
            section.updateState();
            int position = menuSections.indexOf(section);
            if (position >= 0) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(() -> {
                        notifyItemChanged(position, section);
                    });
                } else {
                    notifyItemChanged(position, section);
                }
            }
        }
    }
}
