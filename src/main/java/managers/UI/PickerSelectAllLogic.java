package managers.UI;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Pure selection logic for the full track picker's "Select All" action.
 *
 * <p>This is Android-free: it decides when the control toggles to "deselect all",
 * and exactly which ids to add or remove.
 *
 * <ul>
 *   <li>one tap of "Select All" selects every visible track that is not yet selected
 *       ({@link #idsToSelect});</li>
 *   <li>the second tap removes only {@link #idsToDeselect}, i.e. the currently-visible
 *       selected tracks, never hidden ones.</li>
 * </ul>
 */
public final class PickerSelectAllLogic {

    private PickerSelectAllLogic() {
    }

    /**
     * Whether every track in the <em>current view</em> is already selected. When true the
     * "Select All" control should render — and act as — "Deselect All".
     *
     * <p>An empty view returns {@code false} so an empty, unselected list keeps the plain
     * "Select All" state rather than vacuously reading as "all selected".
     */
    public static boolean isAllSelected(List<String> visibleIds, Collection<String> selectedIds) {
        // A null selection means nothing is selected, so the answer is false.
        if (visibleIds == null || visibleIds.isEmpty() || selectedIds == null) {
            return false;
        }
        for (String id : visibleIds) {
            if (!selectedIds.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tracks a "Select All" should add to the selection: every visible track that is not
     * already selected. Preserves the view order, contains no duplicates or nulls, and never
     * returns hidden tracks — those are not on screen.
     */
    public static LinkedList<String> idsToSelect(List<String> visibleIds, Collection<String> selectedIds) {
        LinkedList<String> result = new LinkedList<>();
        if (visibleIds == null) {
            return result;
        }
        Set<String> seen = new LinkedHashSet<>();
        for (String id : visibleIds) {
            // Duplicate and null ids are skipped before the selection check; LinkedHashSet.add
            // returns false for a repeat.
            if (id == null || !seen.add(id)) {
                continue;
            }
            // A null selection means every visible, deduplicated id gets selected.
            if (selectedIds == null || !selectedIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The tracks a "Deselect All" should remove from the selection: only the tracks that are
     * currently on screen AND selected. Hidden tracks are excluded so they stay selected.
     */
    public static LinkedList<String> idsToDeselect(List<String> visibleIds, Collection<String> selectedIds) {
        LinkedList<String> result = new LinkedList<>();
        // With no selection, there is nothing to deselect, so the result is empty rather than
        // null.
        if (visibleIds == null || selectedIds == null) {
            return result;
        }
        Set<String> seen = new LinkedHashSet<>();
        for (String id : visibleIds) {
            if (id == null || !seen.add(id)) {
                continue;
            }
            // Only visible ids are iterated, so selected ids outside the view stay untouched.
            if (selectedIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
