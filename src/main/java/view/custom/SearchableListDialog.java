/*
 * Runs a dialog fragment with a search box above a list. Typing filters a SearchableListAdapter
 * over itemList, and a close label dismisses the dialog. The list and adapter arrive through the
 * two-argument constructor, which SearchableSpinnerDialog uses. When the view is built, the
 * adapter receives a copy of the list and the recycler scrolls to the adapter's selected item.
 */
package view.custom;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import objects.Constants;

import view.adapters.list.SearchableListAdapter;

public class SearchableListDialog<T> extends DialogFragment {

    //logging
    private static String TAG = "view.custom.SearchableListDialog";
    private AppCompatTextView close;
    private RecyclerView recyclerView;
    private SearchableListAdapter<T> adapter;
    /**
     * The unfiltered source list, kept unchanged so each filter pass starts from every item again.
     */
    private List<T> itemList;
    private SearchView search;


    /**
     * Android recreates a shown dialog through this constructor when it builds the screen again;
     * such a dialog has no list and closes in onCreate.
     */
    public SearchableListDialog() {
    }

    public SearchableListDialog (List<T> itemList, SearchableListAdapter<T> adapter) {
        this.itemList = itemList;
        this.adapter = adapter;
        Log.d(TAG, "itemList: " + itemList.size());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adapter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_searchable_spinner_dialog, container, false);

        try {
            // If this fails, the exception is printed and the window keeps its default background.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        search = (SearchView) view.findViewById(R.id.search_spinner);
        search.setBackgroundColor(Constants.primaryColor);
        search.requestFocus();
        close = (AppCompatTextView) view.findViewById(R.id.close_dialog);
        recyclerView = (RecyclerView) view.findViewById(R.id.search_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setAdapter(adapter);
        // The adapter gets a copy of the list, so filtering replaces the adapter's data without
        // changing itemList.
        adapter.updateData(new ArrayList<>(itemList));
        Log.d(TAG, "itemList: " + itemList.size());

        try {
            // indexOf gives -1 when the selected item is not in itemList.
            recyclerView.scrollToPosition(itemList.indexOf(adapter.getSelected()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // has already run on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change filters the full itemList from scratch, so deleting characters
                // widens the results again.
                adapter.getFilter(itemList).filter(newText);
                return true;

            }
        });

        return view;

    }
}
