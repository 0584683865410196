/*
 * Adds nothing to AdvancedArrayAdapter: it passes its arguments to the base constructor and keeps
 * the base binding.
 */
package view.adapters.list;

import android.content.Context;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

public class GenreSongsListAdapter extends AdvancedArrayAdapter {
    private final String TAG = GenreSongsListAdapter.class.getName();

    public GenreSongsListAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> listSong) {
        super(context, listener,resource, listSong);
    }

}
