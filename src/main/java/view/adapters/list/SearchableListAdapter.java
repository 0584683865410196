/*
 * A RecyclerView adapter that shows items of any type by their string form, highlights an optional
 * selected item and reports clicks through SearchableItemListener. getFilter builds a Filter that
 * matches against a full list the caller passes in and writes the matches into itemList in place.
 * The full list must therefore be a different list object from itemList, and itemList must be
 * mutable. Otherwise publishResults would clear the source, and later filters would see only the
 * last result. updateData swaps in a new list without filtering.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import objects.Constants;

public class SearchableListAdapter<T> extends RecyclerView.Adapter<SearchableListAdapter<T>.ViewHolder> {

    private static String TAG = SearchableListAdapter.class.getName();
    private Context context;
    private List<T> itemList;
    private String title;
    private SearchableItemListener<T> listener;
    /**
     * Stays null when the constructor without a selected item is used; no item then equals it, so
     * nothing is highlighted.
     */
    private T selectedItem;

    public SearchableListAdapter(Context context, List<T> itemList, T selectedItem, SearchableItemListener<T> listener) {
        this.context = context;
        this.itemList = itemList;
        this.selectedItem = selectedItem;
        this.listener = listener;
    }

    public SearchableListAdapter(Context context, List<T> items, SearchableItemListener<T> listener) {
        this.context = context;
        this.itemList = items;
        this.listener = listener;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Each call returns a new Filter that keeps the given full list. The list's size is logged at
     * once, so a null list fails here rather than while filtering.
     */
    public Filter getFilter(final List<T> fullItemList) {
        Log.d(TAG, "performFiltering fullItemList: " + fullItemList.size());

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                try {
                    List<T> filteredList = new ArrayList<>();
                    Log.d(TAG, "performFiltering constraint: " + constraint);

                    // A null or empty constraint puts every item back.
                    if (constraint == null || constraint.length() == 0) {
                        // No filter implemented we return the fullListModel

                        filteredList.addAll(fullItemList);
                    } else{
                        // Matching is case-insensitive and by substring, on the text the row
                        // shows.
                        String filterPattern = constraint.toString().toLowerCase().trim();

                        // The match uses String.valueOf(item), the same text bind shows. For
                        // example, the constraint " Rock " becomes "rock" and matches an item
                        // shown as "Classic Rock".
                        for(T item : fullItemList) {
                            if(String.valueOf(item).toLowerCase().contains(filterPattern)){
                                filteredList.add(item);
                            }
                        }
                    }

                    // Only values is filled; publishResults reads nothing else.
                    FilterResults results = new FilterResults();
                    results.values = filteredList;

                    Log.d(TAG, "performFiltering: " + filteredList.size());

                    return results;
                } catch (Exception e) {
                    e.printStackTrace();
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                try {
                    itemList.clear();
                    itemList.addAll((List) filterResults.values);

                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public T getSelected() {
        return selectedItem;
    }

    @Override
    public void onBindViewHolder(ViewHolder holderViewHolder, int position) {
        holderViewHolder.bind(itemList.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_searchable_spinner, parent, false);
        return new ViewHolder(view);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike publishResults, this replaces the reference instead of changing the old list, so
     * later filters write into newList.
     */
    public void updateData(List<T> newList) {
        itemList = newList;
        notifyDataSetChanged();
    }

    public interface SearchableItemListener<T> {
        void onSearchableItemClicked(T item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
        }

        /**
         * The item is shown through its string form; a selected item gets a background tinted with
         * the primary colour, and every other row has its background cleared.
         */
        public void bind(T item) {
            titleTextView.setText(item+ "");

            // Items must not be null, because equals is called on the item itself.
            if (item.equals(selectedItem)) {
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding));
                DrawableCompat.setTint(wrappedDrawable, Constants.primaryColor);
                titleTextView.setBackground(wrappedDrawable);
            } else {
                titleTextView.setBackground(null);
            }
        }

        @Override
        public void onClick(View v) {
            try {
                // Clicks that come while the row has no adapter position, such as during layout
                // changes, are ignored.
                int position = getAdapterPosition();
                if(position != RecyclerView.NO_POSITION) {
                    // The position refers to the current, possibly filtered, itemList, and that
                    // same position is passed to the listener.
                    T clickedItem = itemList.get(position);
                    Log.d(TAG, "clickedItem: " + clickedItem);

                    // Handle item click
                    listener.onSearchableItemClicked(clickedItem, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
