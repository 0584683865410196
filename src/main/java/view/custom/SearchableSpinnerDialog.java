/*
 * Replaces a spinner's drop-down with a SearchableListDialog. Releasing a touch opens the dialog
 * over the same items, and picking an entry stores it, moves the spinner selection and reports it
 * to the optional OnAdapterItemClickListener. Each show builds a new adapter and dialog and first
 * dismisses any dialog still attached. The Context must be an AppCompatActivity so the dialog can
 * use its support fragment manager.
 */
package view.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;

import view.adapters.list.SearchableListAdapter;

public class SearchableSpinnerDialog<T> extends AppCompatSpinner implements View.OnTouchListener, SearchableListAdapter.SearchableItemListener<T> {
    private static String TAG = "view.custom.SearchableSpinnerDialog";//Logging
    private Context context;
    private SearchableListAdapter<T> adapter;
    private T selectedItem;
    private List<T> items;
    private SearchableListDialog<T> searchableListDialog;
    private OnAdapterItemClickListener onItemClickListener;
    private String hintText; // hint to be displayed


    /**
     * The items list is kept by reference, and the positions reported later come from indexOf on
     * this same list.
     */
    public SearchableSpinnerDialog(Context context, List<T> items, T selectedItem, OnAdapterItemClickListener onItemClickListener) {
        super(context);
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        this.onItemClickListener = onItemClickListener;
        init();
    }

    private void init() {
        Log.d(TAG, "items: " + items.size());
        setOnTouchListener(this);
        if (!TextUtils.isEmpty(hintText)) {
            ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, new String[]{hintText});
            setAdapter(arrayAdapter);
        }
    }

    @Override
    public void onSearchableItemClicked(T item, int position) {
        try {
            Log.d(TAG, "onSearchableItemClicked: " + item);
            Log.d(TAG, "onSearchableItemClicked indexOf: " + items.indexOf(item));
            this.selectedItem = item;
            this.setSelection(items.indexOf(item));
            if (this.onItemClickListener != null) {
                this.onItemClickListener.onItemClick(null, items.indexOf(item), item);
            }
            searchableListDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Opens the dialog on finger release only when none is attached. Returning true consumes
        // every touch, so the normal spinner drop-down never opens.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                && (searchableListDialog == null || !searchableListDialog.isAdded())) {
            show(null);
        }
        return true;
    }

    /**
     * A non-null argument that differs from the stored selection replaces it; null keeps the
     * current one, as the touch path does.
     */
    public void show(T selectedItem) {
        try {
            if (selectedItem != null && (this.selectedItem == null || !this.selectedItem.equals(selectedItem))) {
                this.selectedItem = selectedItem;
            }
            Log.d(TAG, "items: " + items.size());

            // Dismisses an attached dialog before creating the new one, so two dialogs are never
            // stacked.
            if (searchableListDialog != null && searchableListDialog.isAdded()) {
                searchableListDialog.dismiss();
            }
            adapter = new SearchableListAdapter<>(getContext(), items, this.selectedItem, this);
            searchableListDialog = new SearchableListDialog<>(items, adapter);
            // If the Context is not an AppCompatActivity, the cast fails, the exception is printed
            // and no dialog shows.
            searchableListDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
