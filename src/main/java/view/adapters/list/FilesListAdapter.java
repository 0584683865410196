/*
 * Reuses the base song list as it is, except that each bind replaces the row's click and
 * long-click listeners. The new listeners pass this adapter and the bound position to the
 * listener.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

public class FilesListAdapter extends AdvancedArrayAdapter  {

    public FilesListAdapter(Context context, OnAdapterItemClickListener listener, int textViewResourceId, LinkedList<String> songs) {
        super(context, listener, textViewResourceId, songs);
    }

    @Override
    public void onBindViewHolder(final AdvancedArrayAdapter.ViewHolder holder, final int position) {
        try {
            super.onBindViewHolder(holder, position);

            holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onItemClick(FilesListAdapter.this, position, getItem(position));
                    }
                }
            });


            holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Unlike the click handler, the long-click path catches exceptions, such as a
                    // position outside fullSongs, and still returns true to consume the press.
                    try {
                        if(listener != null) {
                            listener.onItemLongClick(FilesListAdapter.this, position, getItem(position));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
