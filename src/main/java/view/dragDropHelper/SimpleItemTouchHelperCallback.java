/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter and to ItemSelectorViewHolder rows. onMove
 * passes each step of a drag to the adapter, onSelectedChanged records where the drag started and
 * tells the holder, and clearView reports the start and end positions to the holder before
 * resetting the shared dragFrom field.
 */
package view.dragDropHelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for a list: a drag moves the item through the adapter, and the view holder is
 * told when it is picked up and where it ended. Swiping is off.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    /**
     * Start position of the current drag; NO_POSITION while no drag is running.
     */
    private int dragFrom = RecyclerView.NO_POSITION;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's boolean goes back to ItemTouchHelper as whether the move was accepted.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ItemSelectorViewHolder) {
            // Read at pick-up, before any onMove shifts positions; a row picked up at 2 and
            // dropped at 5 is reported to clearView as (2, 5).
            dragFrom = viewHolder.getAdapterPosition();
            ((ItemSelectorViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemSelectorViewHolder) {
            ((ItemSelectorViewHolder) viewHolder).onItemClear(dragFrom, viewHolder.getAdapterPosition());
        }
        // Reset after reporting, so the next drag cannot inherit the previous start.
        dragFrom = RecyclerView.NO_POSITION;
    }
}
