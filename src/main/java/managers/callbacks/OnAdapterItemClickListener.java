package managers.callbacks;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row clicks from the list and grid adapters, with the adapter that was clicked and the row's item.
 */
public interface OnAdapterItemClickListener {
    void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object data);

    /** Returns true when the long click was consumed. */
    boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object data);
}
