/*
 * Hooks for a view holder when it is selected and when it is cleared, given its old and new
 * positions.
 */
package view.dragDropHelper;

public interface ItemSelectorViewHolder {

    void onItemSelected();

    void onItemClear(int oldPos, int newPos);
}
