/*
 * Stand-in for the LovelyDialog library's choice dialog (com.yarolegovich.lovelydialog, with the
 * three-argument setItems the app uses): a list of items; picking one tells the listener its
 * position and item, and closes the dialog when asked to.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    public LovelyChoiceDialog(Context context, int theme) {
        super(context, theme);
    }

    public <T> LovelyChoiceDialog setItems(final ArrayAdapter<T> adapter, final boolean dismissOnSelect,
                                           final OnItemSelectedListener<T> listener) {
        ListView list = root.findViewById(R.id.ld_choices);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, adapter.getItem(position));
                }
                if (dismissOnSelect) {
                    dismiss();
                }
            }
        });
        return this;
    }
}
